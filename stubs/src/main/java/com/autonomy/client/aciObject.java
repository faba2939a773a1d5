/*
 * Stand-in for com.autonomy.client.aciObject of the Autonomy ACI Java client, a vendor library no
 * registry serves. Written from the calls AutonomySearchEngine makes. One class serves as
 * connection, as command and as node of the response tree: a connection sends a command over HTTP
 * to the search server at its HOST and PORT and reads the XML answer into a tree of nodes.
 */
package com.autonomy.client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
     * Sets how often a command that gets no answer is sent again.
     */
    public static void setRetries(int count) {
        retries = count;
    }

    /**
     * Sets the time in milliseconds a connection waits for an answer.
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
     * True for a connection whose server takes connections at its HOST and PORT.
     */
    public boolean isAlive() {
        if (type != client.CONNECTION || param("HOST") == null) {
            return false;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(param("HOST"), Integer.parseInt(param("PORT"))), 2000);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a command through this connection and returns the answer, or null when this object is
     * no connection or no answer comes. METHOD true sends "/COMMAND&name=value...", false
     * "COMMAND" as a path with the parameters after it.
     */
    public aciObject aciObjectExecute(aciObject command) {
        if (type != client.CONNECTION || param("HOST") == null) {
            return null;
        }
        StringBuffer url = new StringBuffer("http://").append(param("HOST")).append(':').append(param("PORT"));
        String line = command.param("COMMAND");
        boolean method = "true".equals(command.param("METHOD"));
        url.append(method ? "/" : "").append(line);
        char separator = method || line.indexOf('?') >= 0 ? '&' : '?';
        Iterator it = command.params.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (!name.equals("COMMAND") && !name.equals("METHOD")) {
                url.append(separator).append(name).append('=').append(URLEncoder.encode(command.param(name)));
                separator = '&';
            }
        }
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
                InputStream in = con.getInputStream();
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                    aciObject response = new aciObject(root.getNodeName(), null);
                    response.read(root);
                    response.setSuccess("SUCCESS".equalsIgnoreCase(response.getTagValue("response")));
                    return response;
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // no answer: tried again while retries last
            }
        }
        return null;
    }

    /**
     * Adds the elements below an XML element as nodes below this one; an element holding only
     * text becomes a node with that value.
     */
    private void read(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                boolean leaf = true;
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    leaf = leaf && n.getNodeType() != Node.ELEMENT_NODE;
                }
                add(e.getNodeName(), leaf ? e.getTextContent() : null).read(e);
            }
        }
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
