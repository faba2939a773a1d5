/*
 * Reports licence usage on a schedule: each notification passes the current session user count to
 * the shared licence object under the embedded validator's component code. It asks the scheduler
 * to repeat it hourly, from start time zero, and always says it is ready to be scheduled. The busy
 * flag and last fire time are only stored here, through their setter and getter pairs.
 */
package com.ca.portal.resources.license;

import com.ca.portal.base.SessionManager;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.Locale;

/**
 * <B> Hourly logger implementation for licensing.
 *
 */
class CALicenseLogUsageTask implements ScheduleEventListener {

    private boolean busy = false;
    private long lastTimeFired = 0;

    public void notified() {
        try {
            // Exceptions from the usage call are logged and not rethrown, so notified returns
            // normally either way.
            CALicenseValidator.lic.LogUsage(EmbeddedLicenseValidator.COMPONENT_CODE, SessionManager.getUserCount());
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean getBusy() {
        return busy;
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds.
     */
    public long getInterval() {
        //returns 1 hour
        return 60 * 60 * 1000;
    }

    public boolean getRepeat() {
        return true;
    }

    public long getStartTime() {
        return 0;
    }

    public long getLastTimeFired() {
        return lastTimeFired;
    }

    public void setLastTimeFired(long milis) {
        lastTimeFired = milis;
    }

    public boolean readyToBeScheduled() {
        return true;
    }

    public String describeScheduledEvent(Locale locale) {
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Audit number of users for licensing");
    }
}
