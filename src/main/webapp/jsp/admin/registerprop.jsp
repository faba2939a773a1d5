<%@ page session="false" import="com.ca.portal.base.admin.GroupListData,
                 com.ca.portal.base.object.Template,
                 com.ca.portal.base.properties.Registration,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String e(String s) {
        return s == null ? "" : XMLUtility.escape(s);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    Registration reg = (Registration) request.getAttribute("REGISTRATION_PROPERTIES_INSTANCE");
    GroupListData groups = (GroupListData) request.getAttribute("GROUPS_LIST");
    Template[] templates = (Template[]) request.getAttribute("TEMPLATES_LIST");
    String[][] checks = {{"registration.enabled", "Registration enabled"}, {"create.user.on.registration", "Create the user on registration"},
        {"lockout.new.user", "Lock out new users"}, {"send.email.on.registration", "Send an email on registration"},
        {"email.user.on.registration", "Email the user on registration"}};
    String[][] texts = {{"notify.email.address", "Notify email address:"}, {"notify.email.subject", "Notify email subject:"},
        {"email.user.subject", "User email subject:"}, {"email.user.greeting", "User email greeting:"}};
%><HTML>
<HEAD><TITLE><%= translator.translate("Registration") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Registration") %></FONT>
<P><%= p.getUserMessages() %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/registration/save">
<TABLE>
<% for (int i = 0; i < checks.length; i++) { %>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="<%= checks[i][0] %>" VALUE="true"<%= "true".equalsIgnoreCase(reg.get(checks[i][0])) ? " CHECKED" : "" %>> <%= translator.translate(checks[i][1]) %></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Introduction:") %></TD><TD><TEXTAREA NAME="registration.introduction" ROWS=4 COLS=40><%= e(reg.get("registration.introduction")) %></TEXTAREA></TD></TR>
<TR><TD><%= translator.translate("Default workgroup:") %></TD><TD><SELECT NAME="defaultgroup">
<OPTION VALUE="-1"><%= translator.translate("None") %>
<% for (int i = 0; groups != null && i < groups.size(); i++) { %>
<OPTION VALUE="<%= groups.getObjectkey(i) %>"<%= String.valueOf(groups.getObjectkey(i)).equals(reg.get("default.group")) ? " SELECTED" : "" %>><%= e(groups.getObjectname(i)) %>
<% } %>
</SELECT></TD></TR>
<TR><TD><%= translator.translate("Template:") %></TD><TD><SELECT NAME="template.key">
<% for (int i = 0; templates != null && i < templates.length; i++) { %>
<OPTION VALUE="<%= templates[i].getTemplateKey() %>"<%= String.valueOf(templates[i].getTemplateKey()).equals(reg.get("template.key")) ? " SELECTED" : "" %>><%= e(templates[i].getName()) %>
<% } %>
</SELECT></TD></TR>
<% for (int i = 0; i < texts.length; i++) { %>
<TR><TD><%= translator.translate(texts[i][1]) %></TD><TD><INPUT TYPE=TEXT NAME="<%= texts[i][0] %>" VALUE="<%= e(reg.get(texts[i][0])) %>"></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Save") %>">
</FORM>
</BODY>
</HTML>
