package com.ca.portal.base.event;

import com.ca.portal.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * EventBroker
 *
 */
public class EventBroker
{
    /**
     * Guarded by its own monitor; handleEvent also locks it while iterating, so an add from
     * another thread waits until notification finishes.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());

    private static EventBroker instance = new EventBroker();
    
    /**
     * Constructor
     */
    private EventBroker()
    {
        
    } //EventBroker
    
    /**
     * Add an event listener
     * @param listener PortalEventListener
     */
    public void addListener(PortalEventListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    } //addListener
    
    /**
     * Handle/notify listeners of given event
     * @param event PortalEvent
     */
    public void handleEvent(PortalEvent event)
    {
        synchronized (listeners)
        {
            Iterator iter = listeners.iterator();
            PortalEventListener listener = null;
            while (iter.hasNext())
            {
                listener = (PortalEventListener)iter.next();
                try
                {
                    // A listener that throws is logged and skipped so the rest still get the
                    // event; a listener calling addListener from here runs on the same thread and
                    // would break the iteration.
                    listener.notify(event);
                }
                catch (Exception exception)
                {
                    Log.log(exception);
                }
            }
        }
    } //handleEvent
    
    /**
     * return instance of EventBroker
     * @return EventBroker
     */
    public static EventBroker getInstance()
    {
        // Eagerly created at class load, so every caller shares one listener list.
        return instance;
    } //getInstance
} //class EventBroker
