<%@ page session="false" import="com.ca.portal.base.object.Document,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility" %><%
    Document root = (Document) request.getAttribute("root");
    String prefix = (String) request.getAttribute("prefixdivname");
    prefix = prefix == null ? "" : prefix;
    String explorer = PathUtility.getServletRootPath() + "explorer/";
    String[] params = {"treecontent", "treeperms", "treelocation", "prefixdivname", "treedepth"};
%><HTML>
<HEAD>
<SCRIPT>
function fill(div, html) {
    document.getElementById(div).innerHTML = html;
}
function expand(key) {
    var form = document.forms["TREE"];
    var div = document.getElementById(form.prefixdivname.value + "n" + key);
    if (div.innerHTML.length > 0) {
        div.innerHTML = "";
        return;
    }
    form.action = "<%= explorer %>showtree/" + key;
    form.parentDiv.value = div.id;
    form.submit();
}
function show(link, key) {
    if (document.forms["TREE"].treelocation.value != "popup") return true;
    parent.choose(key, link.innerHTML);
    return false;
}
</SCRIPT>
</HEAD>
<BODY ONLOAD="<%= root != null ? "expand('" + root.getObjectKey() + "')" : "" %>">
<FORM NAME="TREE" METHOD=GET TARGET="loader">
<% for (int i = 0; i < params.length; i++) {
       String value = (String) request.getAttribute(params[i]); %>
<INPUT TYPE=HIDDEN NAME="<%= params[i] %>" VALUE="<%= value == null ? "" : XMLUtility.escape(value) %>">
<% } %>
<INPUT TYPE=HIDDEN NAME="parentDiv">
</FORM>
<% if (root != null) { %>
<IMG SRC="<%= root.getContentImage() %>" ALT="">
<A HREF="<%= explorer %>right/<%= root.getObjectKey() %>" TARGET="right" ONCLICK="return show(this, '<%= root.getObjectKey() %>')"><%= XMLUtility.escape(root.getObjectName()) %></A>
<DIV ID="<%= XMLUtility.escape(prefix) %>n<%= root.getObjectKey() %>" STYLE="margin-left:16px"></DIV>
<% } %>
<IFRAME NAME="loader" STYLE="display:none"></IFRAME>
</BODY></HTML>
