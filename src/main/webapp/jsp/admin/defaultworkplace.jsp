<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator,
                 com.ca.portal.workplace.DefaultWorkplaceElement" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    DefaultWorkplaceElement[] items = (DefaultWorkplaceElement[]) request.getAttribute("items");
    StringBuffer pair = new StringBuffer();
%><HTML>
<HEAD><TITLE><%= translator.translate("Default Workplaces") %></TITLE>
<SCRIPT>
// Joins each workgroup key with its user names into the "pair" field the portal reads.
function collect(form) {
    var pair = "";
    for (var i = 0; form["KEY" + i] != null; i++) {
        pair += (pair == "" ? "" : "|") + form["KEY" + i].value + "," + form["USERS" + i].value;
    }
    form.pair.value = pair;
}
</SCRIPT>
</HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Default Workplaces") %></FONT>
<P><%= p.getUserMessages() %></P>
<P><%= translator.translate("New members of a workgroup get the workplaces of its default users (user names, separated by commas).") %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/defaultworkplace/save" ONSUBMIT="collect(this);">
<TABLE>
<% for (int i = 0; items != null && i < items.length; i++) {
       String[] names = items[i].getDefaultUserNames();
       StringBuffer users = new StringBuffer();
       for (int n = 0; names != null && n < names.length; n++) {
           users.append(n > 0 ? "," : "").append(names[n]);
       }
       pair.append(pair.length() > 0 ? "|" : "").append(items[i].getGroupObjectkey()).append(',').append(users); %>
<TR><TD><%= XMLUtility.escape(items[i].getGroupName()) %><INPUT TYPE=HIDDEN NAME="KEY<%= i %>" VALUE="<%= items[i].getGroupObjectkey() %>"></TD>
<TD><INPUT TYPE=TEXT NAME="USERS<%= i %>" VALUE="<%= XMLUtility.escape(users.toString()) %>" SIZE=40></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=HIDDEN NAME="pair" VALUE="<%= XMLUtility.escape(pair.toString()) %>">
<P><INPUT TYPE=CHECKBOX NAME="reapply" VALUE="REAPPLY"> <%= translator.translate("Reapply the default workplaces to every user") %></P>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
</FORM>
</BODY>
</HTML>
