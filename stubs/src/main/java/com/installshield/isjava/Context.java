/*
 * Stand-in for the context type of the installer program's runtime (com.installshield.isjava),
 * the host program of the installer classes in com.ca.portal.base.install. Only what they call.
 */
package com.installshield.isjava;

import java.util.Locale;

/**
 * What an installer step can ask of the running installation while it localizes itself.
 */
public interface Context {

    /**
     * Returns the locale the installation runs in.
     */
    public Locale getCurrentLocale();
}
