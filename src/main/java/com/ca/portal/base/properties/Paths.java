/*
 * Singleton that gives access to paths.properties, read from the directory named by the
 * portal.prop.dir system property; the constants are keys that callers look up through the
 * inherited PropFile accessors.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
 *  a singleton class to provide access to the paths.properties entries
 *
 */

public class Paths extends  PropFile
{
    public static final String JSP_ROOT_PATH = "jsp.root.path";
    public static final String SERVLET_ROOT_PATH = "servlet.root.path";
    public static final String JAVASCRIPT_ROOT_PATH = "javascript.root.path";
    public static final String MEDIA_ROOT_PATH = "media.root.path";
    public static final String TEMPLATE_ROOT_PATH = "template.root.path";
    public static final String WIRELESS_ROOT_PATH = "wireless.root.path";

    public static final String MOBILE_CONTEXT = "mobile.context";

    public static final Paths instance = new Paths();

    /**
     * The file name is appended directly, so portal.prop.dir must end with a path separator.
     */
    private Paths()
    {
        super(System.getProperty("portal.prop.dir") + "paths.properties");
    }

    public static Paths getInstance() {
        return instance;
    }
}
