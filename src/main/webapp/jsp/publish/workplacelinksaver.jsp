<%@ page session="false" import="com.ca.portal.base.WorkplaceIDAndTitle,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String docKey = (String) request.getAttribute("DOCKEY");
    WorkplaceIDAndTitle[] summary = (WorkplaceIDAndTitle[]) request.getAttribute("WORKPLACES_SUMMARY");
%><HTML>
<HEAD><TITLE><%= translator.translate("Add to Workplace") %></TITLE></HEAD>
<BODY>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>put/-1/save/workplacelink">
<INPUT TYPE=HIDDEN NAME="docKey" VALUE="<%= docKey == null ? "" : XMLUtility.escape(docKey) %>">
<LABEL FOR="wid"><%= translator.translate("Workplace:") %></LABEL>
<SELECT ID="wid" NAME="wid">
<% for (int i = 0; summary != null && i < summary.length; i++) { %>
<OPTION VALUE="<%= summary[i].getPageID() %>"><%= XMLUtility.escape(summary[i].getTitle()) %>
<% } %>
</SELECT>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("OK") %>">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="window.close();">
</FORM>
</BODY>
</HTML>
