// Stand-in for the second licence client library (the maker's may not be fetched): the feature's licences are all in use.
package com.ibm.rcl.ibmratl;

public class LicenseNotAvailableException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LicenseNotAvailableException(String licenseError) {
		super(licenseError);
	}
}
