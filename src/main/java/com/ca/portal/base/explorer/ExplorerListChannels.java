/*
 * Renders the channel popup for one object. It picks a JSP from the browser type in the User-Agent
 * header and reads the object key from the third URI parameter. It checks that the user can read
 * the object, loads the channels assigned to it, and forwards to the JSP with those channels and
 * the key as request attributes.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExplorerListChannels implements PortalModule {
    private static final String	POPUP_BASE_JSP = "channels/popupbase.jsp";
    private static final String	POPUP_IFRAME_JSP = "channels/popupiframe.jsp";
    
    /**
     * Hands all the work to processPopupRequest, which does the access check and the forward.
     */
    public void process(HttpServletRequest request, 
		        HttpServletResponse response,
	                PortalSession session,
			ServletContext context) throws PortalException {
	

        User user = session.getUser();
	Translator tr = session.getTranslator();
	
	boolean channelsCanRead = true;	

	processPopupRequest(request, response, session, context, user, tr);

    } // end of process()
    
    private void processPopupRequest(HttpServletRequest request,
	                   	     HttpServletResponse response,
				     PortalSession session,
			 	     ServletContext context, 
				     User user,
				     Translator tr)
	throws PortalException {

      String userAgent = request.getHeader("User-Agent");
      String jsp = null;
	
      // browser type 2 gets the base page, all others the iframe page
      if (BrowserDetector.BROWSER_TYPE_NETSCAPE == BrowserDetector.getBrowserType(userAgent))     
	jsp = PathUtility.getJSPRootPath() + POPUP_BASE_JSP;
      else
	jsp = PathUtility.getJSPRootPath() + POPUP_IFRAME_JSP;
      String readonly = request.getParameter("readonly");
      String[] params = null;
      params = ServletRequestUtility.getURIParameters(request); 
      int objectkeyPosition = 2;
      String objectkey = null;

      // The key is the third URI parameter. For example, parameters [a, b, 42] give "42". With
      // fewer than three parameters objectkey stays null, and that is handled like "-1" below.
      if (params.length >= 3)
	objectkey = params[2];
    
      String fromwhere = request.getParameter("POR_CLOSE_WINDOW");
      // The value of POR_CLOSE_WINDOW is passed on only in read-only mode. "true" is matched
      // without regard to case, so "TRUE" also counts.
      if ("true".equalsIgnoreCase(readonly)) {
	  request.setAttribute("POR_CLOSE_WINDOW", fromwhere);
          request.setAttribute("readonly", "true");
      }
      // Set even when objectkey is null, so the JSP always finds the attribute and can test it.
      request.setAttribute("objectkey",objectkey);

      // get all the channels for the given object key
      com.ca.portal.base.object.Document[] assignedChannels = null;
      // With no usable key the JSP receives an empty array, not null, and no access check is made.
      if (objectkey == null || objectkey.equalsIgnoreCase("-1"))
        assignedChannels = new com.ca.portal.base.object.Document[0];
      else {
        // A key that is not a number throws NumberFormatException here. A missing document is
        // refused in the same way as one the user cannot read.
        long key = Long.parseLong(objectkey);
        Document objectDoc = DocumentDbAdapter.getDocument(key);
        // The read check comes before getAssignedChannels, so the channels of an object the user
        // cannot read are never loaded.
        if (objectDoc == null || !user.canRead(objectDoc))
          throw new PortalException(
              tr.translate("You do not have permission to view " +
              "the requested contents.")
          );
        assignedChannels = DocumentDbAdapter.getAssignedChannels(key);
      }
      
      request.setAttribute("assignedChannels", assignedChannels);
      ServletRequestUtility.forwardURL(jsp, context, request, response);
      
    }
    
 } // end of class
