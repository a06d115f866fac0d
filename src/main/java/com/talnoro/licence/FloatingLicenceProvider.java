package com.talnoro.licence;

/**
 * Checks floating licences out and back in.
 */
public interface FloatingLicenceProvider {
	boolean tryAcquire(Feature feature);

	void release(Feature feature);
}
