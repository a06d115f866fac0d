/*
 * Points the logging of both RCL licence library packages, rational and ibmratl, at the launcher
 * directory, independently of any checkout.
 */
package com.talnoro.licence;

import com.talnoro.utils.systemproperties.InstallLocation;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rcl.rational.LicenseControlFactory;
import com.ibm.rcl.rational.LicenseException;

/**
 * Used to initialize the RCL logging path.
 */
public class RCLLogInitializerImpl implements RCLLogInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RCLLogInitializerImpl.class.getName());

    /**
     * Initializes the RCL logging for both the rational and ibmratl license libraries.
     */
    @Override
    public void initialize() {
        final String rclConfigLocation = InstallLocation.getLauncherDirectory().getAbsolutePath();
        LOGGER.log(Level.DEBUG, "Initializing RCL logging config location to " + rclConfigLocation);

        // Each call has its own try, so a failure in the first still lets the second run; failures
        // are printed to standard error and never thrown.
        try {
            LicenseControlFactory.initializeRCLLogging(rclConfigLocation);
        } catch (LicenseException e) {
            e.printStackTrace();
        }

        try {
            com.ibm.rcl.ibmratl.LicenseControlFactory.initializeRCLLogging(rclConfigLocation);
        } catch (com.ibm.rcl.ibmratl.LicenseException e) {
            e.printStackTrace();
        }
    }

}
