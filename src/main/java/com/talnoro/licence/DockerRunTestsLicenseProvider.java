package com.talnoro.licence;

/**
 * Checks licences out and back in for test runs in a container.
 */
public interface DockerRunTestsLicenseProvider {
	boolean tryAcquire(Feature feature, int numberOfLicenses);

	void release(Feature feature);

	/**
	 * @return the message to show when {@link #tryAcquire(Feature, int)} answered false.
	 */
	String getAcquisitionFailureMessage();
}
