<%@ page session="false" import="com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String parentDiv = (String) request.getAttribute("parentDiv");
%><HTML><BODY>
<DIV ID="nodes" TITLE="<%= parentDiv == null ? "" : XMLUtility.escape(parentDiv) %>"><I><%= translator.translate("(empty)") %></I></DIV>
<SCRIPT>
var nodes = document.getElementById("nodes");
if (parent != window && parent.fill) parent.fill(nodes.title, nodes.innerHTML);
</SCRIPT>
</BODY></HTML>
