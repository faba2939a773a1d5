<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String id = XMLUtility.escape((String) request.getAttribute("objectid"));
%><HTML>
<HEAD><TITLE><%= translator.translate("Knowledge") %></TITLE></HEAD>
<FRAMESET ROWS="32,*">
 <FRAME NAME="toolbar" SRC="<%= explorer %>top/<%= id %>" SCROLLING=NO>
 <FRAMESET COLS="30%,*">
  <FRAMESET ROWS="60%,*">
   <FRAME NAME="foldertree" SRC="<%= explorer %>basetree/4?treecontent=folders">
   <FRAME NAME="channeltree" SRC="<%= explorer %>basetree/5?treecontent=channels">
  </FRAMESET>
  <FRAME NAME="right" SRC="<%= explorer %>baseright/<%= id %>">
 </FRAMESET>
</FRAMESET>
</HTML>
