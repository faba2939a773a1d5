<%@ page session="false" import="com.ca.portal.base.object.DiscussionEntry,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.base.object.Template,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Template template = (Template) request.getAttribute("Template");
    Document doc = (Document) request.getAttribute("DOCUMENT");
    DiscussionEntry entry = (DiscussionEntry) request.getAttribute("OBJECT_TO_EDIT");
    boolean subscribed = "true".equals(request.getAttribute("IS_SUBSCRIBED"));
%><HTML>
<HEAD><TITLE><%= XMLUtility.escape(doc.getObjectName()) %></TITLE></HEAD>
<BODY>
<%= template.getLookup(Template.T_HEAD_MESSAGES) %>
<H2><%= XMLUtility.escape(doc.getObjectName()) %></H2>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>discussion/<%= doc.getObjectKey() %>/update/<%= entry.getPathId() %>">
<INPUT TYPE=HIDDEN NAME="basepath" VALUE="<%= entry.getPathId() %>">
<TABLE>
<TR><TD><%= translator.translate("Subject:") %></TD><TD><INPUT TYPE=TEXT NAME="subject" SIZE=50 VALUE="<%= XMLUtility.escape(entry.getSubject()) %>"></TD></TR>
<TR><TD><%= translator.translate("Message:") %></TD><TD><TEXTAREA NAME="content" COLS=50 ROWS=10><%= XMLUtility.escape(XMLUtility.unescape(entry.getContent())) %></TEXTAREA></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="notify"<%= subscribed ? " CHECKED" : "" %>> <%= translator.translate("Notify me of replies") %></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>"></TD></TR>
</TABLE>
</FORM>
<%= template.getLookup(Template.T_FOOT_MESSAGES) %>
</BODY>
</HTML>
