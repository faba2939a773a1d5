<%@ page session="false" import="java.util.List,
                 com.ca.portal.base.admin.GroupListData,
                 com.ca.portal.base.object.Template,
                 com.ca.portal.base.object.User,
                 com.ca.portal.base.record.RelationshipRec,
                 com.ca.portal.base.record.UserRec,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String e(String s) {
        return s == null ? "" : XMLUtility.escape(s);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    User user = (User) request.getAttribute("CURRENT_USER");
    Template[] templates = (Template[]) request.getAttribute("TEMPLATES_LIST");
    GroupListData groups = (GroupListData) request.getAttribute("GROUPS_LIST");
    List member = (List) request.getAttribute("GROUPS_MEMBER_LIST");
    String message = (String) request.getAttribute("MESSAGE");
    long key = user == null ? -1 : user.getObjectKey();
    UserRec rec = user == null ? new UserRec() : user.getUserRec();
    String name = user == null ? "" : user.getObjectName();
    String password = user == null ? "" : user.getObjectRec().getPassword();
    boolean disabled = user != null && user.isPasswordDisabled();
    if (disabled && password.startsWith("?DISABLED")) {
        password = password.substring(9);
    }
    long code = user == null ? 0 : user.getObjectRec().getValidationCode();
    String[][] fields = {{"FIRSTNAME", "First name:", rec.getFirstName()}, {"LASTNAME", "Last name:", rec.getLastName()},
        {"TITLE", "Title:", rec.getTitle()}, {"COMPANY", "Company:", rec.getCompany()},
        {"DEPARTMENT", "Department:", rec.getDepartment()}, {"ADDRESS1", "Address:", rec.getAddress1()},
        {"ADDRESS2", "", rec.getAddress2()}, {"CITY", "City:", rec.getCity()}, {"STATE", "State:", rec.getState()},
        {"ZIP", "Zip:", rec.getZip()}, {"COUNTRY", "Country:", rec.getCountry()}, {"EMAIL", "Email:", rec.getEmail()},
        {"HOMEPHONE", "Home phone:", rec.getHomePhone()}, {"BUSPHONE", "Business phone:", rec.getBusinessPhone()},
        {"CELLPHONE", "Cell phone:", rec.getCellPhone()}, {"FAX", "Fax:", rec.getFax()}, {"PAGER", "Pager:", rec.getPager()},
        {"DESCRIPTION", "Description:", user == null ? "" : user.getObjectRec().getDescription()},
        {"distinguishedName", "LDAP distinguished name:", user == null ? "" : user.getDistinguishedName()}};
    StringBuffer chosenKeys = new StringBuffer(), chosenNames = new StringBuffer(), chosenRoles = new StringBuffer();
    for (int m = 0; member != null && m < member.size(); m++) {
        RelationshipRec r = (RelationshipRec) member.get(m);
        chosenKeys.append(r.getParentKey()).append(',');
        chosenNames.append(r.getName()).append(',');
        chosenRoles.append(r.getSortOrder()).append(',');
    }
    String[] roles = {"Member", "Workgroup administrator", "User administrator", "Workgroup and user administrator"};
%><HTML>
<HEAD><TITLE><%= translator.translate("User") %></TITLE>
<SCRIPT>
// Writes the chosen workgroups and roles into the hidden fields the portal reads.
function collect(form) {
    if (form.PASSWORD.value != form.PASSWORD_CONFIRM.value) {
        alert("<%= translator.translateJS("The passwords do not match.") %>");
        return false;
    }
    var keys = "", names = "", roles = "";
    for (var i = 0; form["GROUP" + i] != null; i++) {
        if (form["GROUP" + i].checked) {
            keys += form["GROUP" + i].value + ",";
            names += form["GROUPNAME" + i].value + ",";
            roles += form["ROLE" + i].value + ",";
        }
    }
    form.HIDDENCHOSEN.value = keys;
    form.HIDDENGROUPNAMES.value = names;
    form.HIDDENROLES.value = roles;
    return true;
}
</SCRIPT>
</HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("User") %></FONT>
<% if (message != null) { %><P CLASS=message><%= message %></P><% } %>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/usermanager/update" ONSUBMIT="return collect(this);">
<INPUT TYPE=HIDDEN NAME="HIDDENOBJECTKEY" VALUE="<%= key %>">
<INPUT TYPE=HIDDEN NAME="HIDDENUSERNAME" VALUE="<%= e(name) %>">
<INPUT TYPE=HIDDEN NAME="HOMEFOLDER" VALUE="<%= rec.getHomeFolderKey() %>">
<INPUT TYPE=HIDDEN NAME="HIDDENCHOSEN" VALUE="<%= chosenKeys %>">
<INPUT TYPE=HIDDEN NAME="HIDDENGROUPNAMES" VALUE="<%= e(chosenNames.toString()) %>">
<INPUT TYPE=HIDDEN NAME="HIDDENROLES" VALUE="<%= chosenRoles %>">
<TABLE>
<TR><TD><%= translator.translate("User name:") %></TD><TD><INPUT TYPE=TEXT NAME="USERNAME" VALUE="<%= e(name) %>"></TD></TR>
<TR><TD><%= translator.translate("Password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD" VALUE="<%= e(password) %>"></TD></TR>
<TR><TD><%= translator.translate("Confirm password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD_CONFIRM" VALUE="<%= e(password) %>"></TD></TR>
<% for (int i = 0; i < fields.length; i++) { %>
<TR><TD><%= fields[i][1].length() == 0 ? "" : translator.translate(fields[i][1]) %></TD><TD><INPUT TYPE=TEXT NAME="<%= fields[i][0] %>" VALUE="<%= e(fields[i][2]) %>"></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Account:") %></TD><TD><SELECT NAME="ACCOUNT_STATUS">
<OPTION VALUE="ENABLED"><%= translator.translate("Enabled") %>
<OPTION VALUE="DISABLED"<%= disabled ? " SELECTED" : "" %>><%= translator.translate("Disabled") %></SELECT></TD></TR>
<TR><TD><%= translator.translate("Guest:") %></TD><TD><SELECT NAME="ISGUEST">
<OPTION VALUE="NO"><%= translator.translate("No") %>
<OPTION VALUE="YES"<%= (code & 8) != 0 ? " SELECTED" : "" %>><%= translator.translate("Yes") %></SELECT></TD></TR>
<% String[][] perms = {{"INLIBRARY", "Knowledge:", "1"}, {"INCHANNELS", "Channels:", "2"}, {"INMESSENGERS", "Messengers:", "4"}};
   for (int i = 0; i < perms.length; i++) { %>
<TR><TD><%= translator.translate(perms[i][1]) %></TD><TD><SELECT NAME="<%= perms[i][0] %>">
<OPTION VALUE="DENIED"><%= translator.translate("Denied") %>
<OPTION VALUE="GRANTED"<%= (code & Integer.parseInt(perms[i][2])) != 0 ? " SELECTED" : "" %>><%= translator.translate("Granted") %></SELECT></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Template from:") %></TD><TD><SELECT NAME="TEMPLATEPTR">
<OPTION VALUE="<%= key %>"><%= translator.translate("Personal template") %>
<% for (int i = 0; member != null && i < member.size(); i++) {
       RelationshipRec r = (RelationshipRec) member.get(i); %>
<OPTION VALUE="<%= r.getParentKey() %>"<%= r.getParentKey() == rec.getTemplatePtr() ? " SELECTED" : "" %>><%= e(r.getName()) %>
<% } %>
</SELECT></TD></TR>
<% if (templates != null) { %>
<TR><TD><%= translator.translate("Personal template:") %></TD><TD><SELECT NAME="TEMPLATE">
<% for (int i = 0; i < templates.length; i++) { %>
<OPTION VALUE="<%= templates[i].getTemplateKey() %>"<%= templates[i].getTemplateKey() == rec.getTemplateKey() ? " SELECTED" : "" %>><%= e(templates[i].getName()) %>
<% } %>
</SELECT></TD></TR>
<% } %>
<% if (groups != null) { %>
<TR><TD><%= translator.translate("Default workgroup:") %></TD><TD><SELECT NAME="DEFAULTGRP">
<% for (int i = 0; i < groups.size(); i++) { %>
<OPTION VALUE="<%= groups.getObjectkey(i) %>"<%= groups.getObjectkey(i) == rec.getDefaultGroup() ? " SELECTED" : "" %>><%= e(groups.getObjectname(i)) %>
<% } %>
</SELECT></TD></TR>
</TABLE>
<P><%= translator.translate("Workgroups:") %></P>
<TABLE>
<% for (int i = 0; i < groups.size(); i++) {
       RelationshipRec chosen = null;
       for (int m = 0; member != null && m < member.size(); m++) {
           if (((RelationshipRec) member.get(m)).getParentKey() == groups.getObjectkey(i)) {
               chosen = (RelationshipRec) member.get(m);
           }
       } %>
<TR><TD><% for (int d = 0; d < groups.getDepth(i); d++) { %>&nbsp;&nbsp;<% } %>
<INPUT TYPE=CHECKBOX NAME="GROUP<%= i %>" VALUE="<%= groups.getObjectkey(i) %>"<%= chosen != null ? " CHECKED" : "" %>>
<INPUT TYPE=HIDDEN NAME="GROUPNAME<%= i %>" VALUE="<%= e(groups.getObjectname(i)) %>"><%= e(groups.getObjectname(i)) %></TD>
<TD><SELECT NAME="ROLE<%= i %>">
<% for (int r = 0; r < roles.length; r++) { %><OPTION VALUE="<%= r %>"<%= chosen != null && chosen.getSortOrder() == r ? " SELECTED" : "" %>><%= translator.translate(roles[r]) %>
<% } %></SELECT></TD></TR>
<% } %>
<% } %>
</TABLE>
<P><INPUT TYPE=SUBMIT NAME="SAVEBTN" VALUE="<%= translator.translate("Save") %>">
<% if (key != -1) { %><INPUT TYPE=SUBMIT NAME="REMOVEBTN" VALUE="<%= translator.translate("Remove") %>"><% } %>
</P>
</FORM>
</BODY>
</HTML>
