<%@ page session="false" import="com.ca.portal.base.object.Document,
                 com.ca.portal.uidata.FileData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    FileData files = (FileData) request.getAttribute(FileData.NAME);
    boolean options = "true".equals(request.getAttribute("simplefolderoptions"));
    String root = PathUtility.getServletRootPath();
    Document[] docs = files.getDocuments();
    String[] path = files.getPathList();
%><HTML><BODY>
<% if ("true".equals(request.getAttribute("path"))) { %>
<P><% for (int i = path.length - 1; i > 0; i -= 2) { %><A HREF="<%= root %>explorer/simplefolder/<%= path[i - 1] %>?path=true"><%= XMLUtility.escape(path[i]) %></A> / <% } %>
<B><%= XMLUtility.escape(files.getParentObjectName()) %></B></P>
<% } %>
<% for (int i = 0; i < docs.length; i++) {
       long key = docs[i].getObjectKey(); %>
<IMG SRC="<%= files.getContentImage(i) %>" ALT="">
<% if (files.isDisplayedAsList(i)) { %><A HREF="<%= root %>explorer/simplefolder/<%= key %><%= "true".equals(request.getAttribute("path")) ? "?path=true" : "" %>"><% } else { %><A HREF="<%= root %>explorer/servefile/<%= key %>" TARGET="_blank"><% } %><%= XMLUtility.escape(docs[i].getObjectName()) %></A>
<% if (options) { %> <A HREF="<%= root %>prop/<%= key %>"><%= translator.translate("Properties") %></A> <A HREF="<%= root %>explorer/showmode/<%= key %>"><%= translator.translate("Menu") %></A><% } %><BR>
<% } %>
<% if (docs.length == 0) { %><%= translator.translate("This folder is empty.") %><% } %>
</BODY></HTML>
