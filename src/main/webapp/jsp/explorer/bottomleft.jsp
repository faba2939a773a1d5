<%@ page session="false" import="com.ca.portal.util.PathUtility" %><%
    String explorer = PathUtility.getServletRootPath() + "explorer/";
%><HTML><BODY STYLE="margin:0">
<IFRAME NAME="channeltree" SRC="<%= explorer %>showtree/5?treetype=isChannel&treecontent=channels&treelocation=knowledge"
 WIDTH="100%" HEIGHT="100%" FRAMEBORDER=0></IFRAME>
</BODY></HTML>
