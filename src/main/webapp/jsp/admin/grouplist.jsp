<%@ page session="false" import="com.ca.portal.base.admin.GroupListData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    GroupListData groups = (GroupListData) request.getAttribute("GroupsListData");
%><jsp:include page="header.jsp"/>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/groups">
<% if (groups == null || groups.size() == 0) { %>
<P><%= translator.translate("There are no workgroups to list.") %></P>
<% } else { %>
<SELECT NAME="GROUPLIST" SIZE=10>
<% for (int i = 0; i < groups.size(); i++) { %>
<OPTION VALUE="<%= groups.getObjectkey(i) %>"><% for (int d = 0; d < groups.getDepth(i); d++) { %>&nbsp;&nbsp;<% } %><%= XMLUtility.escape(groups.getObjectname(i)) %>
<% } %>
</SELECT>
<P>
<% if (groups.isUserAdmin()) { %><INPUT TYPE=SUBMIT NAME="ListGroupAddRequest" VALUE="<%= translator.translate("Add") %>"><% } %>
<INPUT TYPE=SUBMIT NAME="ListGroupAddSubgroupRequest" VALUE="<%= translator.translate("Add Subgroup") %>">
<INPUT TYPE=SUBMIT NAME="ListGroupEditRequest" VALUE="<%= translator.translate("Edit") %>">
<INPUT TYPE=SUBMIT NAME="ListGroupRemoveRequest" VALUE="<%= translator.translate("Remove") %>">
</P>
<% } %>
</FORM>
<jsp:include page="footer.jsp"/>
