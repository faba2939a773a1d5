package com.ca.portal.base.schedule;

import java.util.Locale;

/**
 * Base class for scheduled work; subclasses supply notified and describeScheduledEvent. The shared
 * manager must be installed before setSchedule runs, or that call throws NullPointerException.
 */
public abstract class ScheduleHelper implements ScheduleEventListener {
	private static ScheduleEventManager scheduleManager;
	
	/** Number of milli-seconds */
	protected long interval; 
	
	/** Boolean statement whether this a repeatable schedule event */
	protected boolean repeat;
	
	/** The earliest date time recorded in milli-seconds */
	protected long startTime; 
	
	/** The last time this listener noticed */
	protected long lastTimeFired;
		
	/** Determine if this schedule helper is ready for schedule */
	private boolean scheduled;
	
	/** Determine if this schedule helper is busy */
	private boolean busy;
	

	/** Action to be performed during scheduled event 
	 * @see com.ca.portal.base.schedule.ScheduleEventListener#notified()
	 */
	public abstract void notified();


	/** Gets the status of this listener object.
	 * @return true if this listener is busy; otherwise, false
	 */
	public final boolean getBusy() {
		return busy;
	} 

	
	/** Sets the status of this listener object.
	 * @param _busy indicates if this listener is busy
	 */
	public final void setBusy(boolean _busy) {
		this.busy = _busy;
	} 


	/** Gets the fired interval in number of milli-seconds for a scheduled event.
	 * @return an interval in number of milli-seconds
	 */
	public long getInterval() {
		return interval;
	} 


	/** Gets the status of repeat attribute for a scheduled event.
	 * Repeated scheduled events continue to occur at regular intervals
	 * until the scheduler is stopped. Non-repeated scheduled events occur
	 * only once.
	 * @return true if repeatable; otherwise false
	 */
	public boolean getRepeat() {
		return repeat;
	} 


	/** Gets the start-time for a scheduled event.
	 * @return a time value represented by milli-seconds
	 */
	public long getStartTime() {
		return startTime;
	} 

	
	/** Gets the last time this schedule event has been fired.
	 * @return a time value represented by milli-seconds
	 */
	public long getLastTimeFired() {
		return lastTimeFired;
	} 

	
	/** Sets the last time this schedule event has been fired.
	 * @param _lastTimeFired the given time
	 */
	public void setLastTimeFired(long _lastTimeFired) {
		this.lastTimeFired = _lastTimeFired;
	} 

	
	/** Creates and adds a schedule for this helper.
	 * Users need to call this method to create a schedule.
	 * @param intervalInMinutes the interval between events in minutes; nothing is scheduled unless positive
	 * @param repeatable whether the event fires repeatedly
	 * @param startTime the earliest time to fire, in milli-seconds
	 */
	public void setSchedule( int intervalInMinutes, boolean repeatable, long startTime) {
		// A zero or negative interval leaves any earlier schedule and registration unchanged.
		if (intervalInMinutes > 0) {
			// The 60L keeps the multiply in long. For example, 5 minutes gives 5 * 60 * 1000 =
			// 300000 ms. An int multiply would overflow above 35791 minutes.
			this.interval = intervalInMinutes * 60L * 1000;
			this.repeat = repeatable;
			this.startTime = startTime;
			// -1 means never fired. Against an epoch-millisecond clock, -1 plus the interval is
			// far in the past, so the first poll at or after startTime fires.
			this.lastTimeFired = -1;
			this.scheduled = true;
			
			// The manager removes any earlier registration first, so calling setSchedule again
			// replaces the old schedule.
			scheduleManager.addScheduleEventListener(this);
		}
	}
			
		
	/** Determines if a scheduled event has the information required to be
	 * added to a schedule list.
	 * @return true if a scheduled event has the minimum amount of information
	 * to be successfully scheduled on a schedule list; otherwise, false
	 */
	public final boolean readyToBeScheduled() {
		// True once setSchedule has accepted a positive interval; nothing here resets it.
		return scheduled;
	}

	
	/** Gets a description of this schedule event.
	 * @param locale used to translate the text
	 * @return a description of this schedule event
	 */
	public abstract String describeScheduledEvent(Locale locale);
	
	
	/**  Sets a schedule event manager to manage the helper. 
	 * @param mgr the given schedule event manager
	 */
	static void setScheduleEventManager(ScheduleEventManager mgr) {
		// Package-private, so only this package installs the manager. The last call applies to
		// every helper.
		ScheduleHelper.scheduleManager = mgr;
	}
}
