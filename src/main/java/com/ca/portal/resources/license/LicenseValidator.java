/*
 * Defines the contract all licence validators implement. The check methods return one of the
 * status codes 0 to 3 declared here. The other methods produce translated messages, configuration
 * HTML, console text and licence output to a servlet response.
 */
package com.ca.portal.resources.license;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <B> Interface for all Licence Validators.
 * <B> Interface methods should be implemented for the specific data format
 * <B>
 *
 */

public interface LicenseValidator {
  int OK = 0;
  int WARNING_ADMIN = 1;
  int WARNING = 2;
  int ERROR = 3;

  /**
   * LicenseManager calls init straight after creating a validator.
   */
  public void init();
  public int checkLicense();
  public int checkMaximumNumberOfUsers(long userCount);
  public int checkMaximumConcurrentUsers(long userCount);
  public int checkExpiration();
  public int checkLogin(User usr);
  public String getMessage(Translator translator);
  /**
   * Appends the licence properties form as HTML to out.
   */
  public void configPage(PortalSession psession, StringBuffer out, String formurl)
      throws IOException;
  public void setPage(PortalSession psession, HttpServletRequest httpServletRequest)
      throws IOException;
  public String getConsoleInfo(Translator translator);
  public void showLicense(HttpServletResponse response);
  public String showStatisticsLicense(Translator translator);
}
