/*
 * Admin module for license settings. When the second command element is "edit", the submitted form
 * is first handed to the license validator. The validator then always renders its configuration
 * form into the shared page buffer, with a form action of the servlet root plus
 * Admin/License/Edit. I/O errors are only logged.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides the UI for the license manager.
 */
public class LicenseUI implements PortalModule {

  public LicenseUI() {
  }

  public void process(HttpServletRequest req, HttpServletResponse res,
                      PortalSession session, ServletContext context) throws PortalException {

    StringBuffer page = (StringBuffer) req.getAttribute("buffer");
    String[] commands = (String[]) req.getAttribute("commands");
    String param1 = commands[1];
    try {
      LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
      if (param1.equalsIgnoreCase("edit")) {
        validator.setPage(session, req);
      }
      String formurl = new StringBuffer().append(PathUtility.getServletRootPath()).append(
          "Admin/License/Edit").toString();
      validator.configPage(session, page, formurl);
    }
    catch (IOException e) {
      Log.log(e);
    }
  }
}
