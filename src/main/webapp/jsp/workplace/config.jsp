<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String url = PathUtility.getServletRootPath() + "workplace/baseconfig/" + request.getAttribute("SAVER_PAGE_ID") + "?action=";
%><HTML>
<HEAD><TITLE><%= translator.translate("Configure workplace") %></TITLE></HEAD>
<FRAMESET COLS="30%,*">
<FRAME NAME="topleft" SRC="<%= url %>topleft">
<FRAME NAME="right" SRC="<%= url %>right">
</FRAMESET>
</HTML>
