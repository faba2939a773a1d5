<%@ page session="false" import="com.ca.portal.base.object.Document,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility" %><%
    Document[] docs = (Document[]) request.getAttribute("docs");
    String parentDiv = (String) request.getAttribute("parentDiv");
    String prefix = (String) request.getAttribute("prefixdivname");
    prefix = prefix == null ? "" : XMLUtility.escape(prefix);
    String explorer = PathUtility.getServletRootPath() + "explorer/";
%><HTML><BODY>
<DIV ID="nodes" TITLE="<%= parentDiv == null ? "" : XMLUtility.escape(parentDiv) %>">
<% for (int i = 0; i < docs.length; i++) {
       long key = docs[i].getObjectKey();
       boolean folder = docs[i].isFolder(); %>
<DIV><% if (folder) { %><A HREF="javascript:expand('<%= key %>')">+</A><% } %>
<IMG SRC="<%= docs[i].getContentImage() %>" ALT="">
<A HREF="<%= explorer %><%= folder ? "right/" : "servefile/" %><%= key %>" TARGET="<%= folder ? "right" : "_blank" %>" ONCLICK="return show(this, '<%= key %>')"><%= XMLUtility.escape(docs[i].getObjectName()) %></A>
<DIV ID="<%= prefix %>n<%= key %>" STYLE="margin-left:16px"></DIV></DIV>
<% } %>
</DIV>
<SCRIPT>
var nodes = document.getElementById("nodes");
if (parent != window && parent.fill) parent.fill(nodes.title, nodes.innerHTML);
</SCRIPT>
</BODY></HTML>
