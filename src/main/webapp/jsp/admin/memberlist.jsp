<%@ page session="false" import="com.ca.portal.base.admin.GroupMemberListData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    GroupMemberListData members = (GroupMemberListData) request.getAttribute("GroupMemberListData");
    String[] names = members.getItemNames();
    boolean[] isGroup = members.getGroupFlags();
    int[] depths = members.getItemDepths();
%><jsp:include page="header.jsp"/>
<P><%= translator.translate("Members of {0}", new String[] {XMLUtility.escape(members.getGroupName())}) %></P>
<UL>
<% for (int i = 0; i < names.length; i++) { %>
<LI><% for (int d = 0; d < depths[i]; d++) { %>&nbsp;&nbsp;&nbsp;&nbsp;<% } %><%= isGroup[i] ? "<B>" : "" %><%= XMLUtility.escape(names[i]) %><%= isGroup[i] ? "</B>" : "" %></LI>
<% } %>
</UL>
<P><A HREF="<%= PathUtility.getServletRootPath() %>admin/groups"><%= translator.translate("Workgroups") %></A></P>
<jsp:include page="footer.jsp"/>
