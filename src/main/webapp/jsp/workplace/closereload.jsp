<%@ page session="false" %><%
    String url = String.valueOf(request.getAttribute("REDIRECT_URL"));
%><HTML>
<BODY>
<SCRIPT LANGUAGE="JavaScript">
if (window.opener) {
    window.opener.location.reload();
    window.close();
} else {
    location.replace("<%= url %>");
}
</SCRIPT>
<A HREF="<%= url %>"><%= url %></A>
</BODY>
</HTML>
