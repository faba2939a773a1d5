/*
 * Runs the scheduled removal of old spidered links from the search engine. The one eagerly built
 * instance reads spider.properties to get an interval in hours and an expiry in days, and writes
 * the normalized values back. The scheduler reads getInterval and getRepeat to time the runs and
 * calls notified on each run. Each run passes a cutoff time in epoch seconds to the Autonomy
 * engine. readyToBeScheduled and setStarted let BasicSpiderImpl register the task only once.
 */
package com.ca.portal.base.spiderservice;

import com.ca.portal.base.SearchModule;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.Locale;

public class BasicSpiderAutonomyCleanupTask implements ScheduleEventListener {

    private long interval;
    private long duration;
    private boolean repeat;
    private boolean started=false;
    private long startTime;
    private long lasttimefired;
    private static boolean busy;
    public static final long DEFAULT_EXPIRE = 0;
    public static final long DEFAULT_SCHEDULE = 12;

    public static BasicSpiderAutonomyCleanupTask instance = new BasicSpiderAutonomyCleanupTask();

    private BasicSpiderAutonomyCleanupTask() {
        // The directory property is joined directly with the file name, so its value must end with
        // a path separator for the file to sit inside that directory.
        PropFile pf = new PropFile(System.getProperty("portal.prop.dir")+"spider.properties");
        try {
            pf.load();
        }
        catch (Exception e) {
        }

        // interval
        try {
            String value = pf.get(BasicSpiderImpl.BASIC_SPIDER_SCHEDULE_INTERVAL);
            if (value == null || value.trim().length() == 0)
                interval = DEFAULT_SCHEDULE;
            else {
                interval = Long.parseLong(value);
                // A negative interval is taken as its absolute value, so -6 becomes 6 hours.
                if (interval < 0)
                    interval = -interval;
            }
        }

        catch (Exception e) {
            Log.log(e);
            interval = DEFAULT_SCHEDULE;
        }
        // duration
        try {
            String value = pf.get(BasicSpiderImpl.BASIC_SPIDER_EXPIRE_INTERVAL);
            if (value == null || value.trim().length() == 0)
                duration= DEFAULT_EXPIRE;
            else {
                duration= Long.parseLong(value);
                // A negative expiry is clamped to 0, which makes notified return at once and so
                // turns the cleanup off.
                if (duration < 0)
                    duration= 0;
            }
        }
        catch (Exception e) {
            Log.log(e);
            duration= DEFAULT_EXPIRE;
        }
        // resave the props
        try {
            // Writing the values back means defaults and corrected values appear in the file after
            // the first construction.
            pf.set(BasicSpiderImpl.BASIC_SPIDER_SCHEDULE_INTERVAL, String.valueOf(interval), true);
            pf.set(BasicSpiderImpl.BASIC_SPIDER_EXPIRE_INTERVAL, String.valueOf(duration), true);
            pf.save();
        }
        catch (Exception e) {
        }
    }

    public static BasicSpiderAutonomyCleanupTask getInstance() {
        return instance;
    }

    public void notified() {
        // An expiry of zero days disables removal entirely.
        if (duration <= 0)
            return;
        
        SearchEngine searchEngine = SearchModule.getSearchEngine();
        AutonomySearchEngine autonomySearchEngine = null;
        // expire date in seconds: now minus duration days
        long expiredate = System.currentTimeMillis() / 1000;
        // Days become seconds here: with duration 30 the cutoff is now minus 30*24*60*60 =
        // 2,592,000 seconds.
        expiredate -= ((duration * 24)  * 60) * 60;
        // Links are removed only with an Autonomy engine; any other engine makes the run do
        // nothing.
        if (searchEngine instanceof AutonomySearchEngine) {
            autonomySearchEngine = (AutonomySearchEngine)searchEngine;            
            autonomySearchEngine.removeSpideredLinks(expiredate);
        }
    }               // notified

    public void setBusy(boolean b) {
        this.busy=b;
    }

    public boolean getBusy() {
        return this.busy;
    }

    /**
     * The period of repeated events.
     */
    public long getInterval() {
        // Converts the stored hours to milliseconds: the default 12 gives 12*3,600,000 =
        // 43,200,000.
        return interval * 60 * 60 * 1000;
    }

    /**
     * Whether or not the task is repeated.
     */
    public boolean getRepeat() {
        return true;
    }

    public long getStartTime() {
        return this.startTime;
    }
    public long getLastTimeFired() {
        return this.lasttimefired;
    }

    public void setLastTimeFired(long ltf) {
        this.lasttimefired = ltf;
    }

    public void setStarted(boolean s) {
        this.started = s;
    }

    public boolean readyToBeScheduled() {
        // Stays true until setStarted(true), which BasicSpiderImpl calls just before it adds the
        // task to the scheduler.
        return !started;
    }

    public String describeScheduledEvent(Locale locale) {
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Remove Unused Spidered Links from SearchEngine");
    }               //describeScheduledEvent

}
