package com.ca.portal.util.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A load test thread with the settings of a loadtest.properties file sends its GETs, with the
 * file's header, to a page served here. The test runs for a third of a second instead of the
 * file's duration, which is counted in whole minutes.
 */
public class LoadTesterTest {

    @Test
    public void threadRequestsTheUrlsWithTheHeaders() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port. The server listens only on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Only requests that carry the header from the properties file are counted. So
                // hits equals the thread's successes only if every GET sent that header.
                if ("yes".equals(ex.getRequestHeaders().getFirst("X-Load-Test"))) {
                    hits.incrementAndGet();
                }
                try {
                    // This delay is the floor behind the response time check below. An interrupt
                    // just cuts the delay short.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // The length 4 matches the bytes of "page", which makes the expected total bytes 4
                // per hit.
                ex.sendResponseHeaders(200, 4);
                ex.getResponseBody().write("page".getBytes());
                ex.close();
            }
        });
        server.start();
        try {
            File props = Tools.write(new File("target/loadtest.properties"), "url_0=http://127.0.0.1:"
                + server.getAddress().getPort() + "/page\nhttp_header_0=X-Load-Test:yes\nduration=1\nnum_threads=1\n");
            // Overriding getDuration makes the run last 300 instead of the file's duration=1.
            LoadTestThread thread = new LoadTestThread(new LoadTestData(props.getPath()) {
                public long getDuration() {
                    return 300;
                }
            });
            // run() is called on the test thread rather than through start(). It therefore returns
            // only when the run is over, and the totals can be read at once.
            thread.run();
            assertTrue(thread.getTotalSuccesses() > 0);
            assertEquals(0, thread.getTotalFailures());
            assertEquals(thread.getTotalSuccesses(), hits.get());
            assertEquals(4L * hits.get(), thread.getTotalBytes());
            // each page takes 100 ms, so no average is shorter
            assertTrue(String.valueOf(thread.getTotalResponseTime()), thread.getTotalResponseTime() >= 100);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
