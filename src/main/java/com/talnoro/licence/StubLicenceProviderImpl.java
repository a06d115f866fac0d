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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StubLicenceProviderImpl implements StubLicenceProvider {

	private static Logger LOGGER = LoggerFactory.getLogger(StubLicenceProviderImpl.class.getName());
	private static Object licCtrlInitialized = new Object();
	private static volatile LicenseControl licCtrl = null;

	private final Map<String, List<License>> licenses = new HashMap<String, List<License>>();

	private KeepAlive keeper;
	private final ExecutionIdentifiers idHelper;
	private final AtomicInteger stubNum = new AtomicInteger();

	private final String dummyHost = UUID.randomUUID().toString();
	private boolean dummyHostLogged = false;

	public StubLicenceProviderImpl(ExecutionIdentifiers idHelper) {
		this.idHelper = idHelper;
	}

	@Override
	public synchronized boolean tryAcquire(Feature feature, LicenceConsoleWriter console) {
		initialize();
		LOGGER.log(Level.DEBUG, "Checkout: " + feature.id);

		try {
			// Receives the licence's valid days as an out parameter.
			int[] intvalue = new int[1];
			String uid = createKey(console);

			final License license = LicenseControlFactory.newLicense(feature.id, feature.version, 0, uid, 1, 0, intvalue);

			license.SetNoLicenseWizard();
			license.Out_Name();

			startKeeper();

			// Checkouts are queued per feature id; release() returns the oldest one first.
			List<License> list = licenses.computeIfAbsent(feature.id, v -> new ArrayList<>());
			list.add(license);

			LOGGER.log(Level.DEBUG, "Acquired license, valid days: " + intvalue[0]);

			return true;
		} catch (LicenseException e) {
			String exMsg;
			// Here the stack trace is also logged again at debug level.
			if (ContainerUtils.isDockerRunTests() && e instanceof LicenseUnknownException) {
				exMsg = "LicenseUnknownException occurred checking out license " + feature.id;
				LOGGER.log(Level.ERROR, e, exMsg);
				LOGGER.log(Level.DEBUG, e, "LicenseUnknownException details:");
			} else {
				if (e instanceof LicenseNotAvailableException) {
					exMsg = feature.id + " license is not available on the licensing server";
				} else if (e instanceof LicenseNotFoundException) {
					exMsg = "License " + feature.id + " not found on the licensing server";
				} else {
					exMsg = "Error checking out license " + feature.id;
				}
				LOGGER.log(Level.ERROR, e, exMsg);
			}
			throw new LicenceUnavailableException(exMsg);
		}
	}

	@Override
	public synchronized void release(Feature feature) {
		// Throwable is caught so that checking in never throws to the caller.
		try {
			LOGGER.log(Level.DEBUG, "About to check back in: " + feature.id);
			List<License> list = licenses.get(feature.id);
			// A release with no matching checkout is ignored.
			if (list == null || list.isEmpty()) {
				LOGGER.log(Level.DEBUG, "No license object found.");
				return;
			}
			License lic = list.remove(0);
			lic.In_Name();

			if (this.keeper != null) {
				// The keeper is woken once the last licence for this feature has been checked in.
				if (list.isEmpty()) {
					LOGGER.log(Level.DEBUG, "Cancelling reset timer");
					synchronized (this.keeper) {
						this.keeper.notify();
					}
				}
			}
		} catch (Throwable t) {
			LOGGER.log(Level.ERROR, t, "Error checking back in");
		}
	}

	/**
	 * Create a key to separate the calls from a single JVM instance
	 * of stub execution. In the container based execution environment we include
	 * the runtime id in the key to ensure each execution is counted as a separate
	 * instance.
	 * 
	 * @param console The console to write warning messages to.
	 * @return the key value
	 */
	private String createKey(final LicenceConsoleWriter console) {
		// Keys take the form id__counter:U#%#H:host, e.g. "eng__0:U#%#H:box1", then
		// "eng__1:U#%#H:box1". The counter is shared by all features and never reset, so each
		// checkout in this JVM has its own key.
		if (idHelper.isServerContainerExecution()) {
			return idHelper.getStubsRuntimeId() + "__" + stubNum.getAndIncrement() + ":U#%#H:" + idHelper.getServerHost();
		}

		if (ContainerUtils.isDockerRunTests()) {
			final String genHost = getGeneratedHost();
			// Written to the console only once per provider instance.
			if (!dummyHostLogged) {
				console.writeInfo("Using generated host value for stub licensing: " + genHost);
				dummyHostLogged = true;
			}
			return System.getProperty("user.name") + "__" + stubNum.getAndIncrement() + ":U#%#H:" + genHost;
		}

		// otherwise use the local host name, falling back to the generated value
		String host = this.dummyHost;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			if (!dummyHostLogged) {
				LOGGER.log(Level.INFO, "Using generated host value for stub licensing: " + this.dummyHost);
				dummyHostLogged = true;
			}
		}

		if (idHelper.getEngineId() != null) {
			return idHelper.getEngineId() + "__" + stubNum.getAndIncrement() + ":U#%#H:" + host;
		}
		// No engine id: use the generated value instead.
		return dummyHost + "__" + stubNum.getAndIncrement() + ":U#%#H:" + host;
	}

	private void initialize() {
		// Guarded by a static lock, so all provider instances share one control. On failure
		// licCtrl is left null and the next tryAcquire retries the whole setup.
		synchronized (licCtrlInitialized) {
			if (licCtrl == null) {

				try {
					String rclConfigLoc = InstallLocation.getLauncherDirectory().getAbsolutePath();
					LOGGER.log(Level.DEBUG, "Initializing RCL logging config location to " + rclConfigLoc);
					LicenseControlFactory.initializeRCLLogging(rclConfigLoc);

					// On windows, ignore any licence values stored in the users registry.
					if (System.getProperty("os.name").contains("Windows")) {
						LicenseControlFactory.ignoreRegistrySettings(true);
					}

					String svr = null;
					if (ContainerUtils.isDockerRunTests()) {
						// Manually override licensing server when running in GHC Cloud container orchestrator.
						svr = System.getenv("RATIONAL_LICENSE_FILE");
					}
					if (svr != null) {
						LOGGER.log(Level.DEBUG, "Establishing license control using server " + svr);
						licCtrl = LicenseControlFactory.getLicenseControl(svr);
						// The environment value also becomes the search path, which makes it the
						// first server checked below.
						licCtrl.setLicensePath(svr);
					} else {
						LOGGER.log(Level.DEBUG, "Establishing license control using default server ");
						licCtrl = LicenseControlFactory.getLicenseControl(null);
					}

					String srvToCheck = null;
					String srvList = licCtrl.getLicenseFileSearchList();
					if (srvList != null) {
						// Only the first newline-separated entry of the search list gets a version
						// check.
						String [] servers = srvList.split("\n");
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
					licCtrl = null;

					// Rethrown as is, so an existing LicenceUnavailableException is not wrapped a
					// second time.
					if (t instanceof LicenceUnavailableException) {
						throw (LicenceUnavailableException) t;
					} else {
						// Use chaining constructor so we pass on the original
						// exception as the cause.
						throw new LicenceUnavailableException(t);
					}
				}
			}
		}
	}

	private void startKeeper() {
		// Only one live keeper per provider instance; a terminated one is replaced.
		if (this.keeper != null) {
			if (this.keeper.getState() != Thread.State.TERMINATED) {
				return;
			}
		}

		// Manual heartbeats are switched on before the thread starts, so from then on they come
		// from KeepAlive.
		if (licCtrl != null) {
			licCtrl.useManualHeartbeats();
		}
		this.keeper = new KeepAlive();
		this.keeper.setDaemon(true);
		this.keeper.start();
	}

	/**
	 * In the Docker Run tests (GHC Cloud container orchestrator) a user defined
	 * identifier may be available, which is added to the host that will be
	 * reported to the licensing server.
	 * 
	 * @return a host name that may also contain the user defined identifier
	 */
	private String getGeneratedHost() {
		final String userDefinedId = getUserDefinedIdentifier();
		if (userDefinedId != null && !userDefinedId.isEmpty()) {
			return userDefinedId + "__" + this.dummyHost;
		}

		return this.dummyHost;
	}

	/**
	 * @return the user defined identifier from the system property
	 *         com.talnoro.licence.userDefinedIdentifier, or null when it is not set
	 */
	private String getUserDefinedIdentifier() {
		return System.getProperty("com.talnoro.licence.userDefinedIdentifier");
	}

	private static class KeepAlive extends Thread {

		private final int interval = 600_000;  //10 mins

		public KeepAlive() {
			super("License Keeper");
		}

		@Override
		public synchronized void run() {
			while (true) {
				try {
					// Waiting releases this thread's monitor, so the notify() in release() can
					// wake it early. Either way it sends a heartbeat and waits again; the loop
					// ends only once licCtrl is null.
					this.wait(this.interval);
				} catch (InterruptedException ex) {
				}
				// licCtrl is volatile, so a reset to null after failed initialization is seen here
				// and stops the thread.
				if (StubLicenceProviderImpl.licCtrl == null) {
					break;
				}
				StubLicenceProviderImpl.licCtrl.doHeartbeat();
			}
		}
	}
}
