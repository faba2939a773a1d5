<%@ page session="false" import="com.ca.portal.base.admin.JobManager,
                 com.ca.portal.base.properties.Job,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    JobManager jobs = JobManager.getInstance();
%><HTML>
<HEAD><TITLE><%= translator.translate("Spidering") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Spidering") %></FONT>
<P><%= p.getUserMessages() %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/spidering">
<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=2>
<TR><TH></TH><TH><%= translator.translate("Job") %></TH><TH><%= translator.translate("URL") %></TH><TH><%= translator.translate("Schedule") %></TH><TH><%= translator.translate("Next run") %></TH></TR>
<% for (int i = 0; i < jobs.getJobCount(); i++) {
       Job job = jobs.getJob(i); %>
<TR><TD><INPUT TYPE=RADIO NAME="RAD_SELECT" VALUE="<%= XMLUtility.escape(job.getName()) %>"></TD><TD><%= XMLUtility.escape(job.getName()) %></TD>
<TD><%= XMLUtility.escape(job.getURL()) %></TD><TD><%= XMLUtility.escape(job.getSchedule()) %></TD><TD><%= jobs.getJobNextRunDate(i) %></TD></TR>
<% } %>
</TABLE>
<BUTTON TYPE=SUBMIT NAME="spideraction" VALUE="new"><%= translator.translate("New") %></BUTTON>
<BUTTON TYPE=SUBMIT NAME="spideraction" VALUE="edit"><%= translator.translate("Edit") %></BUTTON>
<BUTTON TYPE=SUBMIT NAME="spideraction" VALUE="delete"><%= translator.translate("Delete") %></BUTTON>
</FORM>
</BODY>
</HTML>
