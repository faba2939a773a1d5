<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML>
<HEAD><TITLE><%= request.getAttribute("EMAIL_TITLE") %></TITLE></HEAD>
<BODY>
<H2><%= request.getAttribute("EMAIL_TITLE") %></H2>
<P><%= request.getAttribute("EMAIL_MSG") %></P>
<P><A HREF="<%= PathUtility.getServletRootPath() %>login"><%= translator.translate("Log in") %></A></P>
</BODY>
</HTML>
