<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String id = XMLUtility.escape((String) request.getAttribute("objectid"));
%><HTML><BODY>
<A HREF="<%= explorer %>listfolder/<%= id %>" TARGET="list"><%= translator.translate("Contents") %></A>
 | <A HREF="<%= explorer %>simplefolder/<%= id %>?path=true" TARGET="list"><%= translator.translate("Brief list") %></A>
 | <A HREF="<%= explorer %>showproperty/<%= id %>" TARGET="list"><%= translator.translate("Properties") %></A>
 | <A HREF="<%= explorer %>listchannelsright/<%= id %>?readonly=true" TARGET="list"><%= translator.translate("Channels") %></A>
</BODY></HTML>
