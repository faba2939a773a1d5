/*
 * Emits an APPLET tag for the admin transactions applet into the page buffer and hands the
 * finished page to GlobalData.doApplet. process splits commands[0] into the applet class, an
 * optional archive and any module class names, keeps them in fields, and then calls setPage to
 * read them. The tag parameters carry the session id, RPC port, debug level, protocol scheme,
 * locale, the three "new.full.*" flags also used by AdminOperations.createNewUser, the database
 * text limit, the plugin URL, an optional registry host and numbered module classes. Values taken
 * from the command pass through encodeAttribute before entering an attribute.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Applet implements PortalModule {
    private Translator tr;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private StringBuffer page;
    private PortalSession portalSession;
    private String appletName;
    /**
     * Stays null when the command has no module tokens, and setPage then emits no module
     * parameters.
     */
    private ArrayList modules;
    private String archiveName;
    private String params;

    public void process(HttpServletRequest req, HttpServletResponse res,
                    PortalSession session, ServletContext context) throws PortalException {
        this.req = req;
        this.res = res;
        portalSession = session;

        page = (StringBuffer) req.getAttribute("buffer");
        tr = session.getTranslator();

        String[] commands = (String[]) req.getAttribute("commands");
        /*
         * commands[0] holds space separated tokens:
         * "AppletName [archive] [module ...]"
         */
        params = commands[0];

        // Spaces are the only delimiter and are not returned as tokens. A blank commands[0] makes
        // the first nextToken throw NoSuchElementException.
        StringTokenizer work = new StringTokenizer(params, " ", false);
        // For "Trans tx.jar A B" this gives appletName "Trans", archiveName "tx.jar" and modules
        // [A, B].
        appletName = work.nextToken();
        // Match the second token as the archive name.
        if (work.hasMoreTokens())
            archiveName = work.nextToken();
        // Any remaining tokens are applet module class names
        while (work.hasMoreTokens()) {
            if (modules == null)
                modules = new ArrayList();
            modules.add(work.nextToken());
        }
        setPage();
    }

    public void setPage() throws PortalException {
        // The CODE value's closing quote is the first character of the CODEBASE chunk. CODEBASE
        // points at java/admin under the media root.
        page
                        .append("<APPLET CODE=\"")
                        .append(encodeAttribute(appletName))
                        .append(
                                        new StringBuffer()
                                                        .append(
                                                                        "\" CODEBASE=\"")
                                                        .append(PathUtility.getMediaRootPath())
                                                        .append("java/admin\"")
                                                        .toString());

        // Specify the archive (jar)
        if (archiveName != null)
            page.append(" ARCHIVE=\"").append(encodeAttribute(archiveName));

        // The leading quote closes whichever attribute was opened last. Each boolean property is
        // written as the literal "true" or "false", following MiscUtils.propertySetTrue.
        page.append("\" ALT=\"").append(tr.translate("Transaction_Applet"))
                        .append(
                                        "\" WIDTH=\"95%\" HEIGHT=\"95%\" ALIGN=\"BASELINE\">\n")
                        .append("<PARAM NAME=\"sessionId\" VALUE=\"").append(
                                        portalSession.getId()).append("\">\n")
                        .append("<PARAM NAME=\"registryPort\" VALUE=\"")
                        .append(
                                        Integer.toString(Local.getServer()
                                                        .getServerRec()
                                                        .getRpcPort())).append(
                                        "\">\n")
                        .append("<PARAM NAME=\"debugLevel\" VALUE=\"").append(
                                        Integer.toString(GlobalData.debugLevel))
                        .append("\">\n")
                        .append("<PARAM NAME=\"PROTOCOL\" VALUE=\"").append(
                                        Local.getInstance().get(
                                                        "host.protocol.scheme"))
                        .append("\">\n")
                        .append("<PARAM NAME=\"userLang\" VALUE=\"").append(
                                        portalSession.getLocaleStr()).append(
                                        "\">\n").append(
                                        "<PARAM NAME=\"autoValidateLibrary\" VALUE=\"")
                        .append(
                                        MiscUtils
                                                        .propertySetTrue(Global
                                                                        .getInstance()
                                                                        .get(
                                                                                        "new.full.lib"))
                                                        ? "true" : "false")
                        .append("\">\n").append(
                                        "<PARAM NAME=\"autoValidateChannel\" VALUE=\"")
                        .append(
                                        MiscUtils
                                                        .propertySetTrue(Global
                                                                        .getInstance()
                                                                        .get(
                                                                                        "new.full.chan"))
                                                        ? "true" : "false")
                        .append("\">\n").append(
                                        "<PARAM NAME=\"autoValidateMessenger\" VALUE=\"")
                        .append(
                                        MiscUtils
                                                        .propertySetTrue(Global
                                                                        .getInstance()
                                                                        .get(
                                                                                        "new.full.mess"))
                                                        ? "true" : "false")
                        .append("\">\n").append(
                                        "<PARAM NAME=\"dbmaxTextLen\" VALUE=\"")
                        .append(
                                        Integer
                                                        .toString(PortalDatabase
                                                                        .getDatabaseMaxTextLength()))
                        .append("\">\n").append(
                                        "<PARAM NAME=\"pluginlocation\" VALUE=\"")
                        .append(Global.getInstance().get("plugin.url")).append(
                                        "\">\n");

        // Additional hostname information
        String rpcHost = Local.getInstance().get("host.rpc.servername");
        // only set the host parameter if there is a value to set
        if (rpcHost != null && rpcHost.trim().length() > 0)
            page.append("<PARAM NAME=\"registryHost\" VALUE=\"").append(
                            rpcHost).append("\">\n");

        // List out any additional applet modules the page may have
        if (modules != null) {
            // The count tells the applet how many numbered parameters follow. Two modules give
            // numModules 2, then module0Class and module1Class.
            page.append("<PARAM NAME=\"numModules\" VALUE=\"").append(
                            modules.size()).append("\">\n");
            int ctr = 0;
            for (Iterator i = modules.iterator(); i.hasNext();) {
                // The counter starts at 0 and increases once per module, in the order the tokens
                // appeared.
                page.append("<PARAM NAME=\"").append("module").append(ctr++)
                                .append("Class").append("\" VALUE=\"").append(
                                                encodeAttribute((String) i.next())).append(
                                                "\">\n");
            }
        }
        // End of parameters for applet specified modules

        // Finish off the applet area
        page.append("</APPLET>\n");

        // The whole buffer is passed on, including anything that was already in it before the
        // applet tag, together with a translated page title.
        GlobalData.doApplet(res, page.toString(), portalSession, tr
                        .translate("Transactions Applet"));
    }

    /**
     * Replaces &, <, >, double quote and single quote with character entities so the value cannot
     * end a quoted attribute early. For example, a"b becomes a&quot;b. A null value returns null,
     * and other characters are copied unchanged.
     */
    private static String encodeAttribute(String value) {
        if (value == null)
            return null;
        // The capacity is the input length, and the buffer grows when entities make the output
        // longer.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
