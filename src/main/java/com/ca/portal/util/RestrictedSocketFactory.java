package com.ca.portal.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory that picks anonymous server ports from a range
 * between a low and a high port number, cycling back to the low port
 * once the high port has been reached.
 */
public class RestrictedSocketFactory
    extends RMISocketFactory {
    private static RMISocketFactory defaultSocketFactory = null;
    private static final boolean DEBUG = false;

    static {
        // Captured once at class load; a factory installed later is not seen here.
        defaultSocketFactory = RMISocketFactory.getSocketFactory();
        if (defaultSocketFactory == null) {
            // Falls back to the JVM default when no global factory was set.
            defaultSocketFactory = RMISocketFactory.getDefaultSocketFactory();
        }
    }


    private final int highPort;
    private final int lowPort;
    private int curPort;

    /**
     * Construct a RestrictedSocketFactory from a highPort and lowPort number.
     * @param lowport a port first trys to use
     * @param highport the upper range of ports to try to talk on
     */
    public RestrictedSocketFactory (int lowport, int highport) {
        highPort = highport;
        lowPort = lowport;
        // getNextPort increments before returning, so lowport is handed out only after a wrap.
        // E.g. 5000..5002 yields 5001, 5002, 5000, 5001.
        curPort = lowport;
    }

    /**
     * Construct a RestrictedSocketFactory from a single port number.
     * @param port a port to use to talk on.
     */
    public RestrictedSocketFactory (int port) {
        highPort = port;
        lowPort = port;
        curPort = port;
    }

    /**
     * Construct a RestrictedSocketFactory that derives its properties from system properties.
     * If system properties are invalid, throws fatal exception
     * @throws Exception if the system properties can not be found or parsed properly
     */
    public RestrictedSocketFactory () throws Exception {
        String hPort = System.getProperty("rsf.high.port");
        String lPort = System.getProperty("rsf.low.port");
        try {
            // Both properties are required; a missing or non-numeric value gives this generic
            // exception, and the cause is dropped.
            highPort = Integer.parseInt(hPort);
            lowPort = Integer.parseInt(lPort);
        } catch (Exception e) {
            throw new Exception("Port System Properties are invalid");
        }
        curPort = lowPort;
    }


    /**
     * create a new socket to a remote host and remote port.
     * If the default RSF can associate a socket then use that.
     * @param host is the remote host to talk to
     * @param port is the remote port to talk to
     * @return Socket the socket matching the parameters
     */
    public Socket createSocket (String host, int port)
        throws IOException {

            Socket s;
            try {
                // On any failure of the default factory, a plain Socket is tried.
                s = defaultSocketFactory.createSocket(host, port);
            } catch (Exception ex) {
                s = new Socket(host, port);
            }
            return (s);
        }


    /**
     * create a local socket on a specific port on localhost
     * @param port is the local port to associate with the socket
     * @return ServerSocket accociated with the specified parameters
     */
    public ServerSocket createServerSocket (int port)
        throws IOException {

            int thisPort;

            // Port 0 asks for an anonymous port, which is replaced by one from the range; explicit
            // ports bypass the range.
            if (port == 0) {
                // take the next port from the configured range.
                thisPort = getNextPort();
            } else {
                // use the port specified.
                thisPort = port;
            }

            ServerSocket s;
            try {
                s = defaultSocketFactory.createServerSocket(thisPort);
            } catch (Exception ex) {
                // A plain ServerSocket is the fallback; if the port is taken, its IOException
                // propagates.
                s = new ServerSocket(thisPort);
            }
            return (s);
        }

    /**
     * Get the next port to listen to, which resides at:
     * (lowPort <= port <= highPort)
     */
    private synchronized int getNextPort () {
        // Synchronized so that concurrent exports never read the same counter value. With low
        // equal to high, low is always returned.
        if (curPort < highPort) {
            return ++curPort;
        }

        curPort = lowPort;
        return curPort;
    }
}
