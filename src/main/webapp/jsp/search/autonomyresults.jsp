<%@ page session="false" import="java.net.URLEncoder,
                 java.text.DateFormat,
                 com.ca.portal.base.struct.SearchQueryDisplay,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    SearchQueryDisplay[] items = (SearchQueryDisplay[]) request.getAttribute("DISPLAYITEMS");
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
    String root = PathUtility.getServletRootPath();
    String query = URLEncoder.encode(String.valueOf(request.getAttribute("query")));
    String sortBy = (String) request.getAttribute("SORTBY");
    String sortOrder = (String) request.getAttribute("SORTORDER");
    String summaries = (String) request.getAttribute("SHOWSUMMARIES");
    int pageNo = Integer.parseInt((String) request.getAttribute("REQUESTEDPAGE"));
    int size = Integer.parseInt((String) request.getAttribute("PAGESIZE"));
    int count = Integer.parseInt((String) request.getAttribute("RESULTCOUNT"));
    String showtemplate = XMLUtility.escape(String.valueOf(request.getParameter("showtemplate")));
    String more = "&MODIFIEDSEARCH=YES&SORTBY=" + URLEncoder.encode(sortBy) + "&SORTORDER=" + URLEncoder.encode(sortOrder)
        + "&SHOWSUMMARIES=" + URLEncoder.encode(summaries) + "&showtemplate=" + showtemplate;
    DateFormat dates = DateFormat.getDateInstance(DateFormat.SHORT, translator.getLocale());
%><%= header != null ? header : "<HTML><BODY>" %>
<H2><%= translator.translate("Search Results") %></H2>
<P><%= translator.translate("Documents found: {0}", new String[] {String.valueOf(count)}) %></P>
<TABLE>
<% for (int i = 0; items != null && i < items.length; i++) {
       if (items[i] == null || items[i].getDocHREF() == null) continue; %>
<TR><TD><%= items[i].getDate() != null ? dates.format(items[i].getDate()) : "" %></TD>
<TD><IMG SRC="<%= items[i].getDocImagePath() %>"> <A HREF="<%= items[i].getDocHREF() %>"><%= XMLUtility.escape(items[i].getDocTitle()) %></A>
<% if ("show".equals(summaries)) { %><BR><%= items[i].getSummary() %><% } %></TD>
<TD><%= items[i].getScore() %></TD>
<TD><A HREF="<%= items[i].getOptionURL() %>"><IMG SRC="<%= items[i].getOptionImagePath() %> BORDER=0></A></TD></TR>
<% } %>
</TABLE>
<P>
<% if (pageNo > 1) { %>
<A HREF="<%= root %>search/continue?query=<%= query %>&REQUESTEDPAGE=<%= pageNo - 1 %><%= more %>"><%= translator.translate("Previous") %></A>
<% } %>
<% if (pageNo * size < count) { %>
<A HREF="<%= root %>search/continue?query=<%= query %>&REQUESTEDPAGE=<%= pageNo + 1 %><%= more %>"><%= translator.translate("Next") %></A>
<% } %>
<A HREF="<%= root %>search/refine?query=<%= URLEncoder.encode(query) %>&showtemplate=<%= showtemplate %>"><%= translator.translate("Refine Search") %></A>
</P>
<FORM ACTION="<%= root %>search/continue" METHOD=GET>
<INPUT TYPE=HIDDEN NAME=query VALUE="<%= XMLUtility.escape(String.valueOf(request.getAttribute("query"))) %>">
<INPUT TYPE=HIDDEN NAME=MODIFIEDSEARCH VALUE=YES>
<INPUT TYPE=HIDDEN NAME=showtemplate VALUE="<%= showtemplate %>">
<%= translator.translate("Sort by:") %> <SELECT NAME=SORTBY>
<OPTION VALUE=score<%= "score".equalsIgnoreCase(sortBy) ? " SELECTED" : "" %>><%= translator.translate("Score") %>
<OPTION VALUE=name<%= "name".equalsIgnoreCase(sortBy) ? " SELECTED" : "" %>><%= translator.translate("Name") %>
<OPTION VALUE=date<%= "date".equalsIgnoreCase(sortBy) ? " SELECTED" : "" %>><%= translator.translate("Date") %></SELECT>
<SELECT NAME=SORTORDER><OPTION VALUE=ASC<%= "ASC".equalsIgnoreCase(sortOrder) ? " SELECTED" : "" %>><%= translator.translate("Ascending") %>
<OPTION VALUE=DES<%= "ASC".equalsIgnoreCase(sortOrder) ? "" : " SELECTED" %>><%= translator.translate("Descending") %></SELECT>
<SELECT NAME=SHOWSUMMARIES><OPTION VALUE=show><%= translator.translate("Show summaries") %>
<OPTION VALUE=hide<%= "show".equals(summaries) ? "" : " SELECTED" %>><%= translator.translate("Hide summaries") %></SELECT>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Sort") %>">
</FORM>
<%= footer != null ? footer : "</BODY></HTML>" %>
