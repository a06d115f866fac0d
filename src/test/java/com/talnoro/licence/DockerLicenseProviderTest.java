package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DockerLicenseProviderTest {
	private final LogCapture log = new LogCapture();
	private final DockerLicenseProvider provider = new DockerLicenseProvider();

	@AfterEach
	void reset() {
		log.close();
	}

	@Test
	void plainFeatureAnswersFalseUnderANewAgentKeyEachTime() {
		Feature rtcp = new Feature("rtcp", "1.0");
		assertFalse(provider.tryAcquire(rtcp, 1));
		assertFalse(provider.tryAcquire(rtcp, 1));
		assertEquals("Unable to obtain a licence for the container test run. Check the licence server named by "
				+ "RATIONAL_LICENSE_FILE.", provider.getAcquisitionFailureMessage());

		List<Throwable> refusals = log.refusals("LicenseProvider");
		assertEquals(2, refusals.size());
		assertNotEquals(LogCapture.agentKey(refusals.get(0)), LogCapture.agentKey(refusals.get(1)));
	}

	@Test
	void ibmritGoesToTheSecondLibraryWithTheCallersCount() {
		LicenceUnavailableException e = assertThrows(LicenceUnavailableException.class,
				() -> provider.tryAcquire(new Feature("ibmrit", "1.0"), 3));
		assertEquals("Error checking out license ibmrit", e.getMessage());
		Throwable refusal = log.refusals("RatlLicenseProvider").get(0);
		assertInstanceOf(com.ibm.rcl.ibmratl.LicenseUnknownException.class, refusal);
		assertTrue(refusal.getMessage().contains("count 3,"));
	}
}
