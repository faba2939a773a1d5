<%@ page session="false" import="com.ca.portal.base.admin.HeaderData,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    HeaderData header = (HeaderData) request.getAttribute("PortalHeaderData");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    String title = header == null ? translator.translate("Manage Workgroups") : header.getHeaderTitle();
%><HTML>
<HEAD><TITLE><%= title %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= title %></FONT>
<%= header == null ? "" : header.getMessages() %>
<%= p.getUserMessages() %>
