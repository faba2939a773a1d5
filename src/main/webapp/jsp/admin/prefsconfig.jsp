<%@ page session="false" import="com.ca.portal.uidata.PreferencesConfigUIData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    PreferencesConfigUIData[] items = (PreferencesConfigUIData[]) request.getAttribute("items");
    String message = (String) request.getAttribute("MESSAGE");
    StringBuffer pair = new StringBuffer();
%><HTML>
<HEAD><TITLE><%= translator.translate("Preferences") %></TITLE>
<SCRIPT>
// Joins each workgroup key with its attribute names into the "pair" field the portal reads.
function collect(form) {
    var pair = "";
    for (var i = 0; form["KEY" + i] != null; i++) {
        pair += (pair == "" ? "" : "|") + form["KEY" + i].value + "," + form["ATTR" + i].value;
    }
    form.pair.value = pair;
}
</SCRIPT>
</HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Preferences") %></FONT>
<% if (message != null) { %><P CLASS=message><%= message %></P><% } %>
<P><%= translator.translate("The user attributes each workgroup's members can set in their profile, separated by commas.") %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/preferencesconfig/save" ONSUBMIT="collect(this);">
<TABLE>
<% for (int i = 0; items != null && i < items.length; i++) {
       if (items[i] == null) {
           continue;
       }
       String attributes = items[i].getDelimitedAttributes() == null ? "" : items[i].getDelimitedAttributes();
       pair.append(pair.length() > 0 ? "|" : "").append(items[i].getGroupObjectkey()).append(',').append(attributes); %>
<TR><TD><%= XMLUtility.escape(items[i].getGroupName()) %><INPUT TYPE=HIDDEN NAME="KEY<%= i %>" VALUE="<%= items[i].getGroupObjectkey() %>"></TD>
<TD><INPUT TYPE=TEXT NAME="ATTR<%= i %>" VALUE="<%= XMLUtility.escape(attributes) %>" SIZE=40></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=HIDDEN NAME="pair" VALUE="<%= XMLUtility.escape(pair.toString()) %>">
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
</FORM>
</BODY>
</HTML>
