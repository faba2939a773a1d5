<%@ page session="false" import="com.ca.portal.base.object.User,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    User[] users = (User[]) request.getAttribute("USERS_LIST");
    String message = (String) request.getAttribute("MESSAGE");
    String current = (String) request.getAttribute("CURRENT_USER");
    String like = request.getParameter("LIKECONDITION");
    String action = PathUtility.getServletRootPath() + "admin/usermanager/";
%><HTML>
<HEAD><TITLE><%= translator.translate("Users") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Users") %></FONT>
<% if (message != null) { %><P CLASS=message><%= message %></P><% } %>
<FORM METHOD=POST ACTION="<%= action %>listNoApplet">
<%= translator.translate("User name contains:") %>
<INPUT TYPE=TEXT NAME="LIKECONDITION" VALUE="<%= like == null ? "" : XMLUtility.escape(like) %>">
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Search") %>">
<A HREF="<%= action %>add"><%= translator.translate("Add User") %></A>
</FORM>
<% if (users != null) { %>
<FORM METHOD=POST ACTION="<%= action %>delete"
 ONSUBMIT="var k = ''; for (var i = 0; i < this.elements.length; i++) { if (this.elements[i].name == 'KEY' &amp;&amp; this.elements[i].checked) k += (k == '' ? '' : ',') + this.elements[i].value; } this.HIDDENOBJECTKEY.value = k; return k != '';">
<INPUT TYPE=HIDDEN NAME="HIDDENOBJECTKEY" VALUE="">
<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=2>
<% for (int i = 0; i < users.length; i++) {
       long key = users[i].getObjectKey(); %>
<TR><TD><% if (!String.valueOf(key).equals(current)) { %><INPUT TYPE=CHECKBOX NAME="KEY" VALUE="<%= key %>"><% } %></TD>
<TD><%= XMLUtility.escape(users[i].getObjectName()) %></TD>
<TD><A HREF="<%= action %>edit?HIDDENOBJECTKEY=<%= key %>"><%= translator.translate("Edit") %></A></TD>
<TD><A HREF="<%= action %>display_duplicate?HIDDENOBJECTKEY=<%= key %>"><%= translator.translate("Copy") %></A></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Delete Selected") %>">
</FORM>
<% } %>
</BODY>
</HTML>
