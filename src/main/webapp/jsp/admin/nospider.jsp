<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML>
<HEAD><TITLE><%= translator.translate("Spidering") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Spidering") %></FONT>
<P><%= translator.translate("Spidering runs on the search engine's portal server, with a spider service set in default.spider.impl.") %></P>
</BODY>
</HTML>
