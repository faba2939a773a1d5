package com.ca.portal.base.object;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.properties.Mount;
import com.rallalin.eureka.portal.api.UserContext;

/**
 * The UserContext of a logged-in user, built by SessionManager for a
 * PortalSession.  User key, locale and messages come from the session; the
 * directory is the content mount the context was created for.
 */
public class DefaultUserContext implements UserContext {

    // shared news directory, set once at start-up
    private static String shareDir = null;

    private PortalSession session;
    private int mountPointer;
    /**
     * This stays null until setSessionId is called; the constructor does not take it from the
     * session.
     */
    private String sessionId = null;

    /**
     * Creates the context of a session's user.
     * @param session the user's session
     * @param mountPointer the content mount of the user's data
     * @param template the template in use for the session (not kept; no caller
     * reads it back)
     */
    public DefaultUserContext(PortalSession session, int mountPointer, Template template) {
        this.session = session;
        this.mountPointer = mountPointer;
    }

    /**
     * Sets the directory shared by all users for news data.
     * @param dir the directory
     */
    public static void setShareDir(String dir) {
        // The field is static, so there is one value for every context in the VM. Contexts read it
        // at call time, so setting it later changes all of them.
        shareDir = dir;
    }

    /**
     * @return the directory shared by all users for news data
     */
    public String getShareDir() {
        return shareDir;
    }

    /**
     * @return the key of the session's user
     */
    public long getObjectKey() {
        // Key, locale and messages are read from the session on each call, so they follow changes
        // to the session.
        return session.getUserKey();
    }

    /**
     * @return the locale of the session, such as "en_US"
     */
    public String getLocaleStr() {
        return session.getLocaleStr();
    }

    /**
     * @return the session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the session id
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the directory of the user's content mount, ending with a separator
     */
    public String getDirectory() {
        // The mount is looked up on each call from the pointer given at construction.
        return Mount.getMount(mountPointer);
    }

    /**
     * Returns the pending message of the session and clears it.
     * @return the message, or null
     */
    public String getMsg() {
        return session.getMsg();
    }

    /**
     * Adds a message for the user to the session.
     * @param msg the message
     */
    public void setMsg(String msg) {
        session.setMsg(msg);
    }
}
