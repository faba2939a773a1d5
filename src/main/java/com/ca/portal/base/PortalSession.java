package com.ca.portal.base;

import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.object.User;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

/**
 * Defines an object that is created and maintained for a user session in the 
 * portal environment.  A PortalSession is stored within the HTTPSession to 
 * provide a paradigm through which more user-attributes may be attached with 
 * an active session.  These attributes can include any object best suited to 
 * derivative solutions.
 * 
 */
public class PortalSession {

    private String sessionPassword = null;
    private String sessionID = null;
    private String ip = null;
    private String locale = null;
    private int userAgent = -1;
    private int templateKey = -1;
    private String userMessage = null;
    private String userName = null;
    private long userKey = -1;
    private long lastAccessedTime = System.currentTimeMillis();
    private UserContext context = null;
    private User user = null;

    private Translator translator = null;

    public PortalSession() {

        super();
    }

    /**
       Returns the unique ID of the current session.

       @return unique ID of this session
     */
    public String getId() {

        return sessionID;
    }

    /**
       Sets the unique ID of the current session.

       @param id unique ID of this session
     */
    public void setId(String id) {

        this.sessionID = id;
    }

    public long getUserKey() {

        return userKey;
    }

    public void setUserKey(long key) {

        this.userKey = key;
    }

    public String getUserName() {

        return userName;
    }

    public void setUserName(String name) {

        this.userName = name;
    }

    public String getLocaleStr() {

        return locale;
    }

    public void setLocaleStr(String locale) {
        this.locale = locale;
    }

    public int getTemplateKey() {

        return templateKey;
    }

    /**
     * The first assignment only stores the key; later changes are also passed to SessionManager.
     */
    public void setTemplateKey(int key) {

        if (this.templateKey == -1) {
            this.templateKey = key;
        } else {
            this.templateKey = key;

            SessionManager.setTemplateKey(this, templateKey);
        }
    }

    public String getIp() {

        return ip;
    }

    public void setIp(String ip) {

        this.ip = ip;
    }

    public int getUserAgent() {

        return userAgent;
    }

    public void setUserAgent(int agent) {

        this.userAgent = agent;
    }

    public long getLastAccessedTime() {

        return lastAccessedTime;
    }

    public void setLastAccessedTime(long epochtime) {

        this.lastAccessedTime = epochtime;
    }

    /**
     * Reading the message clears it, both here and in SessionManager, so each message is shown
     * once.
     */
    public synchronized String getMsg() {

        if (userMessage == null) {
            return null;
        } else {
            String msg = userMessage;

            userMessage = null;

            SessionManager.setUserMessage(this, null);

            return msg;
        }
    }

    /**
     * Messages set before being read are joined with "<BR>", e.g. "A" then "B" gives "A<BR>B".
     */
    public synchronized void setMsg(String newMessage) {

        if (userMessage != null) {
            this.userMessage = new StringBuffer().append(userMessage).append("<BR>").append(newMessage).toString();
        } else {
            this.userMessage = newMessage;
        }

        SessionManager.setUserMessage(this, this.userMessage);
    }

    public String getSessionPassword() {

        return sessionPassword;
    }

    public void setSessionPassword(String password) {

        this.sessionPassword = password;
    }

    /**
     * Created lazily; if creation fails this logs and returns null, and the next call retries.
     */
    public UserContext getUserContext() {

        if (context == null) {
            try {
                context = SessionManager.createUserContext(this);
            } catch (Exception e) {
                Log.log(e);
            }
        }

        return context;
    }

    public void setSessionAuthorizedForObject(long objectKey) {
        SessionManager.setSessionAuthorizedForObject(this, objectKey);
    }

    public boolean isSessionAuthorizedForObject(long objectKey) {

        return SessionManager.isSessionAuthorizedForObject(this, objectKey);
    }

    /**
     * Synchronized so concurrent requests create at most one User per session.
     */
    public synchronized User getUser() {

        if (user == null) {
            try {
                user = SessionManager.createUser(this);
            } catch (Exception e) {
                Log.log(e);
            }
        }

        return user;
    }

    /**
     * This is effectively a hybrid between setUser ( implies there's a set method )
     * and getUser ( implies it doesn't create it yet ).
     */
    public void clearUser() {
        this.user = null;
    }

    /**
     * Cached after the first call, so a later setLocaleStr does not change the translator.
     */
    public Translator getTranslator() {

        if (translator == null) {
            translator = TranslatorController.getInstance().getTranslatorForLocale(LocaleUtility.parseLocaleStr(locale));
        }

        return translator;
    }

    /**
     * Lets SessionManager release per-session state when this object is collected.
     */
    public void finalize() {

        SessionManager.sessionFinalizing(this);
    }

    public String toString() {

        String info = new StringBuffer().append(this.getClass().getName()).append("[sid=").append(sessionID).append(",userKey=").append(userKey).append(",userAgent=").append(userAgent).append(",userName=").append(userName).append(",lastAccessedTime=").append(lastAccessedTime).append("]").toString();

        return info;
    }
}
