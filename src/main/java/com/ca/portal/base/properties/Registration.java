/*
 * Holds the portal's registration settings, loaded from the database, with registration.properties
 * used when the database gives none. setRegistrationConfiguration() copies every setting into
 * RegistrationModule, and flag keys become true only for the exact text "true"; save() writes the
 * current properties back through RegistrationDbAdapter.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.RegistrationModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.RegistrationDbAdapter;
import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Registration
{
    private Properties prop = null;
    /**
     * Built when the class initialises, so the constructor's load() runs on first use of the
     * class.
     */
    private static Registration instance = new Registration();
    public static final String REGISTRATION_ENABLED = "registration.enabled";
    public static final String REGISTRATION_INTRODUCTION = "registration.introduction";
    public static final String CREATE_USER_ON_REGISTRATION = "create.user.on.registration";
    public static final String SEND_EMAIL_ON_REGISTRATION = "send.email.on.registration";
    public static final String LOCKOUT_NEW_USER = "lockout.new.user";
    public static final String NOTIFY_EMAIL_ADDRESS = "notify.email.address";
    public static final String NOTIFY_EMAIL_SUBJECT = "notify.email.subject";
    public static final String DEFAULT_GROUP = "default.group";
    public static final String TEMPLATE_KEY = "template.key";

    public static final String EMAIL_USER_ON_REGISTRATION = "email.user.on.registration";
    public static final String EMAIL_USER_SUBJECT = "email.user.subject";
    public static final String EMAIL_USER_GREETING = "email.user.greeting";

    private Registration()
    {
        load();
    }

    public static Registration getInstance()
    {
        return instance;
    }

    public static void setRegistrationConfiguration() {
        // The comparison is case-sensitive, so TRUE, a missing key or an empty value all give
        // false.
        RegistrationModule.setEnabled("true".equals(getInstance().get(REGISTRATION_ENABLED)));
        RegistrationModule.setIntroduction(getInstance().get(REGISTRATION_INTRODUCTION));
        RegistrationModule.setCreateUserOnRegistration("true".equals(getInstance().get(CREATE_USER_ON_REGISTRATION)));
        RegistrationModule.setSendEmailOnRegistration("true".equals(getInstance().get(SEND_EMAIL_ON_REGISTRATION)));
        RegistrationModule.setLockoutNewUser("true".equals(getInstance().get(LOCKOUT_NEW_USER)));
        RegistrationModule.setNotifyEmailAddress(getInstance().get(NOTIFY_EMAIL_ADDRESS));
        RegistrationModule.setNotifyEmailSubject(getInstance().get(NOTIFY_EMAIL_SUBJECT));
        RegistrationModule.setDefaultGroup(getInstance().get(DEFAULT_GROUP));
        RegistrationModule.setTemplateKey(getInstance().get(TEMPLATE_KEY));
        RegistrationModule.setEmailUser("true".equals(getInstance().get(EMAIL_USER_ON_REGISTRATION)));
        RegistrationModule.setEmailUserSubject(getInstance().get(EMAIL_USER_SUBJECT));
        RegistrationModule.setEmailUserGreeting(getInstance().get(EMAIL_USER_GREETING));
    }

    /**
     * Returns "" only when nothing was loaded; a key missing from loaded properties gives null, so
     * the text settings passed to RegistrationModule can be null.
     */
    public String get(String name)
    {
        return prop == null ? "" : prop.getProperty(name);
    }

    /**
     * The value is set whatever force is, and prop must already be loaded, because it is not
     * checked for null here.
     */
    public void set(String name, String value, boolean force)
    {
        prop.setProperty(name, value);
    }

    public Enumeration getKeys()
    {
        return prop.keys();
    }

    public void save() throws PortalException
    {
        RegistrationDbAdapter.save(this);
    }

    /**
     * A database error is logged by its message only, and prop keeps its earlier value, null on
     * the first load.
     */
    public void load()
    {
        try
        {
            prop = RegistrationDbAdapter.getRegistrationProperties();
        }
        catch (Exception e)
        {
            Log.log(e.getMessage());
        }

        //fall back to the registration.properties file when the db has no registration properties
        try
        {
            // An empty database result is handled like a failure, so the file is used; errors
            // while reading the file are ignored, leaving whatever prop held at that point.
            if(prop == null || prop.size() == 0)
            {
                File file = new File(System.getProperty("portal.prop.dir") + "registration.properties");
                if(file.exists())
                {
                    prop = new Properties();
                    prop.load(new FileInputStream(file));
                    // The file's values for the three email-user keys are replaced by empty
                    // strings, so with file settings the user-email flag is off and the subject
                    // and greeting are blank.
                    prop.setProperty(Registration.EMAIL_USER_ON_REGISTRATION, "");
                    prop.setProperty(Registration.EMAIL_USER_SUBJECT, "");
                    prop.setProperty(Registration.EMAIL_USER_GREETING, "");
                }
            }
        }
        catch (Exception e) {}

    }
}
