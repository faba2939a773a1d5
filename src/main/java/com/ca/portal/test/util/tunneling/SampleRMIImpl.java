package com.ca.portal.test.util.tunneling;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

import sun.rmi.transport.proxy.RMIHttpToCGISocketFactory;

/**
 * The SampleRMI object that SampleRMIClient looks up and calls: justPass answers with the
 * message it is given. Its main binds one as "SampleRMI" in a registry it creates on the given
 * port (1099 by default), with the RMI-over-HTTP socket factory, so that calls relayed by
 * util.tunneling.HttpServer reach it.
 */
public class SampleRMIImpl extends UnicastRemoteObject implements SampleRMI {

    public SampleRMIImpl() throws RemoteException {
        super();
    }

    /**
     * Returns the message.
     */
    public String justPass(String message) {
        return message;
    }

    public static void main(String[] args) throws Exception {
        // Exactly one argument is taken as the port. No arguments or more than one use the
        // default.
        int port = args.length == 1 ? Integer.parseInt(args[0]) : SampleRMIClient.DEFAULT_PORT;
        // The factory is set before the registry and the object are created, so both use it.
        // RMISocketFactory accepts a factory only once per JVM.
        RMISocketFactory.setSocketFactory(new RMIHttpToCGISocketFactory());
        // rebind replaces any object already bound under the name.
        LocateRegistry.createRegistry(port).rebind("SampleRMI", new SampleRMIImpl());
        System.out.println("SampleRMI is bound in the registry on port " + port);
    }
}
