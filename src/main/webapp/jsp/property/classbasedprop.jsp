<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String configHtml = (String) request.getAttribute("CONFIG_HTML");
%><HTML>
<HEAD><TITLE><%= translator.translate("Properties") %></TITLE></HEAD>
<BODY>
<%= configHtml == null || configHtml.trim().length() == 0 ? translator.translate("This element has no settings.") : configHtml %>
</BODY>
</HTML>
