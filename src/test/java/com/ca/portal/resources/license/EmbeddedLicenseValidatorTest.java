/*
 * Builds the embedded validator directly, with no portal started, and requires
 * LicenseValidator.ERROR from each of its five checks, including a login check given null and both
 * user-count checks given 1.
 */
package com.ca.portal.resources.license;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The embedded licence stays in force: without the licence service every check refuses.
 */
public class EmbeddedLicenseValidatorTest {

    @Test
    public void everyCheckRefuses() {
        LicenseValidator validator = new EmbeddedLicenseValidator();
        assertEquals(LicenseValidator.ERROR, validator.checkLicense());
        assertEquals(LicenseValidator.ERROR, validator.checkExpiration());
        assertEquals(LicenseValidator.ERROR, validator.checkLogin(null));
        assertEquals(LicenseValidator.ERROR, validator.checkMaximumNumberOfUsers(1));
        assertEquals(LicenseValidator.ERROR, validator.checkMaximumConcurrentUsers(1));
    }
}
