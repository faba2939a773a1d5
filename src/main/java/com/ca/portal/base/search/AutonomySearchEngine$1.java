package com.ca.portal.base.search;

/**
 * Runs the engine's stop call on a separate thread, so it can be handed to anything that takes a
 * Thread.
 */
class AutonomySearchEngine$1 extends Thread {

    private final AutonomySearchEngine engine;

    AutonomySearchEngine$1( AutonomySearchEngine engine )
    {
        this.engine = engine;
    }

    public void run()
    {
        engine.stopAutonomy();
    }
}
