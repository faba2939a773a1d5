package com.ca.portal.base.spiderservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.junit.Test;

/**
 * SpiderTest run as its README command does: the Java proxy settings send the spider's requests
 * for its two sites to a server here, which answers for both.
 */
public class SpiderToolTest {

    @Test
    public void spiderTestFindsTheDeepPage() throws Exception {
        // a plain socket server: the spider asks for http://www.spider-start.example with no path,
        // which the JDK's HTTP server does not route
        final ServerSocket sites = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = sites.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        String url = in.readLine().split(" ")[1];
                        while (in.readLine().length() > 0) {
                        }
                        String body = url.startsWith("http://www.spider-start.example")
                            ? "<a href=\"http://spider-host.example/spider/folder1/folder1Again/file1.htm\">deep</a>" : "deep page";
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length()
                            + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
                        s.close();
                    }
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
        try {
            File dir = new File("target/spidertest").getAbsoluteFile();
            // the folders the test names, taken relative to the folder it runs in
            new File(dir, "c:/spiderObserver").mkdirs();
            new File(dir, "C:/temp").mkdirs();
            String out = Tools.run(dir, "-Dportal.prop.dir=" + new File("portal/properties").getAbsolutePath() + "/",
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + sites.getLocalPort(), SpiderTest.class.getName());
            assertTrue(out, out.contains("numContentEvents=2") && out.contains("OK (1 test)"));
        } finally {
            sites.close();
        }
    }

    @Test
    public void fileSpiderKeepsAPathOutsideLatin1InItsMetadata() throws Exception {
        File dir = new File("target/filespider/\u03a9mega").getAbsoluteFile();
        dir.mkdirs();
        Tools.write(new File(dir, "a.txt"), "text");
        final StringBuffer metadata = new StringBuffer();
        BasicSpider spider = new BasicSpider(Locale.US, null, null, false, "target/filespider/temp", new String[0]);
        spider.addContentObserver(new SpiderObserver() {
            public void notify(SpiderEvent e) {
                // read as the search adapters read it
                try {
                    metadata.append(new BufferedReader(new InputStreamReader(e.getContentMetaData())).readLine());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        spider.doSpider("file://" + dir, 1);
        assertEquals("original.location=" + dir + "/a.txt", metadata.toString());
    }
}
