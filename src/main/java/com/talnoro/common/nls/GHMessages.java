package com.talnoro.common.nls;

import org.eclipse.osgi.util.NLS;

/**
 * The program's messages, read from messages.properties beside this class.
 */
public class GHMessages extends NLS {
	private static final String BUNDLE_NAME = "com.talnoro.common.nls.messages"; //$NON-NLS-1$

	public static String GHTesterLicence_unableToObtainLicenseDocker;

	static {
		NLS.initializeMessages(BUNDLE_NAME, GHMessages.class);
	}

	private GHMessages() {
	}
}
