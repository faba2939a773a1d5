/*
 * Renders and saves the portal's global settings as an HTML form for the administration pages.
 * process keeps the request, user context, translator and the shared "buffer" StringBuffer in
 * fields. On an "edit" action it first runs setPage, which writes the posted values into the
 * Global singleton, persists them, reloads them across the portal and announces the change. Then
 * configPage always appends the form, built from the current Global values, to the buffer. Yes/no
 * settings are stored as "1"/"0", and changes to the search settings add a reboot notice to the
 * message.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.admin.Relations;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.GlobalDbAdapter;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This module implements PortalModule to provide a graphical user interface
 * to modify global portal settings.
 *
 */

public class GlobalUI implements PortalModule
{
  /**
   * Per-request fields filled by process and read by configPage and setPage. page is the buffer
   * from the request attribute "buffer", to which all HTML is appended.
   */
  private Translator translator;
  private HttpServletRequest req;
  private StringBuffer page;
  private UserContext uc;
  private Global instance;
  /**
   * Engine names that trigger the JavaScript warning when chosen in the dropdown.
   */
  private static final String VERITY = "Verity";
  private static final String CONVERA = "Convera";
  /**
   * Options of the search engine dropdown. Each entry is both the submitted value and the visible
   * label.
   */
  private String[] seTypes = { "Autonomy", "Verity", "Convera", "Lite Search" };

  public GlobalUI()
  {
    // Global singleton shared by both helpers; each one calls load() before use.
    instance = Global.getInstance();
  }

  /**
   * Processes global config requests.
   *
   * @param req          The servlet request.
   * @param res          The servlet response.
   * @param session      The portal session.
   * @param context      The servlet context.
   * @exception PortalException equivalent HTTP status code.
   */
  public void process(HttpServletRequest req,
                      HttpServletResponse res,
                      PortalSession session,
                      ServletContext context) throws PortalException {
    this.req = req;
    uc = session.getUserContext();
    page = (StringBuffer)req.getAttribute("buffer");
    translator = session.getTranslator();
    String[] commands = (String[])req.getAttribute("commands");
    String action = commands[1];
    // An exception from setPage skips configPage, so no form is appended for that request; the
    // exception is only logged.
    try
    {
      // Saving before rendering makes the form show the newly stored values.
      if(action.equalsIgnoreCase("edit"))
      {
        setPage();
      }
      configPage();
    }
    catch(Exception e)
    {
      Log.log(e);
    }
  }

  private void configPage() throws IOException{
    String changeMessage =
        translator.translate("Changing the search engine requires having the target search engine installed and configured. Consult the 'Portal Technical Guide' that came in the Portal box for more information.");

    instance.load();

    // Generate JavaScript code for form
    page.append("<SCRIPT LANGUAGE=\"JAVASCRIPT\">\n")
        .append("function seNotice()\n")
        .append("{\n")
        .append("  var se = document.forms[0].searchEngine.options[document.forms[0].searchEngine.selectedIndex].text;\n")
        .append("  if ( se == \"").append(VERITY).append("\" || se == \"").append(CONVERA).append("\" )\n")
        .append("  {\n")
        .append("    alert(\"").append(changeMessage).append("\");\n")
        .append("  }\n")
        .append("}\n")
        .append("</SCRIPT>\n");

    // The form posts back to Admin/Global/Edit, the target whose action process compares with
    // "edit" to call setPage.
    page.append("<FONT CLASS=title>")
        .append(translator.translate("Global Properties"))
        .append("</FONT>")
        .append("<FORM ACTION=\"")
        .append(PathUtility.getServletRootPath())
        .append("Admin/Global/Edit\" METHOD=\"POST\">\n")
        .append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()))
        .append("<TABLE>\n");

    PortalHtmlHelper.textTableRow(page, translator.translate("Technical Support Email:"), "supportEmail", 40, instance.get("support.email"));

    // A radio row shows "on" when MiscUtils.propertySetTrue accepts the stored value; setPage
    // turns a posted "true" into "1" and anything else into "0".
    PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Discussion Boards Enabled:"), "enableMessages", MiscUtils.propertySetTrue(instance.get("enable.messages")));

    PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Users Can Change Passwords In Profile:"), "editPasswords", MiscUtils.propertySetTrue(instance.get("user.set.password")));

    PortalHtmlHelper.textTableRow(page, translator.translate("User Timeout (minutes):"), "sessionTimeout",10,instance.get("user.timeout"));

    PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Post Session Key On Content Requests:"), "postSession", MiscUtils.propertySetTrue(instance.get("post.session.key")));

    PortalHtmlHelper.radioTableRow(page, translator, translator.translate("New Users Create/Edit/Delete In Repository:"), "autoValidateLibrary", MiscUtils.propertySetTrue(instance.get("new.full.lib")));

    PortalHtmlHelper.textTableRow(page, translator.translate("Java Plug-in Download URL:"), "pluginURL",40,instance.get("plugin.url"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Java Plug-in ClassID:"), "pluginClassId",40,instance.get("plugin.classid"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Java Plug-in HTML Code Base:"), "pluginCodeBase",40,instance.get("plugin.html.codebase"));

    PortalHtmlHelper.radioTableRow(page, translator, translator.translate("Delete Expired Documents:"), "expireContent", MiscUtils.propertySetTrue(instance.get("expire.content")));

    PortalHtmlHelper.textTableRow(page, translator.translate("Session Cookie Name:"), "sessionCookieName",20,instance.get("session.cookie.name"));
    String domain = instance.get("session.cookie.domain");
    // A null domain, the text "null" in any case, or an empty value is shown as an empty field.
    if (domain == null || "null".equalsIgnoreCase(domain) || domain.length() == 0) {
      domain = "";
    }
    PortalHtmlHelper.textTableRow(page, translator.translate("Session Cookie Domain:"), "sessionCookieDomain",40,domain);

    String value = instance.get("search.engine");
    // The search engine row appears only when a search.engine value is stored.
    if (value != null)
    {
      page.append("<TR><TD><B>")
          .append("<LABEL FOR=searchEngine>")
          .append(translator.translate("Search Engine:"))
          .append("</LABEL>")
          .append("</B></TD><TD>")
          .append("<SELECT ID=searchEngine ONCHANGE=\"javascript:seNotice();\" NAME=searchEngine>");

      for(int i = 0; i < seTypes.length; i++)
      {
        page.append(Relations.selectOption(seTypes[i], seTypes[i], value));
      }
      page.append("</SELECT></TD></TR>");
    }

    value = instance.get("search.engine.portal");

    if(value != null)
    {
      // The stored value must be an integer. Parsing happens outside the try, so a non-numeric
      // value ends configPage and reaches the catch in process.
      int searchServerKey = Integer.parseInt(value);
      try
      {
        page.append("<TR><TD><B>")
            .append("<LABEL FOR=searchContentServer>")
            .append(translator.translate("Portal with Search Engine:"))
            .append("</LABEL>")
            .append("</B></TD><TD>")
            .append("<SELECT ID=searchContentServer NAME=searchContentServer>")
            .append(Relations.selectOption(0, translator.translate("None"), searchServerKey));

        List servers = ServerDbAdapter.getServers();
        Iterator i = servers.iterator();
        while (i.hasNext())
        {
          Server server = (Server)i.next();
          page.append(Relations.selectOption(server.getServerKey(),
              server.getServerRec().getName(), searchServerKey));
        }
        page.append("</SELECT></TD></TR>");
      }
      catch (PortalException e)
      {
        Log.log(e);
        // When the server list cannot be loaded, a hidden field carries the local server's key so
        // that a submit still posts a value.
        page.append("<INPUT TYPE=HIDDEN NAME=searchContentServer VALUE=\"")
            .append(Local.getServer().getServerKey()).append("\">");
      }
    }
    // The maintenance interval row is always shown, whatever value is stored.
    PortalHtmlHelper.textTableRow(page,
          translator.translate("Search Engine Maintenance Interval (minutes):"),
          "searchMaint",
          5,
          instance.get("search.engine.maintenance.interval"));

    page.append("</TABLE><P>")
        .append("<INPUT TYPE=\"SUBMIT\" NAME=\"Commit\" VALUE=\"")
        .append(translator.translate("Update Changes"))
        .append("\"> <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
        .append(translator.translate("Cancel"))
        .append("\" ONCLICK=\"history.back();\">\n")
        .append(" <INPUT TYPE=RESET VALUE=\"")
        .append(translator.translate("Reset"))
        .append("\">\n</FORM>");
  }

  private void setPage() throws IOException {
    instance.load();

    // The search values are read before any set() so they can be compared with the stored ones.
    String searchEngine = Misc.getParameter(req,"searchEngine");
    String searchContentServer = Misc.getParameter(req,"searchContentServer");
    String searchMaint = Misc.getParameter(req,"searchMaint");

    // A change counts only when a posted value is non-null and differs from the stored one. For
    // example, stored "Verity" and posted "Autonomy" set it to true, while a missing parameter
    // never does.
    boolean searchChanged = false;
    if ( (
          searchEngine != null
          && !searchEngine.equals(instance.get("search.engine"))
         )
         ||
         (
          searchContentServer != null
          && !searchContentServer.equals(instance.get("search.engine.portal"))
         )
         ||
         (
          searchMaint != null
          && !searchMaint.equals(instance.get("search.engine.maintenance.interval"))
         )
       )
    {
      searchChanged = true;
    }

    instance.set("support.email",
        Misc.getParameter(req,"supportEmail"), true);
    // Only the exact string "true" stores "1"; a missing or any other value stores "0".
    instance.set("enable.messages",
        "true".equals(Misc.getParameter(req,"enableMessages")) ? "1" : "0",
        true);
    instance.set("user.set.password",
        "true".equals(Misc.getParameter(req,"editPasswords")) ? "1" : "0", true);
    instance.set("user.timeout",
        Misc.getParameter(req,"sessionTimeout"), true);
    instance.set("post.session.key",
        "true".equals(Misc.getParameter(req,"postSession")) ? "1" : "0", true);
    instance.set("new.full.lib",
        "true".equals(Misc.getParameter(req,"autoValidateLibrary")) ? "1" : "0", true);
    // The form never renders autoValidateChannel, so the stored value is kept unless the field is sent.
    String autoValidateChannel = Misc.getParameter(req,"autoValidateChannel");
    if (autoValidateChannel != null)
    {
      instance.set("new.full.chan",
          "true".equals(autoValidateChannel) ? "1" : "0", true);
    }
    instance.set("plugin.url",
        Misc.getParameter(req,"pluginURL"), true);
    instance.set("plugin.classid",
        Misc.getParameter(req,"pluginClassId"), true);
    instance.set("plugin.html.codebase",
        Misc.getParameter(req,"pluginCodeBase"), true);
    instance.set("expire.content",
        "true".equals(Misc.getParameter(req,"expireContent")) ? "1" : "0", true);

    // The search values are written even when the parameter was absent.
    instance.set("search.engine", searchEngine, true);

    instance.set("search.engine.portal", searchContentServer, true);

    instance.set("search.engine.maintenance.interval", searchMaint, true);

    instance.set("session.cookie.name", Misc.getParameter(req,"sessionCookieName"), true);

    instance.set("session.cookie.domain", Misc.getParameter(req,"sessionCookieDomain"), true);

    try
    {
      // The settings are persisted first and then reloaded. The user message depends on
      // searchChanged, and a failure is shown with the exception's message.
      GlobalDbAdapter.save(instance);
      ProxyCommand.reloadGlobal();
      if (searchChanged)
      {
        uc.setMsg(new StringBuffer()
                              .append(translator.translate("Global configuration successfully updated."))
                              .append("<br>")
                              .append(translator.translate("Reboot Portal for search changes to take effect."))
                              .toString());
      }
      else
      {
        uc.setMsg(translator.translate("Global configuration successfully updated."));
      }
    }
    catch(Exception e)
    {
      Log.log(e);
      uc.setMsg(translator.translate("Error: {0}", new String[] {e.getMessage()}));
    }

    try
    {
      // Runs whether the save succeeded or not; a failure here is only logged.
      PortalDatabase.getInstance().announce();
    }
    catch(Exception e)
    {
      Log.log(e);
    }
  }
}
