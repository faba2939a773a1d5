<%@ page session="false" import="com.ca.portal.base.object.UserInfo,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String error = (String) request.getAttribute("ERROR_MESSAGE");
    String intro = (String) request.getAttribute("INTRODUCTION");
    UserInfo info = (UserInfo) request.getAttribute("UserInfo");
    if (info == null) {
        info = new UserInfo();
    }
    String[][] fields = {
        {"FIRSTNAME", "First Name:", info.getFirstName()}, {"LASTNAME", "Last Name:", info.getLastName()},
        {"EMAIL", "Email:", info.getEmail()}, {"ADDRESS1", "Address1:", info.getAddress1()},
        {"ADDRESS2", "Address2:", info.getAddress2()}, {"CITY", "City:", info.getCity()},
        {"STATE", "State:", info.getState()}, {"ZIP", "Zip:", info.getZip()},
        {"COUNTRY", "Country:", info.getCountry()}, {"HOMEPHONE", "Home Phone:", info.getHomePhone()},
        {"COMPANY", "Company:", info.getCompany()}, {"DEPARTMENT", "Department:", info.getDepartment()},
        {"TITLE", "Title:", info.getTitle()}, {"BUSINESSPHONE", "Business Phone:", info.getBusinessPhone()},
        {"FAX", "Fax", info.getFax()}, {"PAGER", "Pager:", info.getPager()},
        {"CELLPHONE", "Cell Phone:", info.getCellPhone()}};
%><HTML>
<HEAD><TITLE><%= translator.translate("Registration") %></TITLE></HEAD>
<BODY>
<% if (intro != null && intro.length() > 0) { %><P><%= intro %></P><% } %>
<% if (error != null && error.length() > 0) { %><P><B><%= XMLUtility.escape(error) %></B></P><% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("LOCK_OUT_USER"))) { %>
<P><%= translator.translate("Your account will be enabled by the administrator.") %></P>
<% } %>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>register">
<TABLE>
<TR><TD><%= translator.translate("Username:") %></TD><TD><INPUT TYPE=TEXT NAME="USERNAME" VALUE="<%= XMLUtility.escape(info.getUserName() == null ? "" : info.getUserName()) %>"></TD></TR>
<TR><TD><%= translator.translate("Password:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD"></TD></TR>
<TR><TD><%= translator.translate("Again:") %></TD><TD><INPUT TYPE=PASSWORD NAME="PASSWORD2"></TD></TR>
<% for (int i = 0; i < fields.length; i++) { %>
<TR><TD><%= translator.translate(fields[i][1]) %></TD><TD><INPUT TYPE=TEXT NAME="<%= fields[i][0] %>" VALUE="<%= XMLUtility.escape(fields[i][2] == null ? "" : fields[i][2]) %>"></TD></TR>
<% } %>
<TR><TD></TD><TD><INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Register") %>"></TD></TR>
</TABLE>
</FORM>
</BODY>
</HTML>
