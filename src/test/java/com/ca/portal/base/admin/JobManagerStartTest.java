/*
 * Starts a local HTTP site and then the portal with four jobs scheduled "now", and waits for their
 * effects. Job 0 spiders the site, jobs 1 and 3 touch marker files, and job 2 prints a long run of
 * numbers. The first test checks the crawl against the site's robots.txt, the marker from job 1,
 * and that jobs 0 and 1 have their schedule set to "-1". The second test checks that job 3 still
 * runs after the noisy job 2.
 */
package com.ca.portal.base.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.properties.JobScheduler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The job manager the portal's start runs picks up the jobscheduler.properties jobs set to "now":
 * the spider job crawls a site here with the basic spider, which keeps out of what robots.txt
 * disallows, and the command job runs its command line. Each runs once.
 */
public class JobManagerStartTest {

    /**
     * The site's handler thread adds paths while the test thread reads them, so the list is
     * synchronized.
     */
    static List requested = Collections.synchronizedList(new ArrayList());
    static File ran = new File("target/job-ran").getAbsoluteFile();
    static File ranLast = new File("target/job-ran-last").getAbsoluteFile();

    @BeforeClass
    public static void startSiteThenPortal() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the job URL below reads it back.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            requested.add(path);
            byte[] page = (path.equals("/robots.txt") ? "User-agent: *\nDisallow: /private/\n"
                : "<html><body><a href=\"a.html\">A</a> <a href=\"private/b.html\">B</a></body></html>").getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        site.start();
        // Stale markers from an earlier run are deleted, so they cannot satisfy the existence
        // checks.
        ran.delete();
        ranLast.delete();
        // Entries prefixed with this file name go to jobscheduler.properties; the others go to the
        // main settings.
        String jobs = "jobscheduler.properties:";
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", jobs + "job.sleep.seconds=1",
            jobs + "job.id.0=crawl", jobs + "job.type.0=spider", jobs + "job.schedule.0=now", jobs + "job.link.number.0=2",
            jobs + "job.url.0=http://127.0.0.1:" + site.getAddress().getPort() + "/index.html",
            jobs + "job.id.1=touch", jobs + "job.type.1=command", jobs + "job.schedule.1=now", jobs + "job.command.line.1=touch " + ran,
            jobs + "job.id.2=talk", jobs + "job.type.2=command", jobs + "job.schedule.2=now", jobs + "job.command.line.2=seq 1 100000",
            jobs + "job.id.3=last", jobs + "job.type.3=command", jobs + "job.schedule.3=now", jobs + "job.command.line.3=touch " + ranLast});
    }

    @Test
    public void spiderAndCommandJobsRunOnce() throws Exception {
        // Polls at most 40 times at 250 ms, about 10 seconds, until the marker exists and a.html
        // was fetched.
        for (int i = 0; i < 40 && !(ran.exists() && requested.contains("/a.html")); i++) {
            Thread.sleep(250);
        }
        assertTrue(ran.exists());
        assertTrue(requested.toString(), requested.contains("/robots.txt") && requested.contains("/index.html") && requested.contains("/a.html"));
        assertTrue(requested.toString(), !requested.contains("/private/b.html"));
        // A schedule of "-1" after the run is what marks a "now" job as done once.
        assertEquals("-1", JobScheduler.getInstance().get("job.schedule.0"));
        assertEquals("-1", JobScheduler.getInstance().get("job.schedule.1"));
    }

    @Test
    public void aCommandWithLongOutputEndsAndTheNextJobRuns() throws Exception {
        // Job 3 follows job 2, whose command prints 100000 lines, so its marker shows that the
        // long output did not stall the jobs.
        for (int i = 0; i < 40 && !ranLast.exists(); i++) {
            Thread.sleep(250);
        }
        assertTrue(ranLast.exists());
    }
}
