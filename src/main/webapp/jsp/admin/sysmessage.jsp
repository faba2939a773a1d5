<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String msg = (String) request.getAttribute("MSG");
%><HTML>
<HEAD><TITLE><%= translator.translate("System Message") %></TITLE></HEAD>
<BODY>
<P><%= msg == null || msg.length() == 0 ? translator.translate("There is no system message.") : msg %></P>
</BODY>
</HTML>
