<%@ page session="false" import="com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
%><HTML><BODY>
<P><%= translator.translate("Saved.") %></P>
<SCRIPT>
if (window.opener != null) {
    window.opener.location.reload();
    window.close();
}
</SCRIPT>
</BODY></HTML>
