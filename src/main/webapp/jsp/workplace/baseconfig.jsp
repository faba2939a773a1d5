<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator,
                 com.ca.portal.workplace.Workplace,
                 com.ca.portal.workplace.WorkplaceBaseConfig,
                 com.ca.portal.workplace.WorkplaceElement,
                 com.ca.portal.workplace.WorkplaceElementColumn" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Workplace workplace = (Workplace) request.getAttribute("WORKPLACE");
    if (workplace == null) {
        workplace = new Workplace();
    }
    WorkplaceElementColumn[] columns = workplace.getColumns();
    int count = columns == null || columns.length == 0 ? WorkplaceBaseConfig.NUMBEROFCOLUMNS_DEFAULT : columns.length;
    try {
        count = Integer.parseInt((String) request.getAttribute(WorkplaceBaseConfig.NUMBEROFCOLUMNS));
    } catch (Exception e) {
    }
    count = Math.max(1, Math.min(count, WorkplaceBaseConfig.MAX_COLUMNS));
    String root = PathUtility.getServletRootPath();
%><HTML>
<HEAD>
<SCRIPT LANGUAGE="JavaScript">
// an option's value is (<document id>), or (N<document id>) when minimized
var current = null;
function addElement(id, title) {
    var list = current != null ? current : document.forms[0].column0;
    list.options[list.options.length] = new Option(title, "(" + id + ")");
}
function change(how) {
    var form = document.forms[0];
    if (current == null || current.selectedIndex < 0) return;
    var i = current.selectedIndex;
    var o = current.options[i];
    var c = parseInt(current.name.substring(6)) + (how == "left" ? -1 : 1);
    if (how == "remove") {
        current.options[i] = null;
    } else if (how == "minimize") {
        o.value = o.value.charAt(1) == "N" ? "(" + o.value.substring(2) : "(N" + o.value.substring(1);
        o.text = o.value.charAt(1) == "N" ? o.text + " <%= translator.translate("(minimized)") %>" : o.text.substring(0, o.text.lastIndexOf(" "));
    } else if (how == "up" || how == "down") {
        var j = how == "up" ? i - 1 : i + 1;
        if (j < 0 || j >= current.options.length) return;
        var other = current.options[j];
        current.options[j] = new Option(o.text, o.value);
        current.options[i] = new Option(other.text, other.value);
        current.selectedIndex = j;
    } else if (form["column" + c] != null) {
        form["column" + c].options[form["column" + c].options.length] = new Option(o.text, o.value);
        current.options[i] = null;
    }
}
function stringify(form) {
    var data = "(<%= workplace.getWorkplaceID() %>";
    for (var c = 0; form["column" + c] != null; c++) {
        data += "," + form["width" + c].value;
    }
    data += ")";
    for (var c = 0; form["column" + c] != null; c++) {
        var list = form["column" + c].options;
        data += "|" + (list.length == 0 ? "()" : "");
        for (var i = 0; i < list.length; i++) {
            data += list[i].value;
        }
    }
    form.WORKPLACEASSTRING.value = data;
}
function submitTo(form, action, target) {
    stringify(form);
    form.action = "<%= root %>workplace/" + action;
    form.target = target;
    form.submit();
}
</SCRIPT>
</HEAD>
<BODY>
<FORM METHOD=POST ACTION="<%= root %>workplace/basesave" TARGET="_top">
<INPUT TYPE=HIDDEN NAME="WORKPLACEASSTRING">
<%= translator.translate("Title:") %> <INPUT TYPE=TEXT NAME="WORKPLACETITLE" VALUE="<%= XMLUtility.escape(workplace.getTitle() == null ? "" : workplace.getTitle()) %>">
<%= translator.translate("Columns:") %> <SELECT NAME="<%= WorkplaceBaseConfig.NUMBEROFCOLUMNS %>" ONCHANGE="submitTo(this.form, 'basechangecolumnnumber', '_self')">
<% for (int n = 1; n <= WorkplaceBaseConfig.MAX_COLUMNS; n++) { %>
<OPTION<%= n == count ? " SELECTED" : "" %>><%= n %></OPTION>
<% } %>
</SELECT>
<TABLE><TR VALIGN=TOP>
<% for (int c = 0; c < count; c++) { %>
<TD><%= translator.translate("Width:") %> <INPUT TYPE=TEXT NAME="width<%= c %>" SIZE=4 VALUE="<%= columns != null && c < columns.length ? columns[c].getWidth() : 300 %>"><BR>
<SELECT NAME="column<%= c %>" SIZE=10 ONFOCUS="current = this">
<%     // the elements of columns beyond the last one shown go into the last one
       for (int k = c; columns != null && k < columns.length && (k == c || c == count - 1); k++) {
           WorkplaceElement[] elements = columns[k].getComponents();
           for (int e = 0; elements != null && e < elements.length; e++) { %>
<OPTION VALUE="(<%= elements[e].isMinimized() ? "N" : "" %><%= elements[e].getDocumentID() %>)"><%= XMLUtility.escape(elements[e].getTitle()) %><%= elements[e].isMinimized() ? " " + translator.translate("(minimized)") : "" %></OPTION>
<%         }
       } %>
</SELECT></TD>
<% } %>
</TR></TABLE>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Up") %>" ONCLICK="change('up')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Down") %>" ONCLICK="change('down')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Left") %>" ONCLICK="change('left')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Right") %>" ONCLICK="change('right')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Minimize") %>" ONCLICK="change('minimize')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Remove") %>" ONCLICK="change('remove')">
<P>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Save") %>" ONCLICK="submitTo(this.form, 'basesave', '_top')">
<A HREF="<%= root %>workplace/load/<%= workplace.getWorkplaceID() %>" TARGET="_top"><%= translator.translate("Cancel") %></A>
</FORM>
</BODY>
</HTML>
