<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String root = PathUtility.getServletRootPath();
    String id = (String) request.getAttribute("objectid");
    id = XMLUtility.escape("-1".equals(id) ? "5" : id);
%><HTML><BODY>
<%= translator.translate("Add:") %>
 <A HREF="<%= root %>put/<%= id %>/publish/file" TARGET="list"><%= translator.translate("File") %></A>
 | <A HREF="<%= root %>put/<%= id %>/publish/folder" TARGET="list"><%= translator.translate("Folder") %></A>
 | <A HREF="<%= root %>put/<%= id %>/publish/channel" TARGET="list"><%= translator.translate("Channel") %></A>
</BODY></HTML>
