<%@ page session="false" import="java.text.DateFormat,
                 java.util.Date,
                 com.ca.portal.base.PortalSession,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    PortalSession[] sessions = (PortalSession[]) request.getAttribute("sessions");
    int pageSize = ((Integer) request.getAttribute("pageSize")).intValue();
    int pagecounter = ((Integer) request.getAttribute("pagecounter")).intValue();
    int total = ((Integer) request.getAttribute("totalSessions")).intValue();
    String action = PathUtility.getServletRootPath() + "admin/who";
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, translator.getLocale());
%><HTML>
<HEAD><TITLE><%= translator.translate("Who is Online") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Who is Online") %></FONT>
<P><%= translator.translate("Sessions: {0}, users: {1}", new String[] {String.valueOf(total), String.valueOf(request.getAttribute("totalUsers"))}) %></P>
<FORM METHOD=POST ACTION="<%= action %>">
<INPUT TYPE=HIDDEN NAME="pagecounter" VALUE="<%= pagecounter %>">
<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=2>
<TR><TH><%= translator.translate("End") %></TH><TH><%= translator.translate("User") %></TH><TH><%= translator.translate("Address") %></TH><TH><%= translator.translate("Last access") %></TH></TR>
<% for (int i = 0; sessions != null && i < sessions.length; i++) { %>
<TR><TD><INPUT TYPE=CHECKBOX NAME="KILL" VALUE="<%= XMLUtility.escape(sessions[i].getId()) %>"></TD>
<TD><%= XMLUtility.escape(sessions[i].getUserName()) %></TD><TD><%= sessions[i].getIp() %></TD>
<TD><%= format.format(new Date(sessions[i].getLastAccessedTime())) %></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("End Selected Sessions") %>">
</FORM>
<P>
<% if (pagecounter > 1) { %><A HREF="<%= action %>?pagecounter=<%= pagecounter - 1 %>"><%= translator.translate("Previous") %></A><% } %>
<% if (pagecounter * pageSize < total) { %><A HREF="<%= action %>?pagecounter=<%= pagecounter + 1 %>"><%= translator.translate("Next") %></A><% } %>
</P>
</BODY>
</HTML>
