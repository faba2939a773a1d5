<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility" %><%
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String id = XMLUtility.escape((String) request.getAttribute("objectid"));
%><HTML>
<FRAMESET ROWS="60%,*">
 <FRAME NAME="topleft" SRC="<%= explorer %>topleft/<%= id %>">
 <FRAME NAME="bottomleft" SRC="<%= explorer %>bottomleft/<%= id %>">
</FRAMESET>
</HTML>
