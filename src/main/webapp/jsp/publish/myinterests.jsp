<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("OLD_TRANSLATOR");
    String location = (String) request.getAttribute("LOCATION");
    boolean save = "save".equals(request.getAttribute("ACTION"));
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
    String showtemplate = request.getParameter("showtemplate");
%><%= header != null ? header : "<HTML><HEAD><TITLE>" + translator.translate("My Interests") + "</TITLE></HEAD><BODY>" %>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>put/<%= location %>/<%= save ? "save/search" : "search" %>">
<INPUT TYPE=HIDDEN NAME="showtemplate" VALUE="<%= showtemplate == null ? "" : XMLUtility.escape(showtemplate) %>">
<TABLE>
<TR><TD><LABEL FOR="OFINTEREST"><%= translator.translate("I am interested in:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="OFINTEREST" NAME="OFINTEREST" SIZE=40></TD></TR>
<TR><TD><LABEL FOR="NOTOFINTEREST"><%= translator.translate("I am not interested in:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="NOTOFINTEREST" NAME="NOTOFINTEREST" SIZE=40></TD></TR>
<% if (save) { %>
<TR><TD><LABEL FOR="TITLE"><%= translator.translate("CONTENT_TITLE", "Title:") %></LABEL></TD>
<TD><INPUT TYPE=TEXT ID="TITLE" NAME="TITLE" SIZE=40 MAXLENGTH=50></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate(save ? "Save" : "Search") %>">
</FORM>
<%= footer != null ? footer : "</BODY></HTML>" %>
