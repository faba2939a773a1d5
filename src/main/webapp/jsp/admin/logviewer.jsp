<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String[] names = (String[]) request.getAttribute("logfilenames");
%><HTML>
<HEAD><TITLE><%= translator.translate("Log Files") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Log Files") %></FONT>
<% if (names == null) { %>
<P><%= translator.translate("There are no log files.") %></P>
<% } else { %>
<UL>
<% for (int i = 0; i < names.length; i++) { %>
<LI><A HREF="<%= PathUtility.getServletRootPath() %>admin/logviewer/<%= XMLUtility.escape(names[i]) %>"><%= XMLUtility.escape(names[i]) %>.log</A></LI>
<% } %>
</UL>
<% } %>
</BODY>
</HTML>
