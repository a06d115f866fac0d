// Stand-in for the logging library's LoggerFactory: a Logger over the java.util.logging logger of the same name.
package com.ibm.greenhat.logging;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
