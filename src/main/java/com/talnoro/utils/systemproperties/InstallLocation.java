package com.talnoro.utils.systemproperties;

import java.io.File;

/**
 * Where the program is installed.
 */
public final class InstallLocation {

	private InstallLocation() {
	}

	/**
	 * @return the directory named by the system property com.talnoro.launcherDirectory, else the working directory.
	 */
	public static File getLauncherDirectory() {
		return new File(System.getProperty("com.talnoro.launcherDirectory", System.getProperty("user.dir")));
	}
}
