<%@ page session="false" import="com.ca.portal.base.admin.GroupDetailData,
                 com.ca.portal.base.admin.UiObject,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String e(String s) {
        return s == null ? "" : XMLUtility.escape(s);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    GroupDetailData detail = (GroupDetailData) request.getAttribute("GroupDetailData");
%><jsp:include page="header.jsp"/>
<% if (detail == null) { %>
<P><A HREF="<%= PathUtility.getServletRootPath() %>admin/groups"><%= translator.translate("Workgroups") %></A></P>
<% } else {
       UiObject[] templates = detail.getTemplates(); %>
<P><%= e(detail.getUiCaption()) %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/groups">
<INPUT TYPE=HIDDEN NAME="GROUPKEY" VALUE="<%= detail.getGroupKey() %>">
<INPUT TYPE=HIDDEN NAME="ISNEWGROUP" VALUE="<%= detail.isNewGroup() %>">
<INPUT TYPE=HIDDEN NAME="PREVIOUSGROUPNAME" VALUE="<%= e(detail.getGroupName()) %>">
<INPUT TYPE=HIDDEN NAME="PARENTGROUP" VALUE="<%= e(detail.getParentGroupName()) %>">
<TABLE>
<TR><TD><%= translator.translate("Name:") %></TD><TD><INPUT TYPE=TEXT NAME="GroupName" VALUE="<%= e(detail.getGroupName()) %>"></TD></TR>
<TR><TD><%= translator.translate("Description:") %></TD><TD><INPUT TYPE=TEXT NAME="Description" VALUE="<%= e(detail.getDescription()) %>"></TD></TR>
<TR><TD><%= translator.translate("Parent workgroup:") %></TD><TD><%= e(detail.getParentGroupName()) %></TD></TR>
<TR><TD><%= translator.translate("Template:") %></TD><TD><SELECT NAME="Templates">
<% for (int i = 0; templates != null && i < templates.length; i++) { %>
<OPTION VALUE="<%= e(templates[i].getKey()) %>"<%= i == detail.getTemplateIndex() ? " SELECTED" : "" %>><%= e(templates[i].getName()) %>
<% } %>
</SELECT></TD></TR>
<TR><TD><%= translator.translate("News window (days):") %></TD><TD><INPUT TYPE=TEXT NAME="NewsWindow" VALUE="<%= e(detail.getNewsWindow()) %>"></TD></TR>
<TR><TD><%= translator.translate("Subgroups (names, comma separated):") %></TD><TD><INPUT TYPE=TEXT NAME="ALLSELECTEDGROUPS" VALUE="<%= e(detail.getSelectedGroupsString()) %>"></TD></TR>
</TABLE>
<P><INPUT TYPE=SUBMIT NAME="ListDetailSave" VALUE="<%= translator.translate("Save") %>">
<% if (!detail.isNewGroup()) { %>
<INPUT TYPE=SUBMIT NAME="ListGroupMembers" VALUE="<%= translator.translate("Members") %>">
<INPUT TYPE=SUBMIT NAME="updateuserstemplates" VALUE="<%= translator.translate("Assign Template to Members") %>">
<% } %>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="location.href='<%= PathUtility.getServletRootPath() %>admin/groups';"></P>
</FORM>
<% } %>
<jsp:include page="footer.jsp"/>
