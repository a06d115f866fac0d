package com.talnoro.licence;

/**
 * Checks out one licence for each stub that is started, and back in when it stops.
 */
public interface StubLicenceProvider {
	boolean tryAcquire(Feature feature, LicenceConsoleWriter console);

	void release(Feature feature);
}
