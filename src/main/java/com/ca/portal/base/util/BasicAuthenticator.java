/*
 * Checks a login against the stored password value and, for HTTP Basic login, asks the browser for
 * credentials. A stored value beginning "?LDAP" or "?NIS" hands the check to the Ldap or Nis
 * properties class, the INVALID and NONE markers reject or accept outright, and any other value
 * must equal the supplied password exactly.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.api.Authenticator;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Nis;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicAuthenticator
	implements Authenticator
{
	public static final String INVALID = "?INVALID";
	public static final String NONE = "?NONE";

	public BasicAuthenticator() {}

	public boolean authenticate(String username,
	                            String passwordFromRequest,
	                            String databasePassword,
				    long userKey)
	{
		boolean accept = false;

		try {

		// check if we should use LDAP
			if (databasePassword.startsWith("?LDAP")) {

				// Blank or whitespace-only passwords are refused before the directory service is
				// contacted.
				if (passwordFromRequest == null ||
				    passwordFromRequest.trim().length() == 0)
					accept = false;
				else {
					User user = UserDbAdapter.getUser(username);
					accept = Ldap.authenticate(user, passwordFromRequest, databasePassword);
				}
			}


			else if (databasePassword.startsWith("?NIS")) {

				if (passwordFromRequest == null ||
				    passwordFromRequest.trim().length() == 0)
					accept = false;
				else {
					accept = Nis.authenticate(username, passwordFromRequest, databasePassword);
				}

			}

		// check for special indicators
			else if ( INVALID.equals( databasePassword ) )
				accept = false;
			else if ( NONE.equals( databasePassword ) )
				accept = true;

		// check for basic password
			else if (databasePassword != null &&
				databasePassword.equals(passwordFromRequest))
				accept = true;

		} catch (PortalException e) {
			// A PortalException from the user lookup or directory check is logged, and the attempt
			// is rejected because accept is still false.
			Log.log(e);
		}

		return accept;
	}

	public void handleLogin(HttpServletRequest request,
				HttpServletResponse response)
		throws IOException
	{
		// The realm title is encoded with the licensed server language's encoding and then read
		// back as ISO-8859-1, so each encoded byte becomes one header character.
		response.setHeader("WWW-Authenticate",
				   new StringBuffer()
				   .append("Basic Realm=\"")
				   .append( new String(Local.getInstance().get("authentication.title").getBytes( EncodingManager.getEncodingFromLocaleString(LicensedLanguageController.getLicensedServerLanguage()) ),"ISO-8859-1") )
				   .append("\"")

				   .toString());

		// Sending 401 together with the WWW-Authenticate header makes the browser show its Basic
		// login prompt.
		response.sendError(response.SC_UNAUTHORIZED);
	}

	public void userCleanup( String username, long userKey )
	{
		// do nothing
	}
}
