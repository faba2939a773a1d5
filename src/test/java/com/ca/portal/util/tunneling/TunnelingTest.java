package com.ca.portal.util.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;
import com.ca.portal.test.util.tunneling.SampleRMIClient;
import com.ca.portal.test.util.tunneling.SampleRMIImpl;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * SampleRMIClient's call reaches SampleRMI through the relay, each in its own JVM as the README
 * runs them: the client's RMI goes over HTTP to HttpServer, which hands it to the registry and
 * the object on this machine.
 */
public class TunnelingTest {

    @Test
    public void rmiCallGoesThroughTheRelay() throws Exception {
        File dir = new File("target/tunneling").getAbsoluteFile();
        // Both ports are chosen before either process starts and are passed to the processes as
        // arguments.
        String relayPort = freePort();
        String registryPort = freePort();
        // This policy grants everything and is passed only to the client JVM.
        File policy = Tools.write(new File(dir, "client.policy"), "grant {\n    permission java.security.AllPermission;\n};\n");
        File relayLog = new File(dir, "relay.log");
        File serverLog = new File(dir, "server.log");
        Process relay = Tools.start(dir, relayLog, HttpServer.class.getName(), relayPort);
        Process server = Tools.start(dir, serverLog, SampleRMIImpl.class.getName(), registryPort);
        try {
            // Polls at most 100 times, 100 ms apart, until both logs report ready. If they never
            // do, the test goes on and the client assertion fails.
            for (int i = 0; i < 100 && !(Tools.read(relayLog).contains("is listening") && Tools.read(serverLog).contains("bound")); i++) {
                Thread.sleep(100);
            }
            String out = Tools.run(dir, "-Drmi.http.relay.port=" + relayPort, "-Djava.security.policy=" + policy,
                SampleRMIClient.class.getName(), "localhost", registryPort);
            assertTrue(out, out.contains("This is a test of the RMI servlet handler\nServlet installed correctly."));
            // This log line shows the call went through the relay and not straight to the
            // registry.
            assertTrue(Tools.read(relayLog).contains("response forwarded to RMI client"));

            // a call to a port where nothing listens is closed at once, not left waiting
            Socket call = new Socket("localhost", Integer.parseInt(relayPort));
            // With the 5 s timeout, a relay that keeps the socket open fails the test instead of
            // hanging it.
            call.setSoTimeout(5000);
            // freePort() yields a port on which nothing listens, so the relay has nowhere to
            // forward the request.
            call.getOutputStream().write(("POST /?port=" + freePort() + " HTTP/1.0\r\nContent-length: 0\r\n\r\n").getBytes());
            // -1 means the relay closed the connection without sending any bytes.
            assertEquals(-1, call.getInputStream().read());
            call.close();
        } finally {
            // Both child JVMs are killed in finally, so a failed test does not leave them holding
            // their ports.
            relay.destroy();
            server.destroy();
        }
    }

    private static String freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        // getLocalPort still returns the bound port after close.
        return String.valueOf(s.getLocalPort());
    }
}
