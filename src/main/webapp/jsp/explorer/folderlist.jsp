<%@ page session="false" import="com.ca.portal.base.object.Document,
                 com.ca.portal.base.properties.Local,
                 com.ca.portal.uidata.FileData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    FileData files = (FileData) request.getAttribute(FileData.NAME);
    String messages = ((Personalization) request.getAttribute("Personalization")).getUserMessages();
    String root = PathUtility.getServletRootPath();
    String list = root + "explorer/listfolder/" + files.getParentObjectKey();
    Document[] docs = files.getDocuments();
    String[] path = files.getPathList();
    int sort = 0;
    int pageNo = 0;
    int pageSize = 0;
    try { sort = Integer.parseInt(request.getParameter("sort")); } catch (Exception e) { }
    try { pageNo = Integer.parseInt(request.getParameter("page")); } catch (Exception e) { }
    // a page holds one entry more than the page size when a next page exists
    try { pageSize = Integer.parseInt(Local.getInstance().get("display.page.increment")); } catch (Exception e) { }
    int rows = pageSize > 0 && docs.length > pageSize ? pageSize : docs.length;
%><HTML>
<HEAD><TITLE><%= XMLUtility.escape(files.getParentObjectName()) %></TITLE>
<SCRIPT>
function selectedKeys() {
    var keys = "";
    var boxes = document.forms["FILES"].elements["key"];
    if (boxes == null) return keys;
    if (boxes.length == null) boxes = [boxes];
    for (var i = 0; i < boxes.length; i++) {
        if (boxes[i].checked) keys += (keys.length > 0 ? "," : "") + boxes[i].value;
    }
    return keys;
}
function deleteSelected() {
    var keys = selectedKeys();
    if (keys.length > 0) location.href = "<%= root %>explorer/delete/<%= files.getParentObjectKey() %>/" + keys;
}
function copySelected() {
    if (selectedKeys().length > 0) window.open("<%= root %>explorer/dragdroptree/<%= files.getParentObjectKey() %>", "dndtree", "width=400,height=500,resizable=yes");
}
</SCRIPT>
</HEAD>
<BODY>
<P>
<% for (int i = path.length - 1; i > 0; i -= 2) { %>
<A HREF="<%= root %>explorer/listfolder/<%= path[i - 1] %>"><%= XMLUtility.escape(path[i]) %></A> /
<% } %>
<B><%= XMLUtility.escape(files.getParentObjectName()) %></B></P>
<% if (messages != null) { %><P><B><%= messages %></B></P><% } %>
<FORM NAME="FILES">
<TABLE CELLSPACING=0 CELLPADDING=3>
<TR><TH></TH><TH></TH>
<TH ALIGN=LEFT><A HREF="<%= list %>?sort=<%= sort == 0 ? 1 : 0 %>"><%= translator.translate("Name") %></A></TH>
<TH ALIGN=LEFT><A HREF="<%= list %>?sort=<%= sort == 2 ? 3 : 2 %>"><%= translator.translate("Modified") %></A></TH>
<TH></TH></TR>
<% for (int i = 0; i < rows; i++) {
       long key = docs[i].getObjectKey();
       boolean folder = files.isDisplayedAsList(i); %>
<TR>
<TD><INPUT TYPE=CHECKBOX NAME="key" VALUE="<%= key %>"></TD>
<TD><IMG SRC="<%= files.getContentImage(i) %>" ALT=""></TD>
<TD><% if (folder) { %><A HREF="<%= root %>explorer/right/<%= key %>" TARGET="_parent"><% } else { %><A HREF="<%= root %>explorer/servefile/<%= key %>" TARGET="_blank"><% } %><%= XMLUtility.escape(docs[i].getObjectName()) %></A><%= docs[i].isShortcut() ? " (" + translator.translate("shortcut") + ")" : "" %></TD>
<TD><%= files.getContentDate(i) %></TD>
<TD><A HREF="<%= root %>prop/<%= key %>"><%= translator.translate("Properties") %></A>
 <A HREF="<%= root %>explorer/showmode/<%= key %>"><%= translator.translate("Menu") %></A></TD>
</TR>
<% } %>
</TABLE>
<% if (docs.length == 0) { %><P><%= translator.translate("This folder is empty.") %></P><% } %>
<P><INPUT TYPE=BUTTON VALUE="<%= translator.translate("Delete") %>" ONCLICK="deleteSelected()">
 <INPUT TYPE=BUTTON VALUE="<%= translator.translate("Move, copy or shortcut to...") %>" ONCLICK="copySelected()"></P>
</FORM>
<% if (Local.getInstance().get("display.page.increment") != null) { %>
<P><% if (pageNo > 0) { %><A HREF="<%= list %>?sort=<%= sort %>&page=<%= pageNo - 1 %>"><%= translator.translate("Previous") %></A> <% } %>
<% if (docs.length > rows) { %><A HREF="<%= list %>?sort=<%= sort %>&page=<%= pageNo + 1 %>"><%= translator.translate("Next") %></A><% } %></P>
<% } %>
</BODY></HTML>
