<%@ page session="false" import="com.ca.portal.base.admin.GroupListData,
                 com.ca.portal.base.util.PortalHtmlHelper,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("OLD_TRANSLATOR");
    GroupListData groups = (GroupListData) request.getAttribute(GroupListData.NAME);
    Long location = (Long) request.getAttribute("LOCATION");
    StringBuffer perms = new StringBuffer();
    PortalHtmlHelper.selectPerms(perms, translator, "PERMISSIONS");
    StringBuffer permsScript = new StringBuffer();
    PortalHtmlHelper.permsScript(permsScript, translator, "PERMISSIONS");
%><HTML>
<HEAD><TITLE><%= translator.translate("Dynamic Content") %></TITLE>
<SCRIPT LANGUAGE=JavaScript><%= permsScript %></SCRIPT>
</HEAD>
<BODY>
<FORM NAME=FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>put/<%= location %>/save/classbased">
<TABLE>
<TR><TD><LABEL FOR="CLASS_NAME"><%= translator.translate("Class name:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="CLASS_NAME" NAME="CLASS_NAME" SIZE=50></TD></TR>
<TR><TD><LABEL FOR="DOCUMENT_TITLE"><%= translator.translate("CONTENT_TITLE", "Title:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="DOCUMENT_TITLE" NAME="DOCUMENT_TITLE" SIZE=40 MAXLENGTH=50></TD></TR>
<TR VALIGN=TOP><TD><%= translator.translate("Permissions:") %></TD><TD><%= perms %></TD></TR>
<TR><TD><LABEL FOR="GROUPLIST"><%= translator.translate("Assign to workgroup:") %></LABEL></TD>
<TD><SELECT ID="GROUPLIST" NAME="GROUPLIST">
<% for (int i = 0; groups != null && i < groups.size(); i++) { %>
<OPTION VALUE="<%= groups.getObjectkey(i) %>"><%= XMLUtility.escape(groups.getObjectname(i)) %>
<% } %>
</SELECT></TD></TR>
<TR><TD><LABEL FOR="SCHEDULE"><%= translator.translate("Schedule Interval (minutes):") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="SCHEDULE" NAME="SCHEDULE" VALUE="0"></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX ID="IS_REQUIRED" NAME="IS_REQUIRED">
<LABEL FOR="IS_REQUIRED"><%= translator.translate("Required on Workplace") %></LABEL></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("OK") %>">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="history.back();">
</FORM>
</BODY>
</HTML>
