package com.talnoro.licence;

/**
 * Tells whether the tests run in a container.
 */
public final class ContainerUtils {

	private ContainerUtils() {
	}

	/**
	 * @return true when the system property com.talnoro.licence.dockerRunTests is "true"; read on each call.
	 */
	public static boolean isDockerRunTests() {
		return Boolean.getBoolean("com.talnoro.licence.dockerRunTests");
	}
}
