package com.ca.portal.base.schedule;

import com.ca.portal.base.concurrency.RunnableTaskManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that polls listeners once a minute on a daemon thread and hands due ones to
 * RunnableTaskManager.
 */
public class Scheduler implements Runnable, Serializable, ScheduleEventManager {
	public static boolean suspend = false;

	/**
	 * Built at class load. This starts the clock and installs the manager into ScheduleHelper, so
	 * Scheduler must be loaded before any setSchedule call.
	 */
	private static Scheduler scheduler = new Scheduler();
	private static List eventListeners;
	private static Thread clock;


	private Scheduler() {
		clock = new Thread(this);
		clock.setDaemon(true);
		clock.start();

		ScheduleHelper.setScheduleEventManager(this);
	}
	
	
	public static Scheduler getInstance() {
		return scheduler;
	} 

	/** Gets a snapshot of the registered listeners. */
	public ScheduleEventListener[] getScheduleEventListeners() {
		ScheduleEventListener[] listeners = new ScheduleEventListener[eventListeners.size()];
		int i = 0;

		Iterator iter = eventListeners.iterator();
		while (iter.hasNext()) {
			listeners[i] = (ScheduleEventListener) iter.next();
			i++;
		}
		
		return listeners;
	}
	
	
	/** Adds a listener to receive scheduled events.
     * @param sel the listener to receive scheduled events 
     */ 
	public void addScheduleEventListener(ScheduleEventListener sel) {
		if (sel == null) {
			throw new IllegalArgumentException();
		}
		
		// Created lazily, so the list stays null until the first add.
		if (eventListeners == null) {
			eventListeners = Collections.synchronizedList(new ArrayList());
		}
		
		//remove if it already exists
		removeScheduleEventListener(sel);
		
		//if the interval is greater than zero, then we have something to
		//schedule and add.
		if (sel.getInterval() > 0) {
			eventListeners.add(sel);	
		}
	}

	
	/** Fires a schedule event. */
	private void fireScheduledAction() {
		if (eventListeners == null) {
			return;
		}
		
		// One timestamp per pass. Every listener in the pass is tested against it and stamped with
		// it.
		long currentTime = System.currentTimeMillis();
		
		//iterate thru the list of listeners and notify
		//those that are ready to be notified.
		synchronized (eventListeners) {
			Iterator i = eventListeners.iterator();
			while (i.hasNext()) {
				ScheduleEventListener sel = (ScheduleEventListener) i.next();
	
				//check if the interval has reached. if so, notify it.
				if (needToFire(sel, currentTime)) {
					// Notification runs as a separate task, so a slow listener neither holds the
					// list lock nor delays the clock.
					RunnableTaskManager.run(new NotifyTask(sel));
					
					if ( !sel.getRepeat()) {
						//not a repeatable one, so remove it.			
						i.remove();
					}
					else {
						//update last time fired so that it can be compared with next interval.		
						sel.setLastTimeFired(currentTime);
					}
				}
			}
		}
	}

 
    /** Determines whether a schedule event needs to be fired.
     * @param sel the registered listener
     * @param currentTime the current time
     * @return true if a schedule event needs to be fired; otherwise, false
     */
	private boolean needToFire(ScheduleEventListener sel, long currentTime) {
    	// The test is strict. A listener last fired at 1000 with a 60000 ms interval is due only
    	// when currentTime exceeds 61000.
    	if (sel.getStartTime() <= currentTime) {
			//check if the interval has reached.
			//condition to evaluate thru each interval depending on the time the
			//event was fired the last time.
			if (sel.getLastTimeFired() + sel.getInterval() < currentTime) {
				//interval reached. time to fire a new event
				return true;
			} 
		}
    	
    	return false;
    }

    
    /** Removes a registered listener from receiving schedule events.
     * @param sel the listener to be removed
     */
    public void removeScheduleEventListener(ScheduleEventListener sel) {
		if (sel == null) {
			return;
		}

		if (eventListeners != null) {
			eventListeners.remove(sel);
		}
	}

	
    /** A thread for firing scheduled events that have not been fired yet 
	 * every minute.
	 */
	public void run() {
		// The flag is static, so once destroy sets it, the loop ends after its current pass.
		while (!suspend) {
			try {
				Thread.yield();				
				// The thread sleeps before the first pass, so nothing fires within the first
				// minute. An interrupt only cuts the sleep short.
				Thread.sleep(60 * 1000);  // wait until next minute to recheck
			} 
			catch (InterruptedException ignore) {
			}

			fireScheduledAction();
		}	
	}

	
	/** Terminates the scheduler thread. */
	public void destroy() {
		// The clear happens under the list's lock, so any pass already in progress finishes first.
		suspend = true;		
	
		//remove all listeners
		synchronized (eventListeners) {
			Iterator i = eventListeners.iterator();
			while (i.hasNext()) {
				i.next();
				i.remove();
			}
		}
	}

	
	/** A task that notifies a listener unless it is already busy. */
	private static class NotifyTask implements Runnable {
		private ScheduleEventListener listener = null;
		
		public NotifyTask(ScheduleEventListener listener) {
			this.listener = listener;
		}
		
		public void run() {
			// A listener still running from an earlier pass is skipped. The finally block clears
			// busy even if notified throws.
			if ( !listener.getBusy()) {
				listener.setBusy(true);
				try {
					listener.notified();
				}
				finally {
					listener.setBusy(false);
				}
			}
		}
	}
}
