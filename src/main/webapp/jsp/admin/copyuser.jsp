<%@ page session="false" import="com.ca.portal.base.admin.DuplicateAUserData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String e(String s) {
        return s == null ? "" : XMLUtility.escape(s);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    DuplicateAUserData data = (DuplicateAUserData) request.getAttribute("DUPLICATE_A_USER");
    String message = (String) request.getAttribute("MESSAGE");
%><HTML>
<HEAD><TITLE><%= translator.translate("Copy User") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Copy user {0}", new String[] {e(data.getOriginalUserName())}) %></FONT>
<% if (message != null) { %><P CLASS=message><%= message %></P><% } %>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/usermanager/save_duplicate"
 ONSUBMIT="if (this.PASSWORD.value != this.PASSWORD_CONFIRM.value) { alert('<%= translator.translateJS("The passwords do not match.") %>'); return false; }">
<INPUT TYPE=HIDDEN NAME="HIDDENOBJECTKEY" VALUE="<%= e(data.getOriginalObjectKey()) %>">
<INPUT TYPE=HIDDEN NAME="HIDDENUSERNAME" VALUE="<%= e(data.getOriginalUserName()) %>">
<TABLE>
<TR><TD><%= translator.translate("New user name:") %></TD><TD><INPUT TYPE=TEXT NAME="USERNAME" VALUE="<%= e(data.getNewUserName()) %>"></TD></TR>
<TR><TD><%= translator.translate("Password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD" VALUE="<%= e(data.getPassword()) %>"></TD></TR>
<TR><TD><%= translator.translate("Confirm password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD_CONFIRM" VALUE="<%= e(data.getConfirmedPassword()) %>"></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="COPY_WORKPLACES" VALUE="1"> <%= translator.translate("Copy the workplaces") %></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Copy") %>">
</FORM>
</BODY>
</HTML>
