// Stand-in for the logging library's Logger: hands each record on to java.util.logging, under the logger's name.
package com.ibm.greenhat.logging;

public class Logger {
	private final java.util.logging.Logger logger;

	Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public void log(Level level, String message) {
		logger.logp(level.julLevel, logger.getName(), null, message);
	}

	public void log(Level level, Throwable thrown, String message) {
		logger.logp(level.julLevel, logger.getName(), null, message, thrown);
	}
}
