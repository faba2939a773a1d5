package com.ca.portal.resources.license;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <B> RestrictedLicenseValidator is used when license properties are missing
 * <B> By default, library modules are set to invalid, and we don't wnat anyone to
 * <B> access them when the license is missing
 * <B>
 *
 */

public class RestrictedLicenseValidator implements LicenseValidator {

  /**
   * Used when no valid license is configured; it limits the portal to a single user.
   */
  String message = "";
  boolean checkLicenseViolation = false;

  /*
   * Init does not do anything in this scenario
   */
  public void init() {
  }

  /*
   * Always returns WARNING
   */
  public int checkLicense() {
    // Always WARNING, since no real license backs this validator.
    return WARNING;
  }

  /*
   * Returns ERROR for more than one user, OK otherwise
   */
  public int checkMaximumNumberOfUsers(long userCount) {
    // Any count of two or more is an ERROR; zero and one are OK.
    if (userCount > 1) {
      return ERROR;
    }
    return OK;
  }

  /*
   * Returns ERROR for more than one user, OK otherwise
   */
  public int checkMaximumConcurrentUsers(long userCount) {
    if (userCount > 1) {
      return ERROR;
    }
    return OK;
  }

  /*
   * Returns 0 for now
   */
  public int checkExpiration() {
    return OK;
  }

  /*
   * Returns 0 for now
   */
  public int checkLogin(User usr) {
    return OK;
  }
  
  /*
   * Returns the invalid license message
   */
  public String getMessage(Translator translator) {
    return translator.translate("License information invalid.");
  }

  /*
   * Build the license properties page
   * showing the restricted limits
   */
  public void configPage(PortalSession psession, StringBuffer out, String formurl)
    throws IOException {
    Translator translator = psession.getTranslator();

    // Display the form
    out.append("<FONT CLASS=title>").append(translator.translate(
        "License Properties")).append(
        "</FONT>\n").append("<BR><P>").append(
        PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()));

    // The values shown must match the one-user limit enforced in the check methods.
    out.append("<TABLE>\n");

    String title1 = translator.translate(
        "Licensed Maximum Concurrent Users Per Server:");
    String title2 = translator.translate("Licensed Maximum Number of Users:");

    // Default Licensed Maximum Number of Concurrent Users
    appendLabelAndValue(out, title1, "1");

    // Licensed Maximum Number of Users
    appendLabelAndValue(out, title2, "1");

    out.append("</TABLE>");
  }

  private void appendLabelAndValue(StringBuffer out, String label, String value) {
    out.append("<TR><TD><NOBR><B>").append(label).append(
        "</B></NOBR></TD><TD>").append(value).append("</TD></TR>\n");
  }

  /**
   * No form fields are read because the restricted limits are fixed.
   */
  public void setPage(PortalSession psession, HttpServletRequest httpServletRequest)
      throws IOException {
    // Nothing to store
  }

  /*
   * Returns the invalid license message for the console
   */
  public String getConsoleInfo(Translator translator) {
    return translator.translate("License information invalid.");
  }

  /*
   * Build the Get license Page
   */
  public void showLicense(HttpServletResponse response) {
    StringBuffer out = new StringBuffer();

    out.append("License information invalid. Using RestrictedLicenseValidator");
    // Writes a plain untranslated message straight to the response.
    GlobalData.doOutput(response, out.toString(), null);
  }

  public String showStatisticsLicense(Translator translator) {
    // Empty string means there are no license statistics to show.
    return "";
  }

}
