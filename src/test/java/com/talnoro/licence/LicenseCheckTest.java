package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.core.runtime.Plugin;
import org.junit.jupiter.api.Test;

class LicenseCheckTest {

	@Test
	void requestLicenseHandsOnTheRefusal() throws Exception {
		assertFalse(LicenseCheck.requestLicense(new Plugin() { }, "rtcp", "1.0"));
	}
}
