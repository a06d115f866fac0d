/*
 * Checks floating licences out of and back into a licence server through the RCL library, keeping
 * one checked-out License per feature id so that repeated acquires are answered from the map. The
 * feature id "ibmrit" is routed to RatlLicenseProvider, which uses its own library package but
 * receives this class's agent key. The first other acquire builds one LicenseControl shared by all
 * instances and version-checks its first server. Each successful checkout makes sure a daemon
 * KeepAlive thread sends manual heartbeats every ten minutes, and release wakes that thread after
 * a check-in.
 */
package com.talnoro.licence;

import com.talnoro.utils.systemproperties.InstallLocation;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rcl.rational.License;
import com.ibm.rcl.rational.LicenseControl;
import com.ibm.rcl.rational.LicenseControlFactory;
import com.ibm.rcl.rational.LicenseException;
import com.ibm.rcl.rational.LicenseNotAvailableException;
import com.ibm.rcl.rational.LicenseNotFoundException;
import com.ibm.rcl.rational.LicenseUnknownException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Floating licence provider backed by RCL. The "ibmrit" feature is delegated to {@link RatlLicenseProvider}.
 */
public class FloatingLicenceProviderImpl implements FloatingLicenceProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FloatingLicenceProviderImpl.class.getName());

    /**
     * Static lock that serializes creation of licCtrl across every instance of this class; it is
     * used only as a monitor.
     */
    @SuppressWarnings("squid:S2445")
    private static Object licCtrlInitialized = new Object();
    /**
     * Shared by all instances and read by KeepAlive without the lock, hence volatile; null means
     * the control has not been built or its last initialization failed, so the next acquire
     * retries and a running keeper exits.
     */
    private static volatile LicenseControl licCtrl = null;
    /**
     * Checked-out licences keyed by feature id, guarded by this instance's monitor; an entry is
     * added only after Out_Name succeeds.
     */
    private final Map<String, License> licenses = new HashMap<String, License>();
    private KeepAlive keeper;
    private final RatlLicenseProvider ratlProvider = new RatlLicenseProvider();
    /**
     * Filled on first use by getAgentKey, so every checkout from this instance uses the same key.
     */
    private String agentKey;

    /**
     * Checks out the licence.
     * @param feature the feature to checkout, cannot be <code>null</code>.
     * @return true if the license is checked out.
     * @throws LicenceUnavailableException if the license is not available or not found
     */
    @Override
    public synchronized boolean tryAcquire(final Feature feature) {
		// Delegated with a count of one; the initialization below is skipped because
		// RatlLicenseProvider builds its own control.
		if ("ibmrit".equals(feature.id)) {
			return ratlProvider.tryAcquire(feature, 1, getAgentKey());
		} else {
    		// May throw LicenceUnavailableException before any checkout is tried, for example when
    		// the server version check times out.
    		initialize();

	        LOGGER.log(Level.DEBUG, "Checkout: " + feature.id);

	        try {
	            // One-element array passed to newLicense; its first element is logged afterwards
	            // as the number of valid days.
	            int[] expiryDays = new int[1];
	            License license = licenses.get(feature.id);
	            // A cached entry means this instance already holds the feature, so true is
	            // returned without contacting the server and no second licence is taken.
	            if (license == null) {
					String agentKey = getAgentKey();
					license = LicenseControlFactory.newLicense(feature.id,
	                        feature.version, 0, agentKey, 1, 0, expiryDays);
	                license.SetNoLicenseWizard();

	                // Out_Name performs the checkout; if it throws, nothing is cached and no
	                // keeper is started, so the next call starts over.
	                license.Out_Name();

	                startKeeper();
	                licenses.put(feature.id, license);
	                LOGGER.log(Level.DEBUG, "Acquired license, valid days: " + expiryDays[0]);
	            }
	            return true;
	        } catch (LicenseException e) {
	            String message;
	            // In container test mode an unknown licence error also gets a debug log of its
	            // details; every branch ends in the same LicenceUnavailableException with the
	            // chosen message.
	            if(ContainerUtils.isDockerRunTests() && e  instanceof LicenseUnknownException){
	                message = "LicenseUnknownException occurred checking out license " + feature.id;
	                LOGGER.log(Level.ERROR, e, message);
	                LOGGER.log(Level.DEBUG, e, "LicenseUnknownException details:");
	            } else {
		            if (e instanceof LicenseNotAvailableException) {
		                message = feature.id + " license is not available on the licensing server";
		            } else if (e instanceof LicenseNotFoundException) {
		                message = "License " + feature.id + " not found on the licensing server";
		            } else {
		                message = "Error checking out license " + feature.id;
		            }
		            LOGGER.log(Level.ERROR, e, message);
	            }
	            throw new LicenceUnavailableException(message);
	        }
		}
    }

    /**
     * Releases the given feature.
     * @param feature the feature to release.
     */
    @Override
    public synchronized void release(Feature feature) {
		if ("ibmrit".equals(feature.id)) {
			ratlProvider.release(feature);
		} else {
	        try {
	            LOGGER.log(Level.DEBUG, "About to check back in: " + feature.id);

	            // Removing before In_Name drops the entry even if check-in fails; releasing a
	            // feature that was never acquired, or releasing it twice, only logs and returns.
	            final License license = licenses.remove(feature.id);
	            if (license == null) {
	                LOGGER.log(Level.DEBUG, "No license object found.");
	                return;
	            }
	            license.In_Name();
	            if (keeper != null) {
	                LOGGER.log(Level.DEBUG, "Cancelling reset timer");
	            }
	            // Notifying under the keeper's monitor ends its wait early, so it sends a
	            // heartbeat now instead of after the full interval; the thread keeps running.
	            synchronized (keeper) {
	                keeper.notify();
	            }
	        } catch (Throwable e) {
	            // Failures, including from In_Name, are logged here and not passed to the caller.
	            LOGGER.log(Level.ERROR, e, "Error checking back in");
	        }
		}
    }

    /**
     * Builds the agent key once, in the form USER_NAME:U#%#H:HOST_NAME:D#%#D:DISPLAY_NAME.
     * When running tests in a container, a random host value and the "IBM-RTVS" display name are used;
     * otherwise the local host name and "RIT-A".
     */
    private synchronized String getAgentKey()  {

    	// Built once per instance, so in container mode the random host value stays fixed for the
    	// life of this object.
    	if (agentKey != null) {
    		return agentKey;
    	}

    	final String userID = System.getProperty("user.name");
    	// Kept when the local host name cannot be resolved.
    	String host = "unknown";
    	String display = "RIT-A";
    	if(ContainerUtils.isDockerRunTests()){
    		host = UUID.randomUUID().toString();
    		LOGGER.log(Level.INFO, "Using generated host value for licensing: " + host);
    		display = "IBM-RTVS";
    	} else{
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ignored) { }
    	}

        // For user u on host h outside a container this gives "u:U#%#H:h:D#%#D:RIT-A".
        agentKey = userID + ":U#%#H:" + host + ":D#%#D:" + display ;
        return agentKey;
    }

    private void initialize() {
        // Locks the static object because licCtrl is shared by every instance; the null check
        // inside the lock means only the first caller builds it.
        synchronized (licCtrlInitialized) {
            if (licCtrl == null) {
                try {
                    final String rclConfigLocation = InstallLocation.getLauncherDirectory().getAbsolutePath();
                    LOGGER.log(Level.DEBUG, "Initializing RCL logging config location to " + rclConfigLocation);
                    LicenseControlFactory.initializeRCLLogging(rclConfigLocation);

                    if (System.getProperty("os.name").contains("Windows")) {
                        LicenseControlFactory.ignoreRegistrySettings(true);
                    }

                    // A server is taken from the environment only in container test mode;
                    // otherwise, or when the variable is unset, the library default is used.
                    String svr = ContainerUtils.isDockerRunTests() ? System.getenv("RATIONAL_LICENSE_FILE") : null;

	                if (svr != null) {
	                    LOGGER.log(Level.DEBUG, "Establishing license control using server " + svr);
	                    licCtrl = LicenseControlFactory.getLicenseControl(svr);
	                    licCtrl.setLicensePath(svr);
	                } else {
	                	LOGGER.log(Level.DEBUG, "Establishing license control using default server ");
	                	licCtrl = LicenseControlFactory.getLicenseControl(null);
	                }

                    // Only the first server of the search list is version-checked
                    String srvToCheck = null;
                    // The search list is split on newlines; for "a\nb" only "a" is
                    // version-checked.
                    String srvList = licCtrl.getLicenseFileSearchList();
                    if(srvList != null){
                        String[] servers = srvList.split("\n");
                        if(servers.length > 0){
                            srvToCheck = servers[0];
                        }
                    }

                    if(srvToCheck != null){
                        final String serverToCheck = srvToCheck;
                        // Runs the check on another thread with a time limit; a failure or timeout
                        // throws LicenceUnavailableException, skipping the two settings below and
                        // landing in the catch.
                        ServerCheck.check(serverToCheck, LOGGER, () -> {
                                LicenseControlFactory.checkServerVersion(serverToCheck);
                                return null;
                        });
                    }
                    licCtrl.setRetryForever(true);
                    licCtrl.checkDisconnectedUsage(true);
                } catch (Throwable t) {
                    LOGGER.log(Level.ERROR, t, "Failed to get license control");
                    // Resetting to null makes the next acquire retry from the start and lets a
                    // running KeepAlive exit on its next wake.
                    licCtrl = null;
                    // A LicenceUnavailableException, such as one from ServerCheck, is rethrown as
                    // is so its message survives; anything else is wrapped.
                    if(t instanceof LicenceUnavailableException){
                        throw (LicenceUnavailableException)t;
                    }
                    throw new LicenceUnavailableException(t);
                }
            }
        }
    }

    private void startKeeper() {
        // Keeps at most one live keeper per instance; one that returned because licCtrl was null
        // is replaced.
        if (keeper == null || keeper.getState() == Thread.State.TERMINATED) {
            if (licCtrl != null) {
                // Switches the control to manual heartbeats, leaving the KeepAlive loop to send
                // them.
                licCtrl.useManualHeartbeats();
            }
            keeper = new KeepAlive();
            // Daemon, so the endless loop does not keep the JVM running.
            keeper.setDaemon(true);
            keeper.start();
        }
    }

    /**
     * Sends a heartbeat through the shared licCtrl every 600000 ms, or sooner when release
     * notifies it.
     */
    private static class KeepAlive extends Thread {
        private final int interval = 600000; // 10 minutes

        public KeepAlive() {
            super("License Keeper");
        }

        /**
         * Synchronized so the thread owns its monitor for wait, the same monitor release notifies;
         * interrupts are swallowed, so the loop ends only when licCtrl is null.
         */
        @Override
        synchronized public void run() {
            while (true) {
                try {
                    wait(interval);
                } catch (InterruptedException ignored) {
                }
                if (licCtrl == null) {
                    return;
                }
                licCtrl.doHeartbeat();
            }
        }
    }
}
