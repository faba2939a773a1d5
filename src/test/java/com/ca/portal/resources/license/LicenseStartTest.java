package com.ca.portal.resources.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.security.Permission;

import org.junit.Test;

import com.ca.portal.base.PortalFixture;

/**
 * With license_manager.properties naming the embedded validator, whose licence service refuses
 * every check, the portal's start stops as its fatal status says: the process exits before the
 * database is opened.
 */
public class LicenseStartTest {

    @Test
    public void embeddedValidatorRefusesTheStart() throws Exception {
        // Stays -1 if System.exit is never called.
        final int[] exit = {-1};
        // Allows everything except exit. Exit is recorded and turned into an exception, so the
        // test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            PortalFixture.start("target/test-portal", new String[] {"host.port=1",
                "license_manager.properties:license.implementation=com.ca.portal.resources.license.EmbeddedLicenseValidator"});
        } catch (SecurityException stopped) {
        } finally {
            // Removed in finally, so later tests run without it.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        // The start stopped before the database folder was created.
        assertFalse(new File(PortalFixture.home + "db").exists());
    }
}
