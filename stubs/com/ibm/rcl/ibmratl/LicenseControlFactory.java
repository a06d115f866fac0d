// Stand-in for the second licence client library (the maker's may not be fetched). The licence server behind it
// always refuses: see License.Out_Name.
package com.ibm.rcl.ibmratl;

import java.io.File;

public final class LicenseControlFactory {
	/** The one licence path of this library, kept across controls; null when none is set. */
	static String licensePath;

	private LicenseControlFactory() {
	}

	/** The library reads its logging configuration from dir, which must be an existing directory. */
	public static void initializeRCLLogging(String dir) throws LicenseException {
		if (dir == null || !new File(dir).isDirectory()) {
			throw new LicenseException("Cannot initialize licence logging: no directory " + dir);
		}
	}

	/** There is no registry here to ignore. */
	public static void ignoreRegistrySettings(boolean ignore) {
	}

	/** A non-null path becomes the licence path. */
	public static LicenseControl getLicenseControl(String path) {
		LicenseControl control = new LicenseControl();
		if (path != null) {
			control.setLicensePath(path);
		}
		return control;
	}

	/** A licence server is named as port@host. */
	public static void checkServerVersion(String server) throws LicenseException {
		int at = server.indexOf('@');
		if (at < 1 || at == server.length() - 1 || !server.substring(0, at).chars().allMatch(Character::isDigit)) {
			throw new LicenseException("Not a licence server (port@host): " + server);
		}
	}

	/** days receives the licence's valid days, none until it is checked out. */
	public static License newLicense(String feature, String version, int type, String agentKey, int count,
			int flags, int[] days) throws LicenseException {
		if (feature == null || version == null || agentKey == null || count < 1) {
			throw new LicenseException("Invalid licence request: feature " + feature + " " + version + ", count "
					+ count + ", agent key " + agentKey);
		}
		days[0] = 0;
		return new License(feature + " " + version + ", count " + count + ", agent key " + agentKey);
	}
}
