/*
 * Log record holding a source, a LogConstants type code, a message and its creation time.
 */
package com.ca.portal.util.log;

import java.util.Date;
import java.util.EventObject;

public class LogEvent extends EventObject {
	private String message = null;
	private Date date = null;
	/**
	 * The one-argument constructor leaves type 0 (DEBUG) and a null message.
	 */
	private int type = 0;

	public LogEvent(Object source) {
		super(source);
		// Stamped at construction, not when a listener handles it.
		this.date = new Date();
	}

	public LogEvent(Object source, int type, String message) {
		this(source);
		this.type=type;
		this.message = message;
	}

	public java.util.Date getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return "LogEvent[date='"+getDate().toString()+"',message='"+getMessage()+",type="+getType();
	}
}
