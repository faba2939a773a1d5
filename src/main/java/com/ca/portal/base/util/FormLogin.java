package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.Authenticator;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This authenticator only collects credentials through an HTML form and never checks them itself.
 */
public class FormLogin implements Authenticator
{
	private static final String LOGIN_FORM = "login/login.jsp";
	private static final String FORM_ACTION_PARAM = "FORM_ACTION";

	/**
		This kind of auth doesn't actually use the method to authenticate.
		It will always return false so the caller knows to go and get a form via handleLogin().
	*/
	public boolean authenticate(String username, String enteredPassword, String portalPassword, long userKey )
	{
		return false;
	}

	/**
		Forward the request to the login form JSP.
		Sets the response charset from the licensed language.
	*/
	public void handleLogin( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		// The charset is set before forwarding so the login page is encoded in the request's
		// licensed language.
		String charset = EncodingManager.getCharsetFromLocale(EncodingManager.getLocale(LicensedLanguageController.getLicensedLanguage(request)));
		response.setContentType("text/html; charset=" + charset);

		String jsp = PathUtility.getJSPRootPath() + LOGIN_FORM;
		// The form posts back to the URI that triggered the login, so the user returns to the same
		// request after signing in.
		String actionURL = request.getRequestURI();
		request.setAttribute(FORM_ACTION_PARAM, actionURL);
		ServletRequestUtility.forwardURL(jsp,GlobalData.servletContext,request,response);
		return;
	}

	//perform any cleanup necessary
	public void userCleanup(String username, long userKey) { return; }
}
