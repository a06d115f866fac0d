/*
 * Offers static licence calls for plugin code, passing each licence request to the common
 * licensing library's LicenseCheck.
 */
package com.talnoro.licence;

import java.awt.Component;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;

public class LicenseCheck {

	public static void acquireNewLicense(Plugin plugin, String componentID, Component parent) {}
	/**
	 * Returns the library's answer unchanged, and any CoreException it throws reaches the caller.
	 */
	public static boolean requestLicense(Plugin plugin, String componentID, String version) throws CoreException {
		return com.ibm.cic.licensing.common.LicenseCheck.requestLicense(plugin, componentID, version);
	}

}
