/*
 * Passes the user editor screen to a JSP. process stores the session translator's locale as a
 * request attribute named LOCALE_NAME. It then forwards the same request to admin/edituser.jsp
 * under the JSP root path, so the page can read the locale.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for the user editor module. 
 */

public class UserEditor implements PortalModule
{
    private final static boolean DEBUG = false;
    
    // the name of the locale attribute for the user object
    public static final String LOCALE_NAME = "LOCALE_NAME";
    
    /**
     * Relative to PathUtility.getJSPRootPath(), which is prepended in process.
     */
    private static final String EDIT_USER_JSP = "admin/edituser.jsp";
    
    public UserEditor() {
        super();
    }

    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext app)
        throws PortalException
    {
        final Translator tr = session.getTranslator();
        // This has to happen before the forward, because the JSP sees only the attributes already
        // on this request.
        req.setAttribute(LOCALE_NAME, tr.getLocale());
        
        ServletRequestUtility.forwardURL(PathUtility.getJSPRootPath() + EDIT_USER_JSP, app, req, res);
    }

}
