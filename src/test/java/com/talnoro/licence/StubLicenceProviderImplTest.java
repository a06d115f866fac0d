package com.talnoro.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StubLicenceProviderImplTest {

	private record Ids(boolean serverContainer, String runtimeId, String host, String engineId)
			implements ExecutionIdentifiers {
		public boolean isServerContainerExecution() {
			return serverContainer;
		}

		public String getStubsRuntimeId() {
			return runtimeId;
		}

		public String getServerHost() {
			return host;
		}

		public String getEngineId() {
			return engineId;
		}
	}

	private final List<String> console = new ArrayList<>();

	private void refuse(StubLicenceProviderImpl provider, String id) {
		assertThrows(LicenceUnavailableException.class, () -> provider.tryAcquire(new Feature(id, "1.0"), console::add));
	}

	@Test
	void eachCheckoutHasItsOwnKey() throws Exception {
		LogCapture log = new LogCapture();
		try {
			StubLicenceProviderImpl engine = new StubLicenceProviderImpl(new Ids(false, null, null, "eng"));
			refuse(engine, "rtcp");
			refuse(engine, "ibmrit");
			refuse(new StubLicenceProviderImpl(new Ids(true, "rt", "svr", "eng")), "rtcp");

			System.setProperty("com.talnoro.licence.dockerRunTests", "true");
			System.setProperty("com.talnoro.licence.userDefinedIdentifier", "ud");
			StubLicenceProviderImpl container = new StubLicenceProviderImpl(new Ids(false, null, null, "eng"));
			refuse(container, "rtcp");
			refuse(container, "rtcp");
		} finally {
			log.close();
			System.clearProperty("com.talnoro.licence.dockerRunTests");
			System.clearProperty("com.talnoro.licence.userDefinedIdentifier");
		}

		List<String> keys = log.refusals("StubLicenceProviderImpl").stream().map(LogCapture::agentKey).toList();
		String host = InetAddress.getLocalHost().getHostName();
		assertEquals("eng__0:U#%#H:" + host, keys.get(0));
		assertEquals("eng__1:U#%#H:" + host, keys.get(1));
		assertEquals("rt__0:U#%#H:svr", keys.get(2));

		String generatedHost = keys.get(3).substring(keys.get(3).indexOf(":U#%#H:") + 7);
		String user = System.getProperty("user.name");
		assertTrue(generatedHost.matches("ud__[0-9a-f-]{36}"), generatedHost);
		assertEquals(user + "__0:U#%#H:" + generatedHost, keys.get(3));
		assertEquals(user + "__1:U#%#H:" + generatedHost, keys.get(4));
		assertEquals(List.of("Using generated host value for stub licensing: " + generatedHost), console);
	}
}
