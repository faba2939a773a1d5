<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String explorer = PathUtility.getServletRootPath() + "explorer/";
%><HTML>
<HEAD>
<SCRIPT>
var target = null;
function choose(key, name) {
    target = key;
    document.getElementById("target").innerHTML = name;
}
function go(action) {
    var list = top.opener;
    if (target == null || list == null) return;
    list.location.href = "<%= explorer %>" + action + "/" + target + "/" + list.selectedKeys();
    top.close();
}
</SCRIPT>
</HEAD>
<BODY>
<%= translator.translate("Target:") %> <B ID="target"></B><BR>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Move") %>" ONCLICK="go('move')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Copy") %>" ONCLICK="go('paste')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Shortcut") %>" ONCLICK="go('shortcut')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="top.close()">
</BODY></HTML>
