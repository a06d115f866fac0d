// Stand-in for the second licence client library (the maker's may not be fetched): the server does not serve the feature.
package com.ibm.rcl.ibmratl;

public class LicenseNotFoundException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String licenseError) {
		super(licenseError);
	}
}
