<%@ page session="false" import="java.net.URLEncoder,
                 com.ca.portal.base.explorer.BaseTree,
                 com.ca.portal.base.explorer.BaseTreeNode,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility" %><%
    BaseTreeNode[] nodes = (BaseTreeNode[]) request.getAttribute(BaseTree.TREE_NODES);
    String location = request.getParameter(BaseTree.TREE_LOCATION);
    String content = request.getParameter(BaseTree.TREE_CONTENT);
    boolean popup = "popup".equals(location);
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String query = XMLUtility.escape("?" + BaseTree.TREE_CONTENT + "=" + URLEncoder.encode(content == null ? "" : content, "UTF-8")
        + "&" + BaseTree.TREE_PERMS + "=" + URLEncoder.encode((String) request.getAttribute(BaseTree.TREE_PERMS), "UTF-8")
        + "&" + BaseTree.TREE_LOCATION + "=" + URLEncoder.encode(location == null ? "" : location, "UTF-8"));
%><HTML><BODY>
<% for (int i = 0; i < nodes.length; i++) {
       Document doc = nodes[i].getDocument();
       long key = doc.getObjectKey();
       String path = nodes[i].getPath();
       boolean folder = doc.isFolder(); %>
<DIV STYLE="margin-left:<%= nodes[i].getIndex() * 16 %>px">
<% if (folder && i > 0) {
       if (nodes[i].isExpanded()) { %><A HREF="<%= explorer %>basetree<%= path.substring(0, path.length() - 1) %><%= query %>">-</A><%
       } else { %><A HREF="<%= explorer %>basetree<%= path %><%= key %><%= query %>">+</A><% }
   } %>
<IMG SRC="<%= doc.getContentImage() %>" ALT="">
<% if (popup) { %><A HREF="#" ONCLICK="parent.choose('<%= key %>', this.innerHTML); return false;"><%
   } else { %><A HREF="<%= explorer %><%= folder ? "baseright/" : "servefile/" %><%= key %>" TARGET="<%= folder ? "right" : "_blank" %>"><% } %><%= XMLUtility.escape(doc.getObjectName()) %></A>
</DIV>
<% } %>
</BODY></HTML>
