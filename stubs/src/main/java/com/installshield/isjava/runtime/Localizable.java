/*
 * Stand-in for the installer program's runtime (com.installshield.isjava.runtime): the interface
 * of installer steps that localize their texts. Only what the installer classes of
 * com.ca.portal.base.install implement.
 */
package com.installshield.isjava.runtime;

import com.installshield.isjava.Context;

/**
 * An installer step with texts in the language of the installation.
 */
public interface Localizable {

    /**
     * Loads the step's texts for the locale of the given context.
     */
    public void localize(Context ctx);
}
