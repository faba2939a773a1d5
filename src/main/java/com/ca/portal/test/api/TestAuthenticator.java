/*
 * Authenticator used by the tests: it accepts any user whose password is "portal" and serves a
 * minimal login form. The form posts user name and password back to the portal servlet with a
 * hidden startup command. userCleanup does nothing.
 */
package com.ca.portal.test.api;

import com.ca.portal.base.api.Authenticator;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test implementation of an authenticator.
 */
public class TestAuthenticator implements Authenticator
{
   public boolean authenticate(String username, String password, String databasePassword,
      long userKey)
   {
      // User name, stored database password and user key are ignored; password must not be null.
      if (password.equals("portal"))
      {
         return true;
      }
      return false;
   }

   public void handleLogin(HttpServletRequest request, HttpServletResponse response)
      throws IOException
   {
      BufferedWriter out = new BufferedWriter(response.getWriter());

      response.setContentType("text/html");
      response.setHeader("Expires", "0");
      response.setHeader("Pragma", "no-cache");

      out.write("<HTML>\n<BODY>\n<H1>Test Login:");

      out.write("</H1>\n");

      out.write("<FORM ACTION=\"/servlet/portal\" METHOD=POST>UserName: " +
                "<INPUT TYPE=TEXT NAME=PORTAL_UN><BR>Password: " +
                "<INPUT TYPE=PASSWORD NAME=PORTAL_PW><BR>" +
                "<INPUT TYPE=HIDDEN NAME=\"escmd\" VALUE=\"startup\">\n" +
                "<INPUT TYPE=SUBMIT VALUE=\"Login\">\n" +
                "</FORM>\n");

      out.write("<BR>\n");
      out.write("</BODY></HTML>");
      // Closing the BufferedWriter also closes the response writer it wraps, so nothing more can
      // be written after this.
      out.close();
   }

   public void userCleanup(String username, long userKey)
   {
   }
}
