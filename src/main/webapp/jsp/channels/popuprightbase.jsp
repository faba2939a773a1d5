<%@ page session="false" import="com.ca.portal.base.object.Document,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Document[] channels = (Document[]) request.getAttribute("assignedChannels");
    boolean readonly = "true".equals(request.getAttribute("readonly"));
    String close = request.getParameter("POR_CLOSE_WINDOW");
    StringBuffer previous = new StringBuffer();
    for (int i = 0; channels != null && i < channels.length; i++) {
        previous.append(i > 0 ? "," : "").append(channels[i].getObjectKey());
    }
%><HTML>
<HEAD>
<SCRIPT>
function add(key, name) {
    var form = document.forms["ASSIGN"];
    if (form == null || form.elements["c" + key] != null) return;
    var row = document.getElementById("channels").insertRow(-1);
    row.insertCell(0).innerHTML = "<INPUT TYPE=CHECKBOX NAME=\"c" + key + "\" VALUE=\"" + key + "\" CHECKED> " + name;
}
function collect() {
    var form = document.forms["ASSIGN"];
    var keys = "";
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.type == "checkbox" && e.checked) keys += (keys.length > 0 ? "," : "") + e.value;
    }
    form.ASSIGN_CHANNELS.value = keys;
    return true;
}
</SCRIPT>
</HEAD>
<BODY>
<B><%= translator.translate("Assigned channels") %></B>
<% if (readonly) { %>
<UL>
<% for (int i = 0; channels != null && i < channels.length; i++) { %>
<LI><%= XMLUtility.escape(channels[i].getObjectName()) %>
<% } %>
</UL>
<% } else { %>
<FORM NAME="ASSIGN" METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>prop/assigntochannelsonly" TARGET="_top" ONSUBMIT="return collect()">
<INPUT TYPE=HIDDEN NAME="objectkey" VALUE="<%= XMLUtility.escape((String) request.getAttribute("objectkey")) %>">
<INPUT TYPE=HIDDEN NAME="PREV_CHANNELS" VALUE="<%= previous %>">
<INPUT TYPE=HIDDEN NAME="ASSIGN_CHANNELS" VALUE="<%= previous %>">
<INPUT TYPE=HIDDEN NAME="POR_CLOSE_WINDOW" VALUE="<%= close == null ? "" : XMLUtility.escape(close) %>">
<TABLE ID="channels">
<% for (int i = 0; channels != null && i < channels.length; i++) { %>
<TR><TD><INPUT TYPE=CHECKBOX NAME="c<%= channels[i].getObjectKey() %>" VALUE="<%= channels[i].getObjectKey() %>" CHECKED> <%= XMLUtility.escape(channels[i].getObjectName()) %></TD></TR>
<% } %>
</TABLE>
<P><%= translator.translate("Choose a channel on the left to add it.") %></P>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
</FORM>
<% } %>
</BODY></HTML>
