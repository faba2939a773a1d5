/*
 * Builds the system statistics page as HTML in a shared buffer. process stores the request,
 * response, user context, translator and the request's "buffer" StringBuffer in fields, then calls
 * setPage, which reads those fields. setPage writes two tables in order: portal-wide figures
 * (license text, start time, counters, version), then one row per scheduled listener. Nothing is
 * written to the response directly; whatever later reads the "buffer" attribute sends the page.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.base.util.Version;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.util.i18n.Translator;

import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * System statistics.
 */



public class Statistics implements PortalModule
{
	private Translator translator;

	private HttpServletRequest req;
	private HttpServletResponse  res;
	/**
	 * Output buffer owned by the caller and taken from the request attribute "buffer"; every
	 * append in setPage lands here.
	 */
	private StringBuffer page;
	private UserContext uc;

	/**

	 * Statistics entry point.
	 * @param req 	http servlet request
	 * @param res 	http servlet response
	 * @param session 	the current portal session
	 * @param app		servlet context
	 * @throws PortalException	if an error occurs
	 */
        public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext app)
	    throws PortalException
        {
		this.req = req;
		this.res = res;
		uc=session.getUserContext();
		// The cast needs an earlier stage to have stored a StringBuffer under "buffer"; if the
		// attribute is absent, page is null and the first append in setPage throws
		// NullPointerException.
		page = (StringBuffer)req.getAttribute("buffer");
		translator=session.getTranslator();
		// Must come after the assignments above, since setPage uses page and translator.
		setPage();
	}

	private void setPage()
	{
		page.append("<FONT CLASS=title>").append(translator.translate("Statistics"))
                .append("</FONT><P><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=4 "
			+"BGCOLOR=EEEEEE CLASS=LIGHTWASH WIDTH=100% BORDER=0>\n");


		LicenseManager licenseManager = LicenseManager.getInstance();
		LicenseValidator licenseValidator = licenseManager.getLicenseValidator();
		page.append(licenseValidator.showStatisticsLicense(translator));


		// The "{0}" in the label is filled with "name:port" of the local server. The start date
		// uses LONG date and time in the session locale. The "(Expires ...)" text appears only
		// when Version.EXPIRES is non-null; otherwise the bold tags are empty. The chain then
		// closes the first table and opens the schedule table with four header cells, which match
		// the four cells of each row written in the loop.
		page.append("<TR><TD><B>").append(translator.translate("Portal {0} started on:", new String[] {	Local.getServer().getServerRec().getName()+":"
                    +Local.getServer().getServerRec().getPort()}))
                    .append("</B></TD><TD>")
                    .append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).format(GlobalData.startDate))
                    .append("</TD></TR><TR><TD><B>").append(translator.translate("Total Hits:"))
                    .append("</B></TD><TD>").append(GlobalData.totalHits)
                    .append("</TD></TR><TR><TD><B>").append(translator.translate("Documents Served:"))
                    .append("</B></TD><TD>").append(GlobalData.documentsServed)
                    .append("</TD></TR><TR><TD><B>").append(translator.translate("Connection Pool Resets:"))
                    .append("</B></TD><TD>").append(GlobalData.cpr)
                    .append("</TD></TR><TR><TD><B>").append(translator.translate("Database Errors:"))
                    .append("</B></TD><TD>").append(PreparedConnectionPool.getDatabaseErrorCount())
                    .append("</TD></TR><TR><TD><B>").append(translator.translate("Portal Version:"))
                    .append("</B></TD><TD>").append(Version.getVersionInformation())
                    .append(" <B>").append(Version.EXPIRES == null ? "" : "(Expires " + Version.EXPIRES + ")").append("</B>")
                    .append("</TD></TR></TABLE><BR><P><FONT CLASS=title>")
                    .append(translator.translate("Currently Scheduled Classes"))
                    .append("</FONT><br>\n<TABLE BORDER=0 cellspacing=1 cellpadding=4>\n")
                    .append("<TR bgcolor=eeeeee CLASS=lightwash>"
                    + "<TH ALIGN=LEFT>").append(translator.translate("Name"))
                    .append("</TH><TH ALIGN=LEFT>").append(translator.translate("Description"))
                    .append("</TH><TH ALIGN=LEFT>").append(translator.translate("Interval (minutes)"))
                    .append("</TH><TH ALIGN=LEFT>").append(translator.translate("Last Time Run"))
                    .append("</TH></TR>");

		ScheduleEventListener[] listeners = GlobalData.getScheduler().getScheduleEventListeners();

		for(int i=0;i<listeners.length;i++)
		{
			ScheduleEventListener sel = listeners[i];

			/*
			 * get the event class
			 */
			String className=sel.getClass().getName();
			// lastIndexOf gives -1 when the name has no dot, so idx+1 is 0 and the full name is
			// kept; for "a.b.Foo", idx is 3 and the name becomes "Foo".
			int idx=className.lastIndexOf(".");

			String name=className.substring(idx+1);

			// The interval is in milliseconds and integer division truncates: 90000 shows as 1,
			// and anything under 60000 shows as 0.
			page.append("<TR valign=top><TD>").append(name)
			    .append("</TD><TD><font size=-1>").append(sel.describeScheduledEvent(translator.getLocale()))
			    .append("</font></TD><TD>").append(sel.getInterval()/60000L)
			    .append("</TD><TD WIDTH=15%>");

			// A last-fired value of 0 or less is shown as never run; a positive value is read as
			// epoch milliseconds and formatted SHORT in the session locale.
			if (sel.getLastTimeFired() > 0)
			{
				page.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, translator.getLocale()).format(new Date(sel.getLastTimeFired())));
			} else {
				page.append(translator.translate("Not Started Yet"));
			}

			page.append("</TD></TR>");
		}

		// With no listeners, the schedule table holds only its header row.
		page.append("</TABLE>");
	}
}
