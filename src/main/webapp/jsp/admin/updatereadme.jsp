<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML>
<HEAD><TITLE><%= translator.translate("Update Package") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Update Package") %></FONT>
<P><%= translator.translate("Installed version: {0}", new String[] {XMLUtility.escape((String) request.getAttribute("version"))}) %></P>
<PRE><%= XMLUtility.escape((String) request.getAttribute("readme")) %></PRE>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/updateportal/save">
<INPUT TYPE=HIDDEN NAME="zipfile" VALUE="<%= XMLUtility.escape((String) request.getAttribute("zipfile")) %>">
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Apply Update") %>">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="location.href='<%= PathUtility.getServletRootPath() %>admin/updateportal';">
</FORM>
</BODY>
</HTML>
