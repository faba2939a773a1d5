<%@ page session="false" import="com.ca.portal.uidata.EnvironmentUIData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    EnvironmentUIData pairs = (EnvironmentUIData) request.getAttribute("pairs");
    String[][] fields = {{"http.proxyHost", "Proxy host:", pairs.getProxyHost()}, {"http.proxyPort", "Proxy port:", pairs.getProxyPort()},
        {"http.nonProxyHosts", "Hosts reached without the proxy (separated by |):", pairs.getNonProxyHosts()},
        {"http.proxyUsername", "User name:", pairs.getUsername()}};
%><HTML>
<HEAD><TITLE><%= translator.translate("HTTP Proxy") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("HTTP Proxy") %></FONT>
<P><%= p.getUserMessages() %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/environment/save">
<P><INPUT TYPE=RADIO NAME="useproxy" VALUE="yes"<%= pairs.useProxy() ? " CHECKED" : "" %>> <%= translator.translate("Use a proxy for outgoing HTTP") %>
<INPUT TYPE=RADIO NAME="useproxy" VALUE="no"<%= pairs.useProxy() ? "" : " CHECKED" %>> <%= translator.translate("No proxy") %></P>
<TABLE>
<% for (int i = 0; i < fields.length; i++) { %>
<TR><TD><%= translator.translate(fields[i][1]) %></TD><TD><INPUT TYPE=TEXT NAME="<%= fields[i][0] %>" VALUE="<%= XMLUtility.escape(fields[i][2]) %>"></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="http.proxyPassword" VALUE="<%= XMLUtility.escape(pairs.getPassword()) %>"></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
</FORM>
</BODY>
</HTML>
