package com.ca.portal.util;

import com.ca.portal.util.log.LogConstants;
import com.ca.portal.util.log.LogEvent;
import com.ca.portal.util.log.LogListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

/**
 * Sends internal portal messages to the error output stream (System.err)
 * when no listener is registered.
 *
 * To catch logged events, one can use the Log.addLogListener() and
 * Log.removeLogListener() methods to dynamically listen on portal events.
 *
 * To log messages, use the convenience Log.log() methods. These will be propagated
 * to "registered" listeners.
 */
public class Log implements LogConstants {

    /**
     * Not instantiable; logging goes through the static methods only.
     */
    private Log() {
    }

    /**
     * Used only as the source object of every LogEvent fired.
     */
    private static Log soleInstance = new Log();

    /** Listeners on the portal logging feed. */
    private static Vector eventListeners = new Vector();

    /** Should we keep the whole stack trace instead of a single message? */
    private static boolean doLogStackTrace = false;

    /**
     * Adds a LogListener to the collection of registered listeners.
     *
     * @param listener to be registered
     */
    public static void addLogListener(LogListener listener) {
        // Logged before the listener is added, so the new listener never receives its own
        // registration message.
        log(STATUS, "Adding new LogListener: " + listener.getClass().getName());
        eventListeners.addElement(listener);
    }

    /**
     * Removes a LogListener from the collection of registered listeners.
     *
     * @param listener to be removed
     */
    public static void removeLogListener(LogListener listener) {
        // Removed before logging, so the removed listener never sees its removal message.
        eventListeners.removeElement(listener);
        log(STATUS, "New LogListener removed: " + listener.getClass().getName());
    }

    /**
     * Indicates, when logging Throwable's, if the whole stack trace will be
     * logged. Default is false.
     *
     * @param doLogStackTrace true if stack trace should be sent in portal feed.
     */
    public static void setLogStackTrace(boolean doLogStackTrace) {
        Log.doLogStackTrace = doLogStackTrace;
    }

    /**
     * Sends this event to all of the registered LogListeners.
     */
    private static void fireLogEvent(LogEvent event) {
        // With no listeners, every message goes to System.err with a timestamp prefix, whatever
        // its severity.
        if (eventListeners == null || eventListeners.size() == 0) {
            System.err.println("[" + (new Date()).toString() + "] " + event.getMessage());
            return;
        }
        for (int i = 0; i < eventListeners.size(); i++) {
            Object obj = eventListeners.elementAt(i);
            // Elements that are not LogListeners are skipped without error.
            if (obj instanceof LogListener) {
                LogListener listener = (LogListener) obj;
                // Send the event if the listener listens for this type of event.
                if (listener.getMinSeverity() <= event.getType()) {
                    listener.logEntryAdded(event);
                }
            }
        }
    }

    /**
     * Allow to quickly report whatever "message" is passed. The message should have a toString()
     * method, if of course it is to make any sense! Equivalent to log(ERROR, message, null)
     * Source is not considered.
     */
    public static void log(Object message) {
        // Severity defaults to ERROR when none is given.
        log(ERROR, message, null);
    }

    /**
     * Allow to quickly report whatever "message" is passed. The message should have a toString()
     * method, if of course it is to make any sense! Equivalent to log(ERROR, message, source)
     */
    public static void log(Object message, Object source) {
        log(ERROR, message, source);
    }

    /**
     * Send the corresponding message at the proper severity type. The message should have a toString()
     * method, if of course it is to make any sense! Equivalent to log(type, message, null).
     * Source is not considered.
     */
    public static void log(int messageType, Object message) {
        log(messageType, message, null);
    }

    /**
     * Send the corresponding message at the proper severity type. The message should have a toString()
     * method, if of course it is to make any sense! For those messages that can be thrown exceptions, you
     * can choose to optionally keep the whole stack trace instead of a single message.
     *
     * @param messageType is the severity type of this log entry (see LogConstants for list of types)
     * @param message can be anything on which you wish to run a toString() method
     * @param source is the source of this log entry, i.e. its "logger" (can be null; only appended to String messages)
     */
    public static void log(int messageType, Object message, Object source) {

        // Nothing to log
        if (message == null) {
            return;
        }

        // Special case for an array of objects
        if (message.getClass().isArray()) {
            // Arrays of primitives such as int[] fail this cast and are reported as one EXCEPTION
            // entry instead of their elements.
            Object[] array;
            try {
                array = (Object[])message;
            }
            catch (ClassCastException e) {
                log(EXCEPTION, "Due to a ClassCastException, one or more log entries could not be processed.", source);
                return;
            }
            for (int i=0; i<array.length; i++) {
                // Each element is logged without the source; a nested array recurses again.
                log(messageType, array[i]);
            }
            return;
        }

        // Special case for Throwable object
        if (message instanceof Throwable) {
            Throwable throwable = (Throwable)message;
            // Falls back to toString() when the throwable has no message.
            String msg = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
            if (doLogStackTrace) {
                StringWriter writer = new StringWriter();
                PrintWriter pw = new PrintWriter(writer);
                throwable.printStackTrace(pw);
                // The full trace is appended after a single space.
                msg = msg + " " + writer.toString();
            }
            // Recurses with a String, so the source is still appended in the String branch.
            log(messageType, msg, source);
        }
        // String messages
        else if (message instanceof String) {
            String msg = (String)message;
          if (source != null) {
            msg += " [Source:" + source.getClass().getName() + "]";
          }

            LogEvent lEvent = new LogEvent(soleInstance, messageType, msg);
            fireLogEvent(lEvent);
        }
        // for other messages; the source is not passed on
        else {
            // toString() output re-enters as a String, but the source is dropped.
            log(messageType, message.toString());
        }
    }
}
