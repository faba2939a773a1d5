package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.properties.Local;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays active sessions in the system.
 */


public class Who implements PortalModule
{
	/** view jsp for this module. */
	private static final String WHO_JSP = "admin/who.jsp";
	private static final boolean DEBUG = false;

	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context)
	throws PortalException
	{
		// Any failure, including one thrown while forwarding, is only logged, so nothing may be
		// rendered.
		try {
			dispatchUI(request, response, session, context);
		} catch (Exception e) {
			Log.log(e);
		}
	}

	/**
	 * Handler for the portalized who module. uses the jsp framework
	 */
	private void dispatchUI(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context) throws PortalException
	{
		int pageSize = 500; // default, overridden from the local properties
		try
		{
			// The default of 500 stays when the property is missing or not a number. A value of
			// zero makes the modulo in adjustPageNumber throw, and process only logs that.
			pageSize = Integer.parseInt(Local.getInstance().get("group.display.increment"));
		} catch (Exception e)
		{}

		Integer size = new Integer(pageSize);
		request.setAttribute("pageSize", size);

		int pageNumber = 1;
		String pagecounterstr = Misc.getParameter(request, "pagecounter");
		try
		{
			// The page number stays 1 when pagecounter is missing or not a number.
			pageNumber = Integer.parseInt(pagecounterstr);
		} catch (Exception e)
		{}

		String[] keys = request.getParameterValues("KILL");
		if (keys != null)
		{
			// The page is adjusted before kill runs, because adjustPageNumber reads the session
			// count while it still includes the sessions being removed.
			pageNumber = adjustPageNumber(keys.length, pageSize, pageNumber);
			if (keys.length > 0)
			{
				kill(keys);
			}
		}

		request.setAttribute("pagecounter", new Integer(pageNumber));

		PortalSession[] sessions = SessionManager.getPagedSessions(pageSize, pageNumber);
		// The sessions attribute is set only when a page was returned, so the JSP must allow it to
		// be absent.
		if (sessions != null)
		{
			request.setAttribute("sessions", sessions);
		}

		Integer sessionCount = new Integer(SessionManager.getSessionCount());
		request.setAttribute("totalSessions", sessionCount);

		Integer userCount = new Integer(SessionManager.getUserCount());
		request.setAttribute("totalUsers", userCount);

		String url = PathUtility.getJSPRootPath() + Who.WHO_JSP;

		ServletRequestUtility.forwardURL(url, context, request, response);
	}

	/**
	 * This is called after something has happened to a session that
	 * would make a display of the session list unsupported by the
	 * current page counter value. In other words, if every session
	 * on a page is removed, there will be no list to show when
	 * the user gets the list of sessions. If they are currently on
	 * page 2, but website had only 101 sessions and one of the sessions
	 * was removed, then the user will still be shown page 2 which will
	 * be empty. This method will report the adjustments to the page
	 * counter to avoid the aforementioned scenario.
	 * @param sessionsToRemove total number of sessions to remove
	 * @param pageSize current page size
	 * @param pageNumber current page number
	 * @return adjusted page number
	 */
	private int adjustPageNumber(int sessionsToRemove, int pageSize, int pageNumber)
	{
		// Example: with a page size of 100 and 101 sessions, killing one session on page 2 gives
		// 101 % 100 == 1, so the user is moved to page 1.
		int newPageNumber = pageNumber;
		// if every session on this page is removed and there are
		// sessions left, take the user to the previous page
		if ((sessionsToRemove == pageSize) && (pageNumber > 1))
		{
			newPageNumber--;
		}

		// if the sessions on the last page are all
		// removed, take the user to the previous page
		int totalSessions = SessionManager.getSessionCount();
		// Both checks can apply at once, in which case the page number drops by two.
		if ((totalSessions % pageSize) == sessionsToRemove)
		{
			newPageNumber--;
		}

		return newPageNumber;
	}

	/**
	 * Terminates the sessions with the specified session IDs.
	 */
	private void kill(String[] keys)
	{
		// return immediately if there is no user to kill
		if (keys != null)
		{
			for (int i = 0; i < keys.length; ++i)
			{
				SessionManager.invalidate(keys[i]);
			}
		}
	}
}
