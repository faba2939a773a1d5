package com.ca.portal.resources.license;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.base.schedule.Scheduler;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <B> EmbeddedLicenseValidator asks the licence service, through CALicenseValidator, whether
 * <B> this component may run, and reports the user count to it every hour
 * <B> (CALicenseLogUsageTask). A check the service refuses is an ERROR.
 * <B>
 */

public class EmbeddedLicenseValidator implements LicenseValidator {

  /**
   * The code this component is known under by the licence service.
   */
  public static final String COMPONENT_CODE = "PORTAL";

  /*
   * Schedules the hourly usage report
   */
  public void init() {
    Scheduler.getInstance().addScheduleEventListener(new CALicenseLogUsageTask());
  }

  /*
   * Returns ERROR unless the service licenses the component
   */
  public int checkLicense() {
    // The service gives only a yes or a no, so the result is always OK or ERROR.
    return status(CALicenseValidator.lic.checkLicense(COMPONENT_CODE));
  }

  /*
   * Returns ERROR unless the service licenses that many users
   */
  public int checkMaximumNumberOfUsers(long userCount) {
    // This is the same service call as checkMaximumConcurrentUsers, so the total and concurrent
    // limits are one check.
    return status(CALicenseValidator.lic.checkUsers(COMPONENT_CODE, userCount));
  }

  /*
   * Returns ERROR unless the service licenses that many users
   */
  public int checkMaximumConcurrentUsers(long userCount) {
    return status(CALicenseValidator.lic.checkUsers(COMPONENT_CODE, userCount));
  }

  /*
   * Returns ERROR unless the service licenses the component
   */
  public int checkExpiration() {
    // Expiry is not checked separately. It is the plain licence check.
    return status(CALicenseValidator.lic.checkLicense(COMPONENT_CODE));
  }

  /*
   * Returns ERROR unless the service licenses the component
   */
  public int checkLogin(User usr) {
    // The user is ignored, so every login gets the same answer.
    return status(CALicenseValidator.lic.checkLicense(COMPONENT_CODE));
  }

  private int status(boolean licensed) {
    if (licensed) {
      return OK;
    }
    return ERROR;
  }

  /*
   * Returns the message of a refused licence
   */
  public String getMessage(Translator translator) {
    // The same text is returned whatever the reason for the refusal.
    return translator.translate("License information invalid.");
  }

  /*
   * Build the license properties page: the licence is held by the service, so there is
   * nothing to edit
   */
  public void configPage(PortalSession psession, StringBuffer out, String formurl)
    throws IOException {
    Translator translator = psession.getTranslator();

    // getConsoleInfo asks the service again, so each page build makes its own licence check.
    out.append("<FONT CLASS=title>").append(translator.translate(
        "License Properties")).append(
        "</FONT>\n").append("<BR><P>").append(getConsoleInfo(translator));
  }

  /**
   * No form fields are read because the licence is held by the service.
   */
  public void setPage(PortalSession psession, HttpServletRequest httpServletRequest)
      throws IOException {
    // Nothing to store
  }

  /*
   * Returns the state of the licence for the console
   */
  public String getConsoleInfo(Translator translator) {
    if (checkLicense() == OK) {
      // An empty string leaves nothing on the console while the licence holds.
      return "";
    }
    return getMessage(translator);
  }

  /*
   * Build the Get license Page
   */
  public void showLicense(HttpServletResponse response) {
    StringBuffer out = new StringBuffer();

    // The service is asked again on each call, and no result is cached here.
    if (checkLicense() == OK) {
      out.append("License valid. Using EmbeddedLicenseValidator");
    }
    else {
      out.append("License information invalid. Using EmbeddedLicenseValidator");
    }
    GlobalData.doOutput(response, out.toString(), null);
  }

  public String showStatisticsLicense(Translator translator) {
    // Empty string means there are no license statistics to show.
    return "";
  }

}
