package com.ca.portal.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.Template;
import com.ca.portal.util.i18n.Translator;

/**
 * Give a personlization "hint" to the system.
 */
public class Personalization {

    /** A temporary template which needs to be used by the system. */
    private Template template;

    /** The translator to be used for this request. */
    private Translator translator;

    /** The lf session to be used for this request. */
    private PortalSession session;

    /** The encoding of the system for this request. */
    private String encoding = "ISO-8859-1";

    /** The new name under which to save this object. */
    public static final String NAME = "Personalization";

    /**
     * @return a string containing system messages and user messages for an applet
     */
    public String getUserMessages() {
      // Uses whatever session was last set, or null if none.
      return GlobalData.buildSystemAndUserMessage(session);
    }

    /**
     * Set a translator to be used system wide.
     *
     * @param t - the translator
     */
    public void setTranslator(Translator t) {
        // Stores the reference; nothing is copied.
        this.translator = t;
    }

    /**
     * @return the translator to be used
     */
    public Translator getTranslator() {
        return this.translator;
    }

    /**
     * Set a template to be used system wide.
     *
     * @param t - the template
     */
    public void setTemplate(Template t) {
        this.template = t;
    }

    /**
     * @return the template
     */
    public Template getTemplate() {
        return this.template;
    }

    /**
     * Set a lf session to be used system wide.
     *
     * @param s - the session
     */
    public void setSession(PortalSession s) {
        // Also feeds getUserMessages.
        this.session = s;
    }

    /**
     * @return the lf session to be used
     */
    public PortalSession getSession() {
        return this.session;
    }

    /**
     * Set an encoding to be used system wide.
     *
     * @param encoding - the encoding
     */
    public void setEncoding(String encoding) {
        // Replaces the default; no check is made on the name.
        this.encoding = encoding;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return this.encoding;
    }
}
