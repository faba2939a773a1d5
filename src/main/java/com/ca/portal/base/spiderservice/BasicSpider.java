package com.ca.portal.base.spiderservice;

import com.ca.portal.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Spider that picks a web or file crawler for the start URL.  Observers
 * can subscribe to and unsubscribe from content, start/stop and error events.
 */
public class BasicSpider {


    private boolean useRobotsExclusionDirectives = false;
    private int currentDepth = 0;
    private int maxDepth = 0;
    /**
     * Observers keep their registration order and may be added more than once, and each
     * registration is notified separately.
     */
    private ArrayList contentObservers = new ArrayList();
    private ArrayList errorObservers = new ArrayList();
    private ArrayList startStopObservers = new ArrayList();
    private Crawler crawler = null;
    private Locale locale = null;
    private Map httpHeaders = null;
    private String initialURL = "";
    private String[] ignoreFileExtensions = null;
    private String[] textExtensions = null;
    /**
     * Static, so the constructor and setTempDir change the directory for every BasicSpider and for
     * every cleanup thread, which reads it again on each sweep.
     */
    private static String TEMP_DIR = "";
    private Thread theSpider = null;
    /**
     * Started by the constructor, so it sweeps once at once and then sleeps for an hour, before
     * any crawl begins.
     */
    private Thread cleanUp = new CleanupThread(this);

    public BasicSpider(Locale locale, Map httpHeaders, String[] ignoreFileExtensions,
                  boolean useRobotsExclusionDirectives, String TEMP_DIR, String[] textExtensions) {
        this.locale = locale;
        this.httpHeaders = httpHeaders;
        this.ignoreFileExtensions = ignoreFileExtensions;
        this.useRobotsExclusionDirectives = useRobotsExclusionDirectives;
        this.textExtensions = textExtensions;
        // Assigns the static field through the instance, so the most recently constructed spider
        // decides the temp directory for all of them.
        this.TEMP_DIR = TEMP_DIR;
        cleanUp.start();
    }

    public void addContentObserver(SpiderObserver newObserver) {
        contentObservers.add(newObserver);
    }

    public void addStartStopObserver(SpiderObserver newObserver) {
        startStopObservers.add(newObserver);
    }

    public void addErrorObserver(SpiderObserver newObserver) {
        errorObservers.add(newObserver);
    }

    public void removeContentObserver(SpiderObserver o) {
        // ArrayList.remove drops only the first equal entry, so an observer added twice still
        // receives events once.
        contentObservers.remove(o);
    }

    public void removeStartStopObserver(SpiderObserver o) {
        startStopObservers.remove(o);
    }

    public void removeErrorObserver(SpiderObserver o) {
        errorObservers.remove(o);
    }

    public void doSpider(String initialURL, int depth) {
        try {
            checkTempDirectories();
        } catch (SpiderServiceException dse) {
            Log.log(dse);
            informObservers(new SpiderEvent(SpiderEvent.SPIDER_ERROR_EVENT, 0, 0, null, null),
                    errorObservers);
            cleanUp.interrupt();
            return;
        }
        this.initialURL = initialURL;
        this.maxDepth = depth;

        // With a negative depth, error observers get the event from depthIsOK and then this one,
        // and this return comes before the try, so the cleanup thread keeps running.
        if (!depthIsOK(maxDepth)) {
            informObservers(new SpiderEvent(SpiderEvent.SPIDER_ERROR_EVENT, 0, 0, null, null), errorObservers);
            return;
        }
        try {
            crawler = getStrategy(initialURL);
            // getStrategy copies the observer lists into arrays, so observers added or removed
            // after this call do not reach this crawler.
            crawler.initSpider(initialURL, maxDepth);
        } catch (SpiderServiceException sse) {
            informObservers(new SpiderEvent(SpiderEvent.SPIDER_ERROR_EVENT, 0, 0, null, null), errorObservers);
            Log.log(sse);
            return;
        } finally {
            // Runs on success and on failure, so the cleanup thread stops once crawler setup has
            // finished either way.
            cleanUp.interrupt();
        }
    }

    /**
     * mkdir creates only the last path level, so the parent of TEMP_DIR must already exist, and
     * metadata is created only after TEMP_DIR is confirmed.
     */
    private void checkTempDirectories() throws SpiderServiceException {
        File tempDir = new File(TEMP_DIR);
        boolean success = true;
        if (!tempDir.exists()) {
            success = tempDir.mkdir();
        }
        if (!success) {
            throw new SpiderServiceException("Unable to create temp directory: " + TEMP_DIR);
        }
        File metaData = new File(TEMP_DIR + File.separator + "metadata");
        success = true;
        if (!metaData.exists()) {
            success = metaData.mkdir();
        }
        if (!success) {
            throw new SpiderServiceException("Unable to create temp directory: "
                                             + TEMP_DIR + File.separator + "metadata");
        }
    }

    /**
     * Zero is accepted; only negative values fail, and the failure is both returned and reported
     * to error observers.
     */
    private boolean depthIsOK(int depth) {
        if (depth < 0) {
            informObservers(new SpiderEvent(SpiderEvent.SPIDER_ERROR_EVENT, 0, 0, null, null), errorObservers);
            return false;
        }
        return true;
    }

    private void informObservers(SpiderEvent event, List observers) {
        int inform = 0;

        // Notifies in registration order; an observer that throws ends the loop and the exception
        // reaches the caller.
        for (inform = 0; inform < observers.size(); inform++) {
            SpiderObserver observer = (SpiderObserver) observers.get(inform);

            observer.notify(event);
        }
    }

    private Crawler getStrategy(String initialURL) throws SpiderServiceException {
        Crawler crawler = null;
        SpiderObserver[] contentObserversArray =
                new SpiderObserver[contentObservers.size()];

        contentObservers.toArray(contentObserversArray);
        SpiderObserver[] startStopObserversArray =
                new SpiderObserver[startStopObservers.size()];

        startStopObservers.toArray(startStopObserversArray);
        SpiderObserver[] errorObserversArray =
                new SpiderObserver[errorObservers.size()];

        errorObservers.toArray(errorObserversArray);
        if (initialURL.toLowerCase().startsWith("http://")
            || initialURL.toLowerCase().startsWith("https://")) {
            crawler = new WebCrawler(contentObserversArray, startStopObserversArray,
                                     errorObserversArray, locale, httpHeaders,
                                     useRobotsExclusionDirectives, textExtensions);
        } else if (initialURL.toLowerCase().startsWith("file://")) {
            crawler = new FileCrawler(contentObserversArray, startStopObserversArray,
                                      errorObserversArray, locale, ignoreFileExtensions, textExtensions);
        } else {
            throw new SpiderServiceException("No strategy is defined for:" + initialURL);
        }
        return crawler;
    }

    public static void setTempDir(String dir) {
        TEMP_DIR = dir;
    }

    public static String getTempDir() {
        return TEMP_DIR;
    }

    private static class CleanupThread extends Thread {
        private final BasicSpider spider;

        public CleanupThread(BasicSpider spider) {
            this.spider = spider;
        }

        public void run() {
            // One hour in milliseconds is both the pause between sweeps and the age limit. A file
            // last modified 90 minutes ago gives lastModified plus 60 minutes, 30 minutes in the
            // past, so it is deleted.
            int sleeptime = 60 * 60 * 1000; //1 hour
            boolean isCrawling = true;
            while (isCrawling) {
                File dir = new File(BasicSpider.TEMP_DIR);
                // A missing directory ends the thread for good instead of waiting for the
                // directory to be created.
                if (!dir.exists()) {
                    break;
                }
                File[] files = dir.listFiles();
                long now = System.currentTimeMillis();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // Subdirectories of TEMP_DIR, metadata among them, are skipped here, but the
                    // second loop does not skip directories.
                    if (!file.isDirectory()) {
                        if (file.lastModified() + sleeptime < now) {
                            file.delete();
                        }
                    }
                }
                dir = new File(BasicSpider.TEMP_DIR + File.separator + "metadata");
                if (!dir.exists()) {
                    break;
                }
                files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.lastModified() + sleeptime < now) {
                        file.delete();
                    }
                }
                try {
                    // An interrupt that arrives during a sweep sets the thread's flag, so this
                    // sleep throws at once and the loop ends after that sweep.
                    this.sleep(sleeptime);
                } catch (InterruptedException e) {
                    isCrawling = false;
                }
            }
        }
    }
}
