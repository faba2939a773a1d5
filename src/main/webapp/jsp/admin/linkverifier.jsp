<%@ page session="false" import="java.text.DateFormat,
                 com.ca.portal.base.admin.VerifierData,
                 com.ca.portal.base.object.LinkData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    VerifierData data = (VerifierData) request.getAttribute("VERIFIER_DATA");
    String action = PathUtility.getServletRootPath() + "admin/linkverifier/";
%><HTML>
<HEAD><TITLE><%= translator.translate("Link Verifier") %></TITLE>
<% if (data != null && data.isRunning()) { %><META HTTP-EQUIV="Refresh" CONTENT="5; URL=<%= action %>display"><% } %>
</HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Link Verifier") %></FONT>
<% if (data == null) { %>
<P><%= translator.translate("The links have not been checked yet.") %></P>
<% } else {
       LinkData[] bad = data.getBadLinks(); %>
<P><%= translator.translate("Checked {0} of {1} links.", new String[] {String.valueOf(data.getTotalChecked()), String.valueOf(data.getLinkCount())}) %>
<%= data.isRunning() ? translator.translate("Running.") : translator.translate("Finished {0}.", new String[] {DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, translator.getLocale()).format(data.getListBuildDate())}) %></P>
<FORM METHOD=POST ACTION="<%= action %>delete">
<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=2>
<TR><TH><%= translator.translate("Delete") %></TH><TH><%= translator.translate("Link") %></TH><TH><%= translator.translate("Response") %></TH></TR>
<% for (int i = 0; bad != null && i < bad.length; i++) { %>
<TR><TD><INPUT TYPE=CHECKBOX NAME="DEL<%= i %>" VALUE="<%= bad[i].getObjectKey() %>"></TD>
<TD><%= XMLUtility.escape(bad[i].getLinkName()) %></TD><TD><%= bad[i].getResponseCode() %></TD></TR>
<% } %>
</TABLE>
<% if (!data.isRunning()) { %><INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Delete Selected Links") %>"><% } %>
</FORM>
<% } %>
<P><% if (data == null || !data.isRunning()) { %><A HREF="<%= action %>start"><%= translator.translate("Start") %></A>
<% } else { %><A HREF="<%= action %>stop"><%= translator.translate("Stop") %></A><% } %></P>
</BODY>
</HTML>
