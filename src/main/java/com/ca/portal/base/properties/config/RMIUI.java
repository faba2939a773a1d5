/*
 * Renders and applies the RMI server configuration form for the portal's admin area. process takes
 * the output buffer, translator and user context from the request and session. For the "edit"
 * command, setPage first applies whichever submit button was pressed, and configPage then redraws
 * the form from freshly loaded properties. Servers are stored in the RMIManager properties as
 * zero-based pairs lookup.name.N and lookup.class.N, plus a "num" count. The form field names
 * (lookupNameN, lookupClassN, REMOVEN and the New fields) must match what setPage reads back.
 * Results and errors reach the user through UserContext.setMsg, not the page body.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.RMIManager;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RMIUI implements PortalModule
{

    /**
     * These four fields hold per-request state that process sets at its start; configPage and
     * setPage read them, so neither may run before process has assigned them.
     */
    private Translator translator;
    private HttpServletRequest req;
    private StringBuffer page;
    private UserContext uc;
    /**
     * Fetched once when the module object is built; each helper calls load() before reading, so it
     * works on the currently stored values.
     */
    private RMIManager instance = RMIManager.getInstance();

    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context)
            throws PortalException
    {
        this.req = req;
        uc = session.getUserContext();

        // Output is appended to a buffer the caller placed in the "buffer" request attribute;
        // nothing is written to the response directly.
        page = (StringBuffer) req.getAttribute("buffer");

        translator = session.getTranslator();

        String commands[] = (String[]) req.getAttribute("commands");
        // commands[1] is the action; any value other than "edit" (in any case) only shows the form
        // without applying changes.
        String action = commands[1];

        try
        {
            // Applying changes before rendering means the redrawn form already reflects the add,
            // update or removal.
            if (action.equalsIgnoreCase("edit"))
                setPage();
            configPage();
        } catch (IOException e)
        {
            // Only IOException is caught here; it is logged and the page keeps whatever had been
            // appended so far.
            Log.log(e);
        }
    }

    private void configPage() throws IOException
    {
        instance.load();

        // "num" must hold a decimal count; with 0 the loop draws no server rows and only the add
        // section appears.
        int noOfServers = Integer.parseInt(instance.get("num"));

        page.append("<FONT CLASS=title>").append(translator.translate("RMI Servers Properties"))
                .append("</FONT>").append("<BR><FONT SIZE=-1>(")
                .append(translator.translate("Last modified:")).append(" ")
                .append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale())
                .format(new Date(instance.getLastModified()))).append(")</FONT>")
                .append("<FORM ACTION=\"").append(PathUtility.getServletRootPath())
                .append("Admin/RmiManager/Edit\" METHOD=\"POST\">\n")
                .append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()))
                .append("<TABLE cellspacing=0 cellpadding=4 border=0>\n");

        // Row i is shown to the user as "SERVER i+1", while its fields use the zero-based suffix
        // i, so the second server has lookupName1 and REMOVE1.
        for (int i = 0; i < noOfServers; i++)
        {
            page.append("<TR bgcolor=#eeeeee CLASS=lightwash><TD><FONT SIZE=+1 CLASS=sectiontitle>")
                    .append(translator.translate("SERVER"))
                    .append(" ").append(i + 1).append("</FONT></TD><TD ALIGN=RIGHT VALIGN=BOTTOM><B>")
                    .append(translator.translate("Remove"))
                    .append("</B><INPUT TYPE=CHECKBOX NAME=REMOVE").append(i)
                    .append(" VALUE=\"0\"></TD></TR>");

            PortalHtmlHelper.textTableRow(page, translator.translate("Lookup Name:"), "lookupName" + i, 20, instance
                    .getProperty("lookup.name", i));
            PortalHtmlHelper.textTableRow(page, translator.translate("Lookup Class:"), "lookupClass" + i, 40, instance
                    .getProperty("lookup.class", i));

            page.append("<td><td>&nbsp;</td></tr>");
        }

        page.append("</TABLE>");

        // The update, remove and reset buttons are only drawn when rows exist; with no servers,
        // Cancel is added after Add New Server instead, so one Cancel button appears either way.
        if (noOfServers > 0)
        {
            page.append("<INPUT TYPE=SUBMIT NAME=\"UPDATE\" Value=\"")
                    .append(translator.translate("Update Changes")).append("\"> ")
                    .append("<INPUT TYPE=SUBMIT NAME=\"REMOVE\" Value=\"")
                    .append(translator.translate("Remove Selected")).append("\"> ")
                    .append("<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
                    .append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n")
                    .append(" <INPUT TYPE=RESET VALUE=\"").append(translator.translate("Reset")).append("\">\n");
        }

        page.append("<P><HR><BR><table bgcolor=#eeeeee CLASS=lightwash cellspacing=0 cellpadding=4 border=0>" +
                "<tr><td>").append(translator.translate("To add another RMI Server, fill in the fields below then click 'Add New Server'"))
                .append("</td></tr></table><p>").append("<TABLE>");

        PortalHtmlHelper.textTableRow(page, translator.translate("Lookup Name:"), "lookupNameNew", 20, "");
        PortalHtmlHelper.textTableRow(page, translator.translate("Lookup Class:"), "lookupClassNew", 40, "");

        page.append("</TABLE><P>").append("<INPUT TYPE=SUBMIT NAME=\"ADDNEW\" Value=\"")
                .append(translator.translate("Add New Server")).append("\">");


        if (noOfServers == 0) page.append(" <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
                .append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n");

        page.append("</FORM>");

    }

    private void setPage() throws IOException
    {
        String strOldIndex, strNewIndex;
        String lookupName, lookupClass;

        int index = 0;
        boolean removed = false;

        instance.load();

        int noOfServers = Integer.parseInt(instance.get("num"));

        // A form sends only the name of the submit button that was pressed, so at most one of
        // these three is non-blank; the branches below test add first, then update, then remove.
        String addVal = Misc.getParameter(req, "ADDNEW");
        String updateVal = Misc.getParameter(req, "UPDATE");
        String removeVal = Misc.getParameter(req, "REMOVE");

        try
        {
            if (addVal != null && addVal.trim().length() > 0)  // ADD NEW SERVER
            {
                // The next free zero-based index equals the current count: with num=2, the new
                // pair is written as lookup.name.2 and lookup.class.2, and num becomes 3.
                strOldIndex = Integer.toString(noOfServers);

                lookupName = Misc.getParameter(req, "lookupNameNew");
                instance.set("lookup.name." + strOldIndex, lookupName, true);

                lookupClass = Misc.getParameter(req, "lookupClassNew");
                instance.set("lookup.class." + strOldIndex, lookupClass, true);

                instance.set("num", Integer.toString(noOfServers + 1), true);

                // Saving happens before registering, so the entry persists even if
                // registerRMIServer throws; that exception reaches the outer catch, and its
                // message replaces the success text.
                instance.save();

                instance.registerRMIServer(lookupName, lookupClass);
                uc.setMsg(translator.translate("Additional RMI server successfully added."));
            }
            else if (updateVal != null && updateVal.trim().length() > 0) // UPDATE
            {
                for (int i = 0; i < noOfServers; i++)
                {
                    strOldIndex = Integer.toString(i);

                    String oldLookupName = instance.get("lookup.name." + strOldIndex);
                    String oldLookupClass = instance.get("lookup.class." + strOldIndex);

                    String newLookupName = Misc.getParameter(req, "lookupName" + strOldIndex);
                    String newLookupClass = Misc.getParameter(req, "lookupClass" + strOldIndex);

                    // Only rows whose name or class changed are stopped and re-registered;
                    // unchanged servers are left running.
                    if (!oldLookupName.equals(newLookupName) || !oldLookupClass.equals(newLookupClass))
                    {
                        try
                        {
                            // The old binding is stopped while its old name is still known, before
                            // the properties are overwritten; if the stop fails, the new server is
                            // still registered.
                            instance.stopServer(oldLookupName);
                        } catch (Exception e)
                        {
                            // an entry that never started has nothing bound to stop
                            Log.log(e);
                        }
                        instance.set("lookup.name." + strOldIndex, newLookupName, true);
                        instance.set("lookup.class." + strOldIndex, newLookupClass, true);

                        instance.registerRMIServer(newLookupName, newLookupClass);
                    }
                }
                // One save after the loop stores all changed rows together.
                instance.save();
                uc.setMsg(translator.translate("RMI server successfully updated."));
            }
            else if (removeVal != null && removeVal.trim().length() > 0) // REMOVE SELECTED
            {
                for (int i = 0; i < noOfServers; i++)
                {
                    strOldIndex = Integer.toString(i);
                    // A checkbox is submitted only when ticked, so any non-null value marks the
                    // row for removal, whatever its value.
                    if (Misc.getParameter(req, "REMOVE" + strOldIndex) != null)
                    {
                        removed = true;

                        lookupName = instance.get("lookup.name." + strOldIndex);

                        // This stop is not guarded per row, so a failure jumps to the outer catch
                        // and skips the remaining rows and the save below.
                        instance.stopServer(lookupName);

                        instance.remove("lookup.name." + strOldIndex);
                        instance.remove("lookup.class." + strOldIndex);

                        // Each removal decrements the stored "num", not noOfServers, so several
                        // removals in one request add up.
                        instance.set("num", Integer.toString(Integer.parseInt(instance.get("num")) - 1), true);
                    }
                    else
                    {
                        // shift the remaining servers down to close the gaps
                        strNewIndex = Integer.toString(index);
                        // Kept rows are rewritten from the submitted form fields, not from the
                        // stored properties, so edits typed into kept rows are saved too. With
                        // num=3 and REMOVE1 ticked: row 0 stays at 0, row 1 is removed and num
                        // becomes 2, and row 2 is copied to index 1 with its index-2 keys deleted.
                        instance.set("lookup.name." + strNewIndex, Misc.getParameter(req, "lookupName" + strOldIndex), true);
                        instance.set("lookup.class." + strNewIndex, Misc.getParameter(req, "lookupClass" + strOldIndex), true);
                        // Old keys are deleted only when the row actually moved; until the first
                        // removal, i equals index and the row was just rewritten in place.
                        if (i > index)
                        {
                            instance.remove("lookup.name." + strOldIndex);
                            instance.remove("lookup.class." + strOldIndex);
                        }
                        index++;
                    }
                }

                instance.save();
                if (removed)
                {
                    uc.setMsg(translator.translate("Selected RMI server(s) removed."));
                }
                else
                {
                    uc.setMsg(translator.translate("Nothing selected - nothing removed."));
                }
            }
        } catch (Exception e)
        {
            // Any exception from the branches, including a save or registration failure, is shown
            // to the user as its raw message, and nothing is logged here.
            uc.setMsg(e.getMessage());
        }
    }
}
