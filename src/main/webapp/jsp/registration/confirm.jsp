<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML>
<HEAD><TITLE><%= translator.translate("Registration") %></TITLE></HEAD>
<BODY>
<P><%= translator.translate("Thank you for registering. You will be notified when your account is ready.") %></P>
</BODY>
</HTML>
