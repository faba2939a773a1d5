<%@ page session="false" import="com.ca.portal.base.PortalSession,
                 com.ca.portal.base.properties.Local,
                 com.ca.portal.base.util.MiscUtils,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator,
                 com.ca.portal.workplace.ContentMap,
                 com.ca.portal.workplace.Workplace,
                 com.ca.portal.workplace.WorkplaceElement,
                 com.ca.portal.workplace.WorkplaceElementColumn,
                 com.ca.portal.base.WorkplaceIDAndTitle" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    PortalSession portalSession = (PortalSession) request.getAttribute("SESSION");
    WorkplaceIDAndTitle[] summary = (WorkplaceIDAndTitle[]) request.getAttribute("WORKPLACES_SUMMARY");
    Workplace workplace = (Workplace) request.getAttribute("WORKPLACE");
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
    String root = PathUtility.getServletRootPath();
    boolean simple = "true".equals(request.getAttribute("IS_SIMPLE_WORKPLACE"))
        || "true".equals(request.getAttribute("IS_GUEST"));
%><%= header != null ? header : "<HTML><BODY>" %>
<P><%= XMLUtility.escape(translator.translate("Welcome, {0}", new String[] {portalSession.getUser().getObjectName()})) %></P>
<P>
<%= translator.translate("Workplaces:") %>
<% for (int i = 0; summary != null && i < summary.length; i++) {
       if (summary[i].getPageID() == workplace.getWorkplaceID()) { %>
 <B><%= XMLUtility.escape(summary[i].getTitle()) %></B>
<%     } else { %>
 <A HREF="<%= root %>workplace/load/<%= summary[i].getPageID() %>"><%= XMLUtility.escape(summary[i].getTitle()) %></A>
<%     }
   } %>
<% if (!simple) { %>
 | <A HREF="<%= root %>workplace/new"><%= translator.translate("New") %></A>
 | <A HREF="<%= root %>workplace/baseconfig/<%= workplace.getWorkplaceID() %>?action=main"><%= translator.translate("Configure") %></A>
 | <A HREF="<%= root %>workplace/manager"><%= translator.translate("Manage") %></A>
<% } %>
</P>
<H2><%= XMLUtility.escape(workplace.getTitle()) %></H2>
<TABLE WIDTH="100%" CELLSPACING=4><TR VALIGN=TOP>
<% WorkplaceElementColumn[] columns = workplace.getColumns();
   ContentMap contents = ContentMap.getContent(portalSession.getUser(), translator,
       MiscUtils.httpAddress(Local.getServer()), portalSession, workplace, request.getHeader("User-Agent"));
   for (int c = 0; columns != null && c < columns.length; c++) {
       WorkplaceElement[] elements = columns[c].getComponents(); %>
<TD<%= columns[c].getWidth() > 0 ? " WIDTH=\"" + columns[c].getWidth() + "\"" : "" %>>
<%     for (int e = 0; elements != null && e < elements.length; e++) {
           String position = workplace.getWorkplaceID() + "?columnindex=" + c + "&rowindex=" + e + "&documentid=" + elements[e].getDocumentID(); %>
<TABLE WIDTH="100%" BORDER=1 CELLSPACING=0 CELLPADDING=2>
<TR><TH ALIGN=LEFT><%= XMLUtility.escape(elements[e].getTitle()) %>
<% if (!simple) { %>
<% if (elements[e].isConfigurable()) { %> <A HREF="<%= root %>prop/showelementconfig/<%= elements[e].getDocumentID() %>"><%= translator.translate("Edit") %></A><% } %>
<% if (elements[e].isMinimizable()) { %> <A HREF="<%= root %>workplace/baseminimize/<%= position %>">_</A><% } %>
 <A HREF="<%= root %>workplace/basedelete/<%= position %>">x</A>
<% } %>
</TH></TR>
<% if (!elements[e].isMinimizable() || !elements[e].isMinimized()) { %>
<TR><TD><%= contents.getContent(elements[e]) %></TD></TR>
<% } %>
</TABLE><BR>
<%     } %>
</TD>
<% } %>
</TR></TABLE>
<%= footer != null ? footer : "</BODY></HTML>" %>
