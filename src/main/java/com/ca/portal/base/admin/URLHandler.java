package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects to a URL as a result of forms submission
 */

public class URLHandler implements PortalModule
{

	/**
	 * URLHandler entry point
	 *
	 * @param req       http servlet request
	 * @param res       http servlet response
	 * @param session   the current portal session
	 * @param app       servlet context
	 * @throws PortalException    if an error occurs
	 */
	public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext app)
	    throws PortalException
	{
		// get a reference of the UserContext from the session
		UserContext uc=session.getUserContext();

		// get a reference to the translator for this session
		Translator translator=session.getTranslator();

		String[] commands=(String[])req.getAttribute("commands");
		String params=commands[0];
		/* Handle what is coming from the screen */
		try{
			// The target is passed through Emacro.parse with the session before the redirect.
			res.sendRedirect(Emacro.parse(params, session));
		} catch (IOException e) {
			Log.log(e);
			// When the redirect fails, the reason is left as a message in the user context.
			uc.setMsg(translator.translate("Unable to redirect: {0}", new String[] {e.getMessage()}));
		}
		// This is reached on success and on failure alike, so the method always ends by throwing a
		// PortalException.
		throw new PortalException();
	}
}
