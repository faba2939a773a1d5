<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML>
<HEAD><TITLE><%= translator.translate("Registration") %></TITLE>
<SCRIPT LANGUAGE="JavaScript">
document.cookie = "<%= request.getAttribute("CLEAR_COOKIE") %>";
document.cookie = "<%= request.getAttribute("CLEAR_WORKPLACE_COOKIE") %>";
top.location.href = "<%= request.getAttribute("REDIRECT_URL") %>";
</SCRIPT>
</HEAD>
<BODY>
<P><A HREF="<%= request.getAttribute("REDIRECT_URL") %>"><%= translator.translate("Registration complete.") %></A></P>
</BODY>
</HTML>
