package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RCLLogInitializerImplTest {

	@Test
	void aMissingLauncherDirectoryIsReportedForBothLibrariesNotThrown(@TempDir File dir) {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setProperty("com.talnoro.launcherDirectory", new File(dir, "none").getPath());
		System.setErr(new PrintStream(err, true));
		try {
			new RCLLogInitializerImpl().initialize();
		} finally {
			System.setErr(stderr);
			System.clearProperty("com.talnoro.launcherDirectory");
		}
		assertTrue(err.toString().contains("com.ibm.rcl.rational.LicenseException: Cannot initialize licence logging"));
		assertTrue(err.toString().contains("com.ibm.rcl.ibmratl.LicenseException: Cannot initialize licence logging"));
	}
}
