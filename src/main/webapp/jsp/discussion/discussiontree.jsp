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
    String expanded = (String) request.getAttribute("EXPANDED_PATH");
    DiscussionEntry[] entries = (DiscussionEntry[]) request.getAttribute("DISCUSSION_ENTRIES");
    String board = PathUtility.getServletRootPath() + "discussion/" + doc.getObjectKey() + "/";
    boolean owner = "true".equals(request.getAttribute("IS_DISCUSSION_OWNER"));
    boolean write = permissions != null && permissions.indexOf("WRITE") > -1;
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, translator.getLocale());
%><HTML>
<HEAD><TITLE><%= XMLUtility.escape(doc.getObjectName()) %></TITLE></HEAD>
<BODY>
<%= template.getLookup(Template.T_HEAD_MESSAGES) %>
<H2><%= XMLUtility.escape(doc.getObjectName()) %></H2>
<P><%= XMLUtility.escape(doc.getDescription()) %></P>
<P><A HREF="<%= board %>showlist?display=list"><%= translator.translate("List view") %></A>
<% if (write) { %> | <A HREF="<%= board %>newpost/"><%= translator.translate("New post") %></A><% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("SUBSCRIBED"))) { %>
 | <A HREF="<%= board %>unsubscribe"><%= translator.translate("Unsubscribe") %></A>
<% } else { %>
 | <A HREF="<%= board %>subscribe"><%= translator.translate("Subscribe") %></A>
<% } %>
<% if (owner) { %> | <A HREF="<%= board %>delete"><%= translator.translate("Delete discussion") %></A><% } %>
</P>
<TABLE CELLPADDING=2>
<% for (int i = 0; entries != null && i < entries.length; i++) {
       DiscussionEntry e = entries[i]; %>
<TR VALIGN=TOP><TD STYLE="padding-left:<%= 20 * (e.getDepth() - 1) %>px">
<A HREF="<%= board %><%= e.getPathId() %>"><%= XMLUtility.escape(e.getSubject()) %></A>
 - <%= XMLUtility.escape(e.getAuthor()) %>, <%= format.format(new Date(e.getDate() * 1000)) %>
<% if (e.getPathId().equals(expanded)) { %>
<P><%= e.getContent() %></P>
<%     if (write) { %><A HREF="<%= board %>newpost/<%= e.getPathId() %>"><%= translator.translate("Reply") %></A><% } %>
<%     if (owner) { %>
 | <A HREF="<%= board %>edit/<%= e.getPathId() %>"><%= translator.translate("Edit") %></A>
 | <A HREF="<%= board %>deletepost/<%= e.getPathId() %>"><%= translator.translate("Delete") %></A>
<%     } %>
<%     if ("true".equals(request.getAttribute("IS_SUBSCRIBED"))) { %>
 | <A HREF="<%= board %>removeemail/<%= e.getPathId() %>"><%= translator.translate("Stop notifying me of replies") %></A>
<%     } %>
<% } %>
</TD></TR>
<% } %>
</TABLE>
<%= template.getLookup(Template.T_FOOT_MESSAGES) %>
</BODY>
</HTML>
