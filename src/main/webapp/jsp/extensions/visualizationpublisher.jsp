<%@ page session="false" import="com.ca.portal.base.object.User,
                 com.ca.portal.base.util.PortalHtmlHelper,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("OLD_TRANSLATOR");
    Long location = (Long) request.getAttribute("LOCATION");
    User user = ((Personalization) request.getAttribute("Personalization")).getSession().getUser();
    StringBuffer perms = new StringBuffer();
    PortalHtmlHelper.selectPerms(perms, translator, "PERMISSIONS");
    StringBuffer permsScript = new StringBuffer();
    PortalHtmlHelper.permsScript(permsScript, translator, "PERMISSIONS");
    StringBuffer groups = new StringBuffer();
    PortalHtmlHelper.groupCombo(user, groups, translator, new long[] { user.getUserRec().getDefaultGroup() });
%><HTML>
<HEAD><TITLE><%= translator.translate("Visualization Publisher") %></TITLE>
<SCRIPT LANGUAGE=JavaScript><%= permsScript %></SCRIPT>
</HEAD>
<BODY>
<FORM NAME=FORM METHOD=POST ENCTYPE="multipart/form-data"
 ACTION="<%= PathUtility.getServletRootPath() %>put/<%= location %>/save/visualization">
<TABLE>
<TR><TD><LABEL FOR="chartpage"><%= translator.translate("Chart page:") %></LABEL></TD>
<TD><INPUT TYPE=FILE ID="chartpage" NAME="chartpage"></TD></TR>
<TR><TD><LABEL FOR="dataspec"><%= translator.translate("Chart data:") %></LABEL></TD>
<TD><INPUT TYPE=FILE ID="dataspec" NAME="dataspec"></TD></TR>
<TR><TD><LABEL FOR="configuration"><%= translator.translate("Chart configuration:") %></LABEL></TD>
<TD><INPUT TYPE=FILE ID="configuration" NAME="configuration"></TD></TR>
<TR><TD><LABEL FOR="title"><%= translator.translate("CONTENT_TITLE", "Title:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="title" NAME="title" SIZE=40 MAXLENGTH=50></TD></TR>
<TR VALIGN=TOP><TD><%= translator.translate("Permissions:") %></TD><TD><%= perms %></TD></TR>
<TR VALIGN=TOP><TD><LABEL FOR="GROUP"><%= translator.translate("Assign to workgroup:") %></LABEL></TD>
<TD><%= groups %></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("OK") %>">
<INPUT TYPE=BUTTON VALUE="<%= translator.translate("Cancel") %>" ONCLICK="history.back();">
</FORM>
</BODY>
</HTML>
