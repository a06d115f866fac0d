// Stand-in for the logging library's Level: hands each level on to java.util.logging.
package com.ibm.greenhat.logging;

public enum Level {
	DEBUG(java.util.logging.Level.FINE),
	INFO(java.util.logging.Level.INFO),
	ERROR(java.util.logging.Level.SEVERE);

	final java.util.logging.Level julLevel;

	Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}
}
