package com.talnoro.licence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Collects what the project's classes log through java.util.logging, DEBUG included. */
final class LogCapture extends Handler {
	private static final Logger PROJECT = Logger.getLogger("com.talnoro.licence");
	private static final Pattern AGENT_KEY = Pattern.compile("agent key (\\S+)");

	private final List<LogRecord> records = new CopyOnWriteArrayList<>();

	LogCapture() {
		PROJECT.setLevel(Level.ALL);
		PROJECT.addHandler(this);
	}

	List<String> messages() {
		return records.stream().map(LogRecord::getMessage).toList();
	}

	/** @return the licence library's refusals logged at ERROR by the class of that simple name */
	List<Throwable> refusals(String simpleClassName) {
		return records.stream()
				.filter(r -> r.getLevel() == Level.SEVERE && r.getThrown() != null
						&& r.getLoggerName().equals("com.talnoro.licence." + simpleClassName))
				.map(LogRecord::getThrown).toList();
	}

	/** @return the agent key that the licence library names in its refusal */
	static String agentKey(Throwable refusal) {
		Matcher m = AGENT_KEY.matcher(refusal.getMessage());
		return m.find() ? m.group(1) : null;
	}

	@Override
	public void publish(LogRecord record) {
		records.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		PROJECT.removeHandler(this);
	}
}
