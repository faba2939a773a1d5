/*
 * Stand-in for com.autonomy.client.aciObject of the Autonomy ACI Java client, a vendor library no
 * registry serves. Written from the calls AutonomySearchEngine makes. One class serves as
 * connection, as command and as node of the response tree: a connection executes commands on the
 * in-process index (IndexServer) and never opens a socket to the host it names.
 */
package com.autonomy.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A connection (HOST, PORT), a command (COMMAND, METHOD and parameters) or a response node (a
 * name, a value and child nodes).
 */
public class aciObject {

    /** Parameter holding the value of a response node. */
    static final String NODE_VALUE = "ACIO NODE VALUE";

    private static int retries = 1;

    private int type;
    private HashMap params = new HashMap();
    private int timeout;

    private String name;
    private aciObject parent;
    private List children = new ArrayList();
    private boolean success;

    aciObject(int type) {
        this.type = type;
    }

    /**
     * Creates a response node.
     */
    aciObject(String name, String value) {
        this.name = name;
        if (value != null) {
            params.put(NODE_VALUE, value);
        }
    }

    /**
     * Sets how often a failed command is sent again; commands answered in-process never fail to
     * arrive, so the value is only kept.
     */
    public static void setRetries(int count) {
        retries = count;
    }

    /**
     * Sets the time in milliseconds a connection waits for an answer; kept only.
     */
    public void setTimeout(int millis) {
        timeout = millis;
    }

    /**
     * Sets a parameter; names are not case sensitive.
     */
    public void paramSetString(String paramName, String value) {
        if (value == null) {
            params.remove(key(paramName));
        } else {
            params.put(key(paramName), value);
        }
    }

    /**
     * Sets a number parameter.
     */
    public void paramSetInt(String paramName, int value) {
        paramSetString(paramName, String.valueOf(value));
    }

    /**
     * Sets a number parameter.
     */
    public void paramSetLong(String paramName, long value) {
        paramSetString(paramName, String.valueOf(value));
    }

    /**
     * Sets a flag parameter.
     */
    public void paramSetBool(String paramName, boolean value) {
        paramSetString(paramName, String.valueOf(value));
    }

    /**
     * Reads a parameter as a number; "ACIO NODE VALUE" is the value of a response node.
     */
    public long paramGetLong(String paramName) {
        return Long.parseLong(param(paramName).trim());
    }

    /**
     * True for a connection that names a host: the in-process index always answers.
     */
    public boolean isAlive() {
        return type == client.CONNECTION && param("HOST") != null;
    }

    /**
     * Executes a command through this connection and returns the response, or null when this
     * object is no connection.
     */
    public aciObject aciObjectExecute(aciObject command) {
        if (!isAlive()) {
            return null;
        }
        return IndexServer.getInstance().execute(command);
    }

    /**
     * True when the response this node belongs to reports success.
     */
    public boolean checkForSuccess() {
        aciObject root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.success;
    }

    /**
     * Returns the first node named name below this one (depth first), or null.
     */
    public aciObject findFirstOccurrence(String nodeName) {
        for (int i = 0; i < children.size(); i++) {
            aciObject child = (aciObject) children.get(i);
            if (child.name.equalsIgnoreCase(nodeName)) {
                return child;
            }
            aciObject found = child.findFirstOccurrence(nodeName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the value of the first node named name below this one, or null.
     */
    public String getTagValue(String nodeName) {
        aciObject node = findFirstOccurrence(nodeName);
        return node == null ? null : node.param(NODE_VALUE);
    }

    /**
     * Returns the next node after this one with the same name and parent, or null.
     */
    public aciObject aciObjectNextEntry() {
        if (parent == null) {
            return null;
        }
        List siblings = parent.children;
        for (int i = siblings.indexOf(this) + 1; i < siblings.size(); i++) {
            aciObject next = (aciObject) siblings.get(i);
            if (next.name.equalsIgnoreCase(name)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns how many nodes after this one have the same name and parent.
     */
    public int getNumber() {
        int count = 0;
        for (aciObject next = aciObjectNextEntry(); next != null; next = next.aciObjectNextEntry()) {
            count++;
        }
        return count;
    }

    String param(String paramName) {
        return (String) params.get(key(paramName));
    }

    HashMap getParams() {
        return params;
    }

    aciObject add(String nodeName, String value) {
        aciObject child = new aciObject(nodeName, value);
        child.parent = this;
        children.add(child);
        return child;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    private static String key(String paramName) {
        return paramName.toUpperCase(Locale.ENGLISH);
    }
}
