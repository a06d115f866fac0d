package com.talnoro.licence;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rcl.rational.License;
import com.ibm.rcl.rational.LicenseControl;
import com.ibm.rcl.rational.LicenseControlFactory;
import com.ibm.rcl.rational.LicenseException;
import com.ibm.rcl.rational.LicenseNotFoundException;
import com.ibm.rcl.rational.LicenseUnknownException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Provides licence management (including reset timer).
 * <p>
 * The implementation is responsible only for reporting on whether a particular feature is
 * available. It does not know anything about how the resource that the licence protects is
 * used and so it is up the client to call {@link #release(Feature)} at an appropriate
 * time.
 */
@SuppressWarnings("restriction")
public class LicenseProvider implements FloatingLicenceProvider {
	private static final Logger logger = LoggerFactory.getLogger(LicenseProvider.class.getName());

	private final Map<String, License> licenses = new HashMap<String, License>();
	private KeepAlive keeper;

	/**
	 * Attempts to acquire the given licence. See
	 * {@link LicenseProvider} for details.
	 *
	 * @param feature The feature whose licence is to be acquired (must not be <code>null</code>).
	 * @return <code>true</code> if licenece acquired successfully.
	 */
	@Override
	public boolean tryAcquire(Feature feature){
		return tryAcquire(feature, 1, null);
	}

	/**
	 * Attempts to acquire the given licence with the specified key. See
	 * {@link LicenseProvider} for details.
	 *
	 * @param feature The feature whose licence is to be acquired (must not be <code>null</code>).
	 * @param agentKey The value, if any, to use in place of the default agent identifier
	 * 					in {@link #getAgentKey()}. Will be generated if <code> null</code>.
	 * @return <code>true</code> if licenece acquired successfully.
	 */
	boolean tryAcquire(Feature feature, int numberToAquire, String agentKey){
		logger.log(Level.DEBUG, "Checkout: " + feature.id);

		if (isInitialized()) {
			try {
				int iCount[] = new int[1];
				License	license = licenses.get(feature.id);
				// A feature already held returns true at once, whatever count is asked for; only
				// one License is kept per feature id.
				if (license != null) {
					return true;
				}
				if(agentKey == null) {
					agentKey =  getAgentKey();
				}
				// The licence is stored only after Out_Name succeeds. If it throws, nothing is
				// recorded and the call returns false.
				license = LicenseControlFactory.newLicense(feature.id, feature.version, 0, agentKey,numberToAquire, 0, iCount);
				license.SetNoLicenseWizard();
				license.Out_Name();

				// The keeper thread is started before the first licence is stored, so heartbeats
				// are running from then on.
				startKeeper();
				licenses.put(feature.id, license);
				logger.log(Level.DEBUG, "Acquired license, valid days: " + iCount[0]);

			}
			catch (LicenseException e) {
				// In a Docker test run, a LicenseUnknownException logs its details only at DEBUG
				// level. Every other failure logs its full exception at ERROR.
				if(ContainerUtils.isDockerRunTests() && e instanceof LicenseUnknownException) {
					// don't show exception in log, the LicenseException is raised if no licence server available and this
					// exception is acceptable for docker rit version
					logger.log(Level.ERROR, "LicenseUnknownException occurred checking out license");
					logger.log(Level.DEBUG, e, "LicenseUnknownException details:");
				}
				else {
					logger.log(Level.ERROR, e, "Error checking out license");
				}
                return false;

			}
		} else {
			return false;
		}

		return true;

	}

	/**
	 * Checks in the license for the specified feature.
	 *
	 * @param feature The feature whose licence is to be checked in (must not be <code>null</code>).
	 */
	@Override
	public void release(final Feature feature) {
		try {
			logger.log(Level.DEBUG, "About to check back in: " + feature.id);

			// The entry is removed before In_Name, so even if check-in fails, the next tryAcquire
			// for this feature makes a new licence.
			final License	license = licenses.remove(feature.id);

			if(license == null) {
				logger.log(Level.DEBUG, "No license object found.");
				return;
			}

			license.In_Name();
			if(keeper != null) {
				logger.log(Level.DEBUG, "Cancelling reset timer");
				// Notifying wakes the keeper early: it sends one heartbeat and then waits another
				// full interval. It does not stop the thread.
				synchronized(keeper) {
					keeper.notify();
				}
			}
		}
		catch(final Throwable e) {
			logger.log(Level.ERROR, e, "Error checking back in");
		}

	}

	/**
	 * @return The key user by the agent to identify this agent in the
	 * RCL manager.
	 */
	private String getAgentKey(){
		String userID = System.getProperty("user.name");
		String host = "unknown";
		String display = "RIT-A";

		// In a Docker test run the host is a new random UUID on each call, not the machine name.
		if(ContainerUtils.isDockerRunTests()) {
			host = UUID.randomUUID().toString();
			logger.log(Level.DEBUG, "Using generated host value " + host);
			display = "IBM-RTVS";
		}
		else {
			try {
				host = InetAddress.getLocalHost().getHostName();
			}
			catch(final UnknownHostException e) {
				// Don't care
			}
		}

		return userID + ":U#%#H:" + host + ":D#%#D:" + display;
	}

	private static Object licCtrlInitialized = new Object();
	private static volatile LicenseControl licCtrl = null;

	private boolean isInitialized() {
		// The lock and the control are static, so one LicenseControl is shared by every instance
		// in the JVM.
		synchronized (licCtrlInitialized) {
			if (licCtrl == null) {
				try {
					final String vmArgSvr = System.getProperty("RPT_RCL_80_SERVER");
					String svr = null;
					if (vmArgSvr != null) {
						svr = vmArgSvr;
					}

					if (System.getProperty("os.name").contains("Windows")) {
						LicenseControlFactory.ignoreRegistrySettings(true);
					}

					if (svr != null) {
						logger.log(Level.DEBUG, "Establishing license control using server " + svr);
						licCtrl = LicenseControlFactory.getLicenseControl(svr);
						licCtrl.setLicensePath(svr);
					}
					else {
						logger.log(Level.DEBUG, "Establishing license control using default server ");
					}

					licCtrl = LicenseControlFactory.getLicenseControl(null);
					final String svrPath = fauxGetServerPath();
					if (svrPath != null) {
						logger.log(Level.DEBUG, "Checking server version against " + svrPath);
						LicenseControlFactory.checkServerVersion(svrPath);
					}

					licCtrl.setRetryForever(true);
					licCtrl.checkDisconnectedUsage(true);
				}
				catch (final Throwable t) {
					logger.log(Level.ERROR, t, "Failed to get license control ");
					// The control is left null on failure, so the next call tries to set it up
					// again.
					licCtrl = null;
					return false;
				}

			}

			return true;
		}
	}

	/**
	 * Gets the server path from the path contained in the RCL's exception saying
	 * that it didn't know about a non-existent dummy product.
	 *
	 * @return The server path (or <code>null</code> if it can't be determined).
	 */
	private static String fauxGetServerPath() {
		logger.log(Level.DEBUG, ">>> getSvrPath()");

		String path = null;
		License dummyLicense = null;

		try {
			final int iCount [] = new int[1];
			dummyLicense = LicenseControlFactory.newLicense("Dummy", "0.0", 0, "A", 1, 0, iCount);
		}
		catch (final LicenseException e) {
			logger.log(Level.DEBUG, e.getLicenseError());
		}

		if (dummyLicense != null) {
			try {
				dummyLicense.SetNoLicenseWizard();
				dummyLicense.Out_Name();
			}
			catch (final LicenseNotFoundException e) {
				logger.log(Level.DEBUG, "building the server path");
				// For example, if "License path: " starts at index 10, the path starts at 24 and
				// ends two characters before "FLEXnet Licensing".
				final int iStart = e.getLicenseError().indexOf("License path: ");
				final int iEnd = e.getLicenseError().indexOf("FLEXnet Licensing") - 2;
				if (iStart != -1 && iEnd != -1 && iEnd > iStart + 14) {
					path = e.getLicenseError().substring(iStart + 14, iEnd);
				}
			}
			catch (final LicenseException e) {
				logger.log(Level.DEBUG, ">>> initializeLicenceControl()");
			}
		}

		logger.log(Level.DEBUG, "<<< getSvrPath(): " + path);

		return path;
	}

	/**
	 * Ensures that {@link #keeper} is initialized.
	 */
	private void startKeeper() {
		// A keeper that has ended is replaced. Manual heartbeats are switched on before it starts.
		if(keeper == null || keeper.getState() == Thread.State.TERMINATED) {
			
			if(licCtrl != null) {
				licCtrl.useManualHeartbeats();
			}

			keeper = new KeepAlive();
			// As a daemon, it does not keep the JVM alive.
			keeper.setDaemon(true);
			keeper.start();		// Leave it running forever
		}
	}

	/**
	 * Thread which ensures that heartbeats are always available.
	 */
	private static class KeepAlive extends Thread {
		/**
		 * 10 minutes, that is 600000 ms, between heartbeats.
		 */
		private final int interval = 10*60*1000;

		/**
		 * Sole constructor.
		 */
		public KeepAlive() {
			super("License Keeper");
		}

		/**
		 * Main worker thread method.
		 * <p>
		 * {@inheritDoc}
		 */
		@Override
		public synchronized void run() {
			while(true) {
				try {
					wait(interval);
				}
				catch(final InterruptedException e) {
					// EMPTY
				}

				// The loop ends only if the shared control is null when the thread wakes.
				if(licCtrl == null) {
					break;
				}

				licCtrl.doHeartbeat();
			}
		}
	}

}
