/*
 * Serves the forgotten-password flow: handlePassword reads the USER parameter and looks the user
 * up. When an email address is on file, it asks the mail handler to send the password in the
 * user's locale. Each branch sets a translated title and message and picks one of two JSPs:
 * emailpassword.jsp to ask for a username again, or emailconfirm.jsp to report the outcome. Both
 * strings are stored as request attributes under EMAIL_TITLE and EMAIL_MSG before the request is
 * forwarded. Messages are built in one StringBuffer with <BR> separators, so they carry HTML, and
 * the typed name is passed through escapeHtml before it goes into a title.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Handles the password retrieval functionality.
* This code is called via Servlet/JSP; it sets the title and message
* as request attributes and forwards to the matching JSP.
*/
public class PasswordHandler {
    /** The email title */
    public final static String EMAIL_TITLE = "EMAIL_TITLE";
    /** The email message */
    public final static String EMAIL_MSG = "EMAIL_MSG";
   
    /**
     * These paths are relative to the JSP root returned by PathUtility, which is prefixed wherever
     * one is chosen.
     */
    private static final String LOGIN_FORM = "login/login.jsp";
    private static final String EMAIL_PASSWORD = "login/emailpassword.jsp";
    private static final String EMAIL_CONFIRM = "login/emailconfirm.jsp";

    /**
    This method handles the password retrieval.  It mails the password to the
    user if possible and forwards to the JSP showing the result.
    @param request   the servlet request
    @param response  the servlet response.
    @param tr        the translator to use for i18n
    @throws IOException on error writing the response
    */
    public static void handlePassword(HttpServletRequest request,
            HttpServletResponse response, Translator tr) throws IOException {

        String jsp = null;
        // The locale comes from the request's licensed language; its charset sets the response
        // content type, and its string form is later passed to the mailer.
        Locale userLocale = EncodingManager.getLocale(LicensedLanguageController.getLicensedLanguage(request));
        String charset = EncodingManager.getCharsetFromLocale(userLocale);

           response.setContentType("text/html; charset=" + charset);
        String emailTitle = null;
        String emailMsg = null;

        StringBuffer buffer = new StringBuffer();
        // If no user is supplied we've got user requesting their account info
        String userName = Misc.getParameter(request, "USER");
        // A missing parameter means a first visit, so the page only prompts for the username.
        if (userName == null) {
            emailTitle = tr.translate("Forgot your password?");
            emailMsg = tr.translate("Please type your username.");
            jsp = PathUtility.getJSPRootPath() + EMAIL_PASSWORD;
        } else {
            try {
                // A PortalException from this lookup is caught by the outer handler and gives the
                // same prompt as a missing name.
                User user = UserDbAdapter.getUser(userName);
    
                // If the user cannot be found then ask for the user name again
                if (user == null) {
                    jsp = PathUtility.getJSPRootPath() + EMAIL_PASSWORD;
                    // The name comes from the request, so it is escaped before display; for
                    // example, "<b>x" becomes "&lt;b&gt;x" and shows as text.
                    String [] userarray = new String [] { escapeHtml(userName) };
                    emailTitle = tr.translate("User not found: {0}", userarray);
                    buffer.append(tr.translate("The username cannot not be found."));
                    buffer.append("<BR>");
                    buffer.append(tr.translate("Please type your username."));
                    emailMsg = buffer.toString();
                } else {
                    // Otherwise, lets mail out the password
                    jsp = PathUtility.getJSPRootPath() + EMAIL_CONFIRM;
                    // Only an address with non-whitespace content triggers mail; an address of "
                    // " takes the no-address branch.
                    String emailAddr = user.getUserRec().getEmail();
                    if ( (emailAddr != null) && (emailAddr.trim().length() != 0) ) {
                        jsp = PathUtility.getJSPRootPath() + EMAIL_CONFIRM;
                        try {
                            // Only the user name and the locale's string form, for example
                            // "en_US", are passed here.
                            com.ca.portal.util.mail.MailHandler.mailPassword(userName, userLocale.toString());
                            emailTitle = tr.translate("Email Sent");
                            buffer.append(tr.translate("Your password has been sent to you."));
                            buffer.append("<BR>");
                            buffer.append(tr.translate("It will arrive momentarily at the email address you entered in your profile."));
                            emailMsg = buffer.toString();
                        } catch (com.ca.portal.base.api.PortalException mailBad) {
                            emailTitle = tr.translate("Unable to Send Email");
                            buffer.append(tr.translate("Portal is currently unable to send email due to a configuration error."));
                            buffer.append("<BR><BR>");

                            String supportEmail = com.ca.portal.base.properties.Global.getInstance().get("support.email");
                            // The support link is added only for a non-empty address; otherwise
                            // the message ends after the two line breaks.
                            if ((supportEmail != null) && (supportEmail.length() > 0)) {
                                // The macro fills {0} with an HTML mailto link whose label is
                                // itself translated.
                                String [] macro = new String [] {"<A HREF=\"mailto:" + supportEmail
                                    + "\" onmouseover=\"this.className='over';\" onmouseout=\"this.className='out';\"><B>"
                                    + tr.translate("technical support")
                                    + "</B></A>"};

                                buffer.append(tr.translate("You may wish to contact {0}.", macro));
                            }
                            emailMsg = buffer.toString();
                        }
    
                    } else {
                        // Reached when the user exists but has a null or blank email; the confirm
                        // page still shows.
                        emailTitle = tr.translate("Email Address Not Found");
                        buffer.append(tr.translate("There is no email address in the profile for the username you entered."));
                        buffer.append("<BR>");
    
                        String [] contact = new String[1];
                        contact[0] = com.ca.portal.base.properties.Global.getInstance().get("support.email");
                        buffer.append(tr.translate("Please contact the system administrator to reset your password at {0}.", contact));
                        emailMsg = buffer.toString();
                    }
                }
            } catch (com.ca.portal.base.api.PortalException pe) {
                // A lookup failure gets the same title and prompt as a first visit, with no error
                // detail.
                jsp = PathUtility.getJSPRootPath() + EMAIL_PASSWORD;
                emailTitle = tr.translate("Forgot your password?");
                emailMsg = tr.translate("Please type your username.");
            }
        }

        // Every branch has set both strings by now, and the chosen JSP reads them under these
        // attribute names.
        request.setAttribute(EMAIL_TITLE, emailTitle);
        request.setAttribute(EMAIL_MSG, emailMsg);
        com.ca.portal.util.ServletRequestUtility.forwardURL(jsp, com.ca.portal.base.GlobalData.servletContext, request, response);
    }

    /**
     * Replaces the five HTML-special characters with entities and copies the rest; for example,
     * "a&'b" becomes "a&amp;&#39;b". The only caller passes a name already checked as non-null.
     */
    private static String escapeHtml(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
