/*
 * Stand-in for com.autonomy.client.client of the Autonomy ACI Java client, a vendor library no
 * registry serves. Written from the calls AutonomySearchEngine makes: the objects it creates send
 * their commands over HTTP to the search server they name (see IndexServer).
 */
package com.autonomy.client;

/**
 * Creates the connection and command objects the search engine fills and executes.
 */
public class client {

    /** Type of an object naming a server (HOST, PORT). */
    static final int CONNECTION = 1;

    /** Type of an object holding a command (COMMAND, METHOD and the command's parameters). */
    static final int COMMAND = 2;

    /**
     * Creates a client.
     */
    public client() {
    }

    /**
     * Creates an empty object: type 1 is a connection, type 2 a command.
     */
    public aciObject aciObjectCreate(int type) {
        return new aciObject(type);
    }
}
