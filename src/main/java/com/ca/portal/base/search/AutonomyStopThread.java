/*
 * Calls stopAutonomy on the given engine from its own thread once started.
 */
package com.ca.portal.base.search;

class AutonomyStopThread extends Thread {

    private final AutonomySearchEngine engine;

    AutonomyStopThread( AutonomySearchEngine engine )
    {
        this.engine = engine;
    }

    public void run()
    {
        engine.stopAutonomy();
    }
}
