package com.ca.portal.base.schedule;

import java.util.Locale;

/**
 * Contract polled by a ScheduleEventManager. Scheduler keeps a listener only when getInterval is
 * positive. It compares getLastTimeFired plus getInterval with the current time. While getBusy is
 * true, a due notification is skipped rather than queued.
 */
public interface ScheduleEventListener {
	/** Notifies this event listener each time the scheduled event is fired.
	 */
	void notified();

	/** Gets the status of this listener object.
	 * @return true if this listener is busy; otherwise, false
	 */
	boolean getBusy();
	
	/** Sets the status of this listener object.
	 * @param _busy indicates if this listener is busy
	 */
	void setBusy(boolean _busy);

	/** Gets the fired interval in number of milli-seconds for a scheduled event.
	 * @return an interval in number of milli-seconds
	 */
	long getInterval();
	
	/** Gets the status of repeat attribute for a scheduled event.
	 * Repeated scheduled events continue to occur at regular intervals
	 * until the scheduler is stopped. Non-repeated scheduled events occur
	 * only once.
	 * @return true if repeatable; otherwise false
	 */
	boolean getRepeat();
	
	/** Gets the start-time for a scheduled event.
	 * @return a time value represented by milli-seconds
	 */
	long getStartTime();
	
	/** Gets the last time this schedule event has been fired.
	 * @return a time value represented by milli-seconds
	 */
	long getLastTimeFired();
	
	/** Sets the last time this schedule event has been fired.
	 * @param _lastTimeFired the given time
	 */
	void setLastTimeFired(long _lastTimeFired);
	
	/** Determines if a scheduled event has the information required to be
	 * added to a schedule list.
	 * @return true if a scheduled event has the minimum amount of information
	 * to be successfully scheduled on a schedule list; otherwise, false
	 */
	boolean readyToBeScheduled();
	
	/** Gets a description of this schedule event.
	 * @param locale used to translate the text
	 * @return a description of this schedule event
	 */
	String describeScheduledEvent(Locale locale);
}
