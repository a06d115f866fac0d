/*
 * Checks licences out and back in through the ibmratl package of the RCL library, following the
 * same pattern as FloatingLicenceProviderImpl but with its own static LicenseControl, licence map
 * and KeepAlive thread. Callers supply the agent key and the number of licences per checkout.
 * initialize builds the shared control once and version-checks its first server through
 * ServerCheck. Each successful checkout makes sure a daemon thread sends manual heartbeats every
 * ten minutes, and release wakes that thread.
 */
package com.talnoro.licence;

import com.talnoro.utils.systemproperties.InstallLocation;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseNotAvailableException;
import com.ibm.rcl.ibmratl.LicenseNotFoundException;
import com.ibm.rcl.ibmratl.LicenseUnknownException;

import java.util.HashMap;
import java.util.Map;

public class RatlLicenseProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(RatlLicenseProvider.class.getName());

	/**
	 * Static lock serializing creation of licCtrl across all instances; separate from the lock in
	 * FloatingLicenceProviderImpl, so the two controls are built independently.
	 */
	@SuppressWarnings("squid:S2445")
	private static Object licCtrlInitialized = new Object();
	/**
	 * Read without the lock by KeepAlive, hence volatile; null before initialization or after it
	 * failed, which makes the next acquire retry.
	 */
	private static volatile LicenseControl licCtrl = null;
	private final Map<String, License> licenses = new HashMap<String, License>();
	private KeepAlive keeper;

	/**
	 * numberOfLicenses reaches newLicense only when the feature is not cached yet; for a cached
	 * feature true is returned whatever count is asked for.
	 */
	synchronized boolean tryAcquire(Feature feature, int numberOfLicenses, String agentKey) {
		initialize();

		LOGGER.log(Level.DEBUG, "Checkout: " + feature.id + " " + numberOfLicenses);

		try {
			int[] expiryDays = new int[1];
			License license = licenses.get(feature.id);
			if (license == null) {
				license = LicenseControlFactory.newLicense(feature.id, feature.version, 0, agentKey,
						numberOfLicenses, 0, expiryDays);
				license.SetNoLicenseWizard();

				// Out_Name does the checkout; when it throws, the map and keeper are left
				// untouched so the next call retries.
				license.Out_Name();

				startKeeper();
				licenses.put(feature.id, license);
				LOGGER.log(Level.DEBUG, "Acquired license, valid days: " + expiryDays[0]);
			}
			return true;
		} catch (LicenseException e) {
			String message;
			// Every LicenseException branch ends in LicenceUnavailableException; only the message
			// and the extra debug log in container test mode differ.
			if (ContainerUtils.isDockerRunTests() && e instanceof LicenseUnknownException) {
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

	synchronized void release(Feature feature) {
		try {
			LOGGER.log(Level.DEBUG, "About to check back in: " + feature.id);

			// Removing before In_Name drops the entry even if check-in fails; an unknown or
			// already released feature only logs.
			final License license = licenses.remove(feature.id);
			if (license == null) {
				LOGGER.log(Level.DEBUG, "No license object found.");
				return;
			}
			license.In_Name();
			if (keeper != null) {
				LOGGER.log(Level.DEBUG, "Cancelling reset timer");
			}
			// Wakes the keeper early for an immediate heartbeat without stopping the thread.
			synchronized (keeper) {
				keeper.notify();
			}
		} catch (Throwable e) {
			// Errors are logged and not passed to the caller.
			LOGGER.log(Level.ERROR, e, "Error checking back in");
		}
	}

	private void initialize() {
		synchronized (licCtrlInitialized) {
			if (licCtrl == null) {
				try {
					final String rclConfigLocation = InstallLocation.getLauncherDirectory().getAbsolutePath();
					LOGGER.log(Level.DEBUG, "Initializing RCL logging config location to " + rclConfigLocation);
					LicenseControlFactory.initializeRCLLogging(rclConfigLocation);

					// In container test mode the server comes from RATIONAL_LICENSE_FILE;
					// otherwise, or when it is unset, the library default is used.
					String svr = ContainerUtils.isDockerRunTests() ? System.getenv("RATIONAL_LICENSE_FILE") : null;
					
					if (System.getProperty("os.name").contains("Windows")) {
	                    LicenseControlFactory.ignoreRegistrySettings(true);
	                }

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
					// Newline-separated list; only its first entry, such as "a" from "a\nb", is
					// version-checked.
					String srvList = licCtrl.getLicenseFileSearchList();
					if (srvList != null) {
						String[] servers = srvList.split("\n");
						if (servers.length > 0) {
							srvToCheck = servers[0];
						}
					}

					if (srvToCheck != null) {
						final String serverToCheck = srvToCheck;
						ServerCheck.check(serverToCheck, LOGGER, () -> {
								LicenseControlFactory.checkServerVersion(serverToCheck);
								return null;
						});
					}
					licCtrl.setRetryForever(true);
					licCtrl.checkDisconnectedUsage(true);
				} catch (Throwable t) {
					LOGGER.log(Level.ERROR, t, "Failed to get license control");
					// Null lets the next acquire retry and makes a running keeper exit on its next
					// wake; a LicenceUnavailableException passes through unwrapped.
					licCtrl = null;
					if (t instanceof LicenceUnavailableException) {
						throw (LicenceUnavailableException) t;
					}
					throw new LicenceUnavailableException(t);
				}
			}
		}
	}

	private void startKeeper() {
		// Replaces only a missing or terminated keeper, so repeated checkouts share one thread.
		if (keeper == null || keeper.getState() == Thread.State.TERMINATED) {
			if (licCtrl != null) {
				licCtrl.useManualHeartbeats();
			}
			keeper = new KeepAlive();
			keeper.setDaemon(true);
			keeper.start();
		}
	}

	private static class KeepAlive extends Thread {
		private final int interval = 600000; // 10 minutes

		public KeepAlive() {
			super("License Keeper");
		}

		/**
		 * Holds its own monitor so release can notify wait(interval); interrupts are ignored and
		 * the loop ends only when licCtrl is null.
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
