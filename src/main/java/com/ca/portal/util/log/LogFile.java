/*
 * Log listener that writes each event to a file as "[date]----message". Constructing it creates or
 * truncates the file and writes a header line. The stored minimum severity is only held for
 * callers; it is not checked here, so every event passed in is written.
 */
package com.ca.portal.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Default implementation of a Logging Handler.
 *<br>This class writes all messages to the Log file specified.
 *
 */
public class LogFile implements LogListener {
	private int minSeverity = LogConstants.ALL_MESSAGES;
	private PrintWriter printer = null;

	public LogFile(String fileName) throws FileNotFoundException, IOException {
		this(new File(fileName));
	}

	public LogFile(File file) throws IOException {
		try {
			this.printer = new PrintWriter(new FileOutputStream(file));
			this.printer.println("Log Initialized, " + new Date().toString());
			this.printer.flush();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Synchronized so concurrent events are not interleaved within one entry.
	 */
	public synchronized void logEntryAdded(LogEvent event) {
		if (printer != null) {
			printer.print("[");
			printer.print(event.getDate().toString());
			printer.print("]----");
			printer.println(event.getMessage());
			// Flushing each entry puts it in the file at once, since nothing here closes the
			// writer.
			printer.flush();
		}
	}

	public int getMinSeverity() {
		return minSeverity;
	}

	public void setMinSeverity(int severity) {
		minSeverity = severity;
	}
}
