/*
 * Routes licence checkout and check-in for container test runs, sending the feature with id
 * "ibmrit" to a RatlLicenseProvider and every other feature to a LicenseProvider, both created
 * once per instance. Each acquisition passes a newly built agent key.
 */
package com.talnoro.licence;

import com.talnoro.common.nls.GHMessages;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.util.UUID;

public class DockerLicenseProvider implements DockerRunTestsLicenseProvider {
	private final LicenseProvider rclProvider;
	private final RatlLicenseProvider ratlProvider;

	private static final Logger logger = LoggerFactory.getLogger(DockerLicenseProvider.class.getName());

	public DockerLicenseProvider() {
		rclProvider = new LicenseProvider();
		ratlProvider = new RatlLicenseProvider();
	}

	@Override
	public boolean tryAcquire(Feature feature, int numberOfLicenses) {
		if ("ibmrit".equals(feature.id)) {
			return ratlProvider.tryAcquire(feature, numberOfLicenses, getAgentKey());
		} else {
			return rclProvider.tryAcquire(feature, numberOfLicenses, getAgentKey());
		}
	}

	@Override
	public void release(Feature feature) {
		// Uses the same exact id test as tryAcquire, so a licence is checked in with the provider
		// that checked it out.
		if ("ibmrit".equals(feature.id)) {
			ratlProvider.release(feature);
		} else {
			rclProvider.release(feature);
		}
	}

    @Override
    public String getAcquisitionFailureMessage() {
        return GHMessages.GHTesterLicence_unableToObtainLicenseDocker;
    }

    private String getAgentKey() {
        String userID = System.getProperty("user.name");
        // A random UUID fills the host part, so each call yields a different key.
        String host = UUID.randomUUID().toString();
        String display = "IBM-RTVS";

        logger.log(Level.INFO, "License aquisition using generated host value " + host);
        // For user "build", this gives "build:U#%#H:<uuid>:D#%#D:IBM-RTVS".
        return userID + ":U#%#H:" + host + ":D#%#D:" + display;
    }
}
