<%@ page session="false" import="com.ca.portal.util.PathUtility,
                 com.ca.portal.util.XMLUtility,
                 com.ca.portal.util.i18n.Translator" %><%
    Translator translator = (Translator) request.getAttribute("TRANSLATOR_ID");
    String greeting = (String) request.getAttribute("GREETING");
    String title = (String) request.getAttribute("DOCUMENT_TITLE");
    String interestedIn = (String) request.getAttribute("INTERESTEDIN");
    String notInterested = (String) request.getAttribute("NOTINTERESTED");
    String docKey = (String) request.getAttribute("DOCKEY");
    String header = (String) request.getAttribute("TEMPLATE_HEADER");
    String footer = (String) request.getAttribute("TEMPLATE_FOOTER");
%><%= header != null ? header : "<HTML><HEAD><TITLE>" + translator.translate("My Interests") + "</TITLE></HEAD><BODY>" %>
<P><%= XMLUtility.escape(greeting) %></P>
<P><%= XMLUtility.escape(translator.translate("Your interests were saved as {0} in your home folder and on your workplace.", new String[] {title})) %></P>
<TABLE>
<TR><TD><%= translator.translate("I am interested in:") %></TD><TD><%= interestedIn == null ? "" : XMLUtility.escape(interestedIn) %></TD></TR>
<TR><TD><%= translator.translate("I am not interested in:") %></TD><TD><%= notInterested == null ? "" : XMLUtility.escape(notInterested) %></TD></TR>
</TABLE>
<P><A HREF="<%= PathUtility.getServletRootPath() %>serve/<%= docKey %>"><%= translator.translate("Show the results") %></A></P>
<%= footer != null ? footer : "</BODY></HTML>" %>
