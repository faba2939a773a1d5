<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String url = PathUtility.getServletRootPath() + "workplace/load/" + request.getAttribute("WORKPLACE");
%><HTML>
<BODY>
<% if (!"true".equals(request.getParameter("unloaded"))) { %>
<SCRIPT LANGUAGE="JavaScript">
if (window.opener) {
    window.opener.location.href = "<%= url %>";
    window.close();
}
</SCRIPT>
<% } %>
<P><%= translator.translate("The workplace was saved.") %> <A HREF="<%= url %>"><%= translator.translate("Show it") %></A></P>
</BODY>
</HTML>
