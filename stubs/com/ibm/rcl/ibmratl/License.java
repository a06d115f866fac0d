// Stand-in for the second licence client library (the maker's may not be fetched), with the licence server that
// always refuses: no server without a licence path, and no feature on the server named by one.
package com.ibm.rcl.ibmratl;

public class License {
	private final String request;

	License(String request) {
		this.request = request;
	}

	/** There is no wizard here to show. */
	public void SetNoLicenseWizard() {
	}

	public void Out_Name() throws LicenseException {
		String path = LicenseControlFactory.licensePath;
		if (path == null) {
			throw new LicenseUnknownException("No licence server to ask for feature " + request);
		}
		throw new LicenseNotFoundException("Feature " + request + " not found.\nLicense path: " + path
				+ ";\nFLEXnet Licensing error: no such feature");
	}

	public void In_Name() throws LicenseException {
		throw new LicenseException("Not checked out: feature " + request);
	}
}
