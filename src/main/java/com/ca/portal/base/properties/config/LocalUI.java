/*
 * Admin page for the server's local properties. configPage renders the stored values as an HTML
 * form into the request's page buffer, and setPage writes the posted values back, applies several
 * of them at once to running state, and saves. For an edit request process calls setPage before
 * configPage, so the redisplayed form shows what was just saved. Both methods reload the Local
 * store first, and they share the request, user context, buffer and translator fields that process
 * sets on every call. The form field names in configPage are the parameter names setPage reads.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.base.util.XMLMailPoller;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocalUI implements PortalModule {
  private Translator translator = null;
  private HttpServletRequest req;
  private StringBuffer page;
  private UserContext uc;
  /**
   * Shared Local property store, obtained once in the constructor and reloaded from storage at the
   * start of both configPage and setPage.
   */
  private Local instance;

  public LocalUI() throws IOException {
    instance = Local.getInstance();
  }

  public void process(HttpServletRequest req, HttpServletResponse res,
                      PortalSession session, ServletContext context) throws PortalException {
    this.req = req;
    uc = session.getUserContext();
    page = (StringBuffer) req.getAttribute("buffer");
    translator = session.getTranslator();
    String[] commands = (String[]) req.getAttribute("commands");
    String action = commands[1];
    try {
      // Any other action only renders the form; an IOException from either step is logged and the
      // module returns normally.
      if (action.equalsIgnoreCase("edit")) {
        setPage();
      }
      configPage();
    }
    catch (IOException e) {
      Log.log(e);
    }
  }

  private void configPage() throws IOException {
    // Reloading first makes the form and the last-modified stamp reflect the persisted file,
    // including changes setPage has just saved.
    instance.load();
    // The header shows the store's last-modified time in LONG date and time style for the viewer's
    // locale, and the form posts back to Admin/Local/Edit with a hidden charset field.
    page.append("<FONT CLASS=title>").
        append(translator.translate("Local Properties")).
        append("</FONT>").
        append("<BR><FONT SIZE=-1>(").
        append(translator.translate("Last modified:")).
        append(" ").
        append(DateFormat.
               getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).
               format(new Date(instance.getLastModified()))).
        append(")</FONT>").
        append("<FORM ACTION=\"").
        append(PathUtility.getServletRootPath()).
        append("Admin/Local/Edit\" " +
               "METHOD=\"POST\">\n").
        append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale())).
        append("<TABLE>\n");
    // Each row's field name, such as authTitle or hostName, is the parameter setPage reads for the
    // same property, so a renamed field must be renamed there too.
    PortalHtmlHelper.textTableRow(page, translator.translate("Authentication Title:"),
                                  "authTitle", 40, instance.get("authentication.title"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Portal Host:"),
                                  "hostName", 40, instance.get("host.name"));
    PortalHtmlHelper.textTableRow(page,
                                  translator.translate("Portal Port: (requires updating servlet environment)"),
                                  "hostPort", 10, instance.get("host.port"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Portal Protocol:"),
                                  "protocolScheme", 10, instance.get("host.protocol.scheme"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Portal Host Locale:"),
                                  "locale", 10, instance.get("host.locale"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Portal Host RPC Port:"),
                                  "rpcPort", 10, instance.get("host.rpc.port"));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Portal Main Controller:"), "controller",
                                   MiscUtils.propertySetTrue(instance.get("main.controller")));
    PortalHtmlHelper.textTableRow(page, translator.translate("Email Host:"),
                                  "emailhost", 40, instance.get("email.host.name"));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Send Email on Startup:"),
                                   "startup_email",
                                   MiscUtils.propertySetTrue(instance.get("send.startup.email")));
    PortalHtmlHelper.textTableRow(page,
                                  translator.translate("Portal Install Directory (requires restart):"),
                                  "installDir", 40, instance.get("install.directory"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Host:"),
                                  "xmlMailHost", 40, instance.get("xml.mail.host"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Subject Line:"),
                                  "xmlMailSubjectLine", 40, instance.get("xml.mail.subject.line"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Response Address:"),
                                  "xmlMailResponseAddress", 40,
                                  instance.get("xml.mail.response.address"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Folder:"),
                                  "xmlMailFolder", 20, instance.get("xml.mail.folder"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Username:"),
                                  "xmlMailUserName", 20,
                                  instance.get("xml.mail.account.username"));
    PortalHtmlHelper.passwordTableRow(page, translator.translate("XML Mail Password:"),
                                      "xmlMailPassword", 20,
                                      instance.get("xml.mail.account.password"));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Encode XML Mail Password:"),
                                   "xmlMailPasswordEncoded",
                                   MiscUtils.propertySetTrue(instance.get(
        "xml.mail.account.password.encoded")));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML Mail Poll Interval (minutes):"),
                                  "xmlMailPollInterval", 10,
                                  instance.get("xml.mail.poll.interval.minutes"));
    PortalHtmlHelper.textTableRow(page, translator.translate("XML SAX Parser:"),
                                  "xmlSaxParser", 40,
                                  instance.get("xml.sax.parser"));
    // maskTableRow receives the stored mask, a class name and a list of excluded values; the
    // checked boxes come back as transactionLog and debugModule values, which setPage sums through
    // getDebugModFromRequest.
    int[] excludeTransactions = {
        3, 6};
    PortalHtmlHelper.maskTableRow(page, translator, translator.translate("Transactions to Log:"),
                                  "transactionLog", "com.ca.portal.base.record.TransLogRec",
                                  instance.get("transaction.log.mask"), excludeTransactions);
    int[] excludeModule = {
        2, 7};
    PortalHtmlHelper.maskTableRow(page, translator, translator.translate("Modules to Debug:"),
                                  "debugModule", "com.ca.portal.base.DebugMask",
                                  instance.get("debug.mask"), excludeModule);
    PortalHtmlHelper.textTableRow(page, translator.translate("Debug Level:"), "debugLevel", 10,
                                  instance.get("debug.level"));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Log Messages to Log File on Startup:"),
                                   "logFile", MiscUtils.propertySetTrue(instance.get("log.file")));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Proxy External Links Allowed:"), "proxy",
                                   MiscUtils.propertySetTrue(instance.get("allow.to.proxy.links")));
    PortalHtmlHelper.textTableRow(page, translator.translate("Authentication Implementation:"),
                                  "authClass", 30, instance.get("auth.impl"));
    PortalHtmlHelper.textTableRow(page, translator.translate("Login Implementation:"),
                                  "loginClass", 30, instance.get("login.impl"));
    PortalHtmlHelper.textTableRow(page, translator.translate("User Cleanup Implementation:"),
                                  "logoutClass", 30, instance.get("user.cleanup.impl"));
    PortalHtmlHelper.radioTableRow(page, translator,
                                   translator.translate("Delete Orphaned Shortcuts:"),
                                   "deleteShortcuts",
                                   MiscUtils.propertySetTrue(instance.get("delete.orphaned.shortcuts")));

    // Cancel only navigates back in the browser, and Reset restores the values rendered here.
    page.append("</TABLE><P>").
        append("<INPUT TYPE=SUBMIT NAME=\"Commit\" Value=\"").
        append(translator.translate("Update Changes")).
        append("\"> <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").
        append(translator.translate("Cancel")).
        append("\" ONCLICK=\"history.back();\">\n").
        append(" <INPUT TYPE=RESET VALUE=\"").
        append(translator.translate("Reset")).
        append("\">\n</FORM>");
  }

  private void setPage() throws IOException {
    // Reloading makes setIfChanged compare the posted values against the persisted ones rather
    // than values held from an earlier load.
    instance.load();
    // Host name, port and protocol are stored only when posted and different from the stored
    // value, and each such change sets a restart notice.
    boolean changed = setIfChanged("host.name", "hostName", false);
    if (changed) {
      uc.setMsg(translator.translate(
          "Changing the name of the host will not take effect until the server is restarted."));
      changed = false;
    }
    changed = setIfChanged("host.port", "hostPort", false);
    if (changed) {
      uc.setMsg(translator.translate(
          "Changing the port number of the host will not take effect until the server is restarted."));
      changed = false;
    }
    changed = setIfChanged("host.protocol.scheme", "protocolScheme", false);
    if (changed) {
      uc.setMsg(translator.translate(
          "Changing the protocol of the server will not take effect until the server is restarted."));
      changed = false;
    }
    // Any difference, including a locale never stored before, updates the stored value, Local's
    // locale (failures are only logged) and the translator default; a null parameter sets the
    // translator default to en_US.
    String locale = Misc.getParameter(req, "locale");
    String oldLocale = instance.get("host.locale");
    boolean changeLocale = (oldLocale == null || !oldLocale.equals(locale));
    if (changeLocale) {
      instance.set("host.locale", locale, true);
      try {
        Local.setLocale(locale);
      }
      catch (Exception e) {
        Log.log(e);
      }
      if (locale == null) {
        locale = "en_US";
      }
      TranslatorController.getInstance().setDefaultLocale(LocaleUtility.parseLocaleStr(locale));
    }
    // A new RPC port is written into this server's record and persisted, then GlobalData.init and
    // a ProxyCommand ping run. Any failure, including a non-numeric port, is reported as an RMI
    // restart error, while the new value stays in the store and is saved below.
    changed = setIfChanged("host.rpc.port", "rpcPort", false);
    if (changed) {
      try {
        Local.getServer().getServerRec().setRpcPort(Integer.parseInt(instance.get(
            "host.rpc.port")));
        ServerDbAdapter.setServer(Local.getServer());
        GlobalData.init(4, null);
        ProxyCommand.ping(TranslatorController.getInstance().getDefaultTranslator());
      }
      catch (Exception e) {
        uc.setMsg(translator.translate("Error when restarting RMI Server: {0}", new String[] {e.getMessage()}));
      }
      changed = false;
    }
    // The install directory defaults to the working directory and always ends in a slash, so
    // "/opt/portal" is stored as "/opt/portal/"; it is written only when that differs from the
    // stored value.
    String dummy = Misc.getParameter(req, "installDir");
    if (dummy == null) {
      dummy = System.getProperty("user.dir");
    }
    if (!dummy.endsWith("/")) {
      dummy += "/";
    }
    String oldVal = instance.get("install.directory");
    if (!dummy.equals(oldVal)) {
      instance.set("install.directory", dummy, true);
    }
    instance.set("authentication.title", Misc.getParameter(req, "authTitle"), true);

    boolean xmlChanged = false;
    dummy = instance.get("xml.mail.host");
    // The chained flag turns true once any mail field changes and stays true, because setIfChanged
    // returns its incoming flag when its own field is unchanged; for example, a new host followed
    // by an unchanged folder still yields true.
    xmlChanged = setIfChanged("xml.mail.host", "xmlMailHost", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.folder", "xmlMailFolder", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.account.username", "xmlMailUserName", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.account.password", "xmlMailPassword", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.poll.interval.minutes", "xmlMailPollInterval", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.subject.line", "xmlMailSubjectLine", xmlChanged);
    xmlChanged = setIfChanged("xml.mail.response.address", "xmlMailResponseAddress", xmlChanged);

    instance.set("xml.sax.parser", Misc.getParameter(req, "xmlSaxParser"), true);

    // The transaction mask takes effect in TransLogRecDbAdapter and the debug mask in GlobalData
    // immediately. Both are stored as decimal strings of the summed checkbox values.
    int logMask = getDebugModFromRequest(req.getParameterValues("transactionLog"));
    TransLogRecDbAdapter.setLogMask(logMask);
    instance.set("transaction.log.mask", "" + logMask, true);
    GlobalData.debugModule = getDebugModFromRequest(req.getParameterValues("debugModule"));
    instance.set("debug.mask", "" + GlobalData.debugModule, true);
    dummy = Misc.getParameter(req, "debugLevel");
    // A missing or non-numeric debug level becomes 0, and the normalized number is stored, so
    // "abc" is saved as "0".
    try {
      GlobalData.debugLevel = Integer.parseInt(dummy);
    }
    catch (NumberFormatException e) {
      GlobalData.debugLevel = 0;
    }
    instance.set("debug.level", String.valueOf(GlobalData.debugLevel), true);
    dummy = Misc.getParameter(req, "tempDir");
    if (dummy == null) {
      dummy = System.getProperty("user.dir");
    }

    // Yes/no settings are stored as "1" only when the parameter is exactly "true"; anything else,
    // including a missing parameter, stores "0".
    instance.set("log.file",
                 "true".equals(Misc.getParameter(req, "logFile")) ? "1" : "0", true);
    instance.set("allow.to.proxy.links",
                 "true".equals(Misc.getParameter(req, "proxy")) ? "1" : "0", true);
    instance.set("delete.orphaned.shortcuts",
                 "true".equals(Misc.getParameter(req, "deleteShortcuts")) ? "1" : "0", true);
    // The mail host is applied to GlobalData at once and also stored.
    GlobalData.setMailHost(Misc.getParameter(req, "emailhost"));
    instance.set("email.host.name", Misc.getParameter(req, "emailhost"), true);
    instance.set("send.startup.email",
                 "true".equals(Misc.getParameter(req, "startup_email")) ? "1" : "0", true);
    instance.set("xml.mail.account.password.encoded",
                 "true".equals(Misc.getParameter(req,
                                                 "xmlMailPasswordEncoded")) ? "1" : "0", true);
    instance.set("intelligence.server", Misc.getParameter(req, "iServer"), true);
    instance.set("intelligence.port", Misc.getParameter(req, "iPort"), true);
    instance.set("auth.impl", Misc.getParameter(req, "authClass"), true);
    instance.set("login.impl", Misc.getParameter(req, "loginClass"), true);
    instance.set("user.cleanup.impl", Misc.getParameter(req, "logoutClass"), true);
    // The old value is captured before overwriting so that a switch can be detected.
    // ProxyCommand.newMain runs only on a change to "1", such as "0" to checked, and not on a
    // change to "0".
    oldVal = instance.get("main.controller");
    instance.set("main.controller",
                 "true".equals(Misc.getParameter(req, "controller")) ? "1" : "0", true);
    if (!instance.get("main.controller").equals(oldVal)) {
      if (instance.get("main.controller").equals("1")) {
        ProxyCommand.newMain();
      }
    }
    // Everything set above is persisted in one save; on failure the IOException message is shown
    // instead of the success text.
    try {
      instance.save();
      uc.setMsg(translator.translate("Local configuration successfully updated."));
    }
    catch (IOException f) {
      uc.setMsg(f.getMessage());
    }
    // The poller is set up again only when a mail field changed, after the save, using the stored
    // poll interval in minutes.
    if (xmlChanged) {
      try {
        // A non-numeric poll interval throws NumberFormatException, which is reported like a
        // setup error.
        XMLMailPoller.setup(Integer.parseInt(instance.get("xml.mail.poll.interval.minutes")));
      }
      catch (PortalException pe) {
        uc.setMsg(translator.translate("Error starting the XML Mail Poller: {0}", new String[] {pe.getMessage()}));
      }
      catch (NumberFormatException nfe) {
        uc.setMsg(translator.translate("Error starting the XML Mail Poller: {0}", new String[] {nfe.getMessage()}));
      }
    }
  }

  /**
   * Sums the posted values into one mask, treating each as a bit value, so {"1","4"} gives 5.
   * Non-numeric entries are logged and skipped, and a null array (no boxes checked) gives 0.
   */
  private int getDebugModFromRequest(String[] values) {
    int debugmask = 0;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        try {
          int debugBit = Integer.parseInt(values[i]);
          debugmask += debugBit;
        }
        catch (Exception e) {
          Log.log(e);
        }
      }
      return debugmask;
    }
    return debugmask;
  }

  /**
   * Stores the posted value when it is present and differs from the stored one, and returns true.
   * Otherwise it returns retBool, so callers can chain calls to learn whether any field changed. A
   * missing parameter never clears a stored value, and passing false gives just this field's
   * result.
   */
  private boolean setIfChanged(String prop, String param, boolean retBool) {
    String value = Misc.getParameter(req, param);
    String oldVal = instance.get(prop);
    if (value != null && !value.equals(oldVal)) {
      instance.set(prop, value, true);
      return true;
    }
    if (!retBool) {
      return false;
    }
    return true;
  }

}
