<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String e(Object s) {
        return s == null ? "" : XMLUtility.escape((String) s);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String name = (String) request.getAttribute("jobName");
    String start = (String) request.getAttribute("jobStartTime");
    String hour = start == null ? "0" : start.substring(0, start.indexOf(':'));
    String minute = start == null ? "0" : start.substring(start.indexOf(':') + 1);
%><HTML>
<HEAD><TITLE><%= translator.translate("Spider Job") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Spider Job") %></FONT>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/spidering">
<INPUT TYPE=HIDDEN NAME="spideraction" VALUE="save">
<INPUT TYPE=HIDDEN NAME="neworedit" VALUE="<%= name == null ? "new" : "edit" %>">
<TABLE>
<TR><TD><%= translator.translate("Name:") %></TD><TD><% if (name == null) { %><INPUT TYPE=TEXT NAME="TXT_JOBNAME"><% } else { %><%= e(name) %><INPUT TYPE=HIDDEN NAME="TXT_JOBNAME" VALUE="<%= e(name) %>"><% } %></TD></TR>
<TR><TD><%= translator.translate("Start URL:") %></TD><TD><INPUT TYPE=TEXT NAME="TXT_URL" SIZE=50 VALUE="<%= e(request.getAttribute("jobUrl")) %>"></TD></TR>
<TR><TD><%= translator.translate("Link depth:") %></TD><TD><INPUT TYPE=TEXT NAME="TXT_LINKS" VALUE="<%= e(request.getAttribute("numLinks")) %>"></TD></TR>
<TR><TD><%= translator.translate("Schedule (hours, Nd days, Nw weeks, -1 now):") %></TD><TD><INPUT TYPE=TEXT NAME="TXT_SCHEDULE" VALUE="<%= e(request.getAttribute("schedule")) %>"></TD></TR>
<TR><TD><%= translator.translate("Start time (hour, minute):") %></TD><TD><INPUT TYPE=TEXT NAME="START_HOUR" SIZE=2 VALUE="<%= e(hour) %>"> : <INPUT TYPE=TEXT NAME="START_MIN" SIZE=2 VALUE="<%= e(minute) %>"></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="location.href='<%= PathUtility.getServletRootPath() %>admin/spidering';">
</FORM>
</BODY>
</HTML>
