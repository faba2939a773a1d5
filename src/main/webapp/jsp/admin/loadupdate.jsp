<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
%><HTML>
<HEAD><TITLE><%= translator.translate("Update Package") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Update Package") %></FONT>
<P><%= p.getUserMessages() %></P>
<FORM METHOD=POST ENCTYPE="multipart/form-data" ACTION="<%= PathUtility.getServletRootPath() %>admin/updateportal/prompt">
<%= translator.translate("Update file (jar with a README.txt):") %> <INPUT TYPE=FILE NAME="IMPORTFILE">
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Load") %>">
</FORM>
</BODY>
</HTML>
