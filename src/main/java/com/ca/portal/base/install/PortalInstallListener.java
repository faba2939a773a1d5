/*
 * Callbacks for the start of installation and its finish with properties.
 */
package com.ca.portal.base.install;

import java.util.Hashtable;

public interface PortalInstallListener {

    void startInstall();

    void finishInstall(Hashtable properties);

}
