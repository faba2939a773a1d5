<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility" %><%
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String id = XMLUtility.escape((String) request.getAttribute("objectid"));
%><HTML>
<FRAMESET ROWS="*,32">
 <FRAME NAME="list" SRC="<%= explorer %>listfolder/<%= id %>">
 <FRAME NAME="bottom" SRC="<%= explorer %>bottom/<%= id %>" SCROLLING=NO>
</FRAMESET>
</HTML>
