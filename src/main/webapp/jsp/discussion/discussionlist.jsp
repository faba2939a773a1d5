<%@ page session="false" import="java.text.DateFormat,
                 java.util.Date,
                 com.ca.portal.base.object.DiscussionEntry,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.base.object.Template,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Template template = (Template) request.getAttribute("Template");
    Document doc = (Document) request.getAttribute("DOCUMENT");
    String permissions = (String) request.getAttribute("PERMISSIONS");
    DiscussionEntry[] entries = (DiscussionEntry[]) request.getAttribute("DISCUSSION_ENTRIES");
    String board = PathUtility.getServletRootPath() + "discussion/" + doc.getObjectKey() + "/";
    String sort = request.getParameter("sort");
    String[][] columns = {{"subject", "Subject"}, {"author", "Author"}, {"date", "Date"}};
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, translator.getLocale());
%><HTML>
<HEAD><TITLE><%= XMLUtility.escape(doc.getObjectName()) %></TITLE></HEAD>
<BODY>
<%= template.getLookup(Template.T_HEAD_MESSAGES) %>
<H2><%= XMLUtility.escape(doc.getObjectName()) %></H2>
<P><A HREF="<%= board %>showtree"><%= translator.translate("Tree view") %></A>
<% if (permissions != null && permissions.indexOf("WRITE") > -1) { %>
 | <A HREF="<%= board %>newpost/"><%= translator.translate("New post") %></A><% } %>
</P>
<TABLE BORDER=1 CELLPADDING=2>
<TR>
<% for (int c = 0; c < columns.length; c++) { %>
<TH><A HREF="<%= board %>showlist?display=list&sort=<%= columns[c][0] %><%= columns[c][0].equals(sort) ? "desc" : "" %>"><%= translator.translate(columns[c][1]) %></A></TH>
<% } %>
<TH><%= translator.translate("Message") %></TH>
</TR>
<% for (int i = 0; entries != null && i < entries.length; i++) {
       DiscussionEntry e = entries[i]; %>
<TR VALIGN=TOP>
<TD><A HREF="<%= board %><%= e.getPathId() %>"><%= XMLUtility.escape(e.getSubject()) %></A></TD>
<TD><%= XMLUtility.escape(e.getAuthor()) %></TD>
<TD><%= format.format(new Date(e.getDate() * 1000)) %></TD>
<TD><%= e.getContent() %></TD>
</TR>
<% } %>
</TABLE>
<%= template.getLookup(Template.T_FOOT_MESSAGES) %>
</BODY>
</HTML>
