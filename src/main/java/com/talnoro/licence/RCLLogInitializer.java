package com.talnoro.licence;

/**
 * Sets up the logging of the licence client libraries.
 */
public interface RCLLogInitializer {
	void initialize();
}
