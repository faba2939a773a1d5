package com.ca.portal.base.newspage;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.Locale;
import java.util.Map;

/**
 * Holds one dynamic content element and lets the Scheduler run it: once setSchedule has been
 * called, the element's notified() is called at every interval.
 */
public class DynamicContentScheduleAdapter extends ScheduleHelper {

    private long componentKey;
    private String className;
    private DynamicContent dynamicContent;

    /**
     * Constructs the adapter for the element of the given dynamic content document, made from
     * the named class.
     */
    public DynamicContentScheduleAdapter(long componentKey, String className, DynamicContent dynamicContent) {
        // The key is used only by describeScheduledEvent. The class name lets ElementManager tell
        // whether a cached element was made from the same class.
        this.componentKey = componentKey;
        this.className = className;
        this.dynamicContent = dynamicContent;
    }

    /** the name of the element's class, as the document gives it */
    String getClassName() {
        return className;
    }

    /**
     * Returns the element.
     */
    public DynamicContent getDynamicContent() {
        return dynamicContent;
    }

    /**
     * Returns the element's view.
     */
    public String getComponentView(UserContext userCtx, Map params, String viewName) throws Exception {
        return dynamicContent.getComponentView(userCtx, params, viewName);
    }

    /**
     * Returns the element's configuration screen.
     */
    public String getConfigurationScreen(UserContext userCtx, Map params, String viewAction) throws Exception {
        return dynamicContent.getConfigurationScreen(userCtx, params, viewAction);
    }

    /**
     * Indicates whether the element can be configured.
     */
    public boolean isConfigurable() {
        return dynamicContent.isConfigurable();
    }

    /**
     * Runs the element; a failure is logged so that the element stays schedulable.
     */
    public void notified() {
        try {
            dynamicContent.notified();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Gets a description of this schedule event.
     */
    public String describeScheduledEvent(Locale locale) {
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        // {0} is the element's class name and {1} the document key. Example: class Ticker and key
        // 42 give "Updates the dynamic content Ticker of document 42".
        return translator.translate("Updates the dynamic content {0} of document {1}",
            new String[] {className, Long.toString(componentKey)});
    }
}
