package com.talnoro.licence;

/**
 * The caller's console, to which licensing information is written.
 */
public interface LicenceConsoleWriter {
	void writeInfo(String message);
}
