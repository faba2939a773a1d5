package com.ca.portal.base.schedule;

/**
 * Registry of scheduled listeners. Scheduler implements it and installs itself into
 * ScheduleHelper.
 */
public interface ScheduleEventManager {  
	/** Adds a listener to receive scheduled events.
     * @param l the listener to receive scheduled events 
     */ 
	void addScheduleEventListener(ScheduleEventListener l);
	
    /** Removes a registered listener from receiving scheduled events.
     * @param l the listener to be removed 
     */
	void removeScheduleEventListener(ScheduleEventListener l);
}
