<%@ page session="false" import="com.ca.portal.base.properties.Local,
                 com.ca.portal.base.properties.Taxonomy,
                 com.ca.portal.uidata.TaxonomyUIData,
                 com.ca.portal.util.PathUtility,
                 com.ca.portal.util.Personalization,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%!
    static String v(Object value, int fallback) {
        return value == null ? String.valueOf(fallback) : XMLUtility.escape((String) value);
    }
%><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    Personalization p = (Personalization) request.getAttribute("Personalization");
    TaxonomyUIData[] items = (TaxonomyUIData[]) request.getAttribute("items");
    String message = (String) request.getAttribute("taxonomymessage");
    String pagecounter = (String) request.getAttribute("pagecounter");
    int pageNumber = pagecounter == null ? 1 : Integer.parseInt(pagecounter);
    int pageSize = 10;
    try {
        pageSize = Integer.parseInt(Local.getInstance().get("display.page.increment"));
    } catch (Exception e) {
    }
    StringBuffer pair = new StringBuffer();
%><HTML>
<HEAD><TITLE><%= translator.translate("Query Based Taxonomy") %></TITLE></HEAD>
<BODY>
<FONT CLASS=title><%= translator.translate("Query Based Taxonomy") %></FONT>
<% if (message != null) { %><P CLASS=message><%= message %></P><% } %>
<P><%= p.getUserMessages() %></P>
<FORM METHOD=POST ACTION="<%= PathUtility.getServletRootPath() %>admin/querybasedtaxonomy/changepage">
<INPUT TYPE=HIDDEN NAME="pagecounter" VALUE="<%= pageNumber %>">
<TABLE>
<TR><TH><%= translator.translate("Channel") %></TH><TH><%= translator.translate("Query") %></TH></TR>
<% for (int i = (pageNumber - 1) * pageSize; items != null && i >= 0 && i < items.length && i < pageNumber * pageSize; i++) {
       pair.append(pair.length() > 0 ? "," : "").append(items[i].getChannelKey()); %>
<TR><TD><%= XMLUtility.escape(items[i].getChannelName()) %></TD><TD><INPUT TYPE=TEXT NAME="c<%= items[i].getChannelKey() %>" VALUE="<%= XMLUtility.escape(items[i].getQuery()) %>" SIZE=40></TD></TR>
<% } %>
</TABLE>
<INPUT TYPE=HIDDEN NAME="pair" VALUE="<%= pair %>">
<P><INPUT TYPE=SUBMIT NAME="pagingcommand" VALUE="START"> <INPUT TYPE=SUBMIT NAME="pagingcommand" VALUE="PREVIOUS">
<INPUT TYPE=SUBMIT NAME="pagingcommand" VALUE="NEXT"> <INPUT TYPE=SUBMIT NAME="pagingcommand" VALUE="END"></P>
<TABLE>
<TR><TD><%= translator.translate("Schedule interval (hours):") %></TD><TD><INPUT TYPE=TEXT NAME="schedulename" VALUE="<%= v(request.getAttribute("schedulename"), Taxonomy.DEFAULT_SCHEDULE_INTERVAL) %>"></TD></TR>
<TR><TD><%= translator.translate("Shortcuts per channel:") %></TD><TD><INPUT TYPE=TEXT NAME="shortcutcount" VALUE="<%= v(request.getAttribute("shortcutcount"), Taxonomy.DEFAULT_SHORTCUT_COUNT) %>"></TD></TR>
<TR><TD><%= translator.translate("Folder key for spidered links:") %></TD><TD><INPUT TYPE=TEXT NAME="spiderlinkdirname" VALUE="<%= v(request.getAttribute("spiderlinkdirname"), Taxonomy.DEFAULT_SPIDERLINKDIR) %>"></TD></TR>
<TR><TD><%= translator.translate("Spidered links expire after (days):") %></TD><TD><INPUT TYPE=TEXT NAME="spiderexpirename" VALUE="<%= v(request.getAttribute("spiderexpirename"), Taxonomy.DEFAULT_SPIDEREXPIRE) %>"></TD></TR>
<TR><TD></TD><TD><INPUT TYPE=CHECKBOX NAME="deleteshortcut" VALUE="true"<%= "true".equals(request.getAttribute("deleteshortcut")) ? " CHECKED" : "" %>> <%= translator.translate("Delete existing shortcuts") %></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT NAME="UPDATE" VALUE="<%= translator.translate("Update") %>">
</FORM>
</BODY>
</HTML>
