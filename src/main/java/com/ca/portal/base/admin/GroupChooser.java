package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Shows the admin group chooser. */
public class GroupChooser implements PortalModule {

  /** Sets debugging on or off */
  private static final boolean DEBUG = false;
  
  /** Locale code attribute name. */
  public static final String LOCALE_NAME = "LOCALE_NAME";
  
  /** JSP path for group list. */
  private static final String GROUPLIST_JSP = "admin/grouplist.jsp";

  /**
   * Forwards to the group list JSP.
   * 
   * @param req
   *            An HttpServletRequest object, to get information on the URL that
   *            was received
   * @param res
   *            the HTTP servlet response used to respond to the request.
   * @param session
   *            Object that holds the Portal-assigned session ID
   * @param context
   *            The Servlet Context
   * @exception PortalException
   *                If there are any other problems
   */
  public void process(final HttpServletRequest req,
      final HttpServletResponse res, final PortalSession session,
      final ServletContext context) throws PortalException {

    Log.log(this.getClass().getName());
    Translator tr = session.getTranslator();

    // Now process the commands on the tail end
    String[] commands = (String[]) req.getAttribute("commands");
    // Reading index 0 still throws if the commands attribute is missing or empty.
    @SuppressWarnings("unused")
    String params = commands[0];

    // Do the overall setting of the page here
    Locale locale = tr.getLocale();
    // The JSP reads the translator's locale under LOCALE_NAME, so this must be set before
    // forwarding.
    req.setAttribute(LOCALE_NAME, locale);
    req.setAttribute(GroupListData.NAME, Groups.getGroupListForGroupAdmin(session.getUser()));
    ServletRequestUtility.forwardURL(new StringBuffer().append(
        PathUtility.getJSPRootPath()).append(GROUPLIST_JSP).toString(),
        context, req, res);
  }

}
