<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator,
                 com.ca.portal.base.WorkplaceIDAndTitle" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    WorkplaceIDAndTitle[] summary = (WorkplaceIDAndTitle[]) request.getAttribute("WORKPLACES_SUMMARY");
    String root = PathUtility.getServletRootPath();
%><HTML>
<HEAD><TITLE><%= translator.translate("Manage workplaces") %></TITLE>
<SCRIPT LANGUAGE="JavaScript">
// each option's value is the workplace id (-1 for a new one), its text the title
function change(form, how) {
    var list = form.WORKPLACES.options;
    var i = form.WORKPLACES.selectedIndex;
    if (how == "add") {
        list[list.length] = new Option(form.NAME.value, "-1");
    } else if (i < 0) {
        return;
    } else if (how == "rename") {
        list[i].text = form.NAME.value;
    } else if (how == "remove") {
        list[i] = null;
    } else {
        var j = how == "up" ? i - 1 : i + 1;
        if (j < 0 || j >= list.length) return;
        var o = new Option(list[i].text, list[i].value);
        list[i] = new Option(list[j].text, list[j].value);
        list[j] = o;
        form.WORKPLACES.selectedIndex = j;
    }
}
function commit(form) {
    var ids = "", titles = "";
    for (var i = 0; i < form.WORKPLACES.options.length; i++) {
        ids += (i > 0 ? "," : "") + form.WORKPLACES.options[i].value;
        titles += (i > 0 ? "," : "") + form.WORKPLACES.options[i].text.replace(/,/g, "%2C");
    }
    form.HIDDEN_WORKPLACE_IDS.value = ids;
    form.HIDDEN_WORKPLACE_TITLES.value = titles;
    return true;
}
</SCRIPT>
</HEAD>
<BODY>
<FORM METHOD=POST ACTION="<%= root %>workplace/managercommit" ONSUBMIT="return commit(this)">
<INPUT TYPE=HIDDEN NAME="HIDDEN_WORKPLACE_IDS">
<INPUT TYPE=HIDDEN NAME="HIDDEN_WORKPLACE_TITLES">
<TABLE><TR VALIGN=TOP><TD>
<SELECT NAME="WORKPLACES" SIZE=8 ONCHANGE="this.form.NAME.value = this.options[this.selectedIndex].text">
<% for (int i = 0; summary != null && i < summary.length; i++) { %>
<OPTION VALUE="<%= summary[i].getPageID() %>"><%= XMLUtility.escape(summary[i].getTitle()) %></OPTION>
<% } %>
</SELECT>
</TD><TD>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Up") %>" ONCLICK="change(this.form, 'up')"><BR>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Down") %>" ONCLICK="change(this.form, 'down')"><BR>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Delete") %>" ONCLICK="change(this.form, 'remove')"><BR>
<INPUT TYPE=TEXT NAME="NAME" SIZE=20><BR>
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Rename") %>" ONCLICK="change(this.form, 'rename')">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Add") %>" ONCLICK="change(this.form, 'add')">
</TD></TR></TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
<A HREF="<%= root %>workplace/"><%= translator.translate("Cancel") %></A>
</FORM>
</BODY>
</HTML>
