<%@ page session="false" import="java.net.URLEncoder,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String key = XMLUtility.escape((String) request.getAttribute("objectkey"));
    String close = (String) request.getAttribute("POR_CLOSE_WINDOW");
    String query = "?readonly=" + ("true".equals(request.getAttribute("readonly")))
        + (close == null ? "" : "&POR_CLOSE_WINDOW=" + URLEncoder.encode(close, "UTF-8"));
%><HTML>
<HEAD><TITLE><%= translator.translate("Assign to Channel") %></TITLE>
<SCRIPT>
function choose(key, name) {
    frames["assigned"].add(key, name);
}
</SCRIPT>
</HEAD>
<FRAMESET COLS="40%,*">
 <FRAME NAME="channeltree" SRC="<%= explorer %>basetree/5?treecontent=channels&TREE_LOCATION=popup">
 <FRAME NAME="assigned" SRC="<%= explorer %>listchannelsright/<%= key %><%= XMLUtility.escape(query) %>">
</FRAMESET>
</HTML>
