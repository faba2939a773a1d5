package com.ca.portal.base.event;

/**
 * PortalEventListener
 *
 */
public interface PortalEventListener
{
    /**
     * Handle notification of given event
     * @param event PortalEvent
     */
    public void notify(PortalEvent event);
} //interface
