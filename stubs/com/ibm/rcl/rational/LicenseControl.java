// Stand-in for the licence client library (the maker's may not be fetched). Its server hands out no
// licence, so there is no checkout to retry, check or keep alive with heartbeats.
package com.ibm.rcl.rational;

public class LicenseControl {

	LicenseControl() {
	}

	public void setLicensePath(String path) {
		LicenseControlFactory.licensePath = path;
	}

	/** @return the licence path, or null when none is set */
	public String getLicenseFileSearchList() {
		return LicenseControlFactory.licensePath;
	}

	public void setRetryForever(boolean retry) {
	}

	public void checkDisconnectedUsage(boolean check) {
	}

	public void useManualHeartbeats() {
	}

	public void doHeartbeat() {
	}
}
