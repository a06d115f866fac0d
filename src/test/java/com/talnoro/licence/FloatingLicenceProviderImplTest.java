package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.rcl.rational.LicenseControlFactory;

class FloatingLicenceProviderImplTest {
	private final LogCapture log = new LogCapture();
	private final FloatingLicenceProviderImpl provider = new FloatingLicenceProviderImpl();

	@AfterEach
	void reset() {
		log.close();
		System.clearProperty("com.talnoro.licence.dockerRunTests");
		LicenseControlFactory.getLicenseControl(null).setLicensePath(null);
	}

	private void assertRefused(String id, String version, String message) {
		LicenceUnavailableException e = assertThrows(LicenceUnavailableException.class,
				() -> provider.tryAcquire(new Feature(id, version)));
		assertEquals(message, e.getMessage());
	}

	@Test
	void refusalMessageFollowsTheKindOfFailureWithContainerRunsApart() {
		// No licence path: the library knows no server.
		assertRefused("rtcp", "1.0", "Error checking out license rtcp");
		System.setProperty("com.talnoro.licence.dockerRunTests", "true");
		assertRefused("rtcp", "1.0", "LicenseUnknownException occurred checking out license rtcp");
		// A request that the library rejects gets the general message, container run or not.
		assertRefused("rtcp", null, "Error checking out license rtcp");

		LicenseControlFactory.getLicenseControl("27000@localhost");
		assertRefused("rtcp", "1.0", "License rtcp not found on the licensing server");
	}

	@Test
	void ibmritGoesToTheSecondLibraryUnderTheSameAgentKey() {
		// Only the first library has a licence path, so only it would answer "not found".
		LicenseControlFactory.getLicenseControl("27000@localhost");
		assertRefused("rtcp", "1.0", "License rtcp not found on the licensing server");
		assertRefused("ibmrit", "1.0", "Error checking out license ibmrit");

		Throwable ibmrit = log.refusals("RatlLicenseProvider").get(0);
		assertInstanceOf(com.ibm.rcl.ibmratl.LicenseUnknownException.class, ibmrit);
		String key = LogCapture.agentKey(log.refusals("FloatingLicenceProviderImpl").get(0));
		assertNotNull(key);
		assertEquals(key, LogCapture.agentKey(ibmrit));
	}

	@Test
	void releaseOfAFeatureNeverCheckedOutIsIgnored() {
		provider.release(new Feature("rtcp", "1.0"));
		provider.release(new Feature("ibmrit", "1.0"));
		new LicenseProvider().release(new Feature("rtcp", "1.0"));
		new StubLicenceProviderImpl(null).release(new Feature("rtcp", "1.0"));

		assertEquals(4, log.messages().stream().filter("No license object found."::equals).count());
	}
}
