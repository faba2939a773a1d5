package com.ca.portal.resources.license;

import com.ca.portal.base.properties.LicenseManagerProp;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Log;

/**
 * <B> LicenseManager maintains the instance of the active LicenseValidator.
 * <B> Implemented as a singleton.
 *
 */

public class LicenseManager {

  private static LicenseManager licenseManager = null;
  private static LicenseValidator licenseValidator = null;

  private static final String[] validLicenseValidators = new String[]{
      "com.ca.portal.resources.license.OriginalLicenseValidator",
      "com.ca.portal.resources.license.RestrictedLicenseValidator",
      "com.ca.portal.resources.license.EmbeddedLicenseValidator", 
      "com.ca.portal.resources.license.SDKLicenseValidator",
      "com.ca.portal.resources.license.GALicenseValidator"};

  /*
   * Constructor
   */
  private LicenseManager() {
  }

  /*
   * Forces instantiation of LicenseManager
   */
  public static LicenseManager getInstance() {
    // The instance is created lazily with no locking.
    if (licenseManager == null) {
      licenseManager = new LicenseManager();
    }
    return licenseManager;
  }

  /*
   * Returns the selected LicenseValidator
   */
  public LicenseValidator getLicenseValidator() {
    //get the licence class from the properties file
    String validatorClassName = LicenseManagerProp.getInstance().get("license.implementation");

    //If the class hasn't been instantiated yet
    try {
      // The validator is built once and cached; later changes to license.implementation take no
      // effect until restart.
      if (licenseValidator == null) {
        //Check if the licence is the valid list
        if (isValid(validatorClassName)) {
          licenseValidator = (LicenseValidator) ClassLoaderManager.loadClass(validatorClassName).newInstance();
          licenseValidator.init();
        }
        //If not, initialize the Restricted license validator
        else {
          licenseValidator = new RestrictedLicenseValidator();
          licenseValidator.init();
        }
      }
    }
    catch (Exception e) {
      // If loading or init fails, the restricted validator is used, so callers never receive null.
      Log.log(e);
      //Something wrong with the class, initialize it anyway
      licenseValidator = new RestrictedLicenseValidator();
      licenseValidator.init();
    }

    // Done
    return licenseValidator;
  }

  /*
   * Returns true if the class name is listed
   */
  public static boolean isValid(String classname) {
    for (int i = 0; i < validLicenseValidators.length; i++) {
      // Throws NullPointerException when classname is null; getLicenseValidator catches it and
      // falls back to the restricted validator.
      if (classname.equals(validLicenseValidators[i])) {
        return true;
      }
    }
    return false;
  }

}
