/*
 * Picks the system message for the current user and forwards the request to a message page under
 * the JSP root. Admins see the admin message and the regular message joined, or the admin message
 * alone when the regular one is null or empty. Non-admins see only the regular message.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemMessageModule implements PortalModule{
    
    private static final String MESSAGE_JSP = "admin/sysmessage.jsp";
    
    private static String systemmessage = "";
    
     /**
     * Key for the message included in the request object.
     */
    public static final String MSG = "MSG";
    
    
    public void process(HttpServletRequest request, HttpServletResponse response,
            PortalSession session, ServletContext context) throws PortalException{
        
        String url = new StringBuffer().append(PathUtility.getJSPRootPath())
                    .append(MESSAGE_JSP).toString();
                    
             
        String sysMessage = GlobalData.getSystemMessage();
        String adminSysMessage = GlobalData.getAdminSystemMessage();
        
        // session.getUser() must not return null here, or this line fails.
        if (session.getUser().isAdmin()) {
            // With admin message "A" and regular message "B", the result is "A B". If the admin
            // message is empty, the regular message stays as it is.
            if (sysMessage != null && sysMessage.length() > 0 &&
                    adminSysMessage != null && adminSysMessage.length() > 0) {
                // put admin message before regular system message
                sysMessage = new StringBuffer().append(adminSysMessage)
                                .append(" ").append(sysMessage).toString();
            }
            else if ((sysMessage == null || sysMessage.length() == 0) &&
                    (adminSysMessage != null && adminSysMessage.length() > 0)) {
                // If sysMessage is not set or 0 length, use admin message.
                sysMessage = adminSysMessage;
            }
        }
        // Set before forwarding so that the forwarded page can read it under the MSG key. It may
        // be null.
        request.setAttribute(MSG, sysMessage);
        ServletRequestUtility.forwardURL(url, context, request, response);
        
        
    }// end process
    
}
