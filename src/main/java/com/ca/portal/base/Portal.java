/*
 * Front-controller servlet for the portal. init runs one-time startup: paths, translators,
 * pluggable services, database adapter registration, temp cleanup and optional file logging.
 * service then routes each request, by URI suffix or first path segment, to a handler module. The
 * static flags initialized, started, suspend and expired are shared by all instances and gate
 * every request; during startup or suspension clients get a page that refreshes every five
 * seconds. Credentials come from a session, a SESSION parameter, a signed cookie, Basic
 * authentication or form fields. A successful login is not processed directly: it is answered with
 * a redirect or an error page, so the next request carries the session cookie.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.custom.PortalListener;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.dbadapter.ConveraDbAdapter;
import com.ca.portal.base.dbadapter.CounterRecDbAdapter;
import com.ca.portal.base.dbadapter.DefaultWorkplaceDbAdapter;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.DocumentGroupsRecDbAdapter;
import com.ca.portal.base.dbadapter.DocumentRecDbAdapter;
import com.ca.portal.base.dbadapter.GlobalDbAdapter;
import com.ca.portal.base.dbadapter.GroupRecDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesConfigDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.PublisherRecDbAdapter;
import com.ca.portal.base.dbadapter.RegistrationDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.ServerRecDbAdapter;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.TaskRecDbAdapter;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.UserRecDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.explorer.CacheHomeFoldersTask;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Custom;
import com.ca.portal.base.properties.Environment;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Localization;
import com.ca.portal.base.properties.Paths;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.repository.RepositoryService;
import com.ca.portal.base.rpcserver.RpcServerImpl;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.SpiderManager;
import com.ca.portal.base.search.SpiderService;
import com.ca.portal.base.security.SecurityChecker;
import com.ca.portal.base.session.InvalidateSessionTask;
import com.ca.portal.base.soap.SOAPHandler;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.LogFileThread;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PasswordHandler;
import com.ca.portal.base.util.RegistrationException;
import com.ca.portal.base.util.Version;
import com.ca.portal.base.util.XMLHandler;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.resources.util.Base64;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.SignatureEncryption;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.BinaryIO;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Portal servlet, extends <code>HttpServlet</code>
 *
 */
public class Portal extends HttpServlet {

    private static final boolean DEBUG = false;

    /**
     * Name of the request parameter that carries console commands. Values starting with startup
     * only mark a post-login redirect; any other value is handed to performEscmd.
     */
    public static final String COMMAND = "escmd";
    /**
     * Static, so only the first successful init per class loader runs initPortal and adapter
     * registration. It is set only after PostInstallProcessor has run.
     */
    public static boolean initialized = false;
    /**
     * While true, service answers every request with a self-refreshing wait page instead of
     * processing it. It is raised during the startup block in init and by shutdown and restart.
     */
    public static boolean suspend = false;
    /**
     * Becomes true once the startup block in init has finished. service uses it to choose between
     * the startup text and the suspended text on the wait page.
     */
    public static boolean started = false;
    /**
     * Current target of System.out and System.err. It equals SYSTEM_OUT unless setErrFile(true)
     * has redirected output to a log file, and the log escmd uses that comparison to decide which
     * way to toggle.
     */
    public static PrintStream errLog = System.out;
    /**
     * Original console streams, captured at class load so setErrFile(false) can restore them after
     * file logging.
     */
    private static final PrintStream SYSTEM_OUT = System.out;
    private static final PrintStream SYSTEM_ERR = System.err;
    /**
     * Set by checkExpired when the expiry date has passed. From then on service answers every
     * request with only expireMessage.
     */
    private static boolean expired = false;

    private static final String COPYRIGHT_YEAR = "2003";

    /**
     * Translator for the server language, built in init and also used by the static helpers for
     * startup console and log text.
     */
    private static Translator translator = null;

    /**
     * Banner text assembled in init and printed to the console by the startup block.
     */
    private static String crInfo = null;

    /**
     * Expiry notice, covering either a date already passed or one still ahead. init prints it, and
     * service shows it when expired is true.
     */
    private static String expireMessage = "";

    /**
     * Frame that topRedirect navigates. _top means the whole window, and the startup.reload.target
     * property overrides it in initPortal.
     */
    private static String redirectTarget = "_top";

    /**
     * Handler modules created on every init call and reused by all requests routed to them. This
     * differs from the modules that service creates per request.
     */
    private ProxyModule proxyModule = null;
    private UserInformationModule userInfoModule = null;
    private RegistrationModule registrationModule = null;
    private WorkplaceModule workplaceModule = null;
    private SearchModule searchModule = null;
    private ExplorerModule explorerModule = null;
    private HelpModule helpModule = null;
    private SystemMessageModule systemMessageModule = null;
    private ServeModule serveModule = null;

    /**
     * Startup, shutdown and restart hooks taken from the Custom properties. The value is null when
     * none is configured, and reloadCustom replaces it.
     */
    private static PortalListener listener = null;

    /**
     * Thread started together with file logging and stopped when logging is switched back to the
     * console.
     */
    private static LogFileThread logThread = null;

    /**
     * Servlet initialization code, invokes initialization methods
     * 
     * @param config ServletConfig
     * @exception ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // A portal.dir init parameter wins over the system property of the same name. In both
        // cases portal.prop.dir is built by plain concatenation, so the directory must end with a
        // separator; for example, base/ gives base/properties/.
        String portaldir = config.getInitParameter("portal.dir");
        if (portaldir != null && portaldir.trim().length() > 0) {
            System.setProperty("portal.dir", portaldir);
            System.setProperty("portal.prop.dir", portaldir + "properties/");
        }
        else {
            portaldir = System.getProperty("portal.dir");
            if (portaldir != null && portaldir.trim().length() > 0) {
                System.setProperty("portal.prop.dir", portaldir + "properties/");
            }
        }
        // Path roots are set first because the URL matching in service and many redirects build on
        // PathUtility.getServletRootPath.
        initializePathUtility();

        // The translator base location and default locale must be set before
        // getTranslatorForLocale is asked for the server translator further down.
        TranslatorController.getInstance().setBaseResourceLocation(
                Localization.getInstance().get("localization.resource.dir"));
        TranslatorController.getInstance().setDefaultLocale(
            LocaleUtility.parseLocaleStr(
                LicensedLanguageController.getLicensedServerLanguage()));

        listener = Custom.getInstance().getPortalListener();

        // Modules are rebuilt on every init call, even when the static initialized flag skips the
        // rest of the one-time setup.
        proxyModule = new ProxyModule();
        userInfoModule = new UserInformationModule();
        registrationModule = new RegistrationModule();
        workplaceModule = new WorkplaceModule();
        searchModule = new SearchModule();
        explorerModule = new ExplorerModule();
        helpModule = new HelpModule();
        systemMessageModule = new SystemMessageModule();
        serveModule = new ServeModule();

        translator = TranslatorController.getInstance().getTranslatorForLocale(
            LocaleUtility.parseLocaleStr(
                LicensedLanguageController.getLicensedServerLanguage()));

        // The banner is translated into the licensed server language. Each fragment is a separate
        // translation key, so changing the wording needs matching resource entries.
        crInfo = new StringBuffer()
            .append(translator.translate("\n{0}, v{1}\n", new String[] {GlobalData.PRODUCT_NAME, "4.51" }))
            .append(translator.translate("Copyright {0}, Computer Associates International, Inc.\n\n", new String[] {COPYRIGHT_YEAR}))
            .append(translator.translate("Restricted Rights Legend: Use, duplication, or disclosure of the\n"))
            .append(translator.translate("Deliverables by the Government is subject to restrictions as set\n"))
            .append(translator.translate("forth in the Commercial Computer Software Restricted Rights clause\n"))
            .append(translator.translate("at FAR 52.227-19(c) and a license agreement with Computer\n"))
            .append(translator.translate("Associates International, Inc.\n")).toString();

        // checkExpired fills expireMessage both for a past and for a future expiry date. A warning
        // is therefore printed even while the portal still runs.
        if (expireMessage != null && expireMessage.trim().length() > 0) {
            System.out.println("\n\n" + expireMessage + "\n\n");
        }

        // A servlet instance initialised after expiry has been detected skips all remaining setup.
        // service then only ever returns the expiry message.
        if (expired) {
            return;
        }

        // One-time setup guarded by the static flag. It installs pluggable services, posts a
        // message when the server language is unlicensed, and sets the character encoding used by
        // localization and Base64. It then runs post-install processing, registers database
        // adapters and resets the start date and hit counters.
        if (!initialized) {
            initPortal();
            boolean isLicensed = LicensedLanguageController.isServerLanguageLicensed();
            if (!isLicensed) {
                GlobalData.addToSystemMessage(LicensedLanguageController.getErrorMessage());
            }
            Version.writeVersion();

            String serverEncoding = EncodingManager.getEncodingFromLocaleString(
                LicensedLanguageController.getLicensedServerLanguage());
            LocalizationUtility.setEncoding(serverEncoding);
            Base64.setEncoding(serverEncoding);
            PostInstallProcessor.process();
            initialized = true;
            GlobalData.setSupportOfOpenConnections();
            initDbAdapters();
            suspend = false;
            started = false;
            GlobalData.servletContext = config.getServletContext();
            GlobalData.startDate = new Date();
            GlobalData.totalHits = 0L;
            GlobalData.documentsServed = 0L;
            GlobalData.cpr = 0;
            if (listener != null) {
                listener.startup();
            }
        }
        // The startup work runs with suspend raised, so requests arriving meanwhile are shown the
        // startup wait page. started is set before suspend is cleared.
        if (!started) {
            suspend = true;
            synchronized (this) {
                PrintWriter systemout = null;
                // When show.western.european.console.chars is true, the banner is written through
                // the Cp437 code page. If the platform lacks that encoding, the plain console
                // writer is used.
                if( "true".equals(Local.getInstance().get("show.western.european.console.chars")) ) {
                    try {
                        systemout = new PrintWriter(new OutputStreamWriter(System.out, "Cp437"), true);
                    } catch (UnsupportedEncodingException uee) {
                        systemout = new PrintWriter(System.out, true);
                    }
                }
                else {
                    systemout = new PrintWriter(System.out, true);
                }
                systemout.println(crInfo);

                buildSpiderTempDir();
                // BIT_ALL runs the full global initialisation. The admin rebind_rmi command reruns
                // it with BIT_RMI only.
                GlobalData.init(DefaultPortalConstants.BIT_ALL, new Boolean(true));

                // log.file redirects both console streams into a per-day file under
                // portal.dir/logs, before the cleanup, folder caching and spider selection steps
                // run.
                if ( MiscUtils.propertySetTrue(Local.getInstance().get("log.file")) ) {
                    setErrFile(true);
                }

                cleanUpTempFiles();

                cleanSystemMessageFile();

                cacheUserHomeFolders();

                setSpiderImplementation();
            }
            started = true;
            suspend = false;
        }

    }

    private void initPortal() {
        // Expiry is checked first. Then the redirect frame is chosen, environment variables are
        // set up, and a class loader is prepared for portal.dir classes/ and lib/. Last, the
        // repository and discussion implementations named in the Local properties are installed.
        checkExpired();

        String target = Local.getInstance().get("startup.reload.target");
        if (target != null && target.trim().length() > 0) {
            redirectTarget = Local.getInstance().get("startup.reload.target");
        }

        Environment.initializeEnvironmentVariables();

        String classesdir = System.getProperty("portal.dir") + "classes/";
        String jarsdir = System.getProperty("portal.dir") + "lib/";
        try {
            ClassLoader cl = getClass().getClassLoader();
            ClassLoaderManager.init(classesdir, jarsdir, cl);
        } catch (Exception e) {
            Log.log(e);
        }

        // The named class is instantiated through its no-argument constructor. If that fails, the
        // error is logged and null is still registered under DEFAULT_REPOSITORY, the key that
        // transfer later looks up. When the property is absent nothing is registered.
        String repositoryImpl = Local.getInstance().get("repository.service.impl");
        if (repositoryImpl != null) {
            RepositoryService service = null;
            try {
                service = (RepositoryService) Class.forName(repositoryImpl).newInstance();
            } catch (Exception e) {
                Log.log(e);
            }
            RepositoryManager.addRepositoryService("DEFAULT_REPOSITORY",service);
        }

        // Same pattern for discussions. The discussion command in service fetches DEFAULT_IMPL, so
        // a failed load leaves a null module, and that command then falls back to loading a module
        // class by name.
        String discussionImpl = Local.getInstance().get("discussion.service.impl");
        if (discussionImpl != null) {
            PortalModule discussionService = null;
            try {
                discussionService = (PortalModule) Class.forName(discussionImpl).newInstance();
            } catch (Exception e) {
                Log.log(e);
            }
            DiscussionManager.addDiscussionService("DEFAULT_IMPL",discussionService);
        }

    }

    private void initializePathUtility() {
        // Applies each root path configured in the Paths properties. A missing or blank value
        // leaves PathUtility's current setting untouched.
        String jspPath = Paths.getInstance().get("jsp.root.path");
        if (jspPath != null && jspPath.trim().length() > 0) {
            PathUtility.setJSPRootPath(jspPath);
        }

        String servletRootPath = Paths.getInstance().get("servlet.root.path");
        if (servletRootPath != null && servletRootPath.trim().length() > 0) {
            PathUtility.setServletRootPath(servletRootPath);
        }

        String javascriptRootPath = Paths.getInstance().get("javascript.root.path");
        if (javascriptRootPath != null && javascriptRootPath.trim().length() > 0) {
            PathUtility.setJavaScriptRootPath(javascriptRootPath);
        }

        String mediaRootPath = Paths.getInstance().get("media.root.path");
        if (mediaRootPath != null && mediaRootPath.trim().length() > 0) {
            PathUtility.setMediaRootPath(mediaRootPath);
        }

        String templateRootPath = Paths.getInstance().get("template.root.path");
        if (templateRootPath != null && templateRootPath.trim().length() > 0) {
            PathUtility.setTemplatesRootPath(templateRootPath);
        }

        String wirelessRootPath = Paths.getInstance().get("wireless.root.path");
        if (wirelessRootPath != null && wirelessRootPath.trim().length() > 0) {
            PathUtility.setWirelessRootPath(wirelessRootPath);
        }

        String mobileContext = Paths.getInstance().get("mobile.context");
        if (mobileContext != null && mobileContext.trim().length() > 0) {
            PathUtility.setMobileContext(mobileContext);
        }
    }

    /**
     * Register PreparedStatement creation interfaces with database adapters
     */
    private void initDbAdapters(){
        // Each adapter's connection preparer is handed to PreparedConnectionPool from this fixed
        // list, so a new adapter must be added here to get one. The method runs once, inside the
        // initialized guard, after setSupportOfOpenConnections.
        PreparedConnectionPool.registerConnectionPreparer(
            DefaultWorkplaceDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            DocumentDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            DocumentGroupsRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            DocumentRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            GroupRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            ObjectRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            PreferencesConfigDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            PreferencesRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            PublisherRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            RelationshipRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            ServerRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            SessionDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            TaskRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            TemplateDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            TransLogRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            UserRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            UserDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            WorkplaceDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            GlobalDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            DiscussionDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            ConveraDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            CounterRecDbAdapter.getConnectionPreparer());
        PreparedConnectionPool.registerConnectionPreparer(
            RegistrationDbAdapter.getConnectionPreparer());
    }

    /**
     * Processes request and response pair
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @exception ServletException
     * @exception IOException
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Once expired, every request gets only the expiry notice, before counters, sessions or
        // routing are touched.
        if (expired) {
            response.getWriter().println("<HTML><B>" + expireMessage + "</B></HTML>");
            return;
        }

        try {
            // Normal processing. The else branch at the end of this method serves the wait page
            // while suspended.
            if (!suspend) {
                GlobalData.totalHits++;
                // Per-request translator for the browser's licensed language. It shadows the
                // static server translator for the rest of this method.
                Translator translator = TranslatorController.getInstance().getTranslatorForLocale(
                    LocaleUtility.parseLocaleStr(
                        LicensedLanguageController.getLicensedLanguage(request)));

                String requestURL = request.getRequestURI();

                // XML API, SOAP and transfer requests are matched by lowercased URI suffix and
                // handled before any session lookup. The XML API also answers on a second fixed
                // suffix and is gated by SecurityChecker.
                if (requestURL.toLowerCase().endsWith(PathUtility.getServletRootPath() + "xml-api") ||
                    requestURL.toLowerCase().endsWith("eureka/xml-api")) {
                    if (isXMLPermitted(request)) {
                        new XMLHandler(request, response);
                    }
                    else {
                        Log.log("Denied IP: " + request.getRemoteAddr() + ", HOST: " + request.getRemoteHost() + " access to XML API") ;
                    }
                    return;
                }
                else if (requestURL.toLowerCase().endsWith(PathUtility.getServletRootPath() + "soap")) {
                    SOAPHandler soapHandler = new SOAPHandler();
                    soapHandler.processRequest(request,response);
                    return;
                }
                else if (requestURL.toLowerCase().endsWith(PathUtility.getServletRootPath() + "transfer")) {
                    // Exceptions from transfer, including a non-numeric id or an unknown user, are
                    // only logged. The client gets whatever was written so far.
                    try {
                        transfer(request,response);
                    }
                    catch (Exception e) {
                        Log.log(e);
                    }
                    return;
                }

                PortalSession session = null;
                // A failure in getValidatedSession leaves session null, which sends the request
                // through the login handling below.
                try {
                    session = SessionManager.getValidatedSession(request, response);
                } catch (Exception e) {
                    Log.log("Denied IP: " + request.getRemoteAddr() + ", HOST: " + request.getRemoteHost() + " due to invalid session.");
                }

                // Every admin request re-checks the license. Any non-zero status puts the
                // validator's message into the admin system message.
                if (session != null && session.getUser() != null && session.getUser().isAdmin()) {
                    LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
                    int status = validator.checkLicense();
                    if (status != 0) {
                        GlobalData.setAdminSystemMessage(validator.getMessage(translator));
                    }
                }

                // Proxy requests are matched by raw URI prefix rather than lowercased suffix, and
                // they may run without a session; the module then receives null.
                if( request.getRequestURI().startsWith(PathUtility.getServletRootPath()+"proxy/")) {
                    try {
                        proxyModule.process(request, response, session, getServletContext());
                    } catch (Exception e) {
                        Log.log(e);
                    }
                    return;
                }
                // A window opened with ONINVALID=close that has lost its session just closes
                // itself. If writing that page fails, processing continues.
                if ("close".equals(request.getParameter("ONINVALID")) && session == null) {
                    try {
                        String html = "<HTML><BODY><SCRIPT Language=\"Javascript\">window.close()</SCRIPT></BODY></HTML>";
                        response.setContentType("text/html");
                        PrintWriter out = new PrintWriter(response.getOutputStream());
                        out.print(html);
                        out.close();
                        return;
                    } catch (Exception e) {
                        // nothing - whatever goes wrong with the above just let it fail
                    }
                }

              String escmd = Misc.getParameter(request, COMMAND);
              boolean kickStart = false;
              // escmd=startup only marks a kick-start, which may bring up the frameset. Any other
              // command runs immediately and is then cleared, so the post-login code below does
              // not act on it.
              if (escmd != null) {
                if (escmd.toLowerCase().startsWith("startup")) {
                    kickStart = true;
                }
                else {
                    performEscmd(escmd, request, response, session);
                    escmd = null;
                }
              }

              // Defaults used when the URI names no command: the workplace is shown.
              String sessionStr = null;
              String cmd = "workplace";
              String param1 = "";

              String[] params = ServletRequestUtility.getURIParameters(request);
              boolean skipAuthUserPass = false;
              // No valid session yet. The code tries a SESSION parameter, then URI commands that
              // work without login, then credentials.
              if (session == null) {
                request.setAttribute("TRANSLATOR_ID",translator);
                String user = null;
                String pass = null;

                // When session.disabled.on.url is true, a SESSION parameter is ignored, and only
                // cookies or credentials can authenticate.
                if (!sessionDisabledOnUrl()) {
                    sessionStr = Misc.getParameter(request, "SESSION");
                }

                // Anything from the first slash on is dropped; for example, SESSION=abc/workplace
                // looks up abc. A known id is also issued as a cookie, and credential checks are
                // skipped.
                if (sessionStr != null) {
                  if (sessionStr.indexOf("/") != -1) {
                    sessionStr = sessionStr.substring(0, sessionStr.indexOf("/"));
                  }

                  session = SessionManager.getSession(sessionStr);

                  if (GlobalData.debugLevel > 0) {
                     Log.log(new StringBuffer("Portal.service()1:session=").append(sessionStr).append(":").append(session).toString());
                  }

                  if (session != null) {
                    SessionManager.addSessionCookie(sessionStr, response);
                    skipAuthUserPass = true;
                  }
                }
                else {
                  // The first URI segment is the command and the second is its parameter. When a
                  // SESSION parameter was given, both stay at their defaults.
                  if (params.length > 0 && params[0].trim().length() > 0) {
                    cmd = params[0];
                  }
                  else {
                    cmd = "workplace";
                    kickStart = true;
                  }
                  if (params.length > 1) {
                    param1 = params[1];
                  }
                  // The password command is served only when SHOW_PASSWORDS_IN_API allows it.
                  if ("password".equalsIgnoreCase(cmd) && GlobalData.SHOW_PASSWORDS_IN_API) {
                    PasswordHandler.handlePassword(request, response, translator);
                    return;
                  }
                  // login with neither PORTAL_UN nor PORTAL_PW shows the login page. With either
                  // present, the credentials are taken from these two fields.
                  if ("login".equalsIgnoreCase(cmd)) {
                    request.setAttribute("loginrequest","true");
                    user = Misc.getParameter(request, "PORTAL_UN");
                    pass = Misc.getParameter(request, "PORTAL_PW");
                    if (user == null && pass == null) {
                      Local.getInstance().getLoginHandler().handleLogin(request, response);
                      return;
                    }
                  }
                  // api authenticates with UN and PW on each call and runs ApiModule without a
                  // session. When both are given, the request ends here whether or not the user
                  // was authorized; otherwise it falls through to the normal credential checks.
                  if (cmd.equalsIgnoreCase("api")) {
                    user = Misc.getParameter(request, "UN");
                    pass = Misc.getParameter(request, "PW");

                    if (user != null && pass != null) {
                      if (PortalDatabase.getInstance().isUserAuthorized(user, pass, response) != null) {
                        PortalModule mod = new ApiModule();
                        try {
                          mod.process(request, response, null, getServletContext());
                        } catch (PortalException e) {
                          Log.log(e);
                        }
                      }
                      return;
                    }
                  }
                }

                // Credential sources are tried in order: the portalAuth cookie, then the
                // Authorization header, then the PORTAL_UN and PORTAL_PW parameters.
                if (!skipAuthUserPass) {
                    String fromCookie = getCookieValue(request,"portalAuth");
                    boolean gotCookie = false;
                    // A cookie value of void marks a logged-out state, and
                    // remember.me.cookie=false disables cookie logins entirely. A usable cookie is
                    // re-issued at once, which restarts its lifetime.
                    if (fromCookie != null && !fromCookie.equals("void")  && !("false").equals(Local.getInstance().get("remember.me.cookie"))) { //try to login via a cookie
                        makePortalAuthCookie(response, fromCookie);
                        // The value is the Base64 user name, a colon and a signature. The
                        // signature is checked against the stored password, plus the client
                        // address when sessions are bound to addresses; on success the stored
                        // password becomes pass. gotCookie is set whenever the colon is present,
                        // even if verification fails, so the header and form fields are then not
                        // consulted.
                        int i = fromCookie.indexOf(":");
                        if( i != -1 ) {
                            user = Base64.decode(fromCookie.substring(0,i));
                            String signature = fromCookie.substring(i+1);
                            pass = null;
                            try {
                                ObjectRec obRec = ObjectRecDbAdapter.getObject(user, ObjectRec.TYPE_USER);
                                String[] sigParams;
                                if (SecurityChecker.getInstance().bindSessionsToIpAddresses()) {
                                    sigParams = new String[]{ obRec.getPassword(), request.getRemoteAddr() };
                                }
                                else {
                                    sigParams = new String[]{ obRec.getPassword() };
                                }
                                if (obRec.getPassword() == null || !SignatureEncryption.verify(signature, sigParams, GlobalData.installDir + "cookie.pub")) {
                                  //Just skip if they try to log in using a fake cookie.
                                }
                                else {
                                  pass = obRec.getPassword();
                                }
                            }
                            catch (Exception ignoreme) {}

                            gotCookie = true;
                        }
                    }
                    if ( !gotCookie ) { // else try HTTP authentication
                        String auth = request.getHeader("Authorization");
                        if( auth == null ) {
                            // try USER & PASS params
                            user = Misc.getParameter(request, "PORTAL_UN");
                            pass = Misc.getParameter(request, "PORTAL_PW");
                        }
                        else {
                            // The first six characters, the Basic scheme name and its space, are
                            // cut off. The decoded text is split at its first colon, so a colon
                            // inside the password is kept.
                            auth = auth.substring(6).trim();
                            String loginInfo = Misc.decode(auth);
                            int i = loginInfo.indexOf(":");
                            if( i != -1 ) {
                                user = loginInfo.substring(0,i);
                                pass = loginInfo.substring(i+1);
                            }
                        }
                    }
                }
                // Reached with credentials from any source. The code checks the concurrent-user
                // license for non-admins, optionally issues a remember-me cookie, then creates the
                // session and redirects.
                if (user != null && pass != null) {
                    User attemptUser = null;
                    try {
                        attemptUser = UserDbAdapter.getUser(user);
                    } catch (PortalException e) {
                        Log.log(e);
                    }
                    if (attemptUser != null && !attemptUser.isAdmin()) {
                        LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
                        // Admins are never refused. Status 3 refuses the login with the
                        // validator's message, 2 posts that message as a system message, and 1
                        // posts it only as an admin message; any other status passes silently.
                        int status = validator.checkMaximumConcurrentUsers(SessionManager.getSessionCount());
                        if (status == 3) {
                            GlobalData.showError(response, validator.getMessage(translator), null);
                            return;
                        }
                        else if (status == 2) {
                            GlobalData.setSystemMessage(validator.getMessage(translator));
                        }
                        else if (status == 1) {
                            GlobalData.setAdminSystemMessage(validator.getMessage(translator));
                        }
                    }
                    // rememberme=on writes a portalAuth cookie in the same user:signature form
                    // that the cookie login above verifies. It is signed with the cookie.priv key
                    // in installDir, and a signing failure just skips the cookie.
                    String rememberMe = Misc.getParameter(request, "rememberme");
                    if (rememberMe != null && rememberMe.equals("on")) {
                        try {
                            String[] sigParams;
                            if (SecurityChecker.getInstance().bindSessionsToIpAddresses()) {
                                sigParams = new String[]{pass, request.getRemoteAddr()};
                            }
                            else {
                                sigParams = new String[]{pass};
                            }
                            makePortalAuthCookie(response, new StringBuffer(Base64.encode(user)).append(":").append(SignatureEncryption.encrypt(sigParams, GlobalData.installDir+"cookie.priv")).toString());
                        }
                        catch (Exception ignoreme) {

                        }
                    }
                    // A failed login clears the remember-me cookie and shows the login page. For a
                    // user whose password is disabled, startSession has already set the disabled
                    // request attribute.
                    session = startSession(user, pass, request, response);
                    if (session == null) {
                        makePortalAuthCookie(response, "void");
                        Local.getInstance().getLoginHandler().handleLogin(request, response);
                        return;
                    }
                    else if (escmd != null ) {
                        escmd = escmd.toLowerCase();
                        if (escmd.startsWith("startup") ) {
                            int tries = 0;
                            if (escmd.length() > 7) {
                              try {
                                tries = Integer.parseInt(escmd.substring(7));
                              }
                              catch (NumberFormatException e) {
                                tries = 0;
                              }
                              tries++;
                            }
                            if (tries > 1) {
                                // repeated startup redirects mean the session cookie was not accepted
                                GlobalData.showError(response, TranslatorController.getInstance().getDefaultTranslator().translate("Your browser must be enabled to accept HTTP cookies to use {0}.", new String[]{GlobalData.PRODUCT_NAME}), null);
                                SessionManager.invalidate(session.getId());
                            }
                            else {
                              topRedirect(response, new StringBuffer(request.getRequestURI()).append(buildQueryString(request, tries)).toString());
                            }
                        }
                        else {
                            topRedirect(response, new StringBuffer(request.getRequestURI()).append(buildQueryString(request, -1)).toString());
                        }
                        return;
                     }
                    else if (cmd.equalsIgnoreCase("serve") || cmd.equalsIgnoreCase("discussion")) {
                        topRedirect(response, request.getRequestURI());
                        return;
                    }
                    else if (cmd.equalsIgnoreCase("logout") || cmd.equalsIgnoreCase("logoff")) {
                        // Logging in through a logout URI lands on the base path. The last six
                        // characters, the length of both logout and logoff, are removed; for
                        // example, root/logout becomes root/.
                        String uri = request.getRequestURI().substring(0,request.getRequestURI().length() - 6);
                        topRedirect(response,uri);
                        return;
                    }
                    // a registered (non guest) user asking for register is sent to the base URI
                    else if (cmd.equalsIgnoreCase("register") && !session.getUser().isGuest()) {
                        // Eight characters is the length of register; for example, root/register
                        // becomes root/.
                        String uri = request.getRequestURI().substring(0,request.getRequestURI().length() - 8);
                        topRedirect(response,uri);
                        return;
                    }

                    // Every other command goes to its first segment with escmd=startup, which
                    // triggers the frameset check on arrival. For example, root/explorer/folder/7
                    // redirects to root/explorer?escmd=startup.
                    topRedirect(response, new StringBuffer(getValidURI(request.getRequestURI())).append(buildQueryString(request, -1)).toString());
                    return;
                }
              }

              // With no credentials, or after all checks failed, the last-workplace cookie is
              // reset and the login page is shown.
              if (session == null) {
                trashWorkplaceCookie(response);
                Local.getInstance().getLoginHandler().handleLogin(request, response);
                return;
              }
              else {

                  String userAgent = request.getHeader("User-Agent");
                  // Only the Mac and Windows platforms get the SUPPORTS_LAYER_WRITE attribute for
                  // later rendering.
                  boolean supportsLayerWrite =
                      (BrowserDetector.BROWSER_PLATFORM_MAC == BrowserDetector.getBrowserPlatform(userAgent)) ||
                      (BrowserDetector.BROWSER_PLATFORM_WINDOWS == BrowserDetector.getBrowserPlatform(userAgent));
                      
                  if (supportsLayerWrite) {
                      request.setAttribute("SUPPORTS_LAYER_WRITE","true");
                  }

                // Command parsing repeats here because a session found earlier skipped the block
                // above. A blank first segment again means workplace with kick-start.
                if (params.length > 0  && params[0].trim().length() > 0) {
                  cmd = params[0];
                }
                else {
                  cmd = "workplace";
                  kickStart = true;
                }
                if (params.length > 1) {
                  param1 = params[1];
                }

                Template template = null;
                try {
                    template = TemplateManager.getTemplate(session);
                } catch (Exception e) {
                    Log.log(e);
                }

                // On a kick-start with a frameset template, the frameset page is sent instead of
                // running a module. news and workplace put the workplace in the start frame; other
                // commands load their own URI inside it.
                if (kickStart && template.isFrameset()) {
                    try {
                        boolean showNews = "news".equalsIgnoreCase(cmd) || "workplace".equalsIgnoreCase(cmd);
                        showFramesetTemplate(request, response, session, showNews);
                    } catch(Exception e) {}

                    return;
                }

                // A session whose address begins with XML is rebound to this browser's address,
                // user agent code and locale on its first browser request.
                if (session.getIp().startsWith("XML")) {
                    session.setIp(request.getRemoteAddr());
                    session.setUserAgent(getBrowserIntFromUserAgent(request.getHeader("User-Agent")));
                    session.setLocaleStr(
                        getLocaleFromAcceptLanguage(
                            LicensedLanguageController.getLicensedLanguage(request)));
                }

                PortalModule iam = null;
                if (cmd.trim().length() == 0) {
                    cmd = "workplace";
                }
                // The template, translator and Personalization are exposed as request attributes
                // for the module and its pages. Errors while building them are ignored.
                try {
                    Personalization p = new Personalization();
                    p.setTemplate(template);
                    p.setSession(session);
                    p.setTranslator(translator);
                    p.setEncoding(EncodingManager.getEncodingFromLocale(translator.getLocale()));
                    request.setAttribute("Template", template);
                    request.setAttribute("TRANSLATOR_ID", translator);
                    request.setAttribute("Personalization",p);
                } catch (Exception pe) {
                }
                // serve responses keep their own caching and content headers. All other commands
                // get text/html language headers, plus no-cache headers unless
                // disable.nocache.headers is true.
                if (!cmd.equalsIgnoreCase("serve")) {
                  if (!"true".equals(Local.getInstance().get("disable.nocache.headers"))) {
                      GlobalData.setNoCacheHeaders(response);
                  }
                  GlobalData.setLangHeaders(response, "text/html", session);
                }

                // Maps commands to modules, compared case-insensitively. Field modules such as
                // explorerModule are shared by all concurrent requests, while commands such as
                // admin, profile and put get a fresh module each time.
                if (cmd.equalsIgnoreCase("admin")) {
                    iam = new AdminModule();
                }
                else if (cmd.equalsIgnoreCase("discussion")) {
                    iam = DiscussionManager.getDiscussionService("DEFAULT_IMPL");
                }
                else if (cmd.equalsIgnoreCase("knowledge") || cmd.equalsIgnoreCase("explorer") || cmd.equalsIgnoreCase("library") || cmd.equalsIgnoreCase("channel") || cmd.equalsIgnoreCase("messenger") ){
                    iam = explorerModule;
                }
                else if (cmd.equalsIgnoreCase("workplace") || cmd.equalsIgnoreCase("news") || cmd.equalsIgnoreCase("login")) {
                    iam = workplaceModule;
                }
                else if (cmd.equalsIgnoreCase("myinterests")) {
                    // myinterests is handed to the publish path by redirect. showtemplate is the
                    // inverse of the frameset flag, so a frameset template gets
                    // showtemplate=false.
                    response.sendRedirect(PathUtility.getServletRootPath() + "put/-1/publish/myinterests?showtemplate=" + !template.isFrameset());

                    return;
                }
                else if (cmd.equalsIgnoreCase("help")) {
                    iam = helpModule;
                }
                else if (cmd.equalsIgnoreCase("profile") ) {
                    iam = new ProfileModule();
                }
                else if (cmd.equalsIgnoreCase("prop") ) {
                    iam = new PropertyModule();
                }
                else if (cmd.equalsIgnoreCase("put") ) {
                    iam = new PublishModule();
                }
                else if (cmd.equalsIgnoreCase("search")) {
                    iam = searchModule;
                }
                else if (cmd.equalsIgnoreCase("templatesearch")) {
                    request.setAttribute("templatesearch","TRUE");
                    iam = searchModule;
                }
                else if (cmd.equalsIgnoreCase("contenthandler")) {
                    request.setAttribute("CONTENTHANDLER","true");
                    iam = serveModule;
                }
                else if (cmd.equalsIgnoreCase("serve")) {
                    // serve/news is an alias for the workplace.
                    if ("news".equalsIgnoreCase(param1)) {
                        response.sendRedirect(PathUtility.getServletRootPath() + "workplace");
                        return;
                    }
                    iam = serveModule;
                }
                else {
                    if (cmd.equalsIgnoreCase("reload")) {
                        // reload writes a small page for any user but reloads elements only for
                        // admins.
                        try {
                            User user = session.getUser();
                            if (user != null && user.isAdmin()) {
                                ElementManager.getInstance().reload();
                            }
                            String html = "<HTML><BODY><A HREF=reload>Reload</A><P><A HREF=javascript:history.back();>Go Back</A></BODY></HTML>";
                            response.setContentType("text/html");
                            PrintWriter out = new PrintWriter(response.getOutputStream());
                            out.print(html);
                            out.close();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    else if (cmd.equalsIgnoreCase("html") && session.getUser() != null && session.getUser().isAdmin()) {
                          String html = RpcServerImpl.getPrintableLogHTML();
                          response.setContentType("text/html");
                          PrintWriter out = new PrintWriter(response.getOutputStream());
                          out.print(html);
                          out.close();
                          return;
                    }
                    else if (cmd.equalsIgnoreCase("userinfo")) {
                        iam = userInfoModule;
                    }
                    else if (cmd.equalsIgnoreCase("sysmessage")) {
                        iam = new SystemMessageModule();
                    }
                    else if (cmd.equalsIgnoreCase("register") || cmd.equalsIgnoreCase("registration")) {
                        iam = registrationModule;
                    }
                    else if (cmd.equalsIgnoreCase("template")) {
                        iam = new TemplateModule();
                    }
                    else {
                        // api works only through the unauthenticated UN/PW path above. Inside a
                        // session it is reported as an unloadable module.
                        if (cmd.equalsIgnoreCase("api")) {
                            GlobalData.showError(response, TranslatorController.getInstance().getDefaultTranslator().translate("Unable to load module: {0}Module", new String[]{cmd}), session);
                            return;
                        }
                        else if (cmd.equalsIgnoreCase("logoff") || cmd.equalsIgnoreCase("logout")) {
                            // Logout schedules session invalidation through a background task
                            // after 5000 ms and sends a session-invalidated event through
                            // MessageService for remote delivery. It then clears the session,
                            // remember-me and workplace cookies and redirects to logout.href or
                            // the servlet root.
                            if (session.getId() == null) {
                                response.sendRedirect(PathUtility.getServletRootPath());
                            }

                            String sessionID = session.getId();
                            Runnable task = new InvalidateSessionTask(sessionID);
                            DelayedRunnableTaskManager.run(task, 5000L);
                            MessageService.getMessageService().sendMessageForRemote(new PortalEvent(PortalEvent.TYPE_SESSION_INVALIDATED,sessionID));

                            try {
                                String logoutPage = Local.getInstance().get("logout.href");
                                if (logoutPage == null || logoutPage.length() == 0) {
                                    logoutPage = PathUtility.getServletRootPath();
                                }
                                // invalidate session cookie
                                Cookie voidcookie = new Cookie(Global.getInstance().get("session.cookie.name"), "");
                                voidcookie.setComment("Session ID");
                                voidcookie.setPath("/");
                                response.addCookie(voidcookie);
                                // also delete any cookie used for logging in
                                makePortalAuthCookie(response, "void");
                                // don't give them back where they were
                                trashWorkplaceCookie(response);
                                // if using basic auth don't recall authID
                                response.setHeader("Authorization","None");
                                response.sendRedirect(logoutPage);
                            }
                            catch (IOException e) {
                              Log.log(e);
                            }

                            return;
                        }
                    }
                }

                // Unknown commands are loaded by class name, which is case-sensitive. For example,
                // cmd calendar needs a class com.ca.portal.base.calendarModule with an accessible
                // no-argument constructor; if loading fails, an error page names the module.
                if (iam == null) {
                    try {
                        Class c = Class.forName("com.ca.portal.base." + cmd + "Module");
                        iam = (PortalModule) c.newInstance();
                    } catch (Exception e) {
                        GlobalData.showError(
                            response,
                            TranslatorController.getInstance().getDefaultTranslator().translate("Unable to load module: {0}Module", new String[]{ cmd }),
                            session);
                        return;
                    }
                }
                try {
                    // A RegistrationException from the module sends the browser to the register
                    // page. Other PortalExceptions are logged and shown on an error page.
                    iam.process(request, response, session, getServletContext());
                } catch (RegistrationException re) {
                    try {
                        response.sendRedirect(PathUtility.getServletRootPath() + "register");
                    } catch (Exception e) {
                        Log.log(e);
                        return;
                    }
                } catch (PortalException e) {
                    Log.log(e);
                    GlobalData.showError(response, e.getMessage(), session);
                    return;
                }
            }
            }
            else {
                Translator translator = TranslatorController.getInstance().getTranslatorForLocale(
                    LocaleUtility.parseLocaleStr(
                        LicensedLanguageController.getLicensedLanguage(request)));
                // While suspended, clients get a page that refreshes after 5 seconds. Its text
                // says startup mode until started is true.
                if (!started) {
                    refreshStart(response,
                         htmlMessage(
                            translator.translate(
                                "{0} is in startup mode. Reloading, please wait...",
                                new String[] {GlobalData.PRODUCT_NAME})),
                         "5",
                         translator.getLocale());
                }
                else {
                    refreshStart(response,
                         htmlMessage(
                             translator.translate(
                                 "{0} operation currently suspended. Reloading, please wait...",
                                 new String[] {GlobalData.PRODUCT_NAME})),
                         "5",
                         translator.getLocale());
                }
            }
        } catch (NumberFormatException e) {
            // Number-format and null-pointer errors anywhere in routing are only logged, so the
            // response may be left empty.
            Log.log(e);
        } catch (NullPointerException e) {
            Log.log(e);
        }
    }

    /**
     * Builds ?query&escmd=startup, appending the try count when it is 0 or more. For example,
     * tries 1 on the query a=1&escmd=x gives ?a=1&escmd=startup1.
     */
    private static String buildQueryString(HttpServletRequest req, int tries) {
      return new StringBuffer("?").append(
          addToQueryString(req, COMMAND, new StringBuffer("startup").append(tries > -1 ? String.valueOf(tries) : "").toString())).toString();
    }

    private static String addToQueryString(HttpServletRequest req, String name, String value) {
        // Removes any existing escmd pair from the original query string, whatever name is being
        // added. It then adds an & separator when needed and appends name=value; with no query
        // string the result is just name=value.
        String queryString = req.getQueryString();

        if (queryString != null && queryString.length() > 0) {
            queryString = removeFromQueryString(req, queryString, COMMAND);
            if (queryString.length() > 0 && !queryString.endsWith("&")) {
                queryString = queryString + "&";
            }
        }
        else {
            queryString = "";
        }

        return new StringBuffer(queryString).append(name).append("=").append(value).toString();
    }

    private static String removeFromQueryString(HttpServletRequest req, String queryString, String name) {

        // Removes the first name=value occurrence, using the URL-encoded current value so it
        // matches the raw query text. The separator after it is left in place; for example,
        // a=1&escmd=x&b=2 becomes a=1&&b=2.
        String val = Misc.getParameter(req, name);
        if (val != null && val.length() > 0) {
            val = java.net.URLEncoder.encode(val); // the query string holds the value encoded, e.g. setdebug%2B
            int idx = queryString.indexOf(new StringBuffer(name).append("=").append(val).toString());
            queryString = new StringBuffer(queryString.substring(0, idx)).append(
                queryString.substring(
                    idx + new StringBuffer(name).append("=").append(val).toString().length(), queryString.length())).toString();
        }
        return queryString;
    }

    private PortalSession startSession(String username, String password, HttpServletRequest req, HttpServletResponse res) {
        // Authorizes through PortalDatabase, then creates a session carrying the locale, browser
        // code, client address and password, and sets its cookie. A user with a disabled password
        // gets no session, and the request attribute disabled is set to ?DISABLED. A null return
        // means the login failed.
        PortalSession session = null;

        User user = PortalDatabase.getInstance().isUserAuthorized(username, password, res, true);
        if (user != null && !user.isPasswordDisabled()) {
            session =
                SessionManager.createSession(
                    user,
                    getLocaleFromAcceptLanguage(
                        LicensedLanguageController.getLicensedLanguage(req)),
                    getBrowserIntFromUserAgent(req.getHeader("User-Agent")),
                    req.getRemoteAddr(),
                    password);
            SessionManager.addSessionCookie(session.getId(), res);
        } else if(user!=null && user.isPasswordDisabled()) {
            req.setAttribute("disabled", "?DISABLED");
        }

        return session;
    }

    private boolean isXMLPermitted(HttpServletRequest req) {
        // Leaves the XML API access decision for this request entirely to SecurityChecker.
        return SecurityChecker.getInstance().allowXMLRequest(req);
    }

    private void performEscmd(String escmd, HttpServletRequest request, HttpServletResponse response, PortalSession session)
        throws IOException, ServletException {

        // Runs a console command. showlicense is open to anyone; the other commands are for admins
        // only. shutdown, restart, rebind_rmi and dbreset are matched case-sensitively and return
        // without a redirect. The remaining admin commands, and any command from a non-admin, end
        // with a redirect back to this URI carrying escmd=startup.
        response.setHeader("Pragma", "no-cache");  //HTTP 1.0
        boolean isAdmin = false;

        if (session != null) {
            try {
                User user = session.getUser();
                if (user != null && user.isAdmin()) {
                    isAdmin = true;
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }

        if (escmd.equalsIgnoreCase("showlicense") ) {
            LicenseManager.getInstance().getLicenseValidator().showLicense(response);
        }
        else if (isAdmin) {
            if (escmd.equals("shutdown")) {
                shutdown(response, session);
                return;
            }
            else if (escmd.equals("restart")) {
                restart(request, response);
                return;
            }
            else if (escmd.equals("rebind_rmi")) {
                GlobalData.init(DefaultPortalConstants.BIT_RMI, null);
                return;
            }
            else if (escmd.equals("dbreset")) {
                PreparedConnectionPool.dbReset();
                return;
            }
            else if (escmd.equalsIgnoreCase("reloadcustom") ) {
                reloadCustom();
            }
            else if( escmd.equalsIgnoreCase("reloadtemplates") ) {
                try {
                    TemplateManager.reloadTemplates();
                } catch(Exception e) {}
            }
            else if (escmd.equalsIgnoreCase("custom_enabled") ) {
                // custom_enabled and custom_disabled save the custom.enabled flag through Custom
                // before reloading the custom settings.
                Custom.getInstance().getProperties().put("custom.enabled","true");
                Custom.getInstance().save();
                reloadCustom();
            }
            else if (escmd.equalsIgnoreCase("custom_disabled") ) {
                Custom.getInstance().getProperties().put("custom.enabled","false");
                Custom.getInstance().save();
                reloadCustom();
            }
            else if (escmd.equalsIgnoreCase("log")) {
                // toggles logging to file
                if (errLog == SYSTEM_OUT) {
                  setErrFile(true);
                }
                else {
                  setErrFile(false);
                }
            }
            else if (escmd.startsWith("setdebug")) {
              // setdebug+ and setdebug- step the debug level, setdebugMod3 sets the debug module
              // to 3, setdebug5 sets the level to 5, and plain setdebug changes nothing. A
              // non-numeric suffix answers with status 404 and no redirect.
              try {
                if (escmd.length() > 8) {
                  String sub = escmd.substring(8);
                  if (sub.equals("+")) {
                    GlobalData.debugLevel++;
                  }
                  else if (sub.equals("-")) {
                    GlobalData.debugLevel--;
                  }
                  else if (sub.startsWith("Mod")) {
                    if (sub.length() > 3) {
                        GlobalData.debugModule = Integer.parseInt(sub.substring(3));
                    }
                  }
                  else {
                    GlobalData.debugLevel = Integer.parseInt(sub);
                  }
                }
              }
              catch (NumberFormatException e) {
                response.setStatus(404);
                return;
              }
            }
            topRedirect(response, new StringBuffer(request.getRequestURI()).append(buildQueryString(request, -1)).toString());
        }
        else {
          if (session != null) {
            session.setMsg(new StringBuffer("Unknown escmd: ").append(escmd).toString());
          }
          topRedirect(response, new StringBuffer(request.getRequestURI()).append(buildQueryString(request, -1)).toString());
        }
    }


    private static void reloadCustom() {
      // Reloads the Custom properties, then refreshes the cached listener and the serve module's
      // custom state from them. The listener must be re-read after the reload to pick up a changed
      // class.
      Custom.reload();
      listener = Custom.getInstance().getPortalListener();
      ServeModule.reloadCustom();
    }

    private static String htmlMessage(String msg) {
        return new StringBuffer("<CENTER>\n<P></P>\n<FONT FACE=\"Verdana,Arial,Helvetica,Sans-Serif\"><B>").append(msg).append("</B></FONT>\n</CENTER>").toString();
    }

    public static void shutdown(HttpServletResponse response, PortalSession session) {
        // Suspends request handling, optionally writes a notice, runs the listener's shutdown
        // hook, stops the search engine, and ends the whole JVM with exit code 0. A null response
        // is allowed.
        suspend = true;
        if (response != null) {
            GlobalData.doOutput(response, htmlMessage(TranslatorController.getInstance().getDefaultTranslator().translate("{0} has been shutdown.", new String[]{GlobalData.PRODUCT_NAME})), session);
        }
        destroyServlets();

        if (listener != null) {
            listener.shutdown();
        }

        stopSearchEngines();

        System.exit(0);
    }

    public static void restart(HttpServletRequest request, HttpServletResponse response) {
        // Suspends requests and sends a page that reloads this URI after 5 seconds. It then runs
        // the listener's restart hook and either launches the service restart program when
        // portal.startup.type is service, or exits with code 3 when the property is unset. Any
        // other value leaves the process running and suspended. request must not be null, even
        // when response is.
        suspend = true;
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(
                       LocaleUtility.parseLocaleStr(
                           LicensedLanguageController.getLicensedLanguage(request)));
		if (response != null) {
          String uri = request.getRequestURI();
          String redirect = new StringBuffer("5;URL=").append(uri).toString();

          refreshStart(response, htmlMessage(
                           translator.translate("{0} has been restarted and will be available shortly.", new String[]{GlobalData.PRODUCT_NAME})),
                       redirect,
                       translator.getLocale());
		}

        destroyServlets();

        if (listener != null) {
          listener.restart();
        }

        String startupType = System.getProperty("portal.startup.type");
    if (startupType != null) {
          if (startupType.equals("service")) {
        restartAsService();
          }
    } else {
        System.exit(3);
    }
    }

    /**
     * Launches restart.exe from the service directory of the install
     * directory. Win32 only.
     */
    private static void restartAsService() {
      try {
            // install.directory must end with a separator. Forward slashes become backslashes and
            // service\restart.exe is appended; for example, dir/ gives dir\service\restart.exe.
            // The program is started without waiting for it, and failures are logged.
            String installDir = Local.getInstance().get("install.directory");
            installDir = StringUtil.replaceAll(installDir, "/", "\\");
            String path = installDir + "service" + "\\" + "restart.exe";
            String[] args = { path };
            Runtime.getRuntime().exec(args);

      } catch (Exception e) {
            Log.log(e);
        }
    }

    private static void destroyServlets() {
    }

    /**
     * Release all resources
     */
    public void destroy() {
        // Stopping the search engine is the only cleanup done when the container destroys the
        // servlet.
        stopSearchEngines();
    }

    private static String getValidURI(String uri) {

        // Reduces a URI to the servlet root plus its first segment. With root /portal,
        // /portal/explorer/folder/7 gives /portal/explorer; URIs no longer than the root are
        // returned unchanged.
        int rootlength = PathUtility.getServletRootPath().length();
        if( uri.length() <= rootlength ) {
            return uri;
        }

        String subURI = uri.substring(rootlength,uri.length());
        boolean needsslash = subURI.startsWith("/");
        if( needsslash ) {
            subURI = subURI.substring(1,subURI.length());
        }

        int slash = subURI.indexOf("/");
        if( slash != -1 ) {
            subURI = subURI.substring(0,slash);
        }
        String separator = (needsslash ? "/" : "");
        return new StringBuffer(PathUtility.getServletRootPath()).append(separator).append(subURI).toString();
    }

    public static void topRedirect(HttpServletResponse res, String url) {
      // Redirects with a script rather than an HTTP redirect so it can navigate either the top
      // window or the frame named by redirectTarget. With target main, for example, the script
      // sets top.frames['main'].location.href.
      String safeUrl = escapeJsString(url);
      String script = new StringBuffer("top.location.href='").append(safeUrl).append("'").toString();
      if (!"_top".equals(redirectTarget)) {
        script = new StringBuffer("top.frames['").append(redirectTarget).append("'].location.href='").append(safeUrl).append("'").toString();
      }

      htmlDirect(res, new StringBuffer("<SCRIPT LANGUAGE=\"JavaScript\">\n")
        .append(script)
        .append(";\n  </SCRIPT>\n").toString(), "");
    }

    // escapes a value for use inside a single quoted JavaScript string in a script block
    private static String escapeJsString(String value) {
      // Backslash and single quote get a backslash prefix and < becomes \x3C, which keeps the
      // value inside the quoted string and the script element. For example, a'b<c becomes
      // a\'b\x3Cc. null is returned as null.
      if (value == null) {
        return null;
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        if (ch == '\\' || ch == '\'') {
          sb.append('\\').append(ch);
        }
        else if (ch == '<') {
          sb.append("\\x3C");
        }
        else {
          sb.append(ch);
        }
      }
      return sb.toString();
    }

    private static void refreshStart(HttpServletResponse res, String text, String content, Locale locale) {
      // content is the META Refresh value: a delay in seconds, optionally with a target URL, such
      // as 5 or 5;URL=/path. The charset follows the given locale.
      res.setHeader("Cache", "F");
      res.setHeader("Expires", "0");

      String charset = EncodingManager.getCharsetFromLocale(locale);
      res.setContentType("text/html; charset=" + charset);

      String head = new StringBuffer("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"").append(content).append("\">\n").toString();

      htmlDirect(res, head, text);
    }

    public static void htmlDirect(HttpServletResponse res, String head, String body) {

      // Wraps head and body in a minimal white page and sends it through GlobalData.doFrame
      // without a session.
      String html = new StringBuffer("<HTML>\n <HEAD>\n").append(head).append(" </HEAD>\n <BODY BGCOLOR=\"WHITE\">\n")
        .append(body)
        .append(" </BODY>\n</HTML>\n").toString();

      GlobalData.doFrame(res, html, null);
    }

    /**
     * Redirects standard error to new log file.  If parameter is false standard
     * error is restored to the system out.  Log file is written to the logs
     * subdirectory of the Portal install directory.
     *
     * @param logToFile
     */
    public static void setErrFile(boolean logToFile) {
      if (logToFile) {
        // The file name follows the MMM_d_yyyy pattern, giving one file per day. The file is
        // opened in append mode, so repeated switches on the same day add to one file, and both
        // System.out and System.err are redirected to it.
        String file = new SimpleDateFormat("MMM_d_yyyy").format(Calendar.getInstance().getTime());

        try {
          File f = new File(System.getProperty("portal.dir"), "logs");
          f.mkdir();
          f = new File(f, new StringBuffer(file).append(".log").toString());

          errLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(f.getAbsolutePath(), true)));

          System.setErr(errLog);
          System.setOut(errLog);

          System.
              err.
              println(new StringBuffer("\n-------------  START LOG ").
                      append(new SimpleDateFormat("hh:mm a").
                             format(Calendar.getInstance().getTime()))
                      .
                      append(" -----------------\n").toString());

          logThread = new LogFileThread(errLog, f);
          logThread.start();
        }
        catch (IOException e) {
          // If the log file cannot be opened, output stays on the console. The message names the
          // expected path under install.directory.
          System.out.println(TranslatorController.getInstance().getDefaultTranslator().translate("Output directed to console ( unable to create log file: {0} )", new String[] {
                new StringBuffer(Local.getInstance().get("install.directory")).append("logs/").append(file).append(".log").toString()
                }));
        }
      }
      else {
        // Switching logging off relies on logThread and errLog set by an earlier call with true.
        System.err.println(new StringBuffer("\n-------------  STOP LOG ").append(new SimpleDateFormat("hh:mm a").format(Calendar.getInstance().getTime())).append(" -----------------\n").toString());
        errLog.close();
        logThread.stop();
        System.setOut(SYSTEM_OUT);
        System.setErr(SYSTEM_ERR);
        errLog = SYSTEM_OUT;
      }
    }

    private void cacheUserHomeFolders() {
      try {
          // Hands CacheHomeFoldersTask to RunnableTaskManager and prints a translated success word
          // to System.err. Failures are logged.
          RunnableTaskManager.run(new CacheHomeFoldersTask());
          System.err.print(translator.translate("success"));
      } catch(Exception e) {
          Log.log(e);
      }
    }

    private static void setSpiderImplementation() {
        SpiderService spiderService = null;
        String spiderClass = null;
        try {
            // default.spider.impl names the class. It is loaded through ClassLoaderManager, so it
            // can come from portal.dir classes or lib. If loading fails, SpiderManager is given
            // null.
            spiderClass = Local.getInstance().get("default.spider.impl");
            spiderService = (SpiderService)ClassLoaderManager.loadClass(spiderClass).newInstance();
        } catch(Exception e) {
            Log.log(translator.translate("No spider service is available."));
            Log.log(e);
        }
        SpiderManager.setSpiderService(spiderService);
    }

    private void trashWorkplaceCookie(HttpServletResponse response) {
        // Overwrites the workplace cookie with -1 at path /, so the last visited workplace is not
        // reused.
        Cookie voidLastWorkplcCookie = new Cookie("workplace", "-1");
        voidLastWorkplcCookie.setComment("Last seen workplace");
        voidLastWorkplcCookie.setPath("/");
        response.addCookie(voidLastWorkplcCookie);
    }

    private void cleanSystemMessageFile() {
        // Empties content/html/messages.html under install.directory by writing zero bytes. Errors
        // are ignored.
        String filepath = Local.getInstance().get("install.directory") + "content/html/" +
                           "messages.html";
        File f = new File (filepath);
        byte[] bytes = "".getBytes();
        try {
            BinaryIO.saveBytesToFile(bytes, new File(filepath));
        } catch (Exception e){}
    }

    public static String getLocaleFromAcceptLanguage(String userLang) {
      // null yields en_US. Otherwise the result is the locale string of the translator chosen for
      // the parsed language, so an unsupported language becomes whatever locale the translator
      // controller returns for it.
      if (userLang == null) {
          return "en_US";
      }

      String locale =
          TranslatorController.getInstance().getTranslatorForLocale(
              LocaleUtility.parseLocaleStr(userLang)).getLocale().toString();
      if (locale == null) {
          return "en_US";
      }
      return locale;
 }

    public static int getBrowserIntFromUserAgent(String agent) {

      // Get the user agent value, once extract browser version
      // Handle: Mozilla/[version] ([system] [platform] [crypto]; [country])
      int userAgent = 2;
      if (agent != null) {
        int idx = agent.indexOf("MSIE");
        if (idx > 0) {
          if      (agent.charAt(idx + 5) == '5')  userAgent = 0;
          else if (agent.charAt(idx + 5) == '4')  userAgent = 1;
        }
      }
      return userAgent;
    }


  private class TempFileFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        // Selects the names that cleanUpTempFiles removes: those starting with temp_.
        return name.startsWith("temp_");
    }

  }

  private void cleanUpTempFiles() {
      // Creates installDir/temp if it is missing, then deletes every temp_ entry in it.
      // Directories are deleted recursively, with failures logged; for plain files the result of
      // delete is ignored.
      File dir = new File(new StringBuffer(GlobalData.installDir).append("temp").toString());
      if (!dir.exists()) {
          dir.mkdirs();
      }
      String[] tempFiles = dir.list(new TempFileFilter());
      for (int i=0; i<tempFiles.length; i++) {
          File f = new File(dir, tempFiles[i]);
          if (f.isDirectory()) {
              try {
                MiscIO.deleteDirectory(f);
              } catch (IOException e) {
                Log.log(TranslatorController.getInstance().getDefaultTranslator().translate("Failed to delete temp directory: {0}", new String[]{ f.getPath() }));
              }
          }
          else {
              f.delete();
          }
      }

  }

  private void unbindAll() {
      Registry registry = null;
      try {
          // Unbinds every name listed in the RMI registry on port 9999, logging any error.
          registry = LocateRegistry.getRegistry(9999);
          String[] services = registry.list();
          if(services != null) {
              for (int i = 0; i < services.length; i++) {
                  registry.unbind(services[i]);
              }
          }
      } catch (Exception e) {
          Log.log(e);
      }
  }

  /**
   * Invoked when destroy method has not been called
   */
  public void finalize() {
      // When system.exit.on.finalize is yes, 1 or true in any letter case, finalization stops the
      // search engine and ends the JVM.
      String systemExitOnFinalize = Local.getInstance().get("system.exit.on.finalize");
      if (systemExitOnFinalize != null && systemExitOnFinalize.trim().length() > 0) {
          if ("yes".equalsIgnoreCase(systemExitOnFinalize) || "1".equalsIgnoreCase(systemExitOnFinalize) || "true".equalsIgnoreCase(systemExitOnFinalize)) {
              stopSearchEngines();
              System.exit(0);
          }
      }
  }

  private static void transfer(HttpServletRequest request, HttpServletResponse response)
                        throws Exception {
      // All four headers, username, password, id and action, are required. The user must be an
      // admin whose stored password equals the trimmed header value, and any miss returns with an
      // empty response. get streams the document's repository entry to the response; put copies
      // the request body into it.
      String username = request.getHeader("username");
      String password = request.getHeader("password");
      String id = request.getHeader("id");
      String action = request.getHeader("action");

      if( username==null || password==null || id==null || action==null ) {
          return;
      }
      User adminuser = UserDbAdapter.getUser(username);
      if( !(password.trim().equals(adminuser.getObjectRec().getPassword())) || !adminuser.isAdmin() ) {
          return;
      }

      // A non-numeric id throws NumberFormatException, which service catches and logs.
      long documentId = Long.parseLong(id);
      Document document = DocumentDbAdapter.getDocument(documentId);

      if( "get".equalsIgnoreCase(action) ) {
          RepositoryEntry entry = RepositoryManager.getRepositoryService(
              "DEFAULT_REPOSITORY").getRepositoryEntry(document);
          InputStream inputStream = entry.getInputStream();
          OutputStream os = response.getOutputStream();

          // The repository input stream is closed even if pumping fails; the response stream is
          // then flushed and closed.
          try {
              DataPump.pump(inputStream,os);
          } finally {
              inputStream.close();
          }
          os.flush();
          os.close();
      } else if( "put".equalsIgnoreCase(action) ) {
          // put copies exactly the declared Content-Length bytes. The entry's output stream is
          // closed even if the copy fails.
          int contentLength = request.getContentLength();
          RepositoryEntry entry = RepositoryManager.getRepositoryService(
             "DEFAULT_REPOSITORY").getRepositoryEntry(document);
          InputStream inputStream = request.getInputStream();
          OutputStream outputStream = entry.getOutputStream();

          try {
              DataPump.pump(inputStream,outputStream,contentLength);
              inputStream.close();
              outputStream.flush();
          } finally {
              outputStream.close();
          }
      }
  }

  private static boolean sessionDisabledOnUrl() {
      // When true, service ignores a SESSION request parameter.
      return "true".equals(Local.getInstance().get("session.disabled.on.url"));
  }

  private void buildSpiderTempDir() {
    // Reads spider.properties from portal.prop.dir and creates the directory named by
    // basic.spider.temp.dir. A missing file or key is logged, and startup continues.
    PropFile pf = new PropFile(new StringBuffer(System.getProperty("portal.prop.dir")).append("spider.properties").toString());

    try {
      pf.load();
      String tempDir = pf.get("basic.spider.temp.dir");
      File dir = new File(tempDir);
      if (!dir.exists()) {
        dir.mkdirs();
      }
    } catch (Exception e) {
      Log.log(e);
    }
  }

  private String getCookieValue(HttpServletRequest request, String cookieName) {
    // Returns the value of the first cookie with exactly this name, or null when there are no
    // cookies or none matches.
    Cookie[] c = request.getCookies();
    String cookieValue = null;
    if ( c == null ) {
        return cookieValue;
    }

    for( int i = 0; i < c.length; i++ ) {
        if( c[i].getName().equals(cookieName) ) {
            cookieValue = c[i].getValue();
            break;
        }
    }
    return cookieValue;
  }

  private void makePortalAuthCookie(HttpServletResponse response, String cookieValue) {
    Cookie cookie = new Cookie("portalAuth", cookieValue);
    cookie.setComment("Portal Auth");
    cookie.setPath("/");
    // remember.me.cookie.duration gives the lifetime in days, defaulting to 7 when unset or not a
    // number; 7 days is 7*24*60*60 = 604800 seconds. The logout value void is written with the
    // same lifetime.
    int days = 7;
    try {
        days = Integer.parseInt(Local.getInstance().get("remember.me.cookie.duration"));
    }
    catch (Exception e) {
    }
    cookie.setMaxAge(days * 24 * 60 * 60);
    response.addCookie(cookie);
  }

  private void showFramesetTemplate(HttpServletRequest request, HttpServletResponse response, PortalSession session,
                                    boolean showNews) {
          // Loads frameset.acs from the session's template directory. The start-frame marker is
          // filled with either the workplace URL or this URI plus z8xv1=1, macros are expanded for
          // the session, and the page is sent. If the file cannot be read, a plain navigation page
          // titled with the error is sent instead.
          String frameset = null;
          try {
              frameset = MiscIO.loadFileAsString(new File(new StringBuffer(GlobalData.contentDir).append("templates/").append(session.getTemplateKey()).toString(),"frameset.acs"));
              if (showNews) {
                frameset = StringUtil.replaceAll(frameset, "<EMACRO START/>",  new StringBuffer(PathUtility.getServletRootPath()).append("workplace/").toString());
              } else {
                frameset = StringUtil.replaceAll(frameset, "<EMACRO START/>",  new StringBuffer(request.getRequestURI()).append("?").append(addToQueryString(request, "z8xv1", "1")).toString());
              }
              frameset = Emacro.parse(frameset, session);
          } catch (IOException e) {
              // frameset.acs could not be read
              frameset = new StringBuffer("<HTML><HEAD><TITLE>").append(e.getMessage()).append("</TITLE></HEAD>\n<BODY BGCOLOR=WHITE> \n")
                  .append("<TABLE WIDTH=100% BGCOLOR=#eeeeee CLASS=lightwash CELLPADDING=5 CELLSPACING=0><TR><TD>\n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("workplace\">&nbsp;Workplaces&nbsp;</a>| \n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("profile/interview\">&nbsp;My Profile&nbsp;</a>| \n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("explorer\">&nbsp;Knowledge&nbsp;</a>| \n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("logout\">&nbsp;Log Off&nbsp;</a>| \n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("help\">&nbsp;Help&nbsp;</a>| \n")
                  .append("<a href=\"").append(PathUtility.getServletRootPath()).append("search\">&nbsp;Search&nbsp;</a> \n")
                  .append("</TD></TR></TABLE><BR>")
                  .append("<!-- BEGIN CONTENT --></BODY></HTML>").toString();
          }

          GlobalData.doFrame(response, frameset, null);
      }

    private static void checkExpired() {
      // Version.EXPIRES is read as year/month/day, and the month is reduced by one because
      // Calendar months start at zero; a month token of 3 becomes index 2. A past date sets
      // expired, while a future one only sets the warning. A malformed value is logged and
      // ignored.
      if (Version.EXPIRES != null && Version.EXPIRES.trim().length() > 0) {
          try {
              StringTokenizer st = new StringTokenizer(Version.EXPIRES, "/");
              int year = Integer.parseInt(st.nextToken());
              int month = Integer.parseInt(st.nextToken());
              int date = Integer.parseInt(st.nextToken());
              Calendar c = Calendar.getInstance();
              c.set(year, month -1, date);
              Date d = c.getTime();
              if (d.getTime() < System.currentTimeMillis()) {
                  expireMessage = new StringBuffer("PORTAL VERSION 4.51 EXPIRED ON ").append(Version.EXPIRES).toString();
                  expired = true;
              }
              else if (d.getTime() > System.currentTimeMillis()) {
                  expireMessage = new StringBuffer("PORTAL VERSION 4.51 WILL EXPIRE ON ").append(Version.EXPIRES).toString();
              }
          }
          catch (Exception e) {
              Log.log(e);
          }
      }
    }

    private static void stopSearchEngines() {
      // Stops the search engine only when it is of the subtype checked here; engines of other
      // types are not touched.
      SearchEngine searchEngine = SearchModule.getSearchEngine();
      if (searchEngine instanceof AutonomySearchEngine) {
        ((AutonomySearchEngine)searchEngine).stopAutonomy();
      }
    }
}
