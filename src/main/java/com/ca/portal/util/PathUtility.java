package com.ca.portal.util;

/**
 * Keeps track of the root paths used in the application.
 */
public class PathUtility {

    /**
     * All defaults begin and end with "/". The setters store values as given, without normalising.
     */
    private static String jspRootPath = "/jsp/";

    private static String servletRootPath = "/servlet/portal/";

    private static String javascriptRootPath = "/servlet/media/html/javascript/";

    private static String mediaRootPath = "/servlet/media/";

    private static String templatesRootPath = "/servlet/media/templates/";

    private static String wirelessRootPath = "/wireless/portal/";

    /**
     * Default context for the mobile front end.
     */
    private static String mobileContext = "/mobile/";

    private PathUtility() {
    }

    /**
     * Returns the path where to find the templates.
     */
    public static String getTemplatesRootPath() {
        return templatesRootPath;
    }

    /**
     * Changes the value process-wide for every later caller; there is no synchronization.
     */
    public static void setTemplatesRootPath(String root) {
        PathUtility.templatesRootPath = root;
    }

    /**
     * Returns the jsp directory for pages, relative to the context of the
     * web application.
     */
    public static String getJSPRootPath() {
        return jspRootPath;
    }

    /**
     * Stored as given; callers get exactly this string back.
     */
    public static void setJSPRootPath(String root) {
        PathUtility.jspRootPath = root;
    }

    /**
     * Returns the servlet path where to find the URLs to servlets.
     */
    public static String getServletRootPath() {
        return servletRootPath;
    }

    public static void setServletRootPath(String root) {
        PathUtility.servletRootPath = root;
    }

    /**
     * Returns the path where to find the wireless front-end.
     */
    public static String getWirelessRootPath() {
        return wirelessRootPath;
    }

    public static void setWirelessRootPath(String root) {
        PathUtility.wirelessRootPath = root;
    }

    /**
     * Returns the path where to find the JavaScript files.
     */
    public static String getJavaScriptRootPath() {
        return javascriptRootPath;
    }

    public static void setJavaScriptRootPath(String root) {
        PathUtility.javascriptRootPath = root;
    }

    /**
     * Returns the path where to find the media files.
     */
    public static String getMediaRootPath() {
        return mediaRootPath;
    }

    public static void setMediaRootPath(String root) {
        PathUtility.mediaRootPath = root;
    }

    public static String getMobileContext() {
        return mobileContext;
    }

    /**
     * Stored as given, like the other root paths.
     */
    public static void setMobileContext(String context) {
        PathUtility.mobileContext = context;
    }
}
