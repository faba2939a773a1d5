<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator,
                 com.ca.portal.workplace.Workplace,
                 com.ca.portal.workplace.WorkplaceElement,
                 com.ca.portal.workplace.WorkplaceElementColumn,
                 com.ca.portal.base.WorkplaceIDAndTitle" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    WorkplaceIDAndTitle[] summary = (WorkplaceIDAndTitle[]) request.getAttribute("WORKPLACES_SUMMARY");
    Workplace workplace = (Workplace) request.getAttribute("WORKPLACE");
    String root = PathUtility.getServletRootPath();
    String server = request.getAttribute("PROTOCOL") + "://" + request.getAttribute("HOST") + ":" + request.getAttribute("PORT");
    boolean simple = "true".equals(request.getAttribute("IS_SIMPLE_WORKPLACE"))
        || "true".equals(request.getAttribute("IS_GUEST"));
    long id = workplace.getWorkplaceID();
%><HTML>
<HEAD>
<TITLE><%= XMLUtility.escape(workplace.getTitle()) %></TITLE>
<SCRIPT LANGUAGE="JavaScript">
// the layout as workplace/save reads it from HIDDENDATA
function workplaceData(title) {
    var data = "X<%= id %>," + title;
    for (var c = 0; document.getElementById("column" + c) != null; c++) {
        var column = document.getElementById("column" + c);
        data += "{" + column.getAttribute("columnwidth");
        for (var e = column.firstChild; e != null; e = e.nextSibling) {
            if (e.nodeType == 1) {
                data += "," + e.getAttribute("docid") + "|" + e.getAttribute("elemtitle") + "|" + e.getAttribute("elemheight")
                    + "|" + (e.getElementsByTagName("IFRAME")[0].style.display == "none");
            }
        }
    }
    return data;
}
function sibling(e, forward) {
    do {
        e = forward ? e.nextSibling : e.previousSibling;
    } while (e != null && e.nodeType != 1);
    return e;
}
function moveElement(id, how) {
    var e = document.getElementById(id);
    var column = e.parentNode;
    var next = parseInt(column.id.substring(6)) + (how == "left" ? -1 : 1);
    if (how == "up" && sibling(e, false) != null) {
        column.insertBefore(e, sibling(e, false));
    } else if (how == "down" && sibling(e, true) != null) {
        column.insertBefore(sibling(e, true), e);
    } else if ((how == "left" || how == "right") && document.getElementById("column" + next) != null) {
        document.getElementById("column" + next).appendChild(e);
    } else if (how == "minimize") {
        var frame = e.getElementsByTagName("IFRAME")[0];
        frame.style.display = frame.style.display == "none" ? "" : "none";
    } else if (how == "remove") {
        column.removeChild(e);
    }
}
</SCRIPT>
</HEAD>
<BODY>
<P>
<%= translator.translate("Workplaces:") %>
<% for (int i = 0; summary != null && i < summary.length; i++) {
       if (summary[i].getPageID() == id) { %>
 <B><%= XMLUtility.escape(summary[i].getTitle()) %></B>
<%     } else { %>
 <A HREF="<%= root %>workplace/load/<%= summary[i].getPageID() %>"><%= XMLUtility.escape(summary[i].getTitle()) %></A>
<%     }
   } %>
<% if (!simple) { %>
 | <A HREF="<%= root %>workplace/new"><%= translator.translate("New") %></A>
 | <A HREF="javascript:window.open('<%= root %>workplace/saver/<%= id %>', 'saver', 'width=400,height=150'); void(0)"><%= translator.translate("Save") %></A>
 | <A HREF="<%= root %>workplace/delete/<%= id %>?REDIRECT_URL=<%= root %>workplace/"><%= translator.translate("Delete") %></A>
 | <A HREF="<%= root %>workplace/baseconfig/<%= id %>?action=main"><%= translator.translate("Configure") %></A>
 | <A HREF="<%= root %>workplace/manager"><%= translator.translate("Manage") %></A>
<% } %>
</P>
<TABLE WIDTH="100%" CELLSPACING=4><TR VALIGN=TOP>
<% WorkplaceElementColumn[] columns = workplace.getColumns();
   for (int c = 0; columns != null && c < columns.length; c++) {
       WorkplaceElement[] elements = columns[c].getComponents(); %>
<TD ID="column<%= c %>" columnwidth="<%= columns[c].getWidth() %>" WIDTH="<%= columns[c].getWidth() %>"><%
       for (int e = 0; elements != null && e < elements.length; e++) {
           String element = "element" + c + "_" + e;
           String uri = (elements[e].isFolder() || elements[e].isChannel() ? "" : "serve/") + elements[e].getRelativeURI(); %>
<DIV ID="<%= element %>" docid="<%= elements[e].getDocumentID() %>" elemtitle="<%= XMLUtility.escape(elements[e].getTitle()) %>" elemheight="<%= elements[e].getHeight() %>">
<TABLE WIDTH="100%" BORDER=1 CELLSPACING=0 CELLPADDING=2><TR><TH ALIGN=LEFT><%= XMLUtility.escape(elements[e].getTitle()) %></TH>
<% if (!simple) { %>
<TD ALIGN=RIGHT><NOBR>
<% if (elements[e].isConfigurable()) { %>
<A HREF="javascript:window.open('<%= root %>prop/showelementconfig/<%= elements[e].getDocumentID() %>', 'config', 'width=600,height=500,resizable=yes'); void(0)"><%= translator.translate("Edit") %></A>
<% }
   String[] moves = {"left", "&lt;", "up", "^", "down", "v", "right", "&gt;", "minimize", "_", "remove", "x"};
   for (int m = 0; m < moves.length; m += 2) {
       if (!"minimize".equals(moves[m]) || elements[e].isMinimizable()) { %>
<A HREF="javascript:moveElement('<%= element %>', '<%= moves[m] %>')"><%= moves[m + 1] %></A>
<%     }
   } %>
</NOBR></TD>
<% } %>
</TR></TABLE>
<IFRAME SRC="<%= server + root + uri %>" WIDTH="100%" HEIGHT="<%= elements[e].getHeight() > 0 ? elements[e].getHeight() : 200 %>"<%= elements[e].isMinimized() ? " STYLE=\"display:none\"" : "" %>></IFRAME>
</DIV><%
       } %>
</TD>
<% } %>
</TR></TABLE>
</BODY>
</HTML>
