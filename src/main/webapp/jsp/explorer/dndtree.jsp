<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String id = XMLUtility.escape((String) request.getAttribute("objectid"));
%><HTML>
<HEAD><TITLE><%= translator.translate("Move, copy or shortcut to...") %></TITLE>
<SCRIPT>
function choose(key, name) {
    frames["dndbottom"].choose(key, name);
}
</SCRIPT>
</HEAD>
<FRAMESET ROWS="*,*,80">
 <FRAME NAME="dndfolders" SRC="<%= explorer %>showtree/4?treetype=isFolder&treecontent=folders&treelocation=popup">
 <FRAME NAME="dndchannels" SRC="<%= explorer %>showtree/5?treetype=isChannel&treecontent=channels&treelocation=popup">
 <FRAME NAME="dndbottom" SRC="<%= explorer %>dragdroptreebottom/<%= id %>">
</FRAMESET>
</HTML>
