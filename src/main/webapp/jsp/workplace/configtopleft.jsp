<%@ page session="false" import="com.ca.portal.base.explorer.ExplorerFolderList,
                 com.ca.portal.base.dbadapter.DocumentDbAdapter,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.base.object.User,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    User user = ((Personalization) request.getAttribute("Personalization")).getSession().getUser();
    String objectid = (String) request.getAttribute("objectid");
    long key = objectid == null || "-1".equals(objectid) ? user.getUserRec().getHomeFolderKey() : Long.parseLong(objectid);
    Document folder = DocumentDbAdapter.getDocument(key);
    Document[] documents = ExplorerFolderList.list(key, user);
    String root = PathUtility.getServletRootPath();
%><HTML>
<BODY>
<P><B><%= XMLUtility.escape(folder.getObjectName()) %></B>
<% if (folder.getRelationshipRec().getParentKey() > 0) { %>
 <A HREF="<%= root %>explorer/basetopleft/<%= folder.getRelationshipRec().getParentKey() %>"><%= translator.translate("Up") %></A>
<% } %>
</P>
<TABLE>
<% for (int i = 0; documents != null && i < documents.length; i++) {
       String title = XMLUtility.escape(documents[i].getObjectName()); %>
<TR><TD><% if (documents[i].isFolder() || documents[i].isChannel()) { %><A HREF="<%= root %>explorer/basetopleft/<%= documents[i].getObjectKey() %>"><%= title %></A><% } else { %><%= title %><% } %></TD>
<TD><A HREF="#" TITLE="<%= title %>" ONCLICK="parent.right.addElement('<%= documents[i].getObjectKey() %>', this.title); return false"><%= translator.translate("Add") %></A></TD></TR>
<% } %>
</TABLE>
</BODY>
</HTML>
