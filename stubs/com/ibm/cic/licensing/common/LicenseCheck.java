// Stand-in for the installer's plug-in licensing (the maker's may not be fetched): a licence check, so it
// always refuses.
package com.ibm.cic.licensing.common;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;

public final class LicenseCheck {

	private LicenseCheck() {
	}

	public static boolean requestLicense(Plugin plugin, String componentID, String version) throws CoreException {
		return false;
	}
}
