// Stand-in for the licence client library (the maker's may not be fetched): a refused licence request.
package com.ibm.rcl.rational;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String licenseError) {
		super(licenseError);
	}

	public String getLicenseError() {
		return getMessage();
	}
}
