/*
 * Stand-in for the installer program's runtime (com.installshield.isjava.runtime): the interface
 * of an install action run by the host. Only what PropertyAction of com.ca.portal.base.install
 * implements.
 */
package com.installshield.isjava.runtime;

import java.io.DataInput;

/**
 * A step of the installation that does its work without a panel and can be undone.
 */
public interface Action {

    /**
     * Runs the action; what it needs to undo itself goes to the context's log.
     */
    public boolean execute(InstallContext ctx);

    /**
     * Undoes the action from what execute wrote to the log.
     */
    public boolean undo(InstallContext ctx, DataInput undoLog);

    /**
     * Returns the text shown while the action runs.
     */
    public String getActivityDescription();
}
