/*
 * Builds and handles the administration page for the LDAP import settings kept in the Ldap
 * properties object: one shared settings section, one block of fields per configured server, and a
 * blank block for adding another server. process stores the request, user context, output buffer
 * and translator in fields. For an edit command it first applies the submitted form through
 * setPage, and then configPage reloads the properties and appends the HTML to the request's
 * buffer. Servers are numbered 0 to num-1, and every per-server property key ends in that index,
 * so form field names and property keys must stay matched between the two methods. After saving,
 * setPage resets the per-server encoded flags and reschedules the import when the interval or
 * import order changed.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests for LDAP config page.
 */
public class LdapUI implements PortalModule {

    /**
     * Reassigned from the session on every process call and used for every label and for the date
     * locale, so the page follows the session's language.
     */
    private Translator translator;
    /**
     * Current request; setPage reads every submitted form parameter through this field rather than
     * through an argument, so process must assign it before setPage runs.
     */
    private HttpServletRequest req;
    /**
     * Receives the status or error text that setPage produces after an add, update or remove.
     */
    private UserContext uc;
    /**
     * Output buffer taken from the request attribute "buffer"; configPage only appends to it, so
     * anything already in the buffer stays ahead of the form.
     */
    private StringBuffer page;
    /**
     * Obtained once when the module is created; setPage and configPage both call load() before
     * reading it, so each request works from the stored properties.
     */
    private Ldap instance = Ldap.getInstance();

    /**
     * Renders the LDAP configuration page; on an "edit" command the submitted form is applied first.
     *
     * @param req     HttpServletRequest
     * @param res     HttpServletResponse
     * @param session PortalSession
     * @param context ServletContext
     * @throws PortalException
     */
    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context) throws PortalException {
        // Both setPage and configPage read these fields instead of taking parameters, so they must
        // be set first.
        this.req = req;
        uc = session.getUserContext();

        // The caller must place a StringBuffer in the "buffer" request attribute; the whole page
        // is appended to it.
        page = (StringBuffer) req.getAttribute("buffer");
        translator = session.getTranslator();
        String[] commands = (String[]) req.getAttribute("commands");

        // Element 1 of the commands attribute selects the action; only "edit", in any letter case,
        // applies the submitted form before the page is drawn.
        String action = commands[1];
        try {
            // Saving comes before rendering so the form shows the values just stored, together
            // with the message setPage put in the user context.
            if (action.equalsIgnoreCase("edit")) {
                setPage();
            }

            // Runs for every action, so both a plain view and a save end with the form.
            configPage();
        } catch (IOException e) {
            // setPage turns its own IOExceptions into a user message, so the exceptions that reach
            // here come from configPage; they are only logged, and whatever was already appended
            // stays in the buffer.
            Log.log(e);
        }
    }

    /**
     * Appends the full form: a header with the last-modified time, the shared settings, one
     * section per server, the buttons that act on existing servers, and an empty section for a new
     * server.
     */
    private void configPage() throws IOException {
        instance.load();

        // num holds the server count, so per-server keys run from suffix 0 to num-1.
        int noOfServers = Integer.parseInt(instance.get("num"));
        boolean[] checkedBoxes = new boolean[noOfServers];

        // Java already starts boolean arrays as false; this loop only makes the starting state
        // explicit.
        for (int i = 0; i < noOfServers; i++) {
            checkedBoxes[i] = false;
        }

        // import.order is a comma-separated list of server indices, and each listed index gets its
        // Import box ticked. For example, "0,2" with three servers ticks SERVER0 and SERVER2 and
        // leaves SERVER1 clear. Each token is trimmed, so "0, 2" works the same way.
        String value = instance.get("import.order");
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens())
                checkedBoxes[Integer.parseInt(st.nextToken().trim())] = true;
        }

        // The last-modified time is formatted in long date and time style for the translator's
        // locale. The form posts to Admin/Ldap/Edit under the servlet root path and carries a
        // hidden charset field for the same locale.
        page.append("<FONT CLASS=title>").append(translator.translate("LDAP Properties")).append("</font><BR><FONT SIZE=-1>(").append(translator.translate("Last modified:")).append(" ").append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).format(new Date(instance.getLastModified()))).append(")</FONT>").append(new StringBuffer().append("<FORM NAME=\"LDAP\" ACTION=\"").append(PathUtility.getServletRootPath()).append("Admin/Ldap/Edit\" METHOD=POST>").toString()).append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale())).append("<TABLE cellspadding=4 cellspacing=0 border=0>");

        // The stored interval is escaped because it is written straight into a quoted attribute.
        // On Update, a negative entry is saved as 0 and an import is started, which is what the
        // "-1 to run now" hint refers to.
        page.append("<TR><TD><B><LABEL FOR=scheduleInterval>").append(translator.translate("Schedule Interval (minutes):")).append("</LABEL></B></TD><TD>").append("<INPUT TYPE=TEXT ID=scheduleInterval NAME=\"").append("scheduleInterval").append("\" SIZE=").append(5).append(" VALUE=\"").append(escapeAttribute(instance.get("schedule.interval.minutes"))).append("\">").append(" &nbsp;&nbsp;&nbsp; ").append(translator.translate("(-1 to run now)")).append("</TD></TR>");
        PortalHtmlHelper.textTableRow(page, translator.translate("Log File Name:"), "logFile", 10, instance.get("log.file"));
        // Radio rows take a boolean, which MiscUtils.propertySetTrue derives from the stored flag
        // text.
        PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Encode Admin Credentials:"), "adminCredentialsEncoded", MiscUtils.propertySetTrue(instance.get("encode.admin.credentials")));
        PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Remove LDAP users and groups not found in import:"), "remove.ldap.entities", MiscUtils.propertySetTrue(instance.get("remove.ldap.entities")));

        // Each server section is labelled from 1 for the reader, while every field name and
        // property key uses the 0-based index i.
        for (int i = 0; i < noOfServers; i++) {
            // setPage only tests whether SERVERi or REMOVEi was submitted. Browsers submit a
            // checkbox only when it is ticked, so these VALUE attributes have no effect on what is
            // saved. The Import box starts ticked when i appears in import.order.
            page.append("<tr><td>&nbsp;</td></tr>").append("<TR bgcolor=#eeeeee CLASS=lightwash><TD><FONT SIZE=+1 CLASS=sectiontitle>").append(translator.translate("SERVER")).append(" ").append(i + 1).append("</FONT>").append("<TD ALIGN=RIGHT VALIGN=BOTTOM>").append("<B><LABEL FOR=SERVER").append(i).append(">").append(translator.translate("Import")).append(" </LABEL></B>").append("<INPUT TYPE=CHECKBOX ID=SERVER").append(i).append(" NAME=SERVER").append(i).append(" VALUE=\"").append(checkedBoxes[i] ? "1" : "0").append("\"").append(checkedBoxes[i] ? " CHECKED" : "").append(">&nbsp;&nbsp;&nbsp;").append("<B><LABEL FOR=REMOVE").append(i).append(">").append(translator.translate("Remove")).append(" </B><INPUT TYPE=CHECKBOX ID=REMOVE").append(i).append(" NAME=REMOVE").append(i).append(" VALUE=0></TD></TR>");

            String list = instance.getProperty("group.list", i);
            String all = instance.getProperty("group.all", i);
            boolean importGroups = false;
            // The "list of groups" radio starts selected only when group.all is not "1" and the
            // stored list is non-blank. For example, group.all "0" with list "A;B" selects list,
            // while group.all "1" selects "all" whatever the list holds.
            if (!"1".equals(all) && list != null && list.trim().length() > 0) {
                importGroups = true;
            }

            // Field names are a short prefix plus the index (url0, groupContext0, usrAttr0 and so
            // on), and setPage reads exactly these names back; renaming a field here needs the
            // same change there.
            PortalHtmlHelper.textTableRow(page, translator.translate("URL:"), new StringBuffer().append("url").append(i).toString(), 40, instance.getProperty("url", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("Group Context:"), new StringBuffer().append("groupContext").append(i).toString(), 40, instance.getProperty("group.context", i));
            // A blank group filter is shown with a default that matches groupOfNames or
            // groupOfUniqueNames entries. The default only fills the form, so it is stored the
            // next time this server's section is submitted.
            String groupFilter = instance.getProperty("group.identifier", i);
            if (groupFilter == null || groupFilter.trim().length() == 0) {
                groupFilter = "|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)";
            }
            PortalHtmlHelper.textTableRow(page, translator.translate("Group Filter:"), new StringBuffer().append("group.identifier").append(i).toString(), 40, groupFilter);
            PortalHtmlHelper.textTableRow(page, translator.translate("User Attribute:"), new StringBuffer().append("usrAttr").append(i).toString(), 40, instance.getProperty("user.attribute", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("User Context:"), new StringBuffer().append("usrContext").append(i).toString(), 40, instance.getProperty("user.context", i));
            // As with the group filter, a blank user filter is filled in on the page with the
            // organizationalPerson default, which is saved only when the form is next submitted.
            String userFilter = instance.getProperty("user.identifier", i);
            if (userFilter == null || userFilter.trim().length() == 0) {
                userFilter = "objectclass=organizationalPerson";
            }
            PortalHtmlHelper.textTableRow(page, translator.translate("User Filter:"), new StringBuffer().append("user.identifier").append(i).toString(), 40, userFilter);
            PortalHtmlHelper.textTableRow(page, translator.translate("User Authentication:"), new StringBuffer().append("usrAuth").append(i).toString(), 40, instance.getProperty("user.authentication", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("User Authentication Context:"), new StringBuffer().append("usrAuthContext").append(i).toString(), 40, instance.getProperty("user.authentication.context", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("Admin Authentication:"), new StringBuffer().append("adminAuth").append(i).toString(), 40, instance.getProperty("admin.authentication", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("Admin Principal:"), new StringBuffer().append("adminPrincipal").append(i).toString(), 40, instance.getProperty("admin.principal", i));
            // The credentials go into a password row 20 wide instead of the 40 used by the text
            // rows.
            PortalHtmlHelper.passwordTableRow(page, translator.translate("Admin Credentials:"), new StringBuffer().append("adminCredentials").append(i).toString(), 20, instance.getProperty("admin.credentials", i));

            // Both radios share the name importOptioni with the values all and list, and setPage
            // sets group.all to "0" only for list. The list text is escaped because it goes into a
            // quoted attribute, and a missing list becomes an empty field.
            page.append(

                    "<TR><TD valign=top>").append("<B>").append(translator.translate("Import Options")).append("</B>").append("</TD><TD>").append(

                    "<INPUT TYPE=RADIO ID=importOption").append(i).append("all NAME=importOption").append(i).append(" VALUE=all").append(!importGroups ? " CHECKED>" : ">").append("<LABEL FOR=importOption").append(i).append("all>").append(translator.translate("all groups and users")).append("</LABEL>\n<br>").append(

                    "\n<INPUT TYPE=RADIO ID=\"importOption").append(i).append("list\" NAME=importOption").append(i).append(" VALUE=list").append(importGroups ? " CHECKED>" : ">").append("<LABEL FOR=\"importOption").append(i).append("list\">").append(translator.translate("list of groups")).append("</LABEL> &nbsp;&nbsp;&nbsp; ").append("\n<INPUT TYPE=TEXT size=40 ID=list").append(i).append(" NAME=list").append(i).append(" VALUE=\"").append(list == null ? "" : escapeAttribute(list)).append("\">").append("\n<br><font size=-1>").append("<LABEL FOR=list").append(i).append(">").append(translator.translate("(Please enter semicolon delimited groups.)")).append("</LABEL>");

            PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Ignore LDAP groups:"), new StringBuffer().append("ignore.ldap.groups").append(i).toString(), MiscUtils.propertySetTrue(instance.getProperty("ignore.ldap.groups", i)));
            String groupAssignmentValue = instance.getProperty("group.assignment", i);
            // A missing value is rendered as an empty field rather than passing null to the
            // helper; the template key below is handled the same way.
            PortalHtmlHelper.textTableRow(page, translator.translate("Group Assignment:"), new StringBuffer().append("group.assignment").append(i).toString(), 40, groupAssignmentValue == null ? "" : groupAssignmentValue);
            String defaultTemplateKeyValue = instance.getProperty("template.default.key", i);
            PortalHtmlHelper.textTableRow(page, translator.translate("Default Template Key:"), new StringBuffer().append("template.default.key").append(i).toString(),
                    40, defaultTemplateKeyValue == null ? "" : defaultTemplateKeyValue);
            // Unlike the other flags, knowledge permission counts as on unless the stored value is
            // exactly "0", so a server with no such property shows it enabled.
            boolean knowledgePermissionValue = !"0".equals(instance.getProperty("knowledge.permission", i));
            PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Knowledge Permission"), new StringBuffer().append("knowledge.permission").append(i).toString(), knowledgePermissionValue);
            // Guest mode follows the usual flag conversion, unlike knowledge permission above.
            boolean guestModeValue = MiscUtils.propertySetTrue(instance.getProperty("guest.mode", i));
            PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Guest Mode"), new StringBuffer().append("guest.mode").append(i).toString(), guestModeValue);
        }

        page.append(

                "</TABLE>");

        // Update, Cancel, Reset and Remove Selected appear only when at least one server exists.
        // The submit names UPDATE and REMOVE are what setPage uses to choose its branch.
        if (noOfServers > 0)
            page.append(

                    "\n<P><INPUT TYPE=SUBMIT NAME=UPDATE VALUE=\"").append(translator.translate("Update Changes")).append("\">").append(

                    "  \n<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n").append(

                    " \n<INPUT TYPE=RESET VALUE=\"").append(translator.translate("Reset")).append("\" >\n ").append(

                    "<INPUT TYPE=SUBMIT NAME=REMOVE VALUE=\"").append(translator.translate("Remove Selected")).append("\">");

        // The add section sits inside the same form, so Add New Server also submits the shared
        // fields and every existing server's fields.
        page.append(

                "<P>").append("<HR><BR><table bgcolor=#eeeeee CLASS=lightwash CLASS=lightwash cellspacing=0 cellpadding=4 border=0><tr><td>").append(

                translator.translate("To add another LDAP server, fill in the fields below then click 'Add New Server'")).append("</td></tr></table><P>").append(

                "<TABLE>");

        // New-server fields use the suffix New, and setPage writes them under the next free index
        // when ADDNEW is submitted.
        PortalHtmlHelper.textTableRow(page, translator.translate("URL:"), "urlNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("Group Context:"), "groupContextNew", 40, "");
        // The new server's filters start from the same defaults that are shown for existing
        // servers with blank filters.
        PortalHtmlHelper.textTableRow(page, translator.translate("Group Filter:"), "group.identifierNew", 40, "|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)");
        PortalHtmlHelper.textTableRow(page, translator.translate("User Attribute:"), "usrAttrNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("User Context:"), "usrContextNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("User Filter:"), "user.identifierNew", 40, "objectclass=organizationalPerson");
        PortalHtmlHelper.textTableRow(page, translator.translate("User Authentication:"), "usrAuthNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("User Authentication Context:"), "usrAuthContextNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("Admin Authentication:"), "adminAuthNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("Admin Principal:"), "adminPrincipalNew", 40, "");
        PortalHtmlHelper.passwordTableRow(page, translator.translate("Admin Credentials:"), "adminCredentialsNew", 20, "");
        // "all" is pre-checked, so importOptionNew arrives with a value unless the user changes it
        // to list.
        page.append(

                "\n<TR><TD valign=top>").append("<B>").append(translator.translate("Import Options")).append("</B>").append("</TD><TD>").append(

                "\n<INPUT TYPE=RADIO ID=\"importOptionNewALL\" NAME=\"importOptionNew\"").append(" VALUE=\"all\" CHECKED><LABEL FOR=\"importOptionNewALL\">").append(translator.translate("all groups and users")).append("</LABEL><br>").append(

                "\n<INPUT TYPE=RADIO ID=\"importOptionNewLIST\" NAME=\"importOptionNew\"").append(" VALUE=\"list\"><LABEL FOR=\"importOptionNewLIST\">").append(translator.translate("list of groups")).append("</LABEL> &nbsp;&nbsp;&nbsp; ").append(

                "\n<INPUT TYPE=TEXT size=40 ID=\"listNew\" NAME=\"listNew\"").append(" VALUE=\"\"><br>").append(

                "<font size=-1><LABEL FOR=\"listNew\">").append(translator.translate("(Please enter semicolon delimited groups.)")).append("</LABEL>");

        // The ignore flag starts from "0" passed through the same conversion used for stored
        // flags. Knowledge permission starts on and guest mode starts off.
        PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Ignore LDAP groups:"), "ignore.ldap.groupsNew", MiscUtils.propertySetTrue("0"));
        PortalHtmlHelper.textTableRow(page, translator.translate("Group Assignment:"), "group.assignmentNew", 40, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("Default Template Key:"), "template.default.keyNew", 40, "");
        PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Knowledge Permission"), "knowledge.permissionNew", true);
        PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Guest Mode"), "guest.modeNew", false);

        page.append(

                "</TABLE><P>").append(

                "<INPUT TYPE=SUBMIT NAME=ADDNEW VALUE=\"").append(translator.translate("Add New Server")).append("\">");

        // With no servers, the Cancel button in the update row is not drawn, so one is added
        // beside Add New Server.
        if (noOfServers == 0)
            page.append(

                    " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n");

        // Closes the form opened in the header; every input above, including the new-server
        // section, belongs to it.
        page.append(

                "</FORM>");
    }

    /**
     * Escapes text for a double- or single-quoted HTML attribute. For example, a<"b" becomes
     * a&lt;&quot;b&quot;. Null is returned as null, and callers that need an empty string check
     * for null themselves.
     */
    private static String escapeAttribute(String s) {
        if (s == null)
            return null;
        // The buffer starts at the input length and grows as entities lengthen the text.
        StringBuffer sb = new StringBuffer(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote is escaped too, so the result also works inside single-quoted
                // attributes.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies the submitted form to the Ldap properties. The branch depends on which submit name
     * is present, tested as ADDNEW, then UPDATE, then REMOVE. If none is present, only the shared
     * steps at the end run: the encoded flags are rewritten, the properties are saved, and the
     * schedule is checked.
     */
    private void setPage() throws IOException {
        String importOrder = null;
        int index = 0, noOfServers;
        boolean removed = false;

        // Reloaded so the count and the old values come from the stored properties and not from an
        // earlier request.
        instance.load();
        noOfServers = Integer.parseInt(instance.get("num"));

        // The old interval and import order are captured before any change so the end of the
        // method can tell whether the import schedule must be reset.
        String oldInterval = instance.get("schedule.interval.minutes");
        String oldImportOrder = instance.get("import.order");

        // A browser sends only the name of the submit button that was clicked, so normally just
        // one of these three is non-null.
        String addVal = Misc.getParameter(req, "ADDNEW");
        String updateVal = Misc.getParameter(req, "UPDATE");
        String removeVal = Misc.getParameter(req, "REMOVE");

        try {
            // Add writes the new server under index num, the first unused suffix. For example,
            // with num "2", keys such as url.2 are set and num becomes "3". Of the shared fields,
            // only the interval and log file are saved here; the encode and remove flags and
            // import.order keep their stored values, so the new server is not ticked for import.
            if (addVal != null && addVal.trim().length() > 0) {
                instance.set("schedule.interval.minutes", Misc.getParameter(req, "scheduleInterval"), true);
                instance.set("log.file", Misc.getParameter(req, "logFile"), true);
                String strOldIndex = Integer.toString(noOfServers);

                /* handle group import */
                if (Misc.getParameter(req, "importOptionNew") != null)
                    instance.set(new StringBuffer().append("group.list.").append(strOldIndex).toString(), Misc.getParameter(req, "listNew"), true);
                // group.all becomes "0" only when list was chosen; any other value, including all,
                // gives "1".
                String importOption = Misc.getParameter(req, "importOptionNew");
                if (importOption.equals("list")) {
                    instance.set(new StringBuffer().append("group.all.").append(strOldIndex).toString(), "0", true);
                } else {
                    instance.set(new StringBuffer().append("group.all.").append(strOldIndex).toString(), "1", true);
                }
                // Radio answers become "1" when the submitted value equals "true" ignoring case,
                // and "0" otherwise; the later flags follow the same rule.
                instance.set(new StringBuffer().append("ignore.ldap.groups.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, "ignore.ldap.groupsNew")) ? "1" : "0", true);
                instance.set(new StringBuffer().append("group.assignment.").append(strOldIndex).toString(), Misc.getParameter(req, "group.assignmentNew"), true);
                instance.set(new StringBuffer().append("url.").append(strOldIndex).toString(), Misc.getParameter(req, "urlNew"), true);
                instance.set(new StringBuffer().append("group.context.").append(strOldIndex).toString(), Misc.getParameter(req, "groupContextNew"), true);
                instance.set(new StringBuffer().append("group.identifier.").append(strOldIndex).toString(), Misc.getParameter(req, "group.identifierNew"), true);
                instance.set(new StringBuffer().append("user.attribute.").append(strOldIndex).toString(), Misc.getParameter(req, "usrAttrNew"), true);
                instance.set(new StringBuffer().append("user.context.").append(strOldIndex).toString(), Misc.getParameter(req, "usrContextNew"), true);
                instance.set(new StringBuffer().append("user.identifier.").append(strOldIndex).toString(), Misc.getParameter(req, "user.identifierNew"), true);
                instance.set(new StringBuffer().append("user.authentication.").append(strOldIndex).toString(), Misc.getParameter(req, "usrAuthNew"), true);
                instance.set(new StringBuffer().append("user.authentication.context.").append(strOldIndex).toString(), Misc.getParameter(req, "usrAuthContextNew"), true);
                instance.set(new StringBuffer().append("admin.authentication.").append(strOldIndex).toString(), Misc.getParameter(req, "adminAuthNew"), true);
                instance.set(new StringBuffer().append("admin.principal.").append(strOldIndex).toString(), Misc.getParameter(req, "adminPrincipalNew"), true);
                instance.set(new StringBuffer().append("admin.credentials.").append(strOldIndex).toString(), Misc.getParameter(req, "adminCredentialsNew"), true);
                instance.set(new StringBuffer().append("template.default.key.").append(strOldIndex).toString(), Misc.getParameter(req, "template.default.keyNew"), true);
                instance.set(new StringBuffer().append("knowledge.permission.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, "knowledge.permissionNew")) ? "1" : "0", true);
                instance.set(new StringBuffer().append("guest.mode.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, "guest.modeNew")) ? "1" : "0", true);

                // num is raised only after all the new keys are set. The raised count also drives
                // the encoding loop below, so the new server gets its encoded flag.
                noOfServers++;

                instance.set("num", Integer.toString(noOfServers), true);
                instance.save();
                uc.setMsg(translator.translate("Additional LDAP server successfully added."));
            } else if (updateVal != null && updateVal.trim().length() > 0) {
                // A negative interval means "run now". For example, "-1" is stored as "0" and run
                // is set, so an import is requested after saving. A value that is not an integer
                // is stored unchanged, because the parse error is ignored.
                String newInterval = Misc.getParameter(req, "scheduleInterval");
                boolean run = false;
                if (newInterval != null) {
                    try {
                        int interval = Integer.parseInt(newInterval);
                        if (interval < 0) {
                            run = true;
                            newInterval = "0";
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                instance.set("schedule.interval.minutes", newInterval, true);
                instance.set("log.file", Misc.getParameter(req, "logFile"), true);
                // These two shared radios are compared with "true" case-sensitively, unlike the
                // per-server flags.
                instance.set("encode.admin.credentials", "true".equals(Misc.getParameter(req, "adminCredentialsEncoded")) ? "1" : "0", true);
                instance.set("remove.ldap.entities", "true".equals(Misc.getParameter(req, "remove.ldap.entities")) ? "1" : "0", true);

                // Each existing server's keys are overwritten with the values submitted under the
                // same index. group.list is stored even when "all" is chosen, so the list is still
                // there if the user switches back.
                for (int i = 0; i < noOfServers; i++) {
                    String strOldIndex = Integer.toString(i);

                    /* handle group import */
                    String importOption = Misc.getParameter(req, new StringBuffer().append("importOption").append(strOldIndex).toString());
                    if (importOption.equals("list")) {
                        instance.set(new StringBuffer().append("group.all.").append(strOldIndex).toString(), "0", true);
                    } else {
                        instance.set(new StringBuffer().append("group.all.").append(strOldIndex).toString(), "1", true);
                    }
                    instance.set(new StringBuffer().append("group.list.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("list").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("ignore.ldap.groups.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("ignore.ldap.groups").append(strOldIndex).toString())) ? "1" : "0", true);
                    instance.set(new StringBuffer().append("group.assignment.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("group.assignment").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("url.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("url").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("group.context.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("groupContext").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("group.identifier.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("group.identifier").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("user.attribute.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAttr").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("user.identifier.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("user.identifier").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("user.context.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrContext").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("user.authentication.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAuth").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("user.authentication.context.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAuthContext").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("admin.authentication.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminAuth").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("admin.principal.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminPrincipal").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("admin.credentials.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminCredentials").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("template.default.key.").append(strOldIndex).toString(), Misc.getParameter(req, new StringBuffer().append("template.default.key").append(strOldIndex).toString()), true);
                    instance.set(new StringBuffer().append("knowledge.permission.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("knowledge.permission").append(strOldIndex).toString())) ? "1" : "0", true);
                    instance.set(new StringBuffer().append("guest.mode.").append(strOldIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("guest.mode").append(strOldIndex).toString())) ? "1" : "0", true);
                    // Ticked Import boxes build import.order in index order. For example, ticks on
                    // servers 0 and 2 give "0,2"; with no ticks, importOrder stays null and null
                    // is what gets passed to set.
                    if (Misc.getParameter(req, new StringBuffer().append("SERVER").append(strOldIndex).toString()) != null) {
                        if (importOrder == null)
                            importOrder = strOldIndex;
                        else
                            importOrder = new StringBuffer().append(importOrder).append(",").append(strOldIndex).toString();
                    }
                }
                // The whole import order is replaced, so a server appears in it only if its box
                // was ticked in this submission.
                instance.set("import.order", importOrder, true);

                instance.save();

                uc.setMsg(translator.translate("LDAP configuration successfully updated."));

                // The import is requested only after the save, so it uses the new settings; the
                // task is handed to RunnableTaskManager.
                if (run) {
                    Runnable runTask = new LdapImportTask();
                    RunnableTaskManager.run(runTask);
                }
            } else if (removeVal != null && removeVal.trim().length() > 0) {
                // Remove also stores the submitted interval and log file, but not the encode or
                // remove-entities flags.
                instance.set("schedule.interval.minutes", Misc.getParameter(req, "scheduleInterval"), true);
                instance.set("log.file", Misc.getParameter(req, "logFile"), true);

                // Remove compacts the servers. index is the next slot to fill, and each kept
                // server is written into that slot, so the remaining suffixes stay contiguous from
                // 0.
                int remServerCnt = 0;
                for (int i = 0; i < noOfServers; i++) {
                    String strOldIndex = Integer.toString(i);

                    // A ticked REMOVEi box deletes all of server i's keys and lowers num by one.
                    // num is read back from the properties each time, so several removals add up.
                    if (Misc.getParameter(req, new StringBuffer().append("REMOVE").append(strOldIndex).toString()) != null) {
                        removed = true;
                        instance.remove(new StringBuffer().append("group.all.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("group.list.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("ignore.ldap.groups.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("group.assignment.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("url.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("group.context.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("user.attribute.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("user.context.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("user.authentication.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("user.authentication.context.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("admin.authentication.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("admin.principal.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("admin.credentials.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("group.identifier.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("user.identifier.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("group.attribute.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("template.default.key.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("knowledge.permission.").append(strOldIndex).toString());
                        instance.remove(new StringBuffer().append("guest.mode.").append(strOldIndex).toString());

                        instance.set("num", Integer.toString(Integer.parseInt(instance.get("num")) - 1), true);
                        remServerCnt++;
                    } else {
                        // copy server i to server strNewIndex
                        String strNewIndex = Integer.toString(index);

                        // Kept server i is copied to slot index. group.all comes from the stored
                        // property of slot i, while every other field comes from the submitted
                        // form for server i, so edits made on the page are kept as well.
                        instance.set(new StringBuffer().append("group.all.").append(strNewIndex).toString(), instance.get(new StringBuffer().append("group.all.").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("group.list.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("list").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("ignore.ldap.groups.").append(strNewIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("ignore.ldap.groups").append(strOldIndex).toString())) ? "1" : "0", true);
                        instance.set(new StringBuffer().append("group.assignment.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("group.assignment").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("url.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("url").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("group.context.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("groupContext").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("group.identifier.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("group.identifier").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("user.attribute.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAttr").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("user.context.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrContext").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("user.identifier.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("user.identifier").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("user.authentication.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAuth").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("user.authentication.context.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("usrAuthContext").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("admin.authentication.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminAuth").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("admin.principal.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminPrincipal").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("admin.credentials.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("adminCredentials").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("template.default.key.").append(strNewIndex).toString(), Misc.getParameter(req, new StringBuffer().append("template.default.key").append(strOldIndex).toString()), true);
                        instance.set(new StringBuffer().append("knowledge.permission.").append(strNewIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("knowledge.permission").append(strOldIndex).toString())) ? "1" : "0", true);
                        instance.set(new StringBuffer().append("guest.mode.").append(strNewIndex).toString(), "true".equalsIgnoreCase(Misc.getParameter(req, new StringBuffer().append("guest.mode").append(strOldIndex).toString())) ? "1" : "0", true);
                        // import.order is rebuilt using the new index strNewIndex. A server that moves
                        // from 2 to 1 keeps its Import tick under "1".
                        if (Misc.getParameter(req, new StringBuffer().append("SERVER").append(strOldIndex).toString()) != null) {
                            // The first ticked server starts the list, and later ones are appended
                            // after a comma.
                            if (importOrder == null)
                                importOrder = strNewIndex;
                            else
                                importOrder = new StringBuffer().append(importOrder).append(",").append(strNewIndex).toString();
                        }

                        // remove server i
                        if (i > index) {
                            // Old keys are deleted only when the server has actually moved. For
                            // example, with three servers and server 1 removed, server 0 stays at
                            // 0, server 2 is written to slot 1, and then its .2 keys are deleted
                            // because i (2) is greater than index (1).
                            instance.remove(new StringBuffer().append("group.all.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("group.list.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("url.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("group.context.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("group.identifier.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("user.attribute.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("user.identifier.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("user.context.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("user.authentication.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("user.authentication.context.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("admin.authentication.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("admin.principal.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("admin.credentials.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("ignore.ldap.groups.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("group.assignment.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("template.default.key.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("knowledge.permission.").append(strOldIndex).toString());
                            instance.remove(new StringBuffer().append("guest.mode.").append(strOldIndex).toString());
                        }

                        // index advances only for kept servers, which is what closes the gaps left
                        // by removed ones.
                        index++;
                    }
                }

                // import.order is replaced with the list built from the new slots, so ticks on
                // removed servers are dropped.
                instance.set("import.order", importOrder, true);

                // noOfServers now matches the reduced num, so the encoding loop below touches only
                // the remaining slots.
                noOfServers -= remServerCnt;

                instance.save();

                // removed is set only by a ticked REMOVE box, so pressing the button with nothing
                // ticked still saves the fields but reports that nothing was removed.
                if (removed)
                    uc.setMsg(translator.translate("Selected LDAP server(s) removed."));
                else
                    uc.setMsg(translator.translate("Nothing selected - nothing removed."));
            }

            // re-encode admin credential properties as necessary
            boolean encode = MiscUtils.propertySetTrue(instance.get("encode.admin.credentials"));
            // Every server's admin.credentials.i.encoded flag is set from the shared encode
            // setting, after any of the three branches or none, and then saved.
            for (int i = 0; i < noOfServers; i++) {
                instance.set(new StringBuffer().append("admin.credentials.").append(i).append(".encoded").toString(), (encode ? "1" : "0"), true);
            }
            instance.save();

            // Read back after saving, so the comparison uses what was actually stored in this
            // request.
            String newInterval = instance.get("schedule.interval.minutes");
            String newImportOrder = instance.get("import.order");

            // The import is rescheduled only when the interval or the import order differs from
            // before this request. The null check makes a missing old order equal to a missing new
            // order and unequal to any present one.
            if (!oldInterval.equals(newInterval) || (oldImportOrder == null ? newImportOrder != null : !oldImportOrder.equals(newImportOrder)))
                instance.schedule();

        } catch (IOException e) {
            // An IOException from any branch becomes the user's message instead of failing the
            // request, and process still renders the page afterwards.
            uc.setMsg(e.getMessage());
        }
    }

    /**
     * Wraps one call to importData so it can be given to RunnableTaskManager.
     */
    class LdapImportTask implements Runnable {
        public void run() {
            try {
                Ldap.getInstance().importData();
            }
            catch (Exception e) {
                // Any exception from the import is logged here and not rethrown, so it does not
                // reach the task manager.
                Log.log(e);
            }
        }
    }
}
