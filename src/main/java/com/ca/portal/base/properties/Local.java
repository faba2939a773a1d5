/*
 * Exposes the settings of local.properties, found in the directory named by the portal.prop.dir
 * system property, through one instance built when the class is first initialized. That
 * construction builds a static Server record from the host keys, reads the property file, then
 * loads the content-type table from contenttypes.txt in the same directory. Authenticators are not
 * created then: createAuthenticator must be called later to fill the three static handler fields,
 * and until it runs the getters for them return null. setLocale passes a locale name on to the
 * search engine rather than storing it.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.api.Authenticator;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.util.BasicAuthenticator;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.EncodingManager;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

public class Local extends PropFile {

    /**
     * Key names for values in local.properties, read through the inherited get; within this class
     * only SERVER_KEY, HOST_NAME, HOST_PROTOCOL, HOST_PORT, HOST_RPC_PORT and the three
     * authenticator implementation keys are read, and the rest are only declared here.
     */
    public static final String ALLOW_TO_PROXY_LINKS = "allow.to.proxy.links";
    public static final String AUTH_IMPL = "auth.impl";
    public static final String AUTH_TITLE = "authentication.title";
    public static final String DEBUG_LEVEL = "debug.level";
    public static final String DEFAULT_SPIDER_IMPL = "default.spider.impl";
    public static final String DEBUG_MODULE = "debug.mask";
    public static final String DELETE_ORPHANED_SHORTCUTS = "delete.orphaned.shortcuts";
    public static final String EMAIL_HOST = "email.host.name";
    public static final String HOST_LOCALE = "host.locale";

    public static final String HOST_NAME = "host.name";
    public static final String HOST_PORT = "host.port";
    public static final String HOST_PROTOCOL = "host.protocol.scheme";
    public static final String HOST_RPC_PORT = "host.rpc.port";
    public static final String INSTALL_DIR = "install.directory";
    public static final String INTELLIGENCE_PORT = "intelligence.port";
    public static final String INTELLIGENCE_SERVER = "intelligence.server";
    public static final String LOGIN_IMPL = "login.impl";
    public static final String LOG_FILE = "log.file";
    public static final String MAIN_CONTROLLER = "main.controller";
    public static final String SECRET_WORD = "secret.word";
    public static final String SECRET_WORD_ENCODED = "secret.word.encoded";
    public static final String SEND_STARTUP_EMAIL = "send.startup.email";
    public static final String TRANS_LOG_LEVEL = "transaction.log.mask";
    public static final String UPDATE_MASK = "update.mask";
    public static final String UPDATE_VERSION = "update.version";
    public static final String USER_CLEANUP_IMPL = "user.cleanup.impl";
    public static final String VERSION = "version";
    public static final String XML_ENCODING = "xml.encoding";
    public static final String XML_MAIL_FOLDER = "xml.mail.folder";
    public static final String XML_MAIL_HOST = "xml.mail.host";
    public static final String XML_MAIL_PASSWORD = "xml.mail.account.password";
    public static final String XML_MAIL_PASSWORD_ENCODED = "xml.mail.account.password.encoded";
    public static final String XML_MAIL_POLL_INTERVAL =
            "xml.mail.poll.interval.minutes";
    public static final String XML_MAIL_RESPONSE_ADDRESS =
            "xml.mail.response.address";
    public static final String XML_MAIL_SUBJECT_LINE = "xml.mail.subject.line";
    public static final String XML_MAIL_USERNAME = "xml.mail.account.username";
    public static final String XML_SAX_PARSER = "xml.sax.parser";
    public static final String ADD_SESSION_ON_HTTP_REQUESTS =
            "add.session.on.http.requests";
    public static final String AUTO_REQUIRED_PORTLETS_DISABLED =
            "auto.required.portlets.disabled";
    public static final String BATCH_OBJECT_NOTIFY_SIZE = "batch.object.notify.size";
    public static final String BULK_NOTIFICATION_EMAIL = "bulk.notification.email";
    public static final String CACHESERVICE_MAX_ITEMS = "cacheservice.max.items";
    public static final String CACHE_REPOSITORY_DOCUMENTS =
            "cache.repository.documents";
    public static final String CONTENT_DIR = "content.directory";
    public static final String COPY_DYNAMIC_CONTENT_CONFIG =
            "copy.dynamic.content.config";
    public static final String DEFAULT_SEARCH_IMPL = "default.search.impl";
    public static final String DEFAULT_WORKPLACES_REPLACE_EXISTING =
            "default.workplaces.replace.existing";
    public static final String DISABLE_NOCACHE_HEADERS = "disable.nocache.headers";
    public static final String DISCUSSION_SERVICE_IMPL =
            "discussion.service.impl";
    public static final String DISPLAY_PAGE_INCREMENT = "display.page.increment";
    public static final String DISPLAY_VERSION = "display.version";
    public static final String EMAIL_NOTIFICATION_DISABLED =
            "email.notification.disabled";
    public static final String FOLLOW_URL_REDIRECT = "follow.url.redirect";
    public static final String GROUP_DISPLAY_INCREMENT = "group.display.increment";
    public static final String HOST_RPC_SERVERNAME = "host.rpc.servername";
    public static final String IFRAME_WORKPLACES_DISABLED =
            "iframe.workplaces.disabled";
    public static final String LIMIT_USER_SESSION = "limit.user.session";

    public static final String LOGIN_HREF = "login.href";

    public static final String LOGOUT_HREF = "logout.href";
    public static final String LOG_FILE_PREFERED_SIZE =
            "log.file.prefered.size";
    public static final String LOG_THREAD_WAIT_TIME = "log.thread.wait.time";
    public static final String MAKE_SAFE_HTML = "make.safe.html";
    public static final String MAX_NUM_THREADS = "max.num.threads";
    public static final String MAX_SYSTEM_MESSASGE_LENGTH =
            "max.system.message.length";
    public static final String MAX_WORKPLACE_NAME_LENGTH =
            "max.workplace.name.length";
    public static final String MEDIA_EXPIRE_INTERVAL = "media.expire.interval";
    public static final String PERSONALIZE_TEMPLATE_LOOKUP_EMACROS =
            "personalize.template.lookup.emacros";
    public static final String PORTAL_EMAIL = "portal.email";
    public static final String PRECOMPILE_JSP_SOURCES =
            "precompile.jsp.sources";
    public static final String PRODUCT_NAME = "product.name";
    public static final String REFRESH_PORTLET = "refresh.portlet";
    public static final String REMOVE_DELETED_USER_HOME_FOLDER =
            "remove.deleted.user.home.folder";
    public static final String REPOSITORY_SERVICE_IMPL =
            "repository.service.impl";
    public static final String SEARCH_FILE_URL_CONTENT =
            "search.file.url.content";
    public static final String SERVE_HYPERLINKS_BY_KEY =
            "serve.hyperlinks.by.key";
    public static final String SERVER_KEY = "server.key";
    public static final String SESSION_DISABLED_ON_URL =
            "session.disabled.on.url";
    public static final String SHOW_PASSWORDS_IN_API =
            "show.passwords.in.api";
    public static final String SIMPLE_WORKPLACE = "simple.workplace";
    public static final String SIMPLE_FOLDER_OPTIONS = "simple.folder.options";
    public static final String SUPPORTS_30_XML_API_RESPONSE =
            "supports.30.xml.api.response";
    public static final String STARTUP_RELOAD_TARGET =
            "startup.reload.target";
    public static final String SYNCHRONIZE_KEY_RETRIEVAL =
            "synchronize.key.retrieval";
    public static final String SYSTEM_EXIT_ON_FINALIZE =
            "system.exit.on.finalize";
    public static final String THREAD_SLEEP_TIME = "thread.sleep.time";
    public static final String USER_HIDE_PROFILE_GROUPS =
            "user.hide.profile.groups";
    public static final String USER_RESTRICTED_PROFILE =
            "user.restricted.profile";
    public static final String XML_API_HEADERS = "xml.api.headers";
    public static final String XML_API_SYNC_REQUESTS = "xml.api.sync.requests";
    public static final String SHOW_WESTERN_EUROPEAN_CONSOLE_CHARS =
            "show.western.european.console.chars";
    public static final String ALLOW_TARGET_TOP = "allow.target.top";
    public static final String USE_META_REDIRECT = "use.meta.redirect";
    public static final String ENCODE_URLS = "encode.urls";
    public static final String REMEMBER_ME_COOKIE = "remember.me.cookie";
    public static final String REMEMBER_ME_COOKIE_DURATION = "remember.me.cookie.duration";
    public static final String KNOWLEDGE_FOLDER_LISTING_COLUMNS = "knowledge.folder.listing.columns";
    public static final String WORKPLACE_FOLDER_LISTING_COLUMNS = "workplace.folder.listing.columns";
    public static final String DISCUSSION_BOARD_LIST_DOUBLESPACE = "discussion.board.list.doublespace";
    public static final String DISCUSSION_BOARD_NAME_FORMAT = "discussion.board.display.name.format";
    public static final String ALLOW_DUPLICATE_WORKPLACE_NAMES = "allow.duplicate.workplace.names";
    public static final String ADA_508_COMPLIANCE = "ada.508.compliance";
    public static final String USER_FOLDER_SIZE_LIMIT = "user.folder.size.limit";
    public static final String USER_PASSWORD_MIN_LENGTH = "user.password.min.length";
    public static final String WORKPLACE_FOLDER_LISTING_HEADER_HIDE = "workplace.folder.listing.header.hide";
    public static final String KNOWLEDGE_FOLDER_LISTING_HEADER_HIDE = "knowledge.folder.listing.header.hide";
    public static final String KNOWLEDGE_PORTLET_CONFIG_AUTHORITY = "knowledge.portlet.config.authority";
    public static final String WORKPLACE_PORTLET_BUTTONS = "workplace.portlet.buttons";
    public static final String NUM_WORKPLACE_SHORTCUT_PAGES = "num.workplace.shortcut.pages";
    public static final String NUM_WORKPLACE_PAGES_BEFORE_COMBO = "num.workplace.pages.before.combo";
    public static final String WORKPLACE_DETACH_TO_FULL_BROWSER = "workplace.detach.to.full.browser";
    public static final String KNOWLEDGE_DISPLAY_CONTENT_BY_DEFAULT = "knowledge.display.content.by.default";
    public static final String WORKPLACE_COMP_POOL_SIZE = "workplace.comp.pool.size";
    public static final String NOTIFY_USER_ACCOUNT_STATUS = "notify.user.account.status";
    public static final String USER_CLEANUP_ON_SESSION_EXPIRE = "user.cleanup.on.session.expire";
    public static final String KNOWLEDGE_FOLDER_LISTING_FLOAT_MENU = "knowledge.folder.listing.float.menu";
    public static final String CHECK_REQUIRED_WORKPLACE = "check.required.workplace";
    public static final String XML_RESPONSE_URL = "xml.response.url";
    public static final String SUPPORT_WINDOWS_SPECIFIC_CHARS_ON_NON_FRAMED_WORKPLACE = "support.windows.specific.chars.on.non.framed.workplace";
    /**
     * Shared record describing this host; assigned only in createLocalServer, so it stays null if
     * building the defaulted server fails.
     */
    private static Server server;
    /**
     * Assigned only by createAuthenticator; being static, every caller sees whatever that method
     * last set.
     */
    public static Authenticator authImpl;
    public static Authenticator loginImpl;
    public static Authenticator userCleanupImpl;
    /**
     * Created during class initialization, which runs the constructor; the static fields above
     * have no initializers, so nothing resets what the constructor sets, whereas a field with an
     * initializer declared after this line would be reassigned once the constructor finished.
     */
    private static Local instance = new Local();

    /**
     * The directory property and the file name are joined with no separator in between, so
     * portal.prop.dir must end in one.
     */
    private Local() {
        super(System.getProperty("portal.prop.dir") + "local.properties");

        // An IOException from either step is only logged, so the instance is still created; if the
        // server step throws, the content types are not loaded.
        try {
            createLocalServer();
            loadContentTypes();
        } catch(IOException e) {
            Log.log(e);
        }
    }

    /**
     * Static and public, so it can run apart from construction; unlike in the constructor, its
     * IOException goes to the caller here.
     */
    public static void loadContentTypes() throws IOException {
        Misc.loadContentTypes(new File(System.getProperty("portal.prop.dir") + "contenttypes.txt"));
    }

    /**
     * Null if getNewDefaultedServer failed, and only partly filled if a later setter threw a
     * PortalException.
     */
    public static Server getServer() {
        return server;
    }

    public static Local getInstance() {
        return instance;
    }

    /**
     * Runs only while the static server is unset, so calling it again does not rebuild or
     * overwrite the record.
     */
    private void createLocalServer() throws IOException {
        if(server == null) {
            try {
                server = ServerDbAdapter.getNewDefaultedServer();
                // A missing or non-numeric server.key both end in NumberFormatException, since
                // Integer.parseInt rejects null too, so either case leaves the key as
                // INVALIDSERVERKEY.
                int serverKey = Server.INVALIDSERVERKEY;
                try{
                    serverKey = Integer.parseInt(get(SERVER_KEY));
                }catch(NumberFormatException nfe){
                    serverKey = Server.INVALIDSERVERKEY;
                }
                server.setServerKey(serverKey);
                server.getServerRec().setName(get(HOST_NAME));
                server.getServerRec().setScheme(get(HOST_PROTOCOL));
                server.getServerRec().setPort(Integer.parseInt(get(HOST_PORT)));
                // A missing RPC port is stored as -1 through getIntParameter.
                server.getServerRec().setRpcPort(getIntParameter(HOST_RPC_PORT));
                server.getServerRec().setPath(PathUtility.getServletRootPath());
                // Records the JVM's default time zone ID, not a value from the file.
                server.getServerRec().setTimeZone(TimeZone.getDefault().getID());
            } catch(PortalException e) {
                Log.log(e);
            }

            // Runs even when the server setup above failed, since it sits outside the inner try;
            // an IOException here propagates to the constructor, which logs it.
            load();
        }
    }

    /**
     * Returns -1 when the named property is absent instead of letting parseInt throw; being
     * private, its only caller is createLocalServer, which passes HOST_RPC_PORT.
     */
    private int getIntParameter(String name){
        if(get(name) == null){
            return -1;
        }

        return Integer.parseInt(get("host.rpc.port"));
    }

    /**
     * Finds the authentication implementation from the "auth.impl"
     * parameter in local properties and stores it in the systemwide accessor.
     * The login and user cleanup implementations are resolved the same way.
     */
    public void createAuthenticator() {

        // Any failure to load, cast or instantiate the class named by auth.impl falls back to a
        // new BasicAuthenticator; the exception is logged only when GlobalData.debugMod(32) is
        // true.
        try {
            authImpl = (Authenticator)ClassLoaderManager.loadClass(get(AUTH_IMPL)).newInstance();
        } catch (Exception e) {
            if(GlobalData.debugMod(32)) {
                Log.log(e);
            }

            authImpl = new BasicAuthenticator();
        }

        // When login.impl names the same class as auth.impl, the one authImpl object is reused
        // rather than a second instance made; if get returns null for auth.impl, the equals call
        // throws NullPointerException, which lands in the catch below.
        try {
            if(!get(AUTH_IMPL).equals(get(LOGIN_IMPL))) {
                loginImpl = (Authenticator)ClassLoaderManager.loadClass(get(LOGIN_IMPL)).newInstance();
            } else {
                loginImpl = authImpl;
            }
        } catch (Exception e) {
            if(GlobalData.debugMod(32)) {
                Log.log(e);
            }

            // On failure, an authImpl that already is a BasicAuthenticator is shared instead of
            // creating another one.
            if(authImpl instanceof BasicAuthenticator) {
                loginImpl = authImpl;
            } else {
                loginImpl = new BasicAuthenticator();
            }
        }

        // Reuses an existing object when user.cleanup.impl matches auth.impl, checked first, or
        // login.impl; with all three keys naming class X one object serves every role, and with
        // auth X, login Y and cleanup Y the cleanup handler is the loginImpl object. This block
        // must follow the two above because it reads both fields.
        try {
            if(!get(AUTH_IMPL).equals(get(USER_CLEANUP_IMPL))) {
                if(!get(USER_CLEANUP_IMPL).equals(get(LOGIN_IMPL))) {
                    userCleanupImpl = (Authenticator)ClassLoaderManager.loadClass(get(USER_CLEANUP_IMPL)).newInstance();
                } else {
                    userCleanupImpl = loginImpl;
                }

            } else {
                userCleanupImpl = authImpl;
            }
        } catch (Exception e) {

            if(GlobalData.debugMod(32)) {
                Log.log(e);
            }

            // Prefers an existing BasicAuthenticator, checking authImpl before loginImpl, and only
            // makes a new one when neither is.
            if(authImpl instanceof BasicAuthenticator) {
                userCleanupImpl = authImpl;
            } else if(loginImpl instanceof BasicAuthenticator) {
                userCleanupImpl = loginImpl;
            } else {
                userCleanupImpl = new BasicAuthenticator();
            }
        }
    }

    /**
     * Returns the static field, which stays null until createAuthenticator has run; the two
     * getters below behave the same way.
     */
    public Authenticator getAuthenticator() {
        return authImpl;
    }

    public Authenticator getLoginHandler() {
        return loginImpl;
    }

    public Authenticator getUserCleanup() {
        return userCleanupImpl;
    }

    /**
     * The name is turned into a Locale by EncodingManager; when SearchModule has no search engine
     * the call does nothing and the locale is not kept anywhere for later.
     */
    public static void setLocale(String locale) {

        SearchEngine searchEngine = SearchModule.getSearchEngine();

        if (searchEngine != null) {
            searchEngine.setLocale(EncodingManager.getLocale(locale));
        }
    }
}
