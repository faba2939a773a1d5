<%@ page session="false" import="com.ca.portal.base.object.DiscussionEntry,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.base.object.Template,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Template template = (Template) request.getAttribute("Template");
    Document doc = (Document) request.getAttribute("DOCUMENT");
    DiscussionEntry parent = (DiscussionEntry) request.getAttribute("OBJECT_OF_REPLY");
    String basepath = parent == null ? "" : parent.getPathId();
    String subject = parent == null ? "" : "Re: " + parent.getSubject();
%><HTML>
<HEAD><TITLE><%= XMLUtility.escape(doc.getObjectName()) %></TITLE></HEAD>
<BODY>
<%= template.getLookup(Template.T_HEAD_MESSAGES) %>
<H2><%= XMLUtility.escape(doc.getObjectName()) %></H2>
<% if (parent != null) { %>
<P><B><%= XMLUtility.escape(parent.getSubject()) %></B> - <%= XMLUtility.escape(parent.getAuthor()) %></P>
<P><%= parent.getContent() %></P>
<% } %>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>discussion/<%= doc.getObjectKey() %>/submitreply/<%= basepath %>">
<INPUT TYPE=HIDDEN NAME="basepath" VALUE="<%= basepath %>">
<INPUT TYPE=HIDDEN NAME="newdepth" VALUE="<%= parent == null ? 1 : parent.getDepth() + 1 %>">
<TABLE>
<TR><TD><%= translator.translate("Subject:") %></TD><TD><INPUT TYPE=TEXT NAME="subject" SIZE=50 VALUE="<%= XMLUtility.escape(subject) %>"></TD></TR>
<TR><TD><%= translator.translate("Message:") %></TD><TD><TEXTAREA NAME="content" COLS=50 ROWS=10></TEXTAREA></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="notify"> <%= translator.translate("Notify me of replies") %></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Post") %>"></TD></TR>
</TABLE>
</FORM>
<%= template.getLookup(Template.T_FOOT_MESSAGES) %>
</BODY>
</HTML>
