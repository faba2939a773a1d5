/*
 * Singleton that gives access to security.properties in the portal.prop.dir directory; the
 * constants name keys read through the inherited PropFile accessors.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
 *  a singleton class to provide access to the security.properties entries
 *
 */
public class Security extends PropFile
{
    public static final String API_HOSTS_ALLOWED = "api.hosts.allowed";
    public static final String BIND_SESSIONS_TO_IP_ADDRESSES = "bind.sessions.to.ip.addresses";
    public static final String ALLOW_PREPARSED_URL_IURLS = "allow.preparsed.urls.iurl";

    private static Security instance = new Security();


    public static Security getInstance()
    {
        return instance;
    }

    /**
     * Private, so the eager static instance is the only one.
     */
    private Security()
    {
        super(System.getProperty("portal.prop.dir") + "security.properties");
    }
}
