<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String action = (String) request.getAttribute("FORM_ACTION");
%><HTML>
<HEAD><TITLE><%= translator.translate("Log in") %></TITLE></HEAD>
<BODY>
<% if (request.getAttribute("disabled") != null) { %>
<P><%= translator.translate("This account is disabled.") %></P>
<% } %>
<FORM METHOD=POST ACTION="<%= XMLUtility.escape(action) %>">
<TABLE>
<TR><TD><%= translator.translate("User name:") %></TD><TD><INPUT TYPE=TEXT NAME="PORTAL_UN"></TD></TR>
<TR><TD><%= translator.translate("Password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PORTAL_PW"></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="rememberme"> <%= translator.translate("Remember me") %></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Log in") %>"></TD></TR>
</TABLE>
</FORM>
<P><A HREF="<%= PathUtility.getServletRootPath() %>password"><%= translator.translate("Forgot your password?") %></A></P>
</BODY>
</HTML>
