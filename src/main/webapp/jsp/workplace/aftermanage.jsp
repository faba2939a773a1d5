<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String url = PathUtility.getServletRootPath() + "workplace/";
%><HTML>
<BODY>
<P><%= translator.translate("Your changes were saved.") %> <A HREF="<%= url %>"><%= translator.translate("Back to the workplace") %></A></P>
</BODY>
</HTML>
