<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String root = PathUtility.getServletRootPath();
%><HTML><BODY>
<B><%= translator.translate("Knowledge") %></B>
 | <A HREF="<%= root %>explorer/listfolder/4" TARGET="list"><%= translator.translate("Library") %></A>
 | <A HREF="<%= root %>explorer/listfolder/5" TARGET="list"><%= translator.translate("Channels") %></A>
 | <A HREF="<%= root %>workplace" TARGET="_top"><%= translator.translate("Workplace") %></A>
 | <A HREF="<%= root %>logoff" TARGET="_top"><%= translator.translate("Log off") %></A>
</BODY></HTML>
