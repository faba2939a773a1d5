<%@ page session="false" import="com.ca.portal.util.PathUtility" %><%
    String explorer = PathUtility.getServletRootPath() + "explorer/";
%><HTML><BODY STYLE="margin:0">
<IFRAME NAME="foldertree" SRC="<%= explorer %>showtree/4?treetype=isFolder&treecontent=folders&treelocation=knowledge"
 WIDTH="100%" HEIGHT="100%" FRAMEBORDER=0></IFRAME>
</BODY></HTML>
