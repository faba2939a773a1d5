/*
 * Stand-in for the client of the licence service that EmbeddedLicenseValidator asks and that
 * CALicenseLogUsageTask reports the user count to. The service cannot be had, so this stand-in
 * refuses every licence check; usage reports only go to the portal's log.
 */
package com.ca.portal.resources.license;

import com.ca.portal.util.Log;

/**
 * Client of the licence service. Every check is refused.
 */
public class CALicenseValidator {

    /**
     * The client the portal talks to the licence service through.
     */
    public static final CALicenseValidator lic = new CALicenseValidator();

    private CALicenseValidator() {
    }

    /**
     * Asks whether the component may run.
     * @return always false: the licence is refused
     */
    public boolean checkLicense(String componentCode) {
        return false;
    }

    /**
     * Asks whether the component may serve the given number of users.
     * @return always false: the licence is refused
     */
    public boolean checkUsers(String componentCode, long userCount) {
        return false;
    }

    /**
     * Reports how many users the component has now.
     */
    public void LogUsage(String componentCode, int userCount) {
        Log.log("License usage of " + componentCode + ": " + userCount + " users");
    }
}
