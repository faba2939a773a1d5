<%@ page session="false" import="java.net.URLEncoder,
                 com.ca.portal.base.explorer.ExplorerMenuData,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.base.object.User,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    ExplorerMenuData menu = (ExplorerMenuData) request.getAttribute(ExplorerMenuData.MENU_DATA);
    User user = (User) request.getAttribute(ExplorerMenuData.USER);
    Document doc = (Document) request.getAttribute(ExplorerMenuData.DOCUMENT);
    boolean list = "listfolder".equals(request.getAttribute(ExplorerMenuData.ACTION));
    String root = PathUtility.getServletRootPath();
    String[] path = menu.getPathList();
    String[] names = menu.getContentHandlerDisplayNames();
    String[] views = menu.getContentHandlerDisplayViews();
    long key = doc.getObjectKey();
%><HTML><BODY>
<P><% for (int i = path.length - 1; i > 0; i -= 2) { %><A HREF="<%= root %>explorer/listfolder/<%= path[i - 1] %>"><%= XMLUtility.escape(path[i]) %></A> / <% } %>
<B><%= XMLUtility.escape(doc.getObjectName()) %></B></P>
<UL>
<% if (list) { %>
<LI><A HREF="<%= root %>explorer/listfolder/<%= key %>"><%= translator.translate("Open") %></A>
<% } else { %>
<LI><A HREF="<%= XMLUtility.escape(menu.getContentURL()) %>" TARGET="_blank"><%= translator.translate("Open") %></A>
<% } %>
<% for (int i = 0; i < names.length; i++) { %>
<LI><A HREF="<%= root %>contenthandler/<%= key %>/<%= URLEncoder.encode(names[i], "UTF-8") %>" TARGET="<%= XMLUtility.escape(views[i]) %>"><%= XMLUtility.escape(names[i]) %></A>
<% } %>
<LI><A HREF="<%= root %>prop/<%= key %>"><%= translator.translate("Properties") %></A>
<LI><A HREF="<%= root %>explorer/listchannels/<%= key %>"><%= translator.translate("Channels") %></A>
<% if (user.canWrite(doc)) { %>
<LI><A HREF="<%= root %>explorer/delete/<%= doc.getRelationshipRec().getParentKey() %>/<%= key %>"><%= translator.translate("Delete") %></A>
<% } %>
</UL>
<% if (!list && "true".equals(request.getAttribute("displaycontentbydefault"))) { %>
<IFRAME SRC="<%= XMLUtility.escape(menu.getContentURL()) %>" WIDTH="100%" HEIGHT="80%"></IFRAME>
<% } %>
</BODY></HTML>
