/*
 * Stand-in for the installer program's runtime (com.installshield.isjava.runtime): the base of
 * the wizard pages. A plain AWT panel; the host calls enter when the page is shown and verify
 * before it moves on. Only what the panels of com.ca.portal.base.install use.
 */
package com.installshield.isjava.runtime;

import java.awt.Panel;

/**
 * A page of the installation wizard.
 */
public abstract class InfoPanel extends Panel {

    /**
     * Creates an empty page.
     */
    public InfoPanel() {
        super();
    }

    /**
     * Called each time the page is shown.
     */
    public abstract void enter(InstallContext ctx);

    /**
     * Called before the wizard leaves the page; false keeps it open.
     */
    public abstract boolean verify(InstallContext ctx);
}
