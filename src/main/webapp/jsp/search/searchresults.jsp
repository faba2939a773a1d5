<%@ page session="false" import="java.net.URLEncoder,
                 com.ca.portal.base.object.Document,
                 com.ca.portal.search.portaldefault.SearchResultMetadata,
                 com.ca.portal.uidata.FileData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    FileData data = (FileData) request.getAttribute(FileData.NAME);
    SearchResultMetadata metadata = (SearchResultMetadata) request.getAttribute(SearchResultMetadata.NAME);
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
    String root = PathUtility.getServletRootPath();
    Document[] docs = data.getDocuments();
    int pageNo = Integer.parseInt(metadata.getRequestedPage());
    int size = Integer.parseInt(metadata.getPageSize());
    String query = URLEncoder.encode(metadata.getQuery());
    String more = "&showtemplate=" + XMLUtility.escape(String.valueOf(request.getParameter("showtemplate")));
%><%= header != null ? header : "<HTML><BODY>" %>
<H2><%= translator.translate("Search Results") %></H2>
<% if (docs.length == 0) { %>
<P><%= translator.translate("No documents found.") %></P>
<% } %>
<TABLE>
<% for (int i = 0; i < docs.length; i++) { %>
<TR><TD><%= data.getContentDate(i) %></TD>
<TD><IMG SRC="<%= data.getContentImage(i) %>"> <A HREF="<%= root %>serve/<%= docs[i].getObjectKey() %>"><%= XMLUtility.escape(docs[i].getObjectName()) %></A>
<BR><%= XMLUtility.escape(String.valueOf(docs[i].getDescription())) %></TD></TR>
<% } %>
</TABLE>
<P>
<% if (pageNo > 1) { %>
<A HREF="<%= root %>search/continue?query=<%= query %>&REQUESTEDPAGE=<%= pageNo - 1 %><%= more %>"><%= translator.translate("Previous") %></A>
<% } %>
<% if (docs.length == size) { %>
<A HREF="<%= root %>search/continue?query=<%= query %>&REQUESTEDPAGE=<%= pageNo + 1 %><%= more %>"><%= translator.translate("Next") %></A>
<% } %>
<A HREF="<%= root %>search/refine?query=<%= URLEncoder.encode(query) %><%= more %>"><%= translator.translate("Refine Search") %></A>
</P>
<%= footer != null ? footer : "</BODY></HTML>" %>
