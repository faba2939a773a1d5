package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
 * A singleton class to provide access to the postinstall.properties entries:
 * the settings the installer leaves for the first start (such as
 * admin.password, import.sample.content, run.reindex and the http.proxy
 * keys), which are removed once they have been applied.
 */
public class PostInstall extends PropFile
{
    /**
     * This is created when the class is loaded, so portal.prop.dir must be set before the first
     * use of PostInstall.
     */
    private static PostInstall instance = new PostInstall();

    /**
     * @return the single instance
     */
    public static PostInstall getInstance()
    {
        return instance;
    }

    private PostInstall()
    {
        // The file name is appended to the property without a separator, so the property has to
        // end with one. If the property is unset, the path starts with "null".
        super(System.getProperty("portal.prop.dir") + "postinstall.properties");
    }
}
