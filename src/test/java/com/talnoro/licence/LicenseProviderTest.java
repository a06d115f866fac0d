package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.rcl.rational.LicenseNotFoundException;

class LicenseProviderTest {

	@Test
	void answersFalseAndChecksTheServerPathReadBackFromTheNotFoundError() {
		LogCapture log = new LogCapture();
		LicenseProvider provider = new LicenseProvider();
		Feature rtcp = new Feature("rtcp", "1.0");
		try {
			// A failed set-up answers false, and the next checkout sets up again with the new server.
			System.setProperty("RPT_RCL_80_SERVER", "nonsense");
			assertFalse(provider.tryAcquire(rtcp));
			assertTrue(log.messages().contains("Failed to get license control "));

			System.setProperty("RPT_RCL_80_SERVER", "27000@localhost");
			assertFalse(provider.tryAcquire(rtcp));
			assertTrue(log.messages().contains("Checking server version against 27000@localhost"));
			List<Throwable> refusals = log.refusals("LicenseProvider");
			assertInstanceOf(LicenseNotFoundException.class, refusals.get(refusals.size() - 1));
		} finally {
			log.close();
			System.clearProperty("RPT_RCL_80_SERVER");
		}
	}
}
