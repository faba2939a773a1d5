/*
 * Holds a document's cached bytes for a scheduled event, together with when it was last notified
 * and when its content was last modified. Both times start at -1, and getLastTimeCached returns
 * the modified time. The byte cache is read and written through synchronized accessors, while the
 * timestamps and document key are plain fields.
 */
package com.ca.portal.base;

import com.ca.portal.base.schedule.ScheduleHelper;

import java.util.Locale;

public class ScheduledContent extends ScheduleHelper {
	
    private final boolean 	DEBUG = false;

	private long  		lastTimeNotified = -1;
	private long  		lastTimeModified = -1;
	private long  		documentKey = -1;
	
	byte[]              documentsBytes = null;
	
	public void notified() {
		lastTimeNotified = System.currentTimeMillis();
	}

	public void setDocumentKey(long documentKey) {
		this.documentKey = documentKey;
	}

	public String describeScheduledEvent(Locale locale) {
		return this.getClass().toString() + " " + documentKey;
	}
	
	public long getLastTimeCached() {
		return lastTimeModified;
	}

	public void setLastTimeModified(long lastTimeModified) {
		this.lastTimeModified = lastTimeModified;
	}

	public long getLastTimeNotified() {
		return lastTimeNotified;
	}
	
	public synchronized byte[] getDocumentsBytes() {
		return documentsBytes;
	}
	
	public synchronized void setDocumentsBytes(byte[] documentsBytes) {
		this.documentsBytes = documentsBytes;
	}

	/**
	 * The key and cached bytes are left out: a fresh object prints its class name followed by
	 * "-,lastTimeNotified=-1,lastTimeModified=-1".
	 */
	public String toString()  {
		StringBuffer ret = new StringBuffer("[");
		ret.append(this.getClass().getName());
		ret.append("-");
		ret.append(",lastTimeNotified=").append(lastTimeNotified);
		ret.append(",lastTimeModified=").append(lastTimeModified);
		ret.append("]");
		return ret.toString();
	}

    public void finalize() {
    } 
}
