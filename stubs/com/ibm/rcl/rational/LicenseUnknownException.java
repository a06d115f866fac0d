// Stand-in for the licence client library (the maker's may not be fetched): no licence server could be asked.
package com.ibm.rcl.rational;

public class LicenseUnknownException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LicenseUnknownException(String licenseError) {
		super(licenseError);
	}
}
