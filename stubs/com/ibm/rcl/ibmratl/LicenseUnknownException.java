// Stand-in for the second licence client library (the maker's may not be fetched): no licence server could be asked.
package com.ibm.rcl.ibmratl;

public class LicenseUnknownException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LicenseUnknownException(String licenseError) {
		super(licenseError);
	}
}
