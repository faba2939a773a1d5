/*
 * Callback for log events; each listener keeps its own minimum severity.
 */
package com.ca.portal.util.log;

import java.util.EventListener;

public interface LogListener extends EventListener {
    public void logEntryAdded(LogEvent event);
    public int getMinSeverity();
    public void setMinSeverity(int severity);
}
