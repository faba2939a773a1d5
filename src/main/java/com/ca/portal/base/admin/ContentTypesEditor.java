package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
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

/**
 * Provides an interface for editing the Portal's Content Types file such as <A
 * HREF="http://www.w3schools.com/media/media_mimeref.asp"
 * TARGET="_BLANK">this</A>.
 */
public class ContentTypesEditor implements PortalModule {

  /**
   * Translator used by the Module.
   */
  private Translator translator;

  /**
   * http request.
   */
  private HttpServletRequest req;

  /**
   * http response.
   */
  @SuppressWarnings("unused")
  private HttpServletResponse res;

  /**
   * Stringbuffer for home page.
   */
  private StringBuffer page;

  /**
   * The user context.
   */
  private UserContext uc;

  /**
   * Sets up the page, requesting from the responsible handler; after which, the
   * buffer will be ready to send to the client.
   * 
   * @param request
   *          An HttpServletRequest object, to get information on the URL that
   *          was received
   * @param response
   *          the HTTP servlet response used to respond to the request.
   * @param session
   *          Object that holds the Portal-assigned session ID
   * @param context
   *          Servlet Context
   * @exception PortalException
   *          If there are any other problems
   */
  public void process(final HttpServletRequest request,
      final HttpServletResponse response, final PortalSession session,
      final ServletContext context) throws PortalException {

    // Both request and response are kept in fields, so one instance is not safe to share between
    // concurrent requests.
    this.req = request;
    this.res = response;
    uc = session.getUserContext();
    page = (StringBuffer) req.getAttribute("buffer");
    translator = session.getTranslator();

    String[] commands = (String[]) req.getAttribute("commands");
    // A non-empty second command segment means the form was posted back to
    // Admin/ContentTypes/Save, so the save runs before the page is redrawn.
    String command = commands[1];

    if (command.length() > 0) {
      savePage();
    }
    // The page is always rebuilt after a save, so the textarea shows the file as it is on disk
    // after any restore.
    setPage();

  }

  /**
   * Write the editor page portal buffer to be displayed to client.
   */
  public void setPage() {
    page.append("<FONT CLASS=title>").append(
        translator.translate("Content Types Editor")).append("</FONT>").append(
        new StringBuffer().append(
            "<FORM ENCTYPE=\"multipart/form-data\" ACTION=\"").append(
            PathUtility.getServletRootPath()).append("Admin/ContentTypes/Save")
            .append("\" METHOD=\"POST\">").toString()).append(
        "<LABEL FOR=DESCRIP>").append(
        PortalHtmlHelper.putFormHiddenCharset(translator.getLocale())).append(
        "</LABEL>").append(
        "<TEXTAREA ID=DESCRIP NAME=DESCRIP COLS=66 ROWS=22 NOWRAP>");
    // A missing or unreadable file still yields a complete form; the error text goes inside the
    // textarea instead of the content.
    try {
      page.append(MiscIO.loadFileAsString(new File(new StringBuffer().append(
          Local.getInstance().get("install.directory")).append(
          "properties/contenttypes.txt").toString())));
    } catch (IOException e) {
      page.append(translator.translate("Unable to load: {0}",
          new String[] { e.getMessage() }));
    }
    page.append("</TEXTAREA><P>").append(
        "<INPUT TYPE=\"SUBMIT\" VALUE=\"").append(
        translator.translate("Save and Reload")).append("\"> ").append(
        "<INPUT TYPE=RESET VALUE=\"").append(translator.translate("Reset"))
        .append("\">\n").append("<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
        .append(translator.translate("Cancel")).append(
            "\" ONCLICK=\"history.back();\">\n").append("</FORM>");
  }

  /**
   * Save changes to Content Types file.
   */
  private void savePage() {

    FormUploadHandler upload = null;
    try {
      // Parse the incoming multipart and complain if something's wrong
      List files = new ArrayList();
      // One empty entry is passed as the file list while only the DESCRIP field is read back.
      files.add("");
      upload = new FormUploadHandler(req, files);
    } catch (Exception e) {
      // On a parse failure nothing on disk is touched and the message is shown on the redrawn
      // page.
      uc.setMsg(translator.translate("Error: {0}",
          new String[] { e.getMessage() }));
      return;
    }

    // get the parameters
    String text = upload.getParam("DESCRIP");

    // save to content types file
    BufferedWriter out = null;
    File ctFile = new File(new StringBuffer().append(
        Local.getInstance().get("install.directory")).append(
        "properties/contenttypes.txt").toString());
    File backUpFile = new File(new StringBuffer().append(
        Local.getInstance().get("install.directory")).append(
        "properties/contenttypes.txt_bak").toString());

    // The rename result is not checked; if it fails, the write below overwrites the file with no
    // backup left.
    if (ctFile.exists()) { // create a backup first
      ctFile.renameTo(backUpFile);
    }

    boolean restore = false;
    try {
      out = new BufferedWriter(new FileWriter(ctFile));
      out.write(text);
    } catch (IOException e) {
      uc.setMsg(new StringBuffer().append(e.getMessage()).append(" ").append(
          translator.translate("Restoring backup")).toString());
      // The FileWriter has already truncated or created the file by the time write fails, so the
      // backup is the only copy of the old content.
      restore = true; // one way or another, we need to restore
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          if (!restore) {
            uc.setMsg(new StringBuffer().append(e.getMessage()).append(" ")
                .append(translator.translate("Restoring backup")).toString());
          }
          restore = true; // flushing on close failed, the file may be partial
        }
      }
    }
    // Only a failed write restores; after a successful save the _bak file keeps the previous
    // version until the next save replaces it.
    if (restore && backUpFile.exists()) { // the write failed, put the backup back
      backUpFile.renameTo(ctFile);
    }
    try {
      Local.getInstance();
      // The reload runs even after a restore, so the in-memory types always match whatever ended
      // up on disk.
      Local.loadContentTypes();
      if (!restore) {
        uc.setMsg(translator.translate("Content Types reloaded."));
      }

    } catch (IOException e) {
      Log.log(e);
      uc.setMsg(translator.translate("Unable to redirect: {0}",
          new String[] { e.getMessage() }));
    }
  }
}
