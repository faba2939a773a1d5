package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.HtmlEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.BinaryIO;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves a text document and displays its contents
 */

public class TextHandler implements PortalModule
{

	/**
	 * TextHandler entry point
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

		// Every exception is caught and logged here, including the authorization failure thrown
		// below, so the caller never receives it and nothing is written.
		try
		{
			User user=UserDbAdapter.getUser(session.getUserKey());
			// get a reference to the translator for this session
			Translator translator=session.getTranslator();

			// make sure the current user is an administrator
			if(!user.isAdmin()){
				throw new PortalException(translator.translate("User not authorized to view page."));
			}

			String[] commands=(String[])req.getAttribute("commands");
			String params=commands[0];
			/* the commands are the file name, relative to the content directory */
			String acsHome = Local.getInstance().get("install.directory")+"content/";

			// The name from commands[0] is resolved against the content directory. It may still
			// point elsewhere until it passes the canonical check below.
			File f=new File(acsHome, params);

			// Output is produced only when the file resolves inside the content directory and
			// exists.
			if (isWithin(new File(acsHome), f) && f.exists())
			{

				// The bytes are decoded with the platform default charset and HTML-escaped before
				// being wrapped in pre tags.
				String content=new String(BinaryIO.readBytesFromFile(f));
				content=HtmlEscape.escape(content);
				content="<pre>"+content+"</pre>";

				GlobalData.doOutputNoTemplate(res, content, session, f.getName());
			}

		} catch (Exception e) {
			Log.log(e);
		}
	}

	private static boolean isWithin(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as content2 from matching the prefix of
		// content.
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
}
