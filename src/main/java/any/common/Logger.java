package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * Writes a collector's log lines, one line each with its level and the collector's class, to
 * standard error, and also to standard output once setAppendToStdout(true) was called.
 */
public class Logger {
	private CollectorV2 collector;
	private boolean appendToStdout = false;

	public Logger(CollectorV2 collector) {
		this.collector = collector;
	}

	public void setAppendToStdout(boolean appendToStdout) {
		this.appendToStdout = appendToStdout;
	}

	public void debug(String text) {
		write("DEBUG", text);
	}

	public void warn(String text) {
		write("WARN", text);
	}

	/**
	 * logs the collector's class and release
	 */
	public void logCollectorEntryInformation() {
		write("INFO", "Collector " + collector.getClass().getName() + " release " + collector.getReleaseNumber());
	}

	/**
	 * logs each message's name and number of data rows (row 0 holds the column names)
	 */
	public void logResultMessages(Message[] messages) {
		for (int i = 0; i < messages.length; i++) {
			write("INFO", "Message " + messages[i].getName() + ": "
				+ (messages[i].getDataVector().size() - 1) + " data rows");
		}
	}

	private void write(String level, String text) {
		String line = level + " [" + collector.getClass().getName() + "] " + text;

		System.err.println(line);
		if (appendToStdout) {
			System.out.println(line);
		}
	}
}
