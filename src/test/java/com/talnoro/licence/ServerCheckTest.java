package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rcl.rational.LicenseControlFactory;
import com.ibm.rcl.rational.LicenseException;

/** The surefire configuration sets com.ibm.rational.rit.license.server.timeout.secs to 1. */
class ServerCheckTest {

	@Test
	void aCheckPastTheTimeoutIsRefusedAndCancelled() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		LicenceUnavailableException e = assertThrows(LicenceUnavailableException.class,
				() -> ServerCheck.check("27000@slow", LoggerFactory.getLogger("test"), () -> {
					try {
						Thread.sleep(20_000);
					} catch (InterruptedException interrupted) {
						cancelled.countDown();
					}
					return null;
				}));
		assertEquals("Timeout after 1 seconds attempting to connect to license server 27000@slow", e.getMessage());
		assertTrue(cancelled.await(5, TimeUnit.SECONDS));
	}

	@Test
	void aFailedSetUpIsRefusedWithItsCauseAndRetriedByTheNextCheckout(@TempDir File missing) {
		LogCapture log = new LogCapture();
		FloatingLicenceProviderImpl provider = new FloatingLicenceProviderImpl();
		Feature rtcp = new Feature("rtcp", "1.0");
		try {
			System.setProperty("com.talnoro.launcherDirectory", new File(missing, "none").getPath());
			LicenceUnavailableException e = assertThrows(LicenceUnavailableException.class, () -> provider.tryAcquire(rtcp));
			assertInstanceOf(LicenseException.class, e.getCause());
			System.clearProperty("com.talnoro.launcherDirectory");

			// The library's licence path names no server: the version check fails with the library's error.
			LicenseControlFactory.getLicenseControl("nonsense");
			e = assertThrows(LicenceUnavailableException.class, () -> provider.tryAcquire(rtcp));
			assertInstanceOf(LicenseException.class, e.getCause());
			assertEquals("Check of license server failed: " + e.getCause(), e.getMessage());

			// The control was cleared, so this checkout sets it up again, server check included.
			LicenseControlFactory.getLicenseControl("27000@localhost");
			e = assertThrows(LicenceUnavailableException.class, () -> provider.tryAcquire(rtcp));
			assertEquals("License rtcp not found on the licensing server", e.getMessage());
			assertTrue(log.messages().contains("Checking server version against 27000@localhost"));
		} finally {
			log.close();
		}
	}
}
