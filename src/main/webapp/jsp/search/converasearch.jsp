<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
    String[] fields = {"OFINTEREST", "Search For:", "NOTOFINTEREST", "Exclude:", "TITLE", "Title:",
        "DESCRIPTION", "Description:", "FILENAME", "Filename:", "OWNERNAME", "Owner Name:", "GROUPNAME", "Group Name:"};
    String[] libraries = (String[]) request.getAttribute("LIBRARIES");
    String[] dates = {"CREATE", "Create Date:", "MODIFIED", "Last Modified:"};
%><%= header != null ? header : "<HTML><BODY>" %>
<H2><%= translator.translate("Advanced Search") %></H2>
<FORM ACTION="<%= PathUtility.getServletRootPath() %>search/execute" METHOD=GET>
<INPUT TYPE=HIDDEN NAME=showtemplate VALUE="<%= XMLUtility.escape(String.valueOf(request.getParameter("showtemplate"))) %>">
<TABLE>
<% for (int i = 0; i < fields.length; i += 2) { %>
<TR><TD><%= translator.translate(fields[i + 1]) %></TD><TD><INPUT TYPE=TEXT NAME=<%= fields[i] %> SIZE=35></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Search Type:") %></TD><TD><SELECT NAME=SEARCHTYPE>
<OPTION VALUE=Boolean><%= translator.translate("Boolean") %><OPTION VALUE=Pattern><%= translator.translate("Pattern") %><OPTION VALUE=Concept><%= translator.translate("Natural language") %></SELECT></TD></TR>
<TR><TD><%= translator.translate("Libraries:") %></TD><TD>
<% for (int i = 0; libraries != null && i < libraries.length; i++) { %>
<INPUT TYPE=CHECKBOX NAME=LIBRARIES VALUE="<%= XMLUtility.escape(libraries[i]) %>" CHECKED> <%= XMLUtility.escape(libraries[i]) %>
<% } %></TD></TR>
<% for (int i = 0; i < dates.length; i += 2) { %>
<TR><TD><%= translator.translate(dates[i + 1]) %></TD><TD>
<INPUT TYPE=RADIO NAME=<%= dates[i] %>_OPT VALUE=0 CHECKED> <%= translator.translate("All") %>
<INPUT TYPE=RADIO NAME=<%= dates[i] %>_OPT VALUE=1> <%= translator.translate("From:") %>
<INPUT NAME=<%= dates[i] %>_FROM_MONTH SIZE=2>/<INPUT NAME=<%= dates[i] %>_FROM_DAY SIZE=2>/<INPUT NAME=<%= dates[i] %>_FROM_YEAR SIZE=4>
<%= translator.translate("FROM_TO", "To:") %>
<INPUT NAME=<%= dates[i] %>_TO_MONTH SIZE=2>/<INPUT NAME=<%= dates[i] %>_TO_DAY SIZE=2>/<INPUT NAME=<%= dates[i] %>_TO_YEAR SIZE=4>
<BR><INPUT TYPE=RADIO NAME=<%= dates[i] %>_OPT VALUE=2>
<SELECT NAME=<%= dates[i] %>_BAFT><OPTION VALUE="&gt;="><%= translator.translate("After") %><OPTION VALUE="&lt;="><%= translator.translate("Before") %></SELECT>
<INPUT NAME=<%= dates[i] %>_BAFT_MONTH SIZE=2>/<INPUT NAME=<%= dates[i] %>_BAFT_DAY SIZE=2>/<INPUT NAME=<%= dates[i] %>_BAFT_YEAR SIZE=4>
<%= translator.translate("(Dates = Month / Day / Year)") %></TD></TR>
<% } %>
<TR><TD><%= translator.translate("Results per page:") %></TD><TD><SELECT NAME=PAGESIZE>
<OPTION>10<OPTION SELECTED>20<OPTION>30<OPTION>40<OPTION>50</SELECT></TD></TR>
<TR><TD><%= translator.translate("Sort by:") %></TD><TD><SELECT NAME=SORTBY>
<OPTION VALUE=score><%= translator.translate("Score") %><OPTION VALUE=name><%= translator.translate("Name") %><OPTION VALUE=date><%= translator.translate("Date") %></SELECT>
<SELECT NAME=SORTORDER><OPTION VALUE=DES><%= translator.translate("Descending") %><OPTION VALUE=ASC><%= translator.translate("Ascending") %></SELECT>
<SELECT NAME=SHOWSUMMARIES><OPTION VALUE=show><%= translator.translate("Show summaries") %><OPTION VALUE=hide><%= translator.translate("Hide summaries") %></SELECT></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT VALUE="<%= translator.translate("Search") %>">
</FORM>
<%= footer != null ? footer : "</BODY></HTML>" %>
