/*
 * Admin module that shows the installed properties/admintree.xml in an editable textarea form and
 * can write posted text back to that file. process keeps the request, response, user context, page
 * buffer and translator in fields for setPage and savePage, so it must run before either. When
 * commands[1] is non-empty, the posted text is saved first, and the form is appended to the page
 * buffer in every case. A successful save redirects to Admin/loadTree. A failed write or close
 * renames an existing admintree.xml_bak over the admin file and throws.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminTreeEditor implements PortalModule {
    private Translator translator;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private StringBuffer page;
    private UserContext uc;

    public void process(HttpServletRequest req, HttpServletResponse res,
                    PortalSession session, ServletContext context)
                    throws PortalException {
        this.req = req;
        this.res = res;

        uc = session.getUserContext();
        page = (StringBuffer) req.getAttribute("buffer");
        translator = session.getTranslator();

        String[] commands = (String[]) req.getAttribute("commands");
        // The commands attribute needs at least two elements. An empty second element means
        // display only, with no save.
        String param1 = commands[1];

        if (param1.length() > 0) {
            // If savePage throws, setPage below is skipped. If the save succeeds, the form is
            // still appended after the redirect has been sent.
            savePage();
        }
        setPage();
    }

    public void setPage() throws PortalException {

        // The form posts as multipart to the Admin/AdminTree/Save path, and the textarea is named
        // DESCRIP, the parameter savePage reads.
        page.append("<FONT CLASS=title>").append(
                        translator.translate("Admin Tree Editor - XML"))
                        .append("</FONT>").append(
                                        "<FORM ENCTYPE=\"multipart/form-data\""
                                                        + " ACTION=\"")
                        .append(PathUtility.getServletRootPath()).append(
                                        "Admin/AdminTree/Save")
                        .append("\" METHOD=\"POST\" TARGET=\"acs\">")
                        .append(
                                        PortalHtmlHelper
                                                        .putFormHiddenCharset(translator
                                                                        .getLocale()))
                        .append("<TEXTAREA NAME=DESCRIP COLS=66 ROWS=22")
                        .append(" NOWRAP>");

        try {
            // The whole file is read on each display and escaped before being placed between the
            // textarea tags.
            page.append(XMLUtility.escape(MiscIO.loadFileAsString(new File(new StringBuffer().append(GlobalData.installDir).append("properties/admintree.xml").toString()))));
        } catch (IOException e) {
            Log.log(e);
            // log and thrown this exception to save as much as possible of the
            // xml file
            uc.setMsg(translator.translate("Unable to load: {0}", new String[] {
                            e.getMessage()
                    }));
            throw new PortalException(translator.translate("Unable to load: {0}"
                            , new String[] { e.getMessage() }));
        }

        page.append("</TEXTAREA><P>").append(
                        "<INPUT TYPE=\"SUBMIT\" VALUE=\"").append(
                        translator.translate("Save and Reload")).append("\">")
                        .append(" <INPUT TYPE=RESET VALUE=\"").append(
                                        translator.translate("Reset")).append(
                                        "\">\n").append(
                                        "<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
                        .append(translator.translate("Cancel")).append(
                                        "\" ONCLICK=\"history.back();\">\n")
                        .append("</FORM>");
    }

    private void savePage() throws PortalException {
        FormUploadHandler upload = null;
        try {
            List files = new ArrayList();
            files.add("");
            // The request body is parsed as a multipart upload here, which must succeed before any
            // field can be read.
            upload = new FormUploadHandler(req, files);
        } catch (Exception e) {
            Log.log(e);
            uc.setMsg(translator.translate("Error: {0}", new String[] {
                            e.getMessage()
                    }));
            // On a parse failure the form is appended to the buffer before throwing, so the page
            // still shows the current file.
            setPage();
            throw new PortalException(translator.translate("Error: {0}",
                            new String[] { e.getMessage() }));
        }
        // The posted textarea content, written as-is with one trailing newline.
        String text = upload.getParam("DESCRIP");
        BufferedWriter out = null;
        File adminFile = new File(new StringBuffer().append(GlobalData.installDir).append("properties/admintree.xml").toString());
        // Only read here: on failure it is renamed over the admin file if it exists, so a restore
        // uses the backup up.
        File backUpFile = new File(new StringBuffer().append(GlobalData.installDir).append("properties/admintree.xml_bak").toString());
        boolean restore = false;
        try {
            // FileWriter truncates the file when it opens, so a failure after this point can leave
            // partial content, which is why a restore path exists.
            out = new BufferedWriter(new FileWriter(adminFile));
            out.write(text);
            out.newLine();
        } catch (IOException e) {
            Log.log(e);
            uc
                            .setMsg(new StringBuffer().append(
                                            e.getMessage()).append(" ").append(
                                            translator
                                                            .translate("Restoring backup"))
                                            .toString());
            restore = true;
            // Thrown from the catch, but the finally block still closes the writer and renames the
            // backup first.
            throw new PortalException(new StringBuffer().append(e.getMessage())
                            .append(" ").append(
                                            translator
                                                            .translate("Restoring backup"))
                            .toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    Log.log(e);
                    uc.setMsg(new StringBuffer().append(e.getMessage())
                                    .append(" ").append(
                                                    translator
                                                                    .translate("Restoring backup"))
                                    .toString());
                    // A close failure only sets the flag. The throw below then reports it, because
                    // this path has no throw of its own.
                    restore = true;
                }
            }
            if (restore && backUpFile.exists())
                backUpFile.renameTo(adminFile);
        }
        // Reached with restore set only when closing failed, since a write failure has already
        // thrown.
        if (restore)
            throw new PortalException(translator.translate("Restoring backup"));

        try {
            // A redirect failure is only logged, and the method returns normally.
            res.sendRedirect(new StringBuffer().append(
                            "")
                            .append(PathUtility.getServletRootPath()).append(
                                            "Admin/loadTree").toString());
        } catch (IOException e) {
            // log and assume it will work.
            Log.log(e);
        }
    }
}
