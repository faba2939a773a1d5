<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String id = (String) request.getAttribute("SAVER_PAGE_ID");
    String root = PathUtility.getServletRootPath();
%><HTML>
<HEAD><TITLE><%= translator.translate("Save workplace") %></TITLE>
<SCRIPT LANGUAGE="JavaScript">
function saveAs(form, asNew) {
    form.action = "<%= root %>workplace/save/" + (asNew ? "-1" : "<%= id %>");
    form.HIDDENDATA.value = window.opener.workplaceData(form.TITLE.value);
    form.submit();
}
</SCRIPT>
</HEAD>
<BODY ONLOAD="document.forms[0].TITLE.value = window.opener.document.title">
<FORM METHOD=POST ACTION="<%= root %>workplace/save/<%= id %>">
<INPUT TYPE=HIDDEN NAME="HIDDENDATA">
<INPUT TYPE=HIDDEN NAME="unloaded" VALUE="false">
<%= translator.translate("Title:") %> <INPUT TYPE=TEXT NAME="TITLE">
<P>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Save") %>" ONCLICK="saveAs(this.form, false)">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Save as new workplace") %>" ONCLICK="saveAs(this.form, true)">
</FORM>
</BODY>
</HTML>
