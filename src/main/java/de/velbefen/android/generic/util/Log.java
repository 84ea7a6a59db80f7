/*
 * Keeps a bounded first-in-first-out buffer of the latest records beside the logcat output. log
 * builds the text, prints it and appends a record under the class lock, dropping the oldest record
 * once bufferSize is passed. initialize and getLogBuffer hold the same lock, so shrinking the size
 * trims at once and readers get a consistent snapshot.
 */
package de.velbefen.android.generic.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Static logger: writes to logcat under one tag and keeps the last records in memory, so crash
 * reports can carry the recent log.
 */
public final class Log {

	/**
	 * Defaults that apply until initialize is called.
	 */
	private static String tag = "Log";
	private static int bufferSize = 100;
	private static final LinkedList<LogRecord> buffer = new LinkedList<LogRecord>();

	private Log() {
	}

	public static synchronized void initialize(String logTag, int logBufferSize) {
		tag = logTag;
		bufferSize = logBufferSize;
		// A smaller size drops the oldest records now; a larger one only lets the buffer grow.
		while (buffer.size() > bufferSize) {
			buffer.removeFirst();
		}
	}

	/**
	 * A copy of the buffered records, oldest first.
	 */
	public static synchronized List<LogRecord> getLogBuffer() {
		return new ArrayList<LogRecord>(buffer);
	}

	public static void verbose(String message) {
		log(android.util.Log.VERBOSE, message, null);
	}

	public static void debug(String message) {
		log(android.util.Log.DEBUG, message, null);
	}

	public static void debug(String message, Throwable throwable) {
		log(android.util.Log.DEBUG, message, throwable);
	}

	public static void info(String message) {
		log(android.util.Log.INFO, message, null);
	}

	public static void warn(String message) {
		log(android.util.Log.WARN, message, null);
	}

	public static void error(String message) {
		log(android.util.Log.ERROR, message, null);
	}

	public static void error(Throwable throwable) {
		log(android.util.Log.ERROR, String.valueOf(throwable), throwable);
	}

	public static void error(String message, Throwable throwable) {
		log(android.util.Log.ERROR, message, throwable);
	}

	private static void log(int level, String message, Throwable throwable) {
		String text = String.valueOf(message);
		if (throwable != null) {
			// The stack trace goes only to logcat. The record keeps the message and throwable
			// apart and prints the throwable only by its toString.
			text += "\n" + android.util.Log.getStackTraceString(throwable);
		}

		// static synchronized methods lock Log.class too, so the print and the buffer update
		// happen as one step with respect to initialize and getLogBuffer.
		synchronized (Log.class) {
			android.util.Log.println(level, tag, text);

			// A size of 0 or below keeps nothing in memory.
			if (bufferSize > 0) {
				buffer.addLast(new LogRecord(level, String.valueOf(message), throwable));
				// Removing one record per add is enough because initialize has already trimmed the
				// buffer to its limit.
				if (buffer.size() > bufferSize) {
					buffer.removeFirst();
				}
			}
		}
	}

	public static class LogRecord {
		/**
		 * Indexed by the android.util.Log level constants: VERBOSE 2 gives 'V', up to ASSERT 7
		 * giving 'A'.
		 */
		private static final String LEVELS = "??VDIWEA";

		private final long time;
		private final int level;
		private final String message;
		private final Throwable throwable;

		LogRecord(int level, String message, Throwable throwable) {
			this.time = System.currentTimeMillis();
			this.level = level;
			this.message = message;
			this.throwable = throwable;
		}

		/**
		 * One line: time, level letter, message and the throwable if any.
		 */
		public String getFormattedRecord() {
			// SimpleDateFormat is not thread safe, so a new one is made for each call.
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
			return date + " " + LEVELS.charAt(level) + " " + message + (throwable != null ? " | " + throwable : "");
		}
	}
}
