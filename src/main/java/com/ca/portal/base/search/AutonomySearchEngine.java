/*
 * Runs portal search through an external DRE query server and its autoindexer, which are driven by
 * the client objects, config files and helper processes set up here. The constructor loads ports
 * and paths from the autonomy properties and rewrites the DRE and autoindexer config files. On the
 * node whose server key equals search.engine.portal it also starts DRE, the autoindexer, a queue
 * thread and a cleanup thread; any other node points autonomy.server at that node and sends it
 * events. insert copies content into the temp directory and records the uid in the shared static
 * indexQueue, which the scheduled notified call re-copies once its oldest entry is old enough.
 * Queries go from request parameters to a map, then to Text and FieldText in getSearchResult, then
 * to SearchQueryDisplay rows in populateSearchDisplay.
 */
package com.ca.portal.base.search;

import com.autonomy.client.aciObject;
import com.autonomy.client.client;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Autonomy;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.base.spiderservice.BasicSpiderAutonomyAdapter;
import com.ca.portal.base.spiderservice.BasicSpiderImpl;
import com.ca.portal.base.struct.SearchQueryDisplay;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.JavaScriptEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.UnicodeTranslator;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * Most settings and the DRE connection are static, so every construction re-reads the properties
 * and overwrites values that any other instance also uses.
 */
public class AutonomySearchEngine extends ScheduleHelper implements SearchEngine {
    private static final boolean DEBUG = false;
    private static String hostName;
    /**
     * Used as a bare prefix for names such as autoindexer.bat and blank.pdf, so the property must
     * end with a path separator.
     */
    private static String autoindexerDir;
    /**
     * Path of the DRE config file. startDRE takes the part up to the last separator to find the
     * start script, and syncConfigurationFiles and updateDRECfg rewrite this file in place.
     */
    private static String dreCfg;
    /**
     * Written as QUERYPORT into the DRE config and as QueryPort into both autoindexer jobs; it
     * falls back to 2000 when the property is not a number.
     */
    private static int queryPort;
    /**
     * Port used by removeDreReference and clear for index commands; defaults to 2001.
     */
    private static int indexPort;
    /**
     * Port of the shared dreConnection that runs queries and deletes; defaults to 2002.
     */
    private static int actionPort;
    /**
     * stopAutonomy sends action=stop to this local port, and syncConfigurationFiles writes it into
     * the [SERVICE] block; defaults to 10001.
     */
    private static int autoindexerServicePort;
    /**
     * Local port that receives action=stop for DRE in both updateSecurityCfg and stopAutonomy;
     * defaults to 10000.
     */
    private static int dreServicePort;
    /**
     * Written as IndexPort of the [Job0] block in the autoindexer config; defaults to 4040.
     */
    private static int idxThreadPort;
    private static final boolean JAPANESECONVERSION = true;

    /**
     * Collection names joined with '+', so names a, b and c become "a+b+c". Queries send the whole
     * string as dbname, while clear and removeDreReference split it on '+' and send one command
     * per collection. It stays null when the collection count is zero or unreadable.
     */
    private String database;
    /**
     * Static so that the static escapeSummary can see it; set once in the constructor and used for
     * highlighting, escaping and removeHighlight.
     */
    private static String highlightStartingTag;
    /**
     * Closing tag derived in the constructor from the starting tag; it keeps its previous value
     * when the derivation throws.
     */
    private static String highlightEndingTag;
    /**
     * Extensions that count as indexable. copyDocToTempDir tests them with a substring search, and
     * the field is only set on the search server.
     */
    private String fileExt;
    private int numOfCollections = 0;
    /**
     * Used when the request has no SEARCHTYPE; the value "fuzzy" wraps the query text in
     * DREFUZZY(...).
     */
    private String defaultSearchType;
    /**
     * "quick" selects Quick summaries in getSearchResult; any other value, null included, selects
     * Concept.
     */
    private String summaryType;

    /**
     * Minutes between maintenance runs. notified also uses twice this value as the age past which
     * a queued entry is copied without its content.
     */
    private int searchEngineMaintenanceInterval;
    /**
     * notified acts on indexQueue only once its oldest timestamp is older than this many minutes.
     */
    private int notifyWaitTime = 2; // in minutes
    /**
     * Milliseconds startDRE sleeps before launching when called with startnow false; set from
     * startup.wait.time when that property is non-blank.
     */
    private static int autonomyWaitTime = 60000;

    /**
     * Both JSP paths are resolved against PathUtility.getJSPRootPath() before forwarding.
     */
    private static final String SEARCH_RESULTS_JSP = "search/autonomyresults.jsp";
    private static final String ADVANCED_SEARCH_JSP = "search/autonomysearch.jsp";
    /**
     * Request attribute names under which the template header and footer are handed to the JSPs.
     */
    public static final String TEMPLATE_HEADER = "TEMPLATE_HEADER";
    public static final String TEMPLATE_FOOTER = "TEMPLATE_FOOTER";
    /**
     * Query text matched case-insensitively and treated like a null query, which becomes "*".
     */
    private static String _LISTALL = "_ListAll";

    /**
     * Static locale also read by Command to pick the encoding for child process output, so
     * setLocale changes how output of later launches is decoded.
     */
    private static Locale locale = Locale.getDefault();
    private static final String replaceEmptyString = "*";
    /**
     * Seconds. startDRE with retry uses it to set its wait deadline, and startAutoindexer with
     * sleep waits a sixth of it, so 60 gives a 10000 ms pause.
     */
    private static int waitTime = 60;
    private static Command dreThread = null;
    private static Command autoindexerThread = null;
    /**
     * Milliseconds, used both as the age past which temp files are deleted and as the sleep
     * between Cleanup passes; 3600000 is one hour.
     */
    private static int cleanupWaitTime = 3600000;

    private static final boolean SEARCH_FILE_URL_CONTENT = "true".equals(Local.getInstance().get("search.file.url.content"));

    /**
     * Encoding of text exchanged with DRE. Query text is re-encoded into it, and hit fields are
     * read back out of it into the user's encoding.
     */
    private static String serverEncoding = "ISO-8859-1";

    // The xml configuration files
    private Parser parser = null;
    /**
     * Collects per-locale settings from autonomyconfig.xml and writes them out to the DRE, slave
     * and property files when setLocale calls update.
     */
    private DreConfigHandler handler = new DreConfigHandler(this);
    /**
     * portal.prop.dir is joined without a separator, so the property must end with one.
     */
    private static final String dreCfgXml = new StringBuffer().append(System.getProperty("portal.prop.dir")).append("autonomyconfig.xml").toString();

    /**
     * One client shared by all instances; it creates both the connection objects and the command
     * objects used here.
     */
    private static client dreClient = new client();
    /**
     * Shared connection to the action port, created in the constructor, so an instance must be
     * built before any method here can query or delete. Callers check isAlive before they run a
     * command.
     */
    private static aciObject dreConnection = null;
    /**
     * Maps a uid, with '/' replaced by '_' when the first '/' is not at index 0, to the time it
     * was queued in milliseconds. Code here synchronizes on the map itself, so outside users of
     * getIndexQueue should do the same.
     */
    private static HashMap indexQueue = new HashMap();  // Store the SearchObject to DRE index queue

    /**
     * Built when the class loads; its constructor registers it with EventBroker, so remote DRE
     * events are handled even before any instance exists.
     */
    private static ListenerHelper listenerHelper = new ListenerHelper();

    /**
     * Set by DreConfigHandler.updatePdfSlave only when pdfslave.cfg has an OutputUTF8 line;
     * otherwise both fields keep their earlier values.
     */
    public static boolean utfPDFs = false;
    public static String pdfLangType = "";

    /**
     * Order matters here. Properties are read first, then the config files are rewritten with the
     * resolved ports, and only then does the role-specific branch create the connection and start
     * the services.
     */
    public AutonomySearchEngine() {

        //get temp file deletions interval
        try {
            // Any failure, including a missing property, keeps the one-hour default.
            cleanupWaitTime = Integer.parseInt(Autonomy.getInstance().get("temp.file.delete.interval"));
        } catch (Exception ignore) {}

        /**
         * Autonomy directory contains all the Autonomy related executable files and resources.
         */
        hostName = Autonomy.getInstance().get("autonomy.server");
        // Read before syncConfigurationFiles, which writes this directory into several autoindexer
        // settings.
        autoindexerDir = Autonomy.getInstance().get("autoindexer.dir");
        dreCfg = Autonomy.getInstance().get("dre.cfg");
        try {
            // Only NumberFormatException is caught, so each port falls back to its default on a
            // bad or missing value, and the fallbacks log only when debug flag 16 is set.
            indexPort = Integer.parseInt(Autonomy.getInstance().get("index.port"));
        } catch (NumberFormatException ex) {
            indexPort = 2001;
        }
        try {
            actionPort = Integer.parseInt(Autonomy.getInstance().get("action.port"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
            actionPort = 2002;
        }

        try {
            queryPort = Integer.parseInt(Autonomy.getInstance().get("query.port"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
            queryPort = 2000;
        }

        try {
            idxThreadPort = Integer.parseInt(Autonomy.getInstance().get("idx.thread.port"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
            idxThreadPort = 4040;
        }

        try {
            autoindexerServicePort = Integer.parseInt(Autonomy.getInstance().get("autoindexer.service.port"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
            autoindexerServicePort = 10001;
        }

        try {
            dreServicePort = Integer.parseInt(Autonomy.getInstance().get("dre.service.port"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
            dreServicePort = 10000;
        }

        // On failure the value stays at whatever an earlier instance set, or at 60.
        try {
            waitTime = Integer.parseInt(Autonomy.getInstance().get("wait.time"));
        } catch (NumberFormatException ex) {
            if (GlobalData.debugMod(16)) {
                Log.log(ex);
            }
        }

        try {
            // A bad value leaves the count at 0, which skips the loop below and leaves database
            // null.
            numOfCollections = Integer.parseInt(Autonomy.getInstance().get("autonomy.collection.number"));
        } catch (NumberFormatException n) {
            if (GlobalData.debugMod(16)) {
                Log.log(n);
            }
        }
        // Builds the '+'-joined list. With a count of 2 and names docs and web, the first pass
        // gives "docs+" and the second gives "docs+web"; the last name gets no trailing '+'.
        for (int i = 0; i < numOfCollections; i++) {

            if (i == 0) {
                database = Autonomy.getInstance().get("autonomy.collection.name." + Integer.toString(i));
            } else {
                database = database + Autonomy.getInstance().get("autonomy.collection.name." + Integer.toString(i));
            }

            if (i < numOfCollections - 1) {
                database += "+";
            }

        }
        try {
            // A blank or missing property keeps 60000 ms. Any parse error is logged and also keeps
            // the earlier value.
            String autonomyStartupWait = Autonomy.getInstance().get("startup.wait.time");
            if (autonomyStartupWait != null && autonomyStartupWait.trim().length() > 0)
                autonomyWaitTime = Integer.parseInt(autonomyStartupWait);
        } catch (Exception ex) {
            Log.log(ex);
        }

        try {
            // Only a non-blank value replaces the two-minute default.
            String notifyWait = Autonomy.getInstance().get("notify.wait.time");
            if (notifyWait != null && notifyWait.trim().length() > 0)
                notifyWaitTime = Integer.parseInt(notifyWait);
        } catch (NumberFormatException ex) {
            Log.log(ex);
        }

        defaultSearchType = Autonomy.getInstance().get("default.search.type");
        summaryType = Autonomy.getInstance().get("summary.type");
        highlightStartingTag = Autonomy.getInstance().get("highlighted.text.starting.tag");
        // A missing or empty property falls back to a red font tag, which also gives the derived
        // ending tag below a usable value.
        if (highlightStartingTag == null || highlightStartingTag.length() == 0) {
            highlightStartingTag = "<font color=red>";
        }
        try {
            // Takes the tag name between '<' and the first space, or '>' when there is no space.
            // "<font color=red>" gives "font" and so "</font>"; "<b>" gives "</b>".
            int endOfWord = highlightStartingTag.indexOf(' ');
            if (endOfWord == -1) {
                endOfWord = highlightStartingTag.indexOf('>');
            }
            int startOfWord = highlightStartingTag.indexOf('<');
            highlightEndingTag = "</" + highlightStartingTag.substring(startOfWord + 1, endOfWord) + ">";
        } catch (Exception ex) {
        }

        // The server-side encoding comes from the default translator's locale and stays fixed for
        // later conversions.
        Translator defaultTr = TranslatorController.getInstance().getDefaultTranslator();
        serverEncoding = EncodingManager.getEncodingFromLocale(defaultTr.getLocale());

        // make sure autoindexer and DRE config files settings are valid.
        syncConfigurationFiles();

        // Role test shared with getSearchResult, notified and ListenerHelper: only the server
        // whose key equals search.engine.portal runs DRE. A non-numeric property makes parseInt
        // throw out of the constructor.
        if (Local.getServer().getServerKey() == Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
            // On the search server DRE is reached through loopback; the value is saved so that
            // later reads of autonomy.server agree with hostName.
            if (hostName.equals("127.0.0.1") == false) {
                try {
                    Autonomy.getInstance().set("autonomy.server", "127.0.0.1", true);
                    Autonomy.getInstance().save();
                    hostName = "127.0.0.1";
                } catch (Exception ex) {
                    Log.log(ex);
                }
            }

            // cleanup temporary files
            cleanUpTempFiles();

            // Uses the action port for queries and deletes.
            dreConnection = dreClient.aciObjectCreate(1);
            dreConnection.paramSetString("HOST", hostName);
            dreConnection.paramSetInt("PORT", actionPort);
            dreConnection.setTimeout(300000);

            // Default to run every 10 minutes
            long now = System.currentTimeMillis();
            // With the default of 10 minutes the first run is passed as now plus 10 * 60 * 1000 /
            // 20 ms, which is 30000 ms, whatever the configured interval is.
            long tenMinutes = 10;
            searchEngineMaintenanceInterval = (int) tenMinutes;
            try {
                searchEngineMaintenanceInterval = Integer.parseInt(Global.getInstance().get("search.engine.maintenance.interval"));
            } catch (Exception ex) {
            };
            // Any parse failure above leaves the interval at 10 minutes.
            setSchedule(searchEngineMaintenanceInterval, true, now + (tenMinutes * 60L * 1000L / 20L));

            try {
                // The parser is wired to the same handler that setLocale resets and reads, so the
                // handler receives the parse events.
                parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
                parser.setDocumentHandler(handler);
                parser.setErrorHandler(handler);

                // setLocale also parses autonomyconfig.xml and rewrites the DRE, omnislave and
                // pdfslave configs and the file.ext property, so it must run before fileExt is
                // read below.
                setLocale(EncodingManager.getLocale(LicensedLanguageController.getLicensedServerLanguage()));

            } catch (Exception ex) {
                Log.log(ex);
            }

            // Start each back-end service while the search server starts up.
            try {
                // With startnow true startDRE skips its startup sleep, and with retry false it
                // does not wait for DRE to answer.
                if (!dreConnection.isAlive()) {
                    startDRE(true, false);
                }
                // A new autoindexer process is launched without the sleep that notified asks for.
                startAutoindexer(false);

                // start the autonomy thread to process queued items
                Thread autonomyThread = new AutonomyThread();
                // Started only on the search server, after DRE and the autoindexer have been
                // launched.
                autonomyThread.start();

                // start the cleanup thread.
                Thread cleanup = new Cleanup();
                // Cleanup sleeps cleanupWaitTime before each pass; the first pass already ran in
                // this constructor.
                cleanup.start();

                // register shutdown hook to stop both autoindexer & DRE when the portal gets killed
                String startupType = System.getProperty("portal.startup.type");
                // The shutdown hook that stops both services is added only when the portal runs
                // with portal.startup.type set to service.
                if (startupType != null && startupType.equals("service")) {
                    Runtime.getRuntime().addShutdownHook(new AutonomyStopThread(this));
                }
            } catch (Exception ex) {
                Log.log(ex);
            }

            // Read after setLocale has had a chance to save a locale-specific file.ext.
            fileExt = Autonomy.getInstance().get("file.ext");
        } else {
            // ask the search server to sync its configuration
            PortalEvent ev = new PortalEvent(PortalEvent.TYPE_UPDATE_SECURITY_CFG);
            // ListenerHelper on the search server answers this event by calling updateSecurityCfg,
            // which updates the DRE QUERYCLIENTS list when servers have changed.
            MessageService.getMessageService().sendMessageForRemote(ev);

            // set autonomy.server to master's host name in a clustered server environment
            String serverName = "";
            try {
                Autonomy autonomy = Autonomy.getInstance();
                // Looks up the master server by its key and uses its trimmed name as the DRE host;
                // the property is rewritten only when the name differs.
                int masterServerKey = Integer.parseInt(Global.getInstance().get("search.engine.portal"));
                Server server = ServerDbAdapter.getServer(masterServerKey);
                serverName = server.getServerRec().getName().trim();
                String autonomyServerName = autonomy.get("autonomy.server").trim();
                if (serverName.equals(autonomyServerName) == false) {
                    autonomy.set("autonomy.server", serverName, true);
                    autonomy.save();
                    hostName = serverName;
                }
            } catch (Exception ex) {
                if (GlobalData.debugMod(16)) {
                    Log.log(ex);
                }
            }

            // Same connection setup as on the search server, but aimed at whatever hostName now
            // holds, normally the master's name.
            dreConnection = dreClient.aciObjectCreate(1);
            dreConnection.paramSetString("HOST", hostName);
            dreConnection.paramSetInt("PORT", actionPort);
            dreConnection.setTimeout(300000);
        }
    }

    /**
     * Only active when unicode.escape.metadata is true; otherwise the text is returned unchanged.
     * getSearchResult uses it both for an extra OR form of the query and for field values.
     */
    private String escapeUnsupportedChars(String src) {
        if ("true".equalsIgnoreCase(Autonomy.getInstance().get("unicode.escape.metadata"))) {

            src = UnicodeTranslator.unicode(src);
            // Backslashes produced by the conversion are replaced with the literal "bbss".
            src = StringUtil.replaceAll(src, "\\", "bbss");
        }

        return src;
    }

    /*
      * Insert the object to DRE index
      * @param SearchObject sObject the search object for the objKey
      * @param boolean isNew
      */
    public void insert(SearchObject sObject, boolean isNew) {
        // For an update (isNew false) the old entry is deleted from DRE first, so the new copy
        // does not sit beside a stale one.
        String uid = sObject.getUID();
        if (!isNew) {
            remove(uid);
        }

        // Compare with the Do Not Index Mime Types.
        String ignoreMimeTypes = Autonomy.getInstance().get("do.not.index.mimetypes");
        // The list is split on spaces, tabs and commas and compared for exact, case-sensitive
        // equality with the object's MIME type; a match skips indexing entirely.
        if (ignoreMimeTypes != null) {
            String ignored[] = StringUtil.split(ignoreMimeTypes, " \t,");
            for (int i = 0; i < ignored.length; i++) {
                if (ignored[i].equals(sObject.getMimeType())) {
                    return;
                }
            }
        }

        if (GlobalData.debugMod(16)) {
            Log.log(new StringBuffer().append("Autonomy.insert() ").append(sObject.getObjectKey()).toString());
        }
        // startDRE(false, true) sleeps autonomyWaitTime before launching, so an insert while DRE
        // is down can block for that long.
        if (!dreConnection.isAlive()) {
            startDRE(false, true);
        }
        // Writes the content, or a placeholder, into the temp directory that the autoindexer
        // reads.
        copyDocToTempDir(sObject, true);

        // discussion objects (type 9) are only queued when the uid holds more than one "/"
        if ((sObject.getObjectType() != ObjectRec.TYPE_MESSAGE) || (uid.indexOf("/") != uid.lastIndexOf("/"))) {
            // Matches the '/'-to-'_' naming that copyDocToTempDir uses for the temp file, except
            // that a uid whose first '/' is at index 0 keeps its slashes as the key.
            if (uid.indexOf("/") > 0) {
                uid = StringUtility.replaceAll(uid, "/", "_");
            }
            // notified holds this lock while it restarts the autoindexer, so an insert may wait
            // here until that work ends.
            synchronized (indexQueue) {
                indexQueue.put(uid, new Long(System.currentTimeMillis()));
            }
        }
    }

    /*
      * Remove all of the DRE references(the objKey or uid) for the document in spiderlinks.
      * @param String the DRE reference for an indexed document.
      */
    public void removeDreReference(String dreReference) {
        // Sends a delete-by-reference to the index port once per collection. The reference is
        // appended to the command as given, so any encoding must be done by the caller.
        try {
            aciObject dreServer = dreClient.aciObjectCreate(1);
            dreServer.paramSetString("HOST", hostName);
            dreServer.paramSetInt("PORT", indexPort);
            dreServer.setTimeout(300000);
            // setRetries is static and so changes the retry count for every aciObject in the
            // client, not only this one.
            aciObject.setRetries(1);

            aciObject dreImport = dreClient.aciObjectCreate(2);
            dreImport.paramSetString("COMMAND", new StringBuffer().append("/DREDELETEREF?docs=").append(dreReference).toString());
            dreImport.paramSetBool("METHOD", false);

            // A null database throws here; the catch below logs it and nothing is deleted.
            StringTokenizer st = new StringTokenizer(database, "+");
            while (st.hasMoreElements()) {
                String db = (String) st.nextElement();

                dreImport.paramSetString("dbname", db);
                dreServer.aciObjectExecute(dreImport);
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
   * Remove the spider links that are older than a given date.
   * @param expiredate all spidered pages with createdate < expiredate
   * are expired.
   */
    public void removeSpideredLinks(long expiredate) {
        // Zero or negative dates are ignored, so a caller can pass 0 to turn expiry off.
        if (expiredate <= 0) {
            return;
        }

        // Deletes by query: it selects entries whose OBJECTKEY is the spider key and whose
        // CREATEDATE is below expiredate, and Delete true removes every match.
        aciObject dreCommand = dreClient.aciObjectCreate(2);
        dreCommand.paramSetBool("METHOD", true);
        dreCommand.paramSetString("COMMAND", "ACTION=QUERY");
        dreCommand.paramSetString("Text", new StringBuffer().append(BasicSpiderAutonomyAdapter.SPIDEROBJECTKEY).append(":OBJECTKEY").toString());
        dreCommand.paramSetString("FieldText", new StringBuffer().append("LESS{").append(expiredate).append("}:CREATEDATE").toString());
        dreCommand.paramSetString("AnyLanguage", "true");
        dreCommand.paramSetString("dbname", database);
        dreCommand.paramSetString("Combine", "autn:reference");
        // A very large result cap so that one command can reach every expired spider entry.
        dreCommand.paramSetLong("MaxResults", 2000000000L);
        dreCommand.paramSetBool("Delete", true);

        // When DRE is not answering the delete is skipped without a retry or an error.
        if (dreConnection.isAlive()) {
            dreConnection.aciObjectExecute(dreCommand);
        }
    }

    /*
      * Remove the specified object(or object key) from DRE index
      * @param String the object key for the document
      */
    public void remove(String uid) {
        // Used by insert before re-indexing. It matches the uid both as Text and with MATCH{uid}
        // on OBJECTKEY, and Delete removes the matched entries.
        if (GlobalData.debugMod(16)) {
            Log.log(new StringBuffer().append("Autonomy.remove() ").append(uid).toString());
        }
        // When DRE is down the removal is skipped, so a later insert can leave an older copy in
        // the index.
        aciObject dreCommand = dreClient.aciObjectCreate(2);
        dreCommand.paramSetBool("METHOD", true);
        dreCommand.paramSetString("COMMAND", "ACTION=QUERY");
        dreCommand.paramSetString("Text", new StringBuffer().append(uid).append(":OBJECTKEY").toString());
        dreCommand.paramSetString("FieldText", new StringBuffer().append("MATCH{").append(uid).append("}:OBJECTKEY").toString());
        dreCommand.paramSetString("AnyLanguage", "true");
        dreCommand.paramSetString("dbname", database);
        dreCommand.paramSetString("Combine", "autn:reference");
        dreCommand.paramSetBool("Delete", true);

        if (dreConnection.isAlive()) {
            dreConnection.aciObjectExecute(dreCommand);
        }
    }

    /**
   * Gets the search screen a user sees
   */
    public void getAdvancedSearchScreen(HttpServletRequest request,
            HttpServletResponse response,
            PortalSession session,
            StringBuffer toUser) {

        // Forward the request to the autonomy search jsp page
        User user = null;
        // Any failure to load the user gives null, which the JSP receives as USER.
        try {
            user = session.getUser();
        } catch (Exception ex) {
            user = null;
        }

        // Setup Template header and footers
        Template template = ((Personalization) request.getAttribute("Personalization")).getTemplate();
        // Only for non-frameset templates and only when showtemplate=true. The template's main
        // text must contain the BEGIN CONTENT marker, since indexOf returns -1 without it and
        // substring then throws.
        if (template.isFrameset() == false && "true".equals(request.getParameter("showtemplate"))) {
            String main = template.getMain();
            int split = main.indexOf("<!-- BEGIN CONTENT -->");
            // The header is everything before the marker; the footer starts at the marker itself.
            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());

            // Dynamic macros are expanded per session before the JSP writes the header and footer.
            header = Emacro.parseDynamicMacros(header, session);
            footer = Emacro.parseDynamicMacros(footer, session);

            request.setAttribute(TEMPLATE_HEADER, header);
            request.setAttribute(TEMPLATE_FOOTER, footer);
        }

        // The advanced search JSP reads the user from this attribute.
        request.setAttribute("USER", user);

        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(ADVANCED_SEARCH_JSP).toString();
        ServletRequestUtility.forwardURL(jsp, GlobalData.servletContext, request, response);

    }

    /**
     * Turns a missing parameter into "" and trims a present one, so callers never see null.
     */
    private String safeGet(HttpServletRequest request, String name) {
        String value = Misc.getParameter(request, name);
        if (value == null) {
            value = "";
        } else {
            value = value.trim();
        }
        return value;
    }

    /**
     * Records the value in params even when it is empty, so keys read from the form always exist
     * in the map.
     */
    private String getAndSetParameter(HttpServletRequest request, String name, HashMap params) {
        String value = safeGet(request, name);
        if (params != null) {
            params.put(name, value);
        }
        return value;
    }

    /*
      * Generate a query from parsing the request
      * @param HttpServletRequest request
      * @return HashMap params, adds the properties of the query
      */
    private HashMap generateQueryFromRequest(HttpServletRequest request) {

        // The lowercase name wins; "Query" is only tried when "query" is absent.
        String queryString = Misc.getParameter(request, "query");
        if (queryString == null) {
            queryString = Misc.getParameter(request, "Query");
        }

        // The served flag is used in portal save query feature to avoid the redirect loop
        if (request.getParameter("served") != null && request.getParameter("served").equals("true")) {
            queryString = request.getParameter("query");
            if (queryString != null) {
                queryString = URLDecoder.decode(queryString);
            }
        }

        // The modified search flag indicates whether this search is generated from the
        // users changing search parameters or the advanced serach set up by the users.
        String modifiedSearch = Misc.getParameter(request, "MODIFIEDSEARCH");

        HashMap params;

        // When the query is not empty and it is generated by the users themselves
        // then populate the parameters accordingly
        if (queryString != null && queryString.length() > 0) {
            // A modified search carries the criteria as an encoded query string, while paging and
            // sort come as separate parameters from the results page and override any copies
            // inside the string.
            if (modifiedSearch != null && modifiedSearch.equalsIgnoreCase("YES")) {
                queryString = URLDecoder.decode(queryString);
                params = getParamsFromQueryString(queryString);
                // Warning: This assumes that RequestedPage, SortBy,
                // SortOrder, and ShowSummaries will be on the call from the search
                // results JSP page and NOT the search criteria JSP page.
                getAndSetParameter(request, "REQUESTEDPAGE", params);
                getAndSetParameter(request, "SORTBY", params);
                getAndSetParameter(request, "SORTORDER", params);
                getAndSetParameter(request, "SHOWSUMMARIES", params);
            } else {
                // When the user entered the query string thru the search box
                // instead of advanced search screen.
                params = getParamsFromQueryString(queryString);
            }

        } else {
            // The queryString is empty, and the query is entered via advanced search screen.
            params = getParamsFromFormInput(request);
        }

        return params;
    }

    /*
      * Generate the query map from the queryString
      * @param String query the string contains the criteria parameters in format
      *    LIBRARIES="", SEARCHTYPE=""....
      * @return HashMap contains the properties of the query object
      */
    private static HashMap getParamsFromQueryString(String query) {
        // Parses "NAME=value <AND> NAME=value" text. "SEARCHTYPE=fuzzy <AND> cats" gives
        // SEARCHTYPE "fuzzy" and OFINTEREST " cats"; a piece without '=' is stored untrimmed as
        // OFINTEREST, and a later duplicate name overwrites an earlier one.
        HashMap params = new HashMap();
        if (query == null) {
            query = "";
        } else {
            query = query.trim();
        }

        // The query string may contains "<AND>"instead of "AND"
        query = StringUtility.replaceAll(query, "<AND>", "|");

        // parse the query by using <AND> as separater and convert to query map params
        StringTokenizer tokenizer = new StringTokenizer(query, "|");
        // A literal '|' in the user's text also splits pieces, because "<AND>" is turned into '|'
        // just above.
        String[] parsedQuery = StringUtility.tokenStringArray(tokenizer);

        for (int i = 0; i < parsedQuery.length; i++) {
            int equals = parsedQuery[i].indexOf("=");
            // A piece starting with '=' has equals at 0 and is therefore treated as plain
            // OFINTEREST text.
            if (equals > 0) {
                String name = parsedQuery[i].substring(0, equals).trim();
                String value = parsedQuery[i].substring(equals + 1, parsedQuery[i].length()).trim();
                params.put(name, value);
            } else {
                // query without the "OFINTEREST=" in the queryString;
                params.put("OFINTEREST", parsedQuery[i]);
            }
        }

        return params;

    }

    /*
      * get the query from the User input via form
      * @param HttpServletRequest request
      * @return HashMap params contains the query parameters
      */
    private HashMap getParamsFromFormInput(HttpServletRequest request) {

        // Each getAndSetParameter call stores the trimmed field, or "" when it is missing, under
        // the same name.
        HashMap params = new HashMap();
        String dateOption;
        String modifiedOption;

        getAndSetParameter(request, "LIBRARIES", params);
        getAndSetParameter(request, "SEARCHTYPE", params);
        getAndSetParameter(request, "OFINTEREST", params);
        getAndSetParameter(request, "NOTOFINTEREST", params);
        getAndSetParameter(request, "QUERYSTRING", params);
        getAndSetParameter(request, "OBJECTNAME", params);
        getAndSetParameter(request, "DESCRIPTION", params);
        getAndSetParameter(request, "FILENAME", params);
        getAndSetParameter(request, "OWNERNAME", params);
        getAndSetParameter(request, "GROUPNAME", params);

        // Only "1" (range) and "2" (before or after) add date criteria; any other value leaves the
        // CREATE keys out of the map, and getSearchResult then skips creation-date filtering.
        dateOption = safeGet(request, "CREATE_OPT");
        if ("1".equals(dateOption) || "2".equals(dateOption)) {
            params.put("CREATE_OPT", dateOption);

            // parseDate returns seconds since the epoch, or -1 if a month, day or year field is
            // missing or not a number.
            long createBaftDate = parseDate(request, "CREATE_BAFT", params);
            params.put("CREATE_BAFT_DATE", new Long(createBaftDate).toString());
            getAndSetParameter(request, "CREATE_BAFT", params);

            long createFrom = parseDate(request, "CREATE_FROM", params);
            params.put("CREATE_FROM", new Long(createFrom).toString());
            // Adding 86400 seconds moves the To date from the start of the chosen day to the start
            // of the next, so that whole day falls inside the range. A failed parse gives -1 +
            // 86400 = 86399.
            long createTo = parseDate(request, "CREATE_TO", params) + 86400; // add number of seconds in a day
            params.put("CREATE_TO", new Long(createTo).toString());

        }

        // Same scheme as the creation date, producing the MODIFIED keys that getSearchResult
        // compares with LASTMODDATE.
        modifiedOption = safeGet(request, "MODIFIED_OPT");
        if ("1".equals(modifiedOption) || "2".equals(modifiedOption)) {
            params.put("MODIFIED_OPT", modifiedOption);

            long modifiedBaftDate = parseDate(request, "MODIFIED_BAFT", params);
            params.put("MODIFIED_BAFT_DATE", new Long(modifiedBaftDate).toString());
            getAndSetParameter(request, "MODIFIED_BAFT", params);

            long modifiedFrom = parseDate(request, "MODIFIED_FROM", params);
            params.put("MODIFIED_FROM", new Long(modifiedFrom).toString());
            long modifiedTo = parseDate(request, "MODIFIED_TO", params) + 86400; // add number of seconds in a day
            params.put("MODIFIED_TO", new Long(modifiedTo).toString());
        }

        // Paging and sort keys come from the form as well; search turns them into numbers and
        // defaults.
        getAndSetParameter(request, "PAGESIZE", params);
        getAndSetParameter(request, "REQUESTEDPAGE", params);
        getAndSetParameter(request, "SORTBY", params);
        getAndSetParameter(request, "SORTORDER", params);
        getAndSetParameter(request, "SHOWSUMMARIES", params);

        return params;

    }

    /*
      * Generate the query string from the parsing request.
      * @param HttpServletRequest the servlet request
      * @return String query string
      */
    public String generateQueryString(HttpServletRequest request) {

        // Unlike generateQueryFromRequest, the "Query" fallback goes through safeGet, so a missing
        // value becomes "" and falls into the rebuild below.
        String queryString = Misc.getParameter(request, "query");
        if (queryString == null) {
            queryString = safeGet(request, "Query");
        }

        // If the query is generated by portal save query or saved alert, the request
        // will contain a parameter "served=true", where the query value will be
        // URL encoded. This will avoid the redirect loop.
        if (request.getParameter("served") != null && request.getParameter("served").equals("true")) {
            // Saved queries and alerts arrive with served=true and an encoded query, which
            // replaces anything read above.
            queryString = request.getParameter("query");
            if (queryString != null) {
                queryString = URLDecoder.decode(queryString);
            }
        }

        // Build queryString from form elements if the search type is set to advanced
        if (queryString == null || queryString.length() == 0) {
            // With no typed query, the string is rebuilt from the form so it can round-trip later
            // through getParamsFromQueryString.
            HashMap map = generateQueryFromRequest(request);

            StringBuffer sb = new StringBuffer();
            StringBuffer q = new StringBuffer();         //string buffer for the ofinterest and notofinterest values
            // HashMap order is unspecified, so the clause order changes between runs. If
            // NOTOFINTEREST is visited first, q becomes " NOT (x)" and OFINTEREST then adds " AND
            // (y)".
            Set set = map.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                String value = (String) map.get(name);

                // put the OFINTEREST and notofintrest parameters at front
                if ((name.equalsIgnoreCase("OFINTEREST")) && value != null && (value.trim().length() > 0)) {
                    // in case there is no ofinterest value yet, set the query string.
                    if (q.length() == 0) {
                        // Only the first non-empty interest value goes in bare; later ones are
                        // ANDed in parentheses.
                        q.append(value);
                    }
                    // otherwise, wrap parathesis around the ofinterest
                    else {
                        // A HashMap holds each key once, so this branch is reached only when
                        // NOTOFINTEREST text already sits in q.
                        q.append(" AND (" + value + ")");
                    }
                } else if ((name.equalsIgnoreCase("NOTOFINTEREST")) && value != null && (value.trim().length() > 0)) {
                    // The excluded terms are folded into the free text, so after a round trip they
                    // return as part of OFINTEREST rather than as NOTOFINTEREST.
                    q.append(" NOT (" + value + ")");
                } else if (name.equalsIgnoreCase("query") == false) {
                    // Don't include the queryString
                    if (name.equalsIgnoreCase("SORTBY") == false
                            && name.equalsIgnoreCase("SORTORDER") == false
                            && name.equalsIgnoreCase("REQUESTEDPAGE") == false
                            && name.equalsIgnoreCase("SHOWSUMMARIES") == false
                            && value != null
                            && value.trim().length() > 0) {
                        // Each other non-empty criterion becomes a clause such as " <AND>
                        // SEARCHTYPE=fuzzy"; paging and sort keys are left out because the results
                        // page sends them separately.
                        sb.append(" <AND> " + name + "=" + value);
                    }
                }
            }

            //now concatenate q onto the query string before it and recast into the queryString variable
            queryString = (q.toString()) + sb.toString();
        }

        // The query need to be URL encoded so that these special characters such as & - ?
        // can be passed in query-string
        String modifiedSearch = Misc.getParameter(request, "MODIFIEDSEARCH");
        // A modified search returns the string unencoded; every other path URL-encodes it with
        // URLEncoder.encode(String), which uses the platform default encoding.
        if (modifiedSearch != null && modifiedSearch.equalsIgnoreCase("YES")) {
            return queryString;
        } else {
            // q "cats NOT (dogs)" plus " <AND> SEARCHTYPE=fuzzy" is encoded here as one string, so
            // a later request can pass it back as the query parameter.
            return (URLEncoder.encode(queryString));
        }
    }

    /**
   * Called with a blank string associated with "_ListAll"
   */
    public SearchQueryDisplay[] getResultsForQuery(User user, PortalSession session, String queryString, int resultCount) {

        // Passes only OFINTEREST, so no field criteria apply; privilege filtering still happens
        // for non-admin users inside getSearchResult.
        HashMap map = new HashMap();
        if (queryString == null || _LISTALL.equalsIgnoreCase(queryString))
            queryString = "*";  // DRE really dislikes an empty query string
        map.put("OFINTEREST", queryString);

        // "Score" maps to RELEVANCE, and "Desc" is anything other than ASC, so the order is
        // descending.
        String sortField = "Score";
        String sortOrder = "Desc";

        int start = 0;

        if (GlobalData.debugMod(16)) {
            Log.log(new StringBuffer().append("Autonomy:queryString=").append(queryString).toString());
        }
        Translator tr = session.getTranslator();
        // xmlSearch true turns off highlighting and, when DRE cannot be reached, makes
        // getSearchResult return null without running the portal search. request and response are
        // null on this path.
        aciObject queryResults = getSearchResult(map, user, null, null, session, new StringBuffer(""), tr, true, start, resultCount, sortOrder, sortField);

        // copy to a sized array. This meant to limit each query to max
        // of ${resultcount} documents.
        // Only one page of result is shown for report data!
        SearchQueryDisplay[] sortedResults = populateSearchDisplay(queryResults, tr);
        // Caps the result at resultCount. populateSearchDisplay can leave null or unfinished slots
        // at the end of its array, and those are copied as they are.
        SearchQueryDisplay[] result = new SearchQueryDisplay[Math.min(sortedResults.length, resultCount)];

        for (int i = 0; i < (Math.min(sortedResults.length, resultCount)); i++) {
            result[i] = sortedResults[i];
        }

        return result;
    }

    /**
     * Returns a SEARCHRESULT XML fragment. resultStart is 1-based and resultCount defaults to 20;
     * both must be numeric when given, or parseInt throws.
     */
    public String searchXML(User user, PortalSession session, String refId, String queryString, String resultStart, String resultCount, String sortField, String sortOrder) {

        HashMap map = new HashMap();
        if (queryString == null || _LISTALL.equalsIgnoreCase(queryString))
            queryString = "*";  // DRE really dislikes an empty query string
        map.put("OFINTEREST", queryString);

        // A null sort order becomes ASC; with the default Score field the order has no effect,
        // because relevance sorting ignores it.
        if (sortField == null) {
            sortField = "Score";
        }
        if (sortOrder == null) {
            sortOrder = "ASC";
        }
        // "21" gives start 20, which getSearchResult sends as DRE Start 21 with MaxResults start
        // plus count.
        int start = 0;
        if (resultStart != null) {
            start = Integer.parseInt(resultStart) - 1; // DRE works zero offset, ICMS works on 1 offset
        }
        int count = 20;
        if (resultCount != null) {
            count = Integer.parseInt(resultCount);
        }
        if (GlobalData.debugMod(16)) {
            Log.log(new StringBuffer().append("Autonomy:queryString=").append(queryString).toString());
        }
        Translator tr = session.getTranslator();
        aciObject queryResults = getSearchResult(map, user, null, null, session, new StringBuffer(""), tr, true, start, count, sortOrder, sortField);

        // An empty string, not an empty element, is returned when the query could not run.
        if (queryResults == null) {
            return "";
        }

        int totalResults;
        try {
            // A missing or non-numeric total makes parseInt throw NumberFormatException, which
            // counts as 0 hits.
            totalResults = Integer.parseInt(queryResults.getTagValue("autn:totalhits"));
        } catch (NumberFormatException ex) {
            totalResults = 0;
        }

        SearchQueryDisplay[] sortedResults = populateSearchDisplay(queryResults, tr);

        StringBuffer searchResult = new StringBuffer();
        // ResultStart is min(start + 1, total), so 0 hits gives 0. With 35 hits, start 20 and
        // count 20, ResultStart is 21 and ResultEnd is min(35, 40) = 35.
        searchResult.append(" <SEARCHRESULT RefId =\"" + refId + "\" \n"
                + "NumMatched=\"" + totalResults + "\" \n"
                + "ResultStart=\"" + Math.min(start + 1, totalResults) + "\" \n"
                + "ResultEnd=\"" + (Math.min(totalResults, (start + count))) + "\" \n"
                + "SortField=\"" + sortField + "\" \n"
                + "SortOrder=\"" + sortOrder + "\" >\n");

        // CreateDate uses the short date style of the session's locale.
        Locale locale = LocaleUtility.parseLocaleStr(session.getLocaleStr());
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // A row that throws, for example on a missing date, is logged and left out while the loop
        // continues.
        for (int i = 0; i < (Math.min(sortedResults.length, count)); i++) {
            try {
                searchResult.append("<RESULT "
                        + "ObjectName=\"" + XMLUtility.escape(sortedResults[i].getDocTitle()) + "\" \n"
                        + "ObjectKey=\"" + sortedResults[i].getObjectKey() + "\" \n"
                        + "ObjectType=\"" + sortedResults[i].getObjectType() + "\" \n"
                        + "Score=\"" + sortedResults[i].getScore() + "\" \n"
                        + "CreateDate=\"" + dateFormatter.format(sortedResults[i].getDate()) + "\" />\n");
            } catch (Exception e) {
                Log.log(e);
            }
        }
        searchResult.append("</SEARCHRESULT>\n");

        return searchResult.toString();
    }

    /**
   * Search for documents in the document database
   */
    public void search(HttpServletRequest request, HttpServletResponse response,
            User user, PortalSession session,
            StringBuffer toUser, Translator translator) throws PortalException {

        // The same request is parsed twice: once into a map for the query and once into a string
        // that is handed back to the results page.
        if (GlobalData.debugMod(16)) {
            Log.log("Autonomy.search()");
        }

        HashMap map = generateQueryFromRequest(request);
        String query = generateQueryString(request);

        // Get requested page
        String requestedPageParam = (String) map.get("REQUESTEDPAGE");
        // Default is to display page 1
        int pageNumber = 1;
        // Change page number if specified
        if (requestedPageParam != null) {
            try {
                // A non-numeric page keeps page 1; a non-numeric size keeps 20.
                pageNumber = Integer.parseInt(requestedPageParam);
            } catch (Exception ex) {
            }
        }

        // Get the number of matching documents to show per page.
        String pageSizeParam = (String) map.get("PAGESIZE");
        // Default is 20 documents per page
        int pageSize = 20;
        // Change page size the results are displayed on if specified
        if (pageSizeParam != null) {
            try {
                pageSize = Integer.parseInt(pageSizeParam);
            } catch (Exception ex) {
            }
        }

        // Config for sorting which applies to all options
        String sortBy = (String) map.get("SORTBY");
        // A missing or blank sort key sorts by score.
        if (sortBy == null || ((sortBy != null) && (sortBy.trim().equals("")))) {
            sortBy = "score";
        }

        String sortOrder = (String) map.get("SORTORDER");
        // Name sorts default to ASC and others to DES; getSearchResult treats any value other than
        // ASC as descending.
        if (sortOrder == null || ((sortOrder != null) && (sortOrder.trim().equals("")))) {
            if (sortBy.equalsIgnoreCase("name")) {
                sortOrder = "ASC";
            } else {
                sortOrder = "DES";
            }
        }
        // First DRE document is number 0, the rest follow as a normal array
        int firstDisplayDoc = (pageNumber - 1) * pageSize;

        // execute query
        aciObject queryResults = getSearchResult(map, user, request, response, session, toUser, translator, false, firstDisplayDoc, pageSize, sortOrder, sortBy);

        // A null result with a committed response means the fallback portal search has already
        // written the page.
        if (queryResults == null && response.isCommitted()) {
            return;
        }
        int totalResults;
        try {
            // A null result goes into parseInt as null, which throws NumberFormatException and so
            // counts as 0 hits.
            totalResults = Integer.parseInt(queryResults == null ? null : queryResults.getTagValue("autn:totalhits"));
        } catch (NumberFormatException ex) {
            totalResults = 0;
        }

        // Check to make sure the page parameter is valid.
        if (pageNumber < 1) {
            pageNumber = 1;
        } else if (pageNumber > Math.round((totalResults / pageSize) + 0.5)) {
            // Integer division comes before the + 0.5, so 45 hits at 20 per page gives 2 + 0.5 =
            // 2.5, which rounds to page 3. The clamped number only feeds the REQUESTEDPAGE
            // attribute, since the hits were fetched with the page as requested.
            pageNumber = (int) Math.round((totalResults / pageSize) + 0.5);
        }

        // Returns an empty array when the query failed, so the JSP always receives an array.
        SearchQueryDisplay[] displayPage = populateSearchDisplay(queryResults, translator);

        String showSummaries = (String) map.get("SHOWSUMMARIES");
        // Summaries are shown unless the request asks otherwise.
        if (showSummaries == null || ((showSummaries != null) && (showSummaries.trim().equals("")))) {
            showSummaries = "show";
        }

        // The results JSP reads the paging state, counts and rows from these attributes.
        request.setAttribute("PAGESIZE", new StringBuffer().append(pageSize).append("").toString());
        request.setAttribute("query", query);
        request.setAttribute("SORTBY", sortBy);
        request.setAttribute("SORTORDER", sortOrder);
        request.setAttribute("SHOWSUMMARIES", showSummaries);
        request.setAttribute("REQUESTEDPAGE", new StringBuffer().append(pageNumber).append("").toString());
        request.setAttribute("RESULTCOUNT", new StringBuffer().append(totalResults).append("").toString());
        request.setAttribute("DISPLAYITEMS", displayPage);

        // Setup Template header and footers
        Template template = ((Personalization) request.getAttribute("Personalization")).getTemplate();
        // Same header and footer split as the advanced screen, with the same need for the BEGIN
        // CONTENT marker.
        if (template.isFrameset() == false && "true".equals(request.getParameter("showtemplate"))) {
            String main = template.getMain();
            int split = main.indexOf("<!-- BEGIN CONTENT -->");
            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());

            header = Emacro.parseDynamicMacros(header, session);
            footer = Emacro.parseDynamicMacros(footer, session);

            request.setAttribute(TEMPLATE_HEADER, header);
            request.setAttribute(TEMPLATE_FOOTER, footer);
        }

        // Forwards to the results JSP, which renders the DISPLAYITEMS rows.
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(SEARCH_RESULTS_JSP).toString();
        ServletRequestUtility.forwardURL(jsp, GlobalData.servletContext, request, response);
    }

    /*
      * Get the DRE query results
      */
    private aciObject getSearchResult(HashMap params,
            User user,
            HttpServletRequest request,
            HttpServletResponse response,
            PortalSession session,
            StringBuffer toUser,
            Translator translator,
            boolean xmlSearch,
            int start,
            int pageSize,
            String sortOrder,
            String sortBy) {

        // Returns the raw DRE response, or null when the query could not run. On that fallback
        // path with xmlSearch false, the portal search engine has already written the response.
        aciObject queryResults = null;

        // Add parametrs for query
        aciObject dreCommand = dreClient.aciObjectCreate(2);
        dreCommand.paramSetBool("METHOD", true);
        dreCommand.paramSetString("COMMAND", "ACTION=QUERY");
        dreCommand.paramSetString("AnyLanguage", "true");
        dreCommand.paramSetString("Print", "All");
        dreCommand.paramSetString("dbname", database);
        // DRE positions are 1-based and MaxResults is the last position, not a count. Start 40 and
        // pageSize 20 give positions 41 to 60.
        dreCommand.paramSetInt("Start", (start + 1));
        dreCommand.paramSetInt("MaxResults", start + pageSize);
        dreCommand.paramSetBool("TotalResults", true);
        dreCommand.paramSetBool("Predict", false);

        // A Japanese host lowers MinTermLength to 1, so single-character terms are searched.
        if ("ja".equals(Local.getInstance().get("host.locale"))) {
            dreCommand.paramSetInt("MinTermLength", 1);
        }
        // Config for Summaries
        if ((summaryType != null) && (summaryType.equalsIgnoreCase("quick"))) {
            // summaryType is read here at query time, so changing the property takes effect with
            // the next new instance.
            dreCommand.paramSetString("Summary", "Quick");
        } else {
            dreCommand.paramSetString("Summary", "Concept");
        }

        // Dre Reference should be returned
        dreCommand.paramSetString("Combine", "DREREFERENCE");

        // Config for highlighting matching text
        if (!xmlSearch) {
            // Only HTML searches ask for highlighting. escapeSummary and removeHighlight later
            // look for the same starting tag.
            if (highlightStartingTag != null) {
                dreCommand.paramSetString("StartTag", highlightStartingTag);
            }
            dreCommand.paramSetString("Highlight", "Terms");
        }

        // sortOrder ascending or decending
        boolean bOrder = false;
        // Only the exact text ASC, in any case, sorts ascending.
        if (sortOrder.equalsIgnoreCase("ASC")) {
            bOrder = true;
        }

        // Execute sort command
        if (sortBy.equalsIgnoreCase("score")) {
            // Score always maps to relevance whatever the order; date uses LASTMODDATE
            // numerically; every other key, name included, sorts OBJECTNAME alphabetically.
            dreCommand.paramSetString("Sort", "RELEVANCE");
        } else if (sortBy.equalsIgnoreCase("date")) {
            if (bOrder) {
                dreCommand.paramSetString("Sort", "LASTMODDATE:numberincreasing");
            } else {
                dreCommand.paramSetString("Sort", "LASTMODDATE:numberdecreasing");
            }
        } else {
            if (bOrder) {
                dreCommand.paramSetString("Sort", "OBJECTNAME:alphabetical");
            } else {
                dreCommand.paramSetString("Sort", "OBJECTNAME:reversealphabetical");
            }
        }

        StringBuffer fieldText = new StringBuffer();
        StringBuffer queryText = new StringBuffer();
        // The free text is the interest text plus " NOT " and the excluded text, so "cats" and
        // "dogs" give "cats NOT dogs".
        String ofInterest = (String) params.get("OFINTEREST");
        String notOfInterest = (String) params.get("NOTOFINTEREST");
        if (ofInterest != null) {
            queryText.append(ofInterest);
        }
        if (notOfInterest != null && (notOfInterest.length() > 0)) {
            queryText.append(" NOT ");
            queryText.append(notOfInterest);
        }

        // With escaping on, the escaped form is ORed in, giving "cats NOT dogs OR (escaped text)
        // ", so entries indexed under either form can match.
        if ("true".equalsIgnoreCase(Autonomy.getInstance().get("unicode.escape.metadata"))) {
            String queryStringEscaped = escapeUnsupportedChars(queryText.toString());
            queryText.append(" OR (");
            queryText.append(queryStringEscaped);
            queryText.append(") ");
        }

        // An empty text would be refused, so "*" is sent to match everything.
        if (queryText.toString().trim().length() == 0)
            queryText.append("*");     // never allow empty query

        // Field values are escaped and then stripped of braces, because a '{' or '}' would end the
        // WILD{...} specifier early.
        String title = fieldTextValue(escapeUnsupportedChars((String) params.get("OBJECTNAME")));
        if (title != null && title.trim().length() > 0) {
            fieldText.append(new StringBuffer().append("WILD{").append(title).append("}:OBJECTNAME").toString());
        }

        // Each later field clause is joined with " AND " only when field text already holds
        // something, so no clause starts with a bare AND.
        String description = fieldTextValue(escapeUnsupportedChars((String) params.get("DESCRIPTION")));
        if (description != null && description.trim().length() > 0) {
            if (fieldText.toString().trim().length() > 0) {
                fieldText.append(new StringBuffer().append(" AND WILD{").append(description).append("}:DESCRIPTION").toString());
            } else {
                fieldText.append(new StringBuffer().append("WILD{").append(description).append("}:DESCRIPTION").toString());
            }
        }

        String fileName = fieldTextValue(escapeUnsupportedChars((String) params.get("FILENAME")));
        if (fileName != null && fileName.trim().length() > 0) {
            if (fieldText.toString().trim().length() > 0) {
                fieldText.append(new StringBuffer().append(" AND WILD{").append(fileName).append("}:FILENAME").toString());
            } else {
                fieldText.append(new StringBuffer().append("WILD{").append(fileName).append("}:FILENAME").toString());
            }
        }

        // Owner names are comma-separated and resolved to user keys. "alice,bob" with bob unknown
        // gives "12,INVALID", so the list keeps one entry per name and INVALID takes the place of
        // the unknown one.
        String ownerName = (String) params.get("OWNERNAME");
        if (ownerName != null && ownerName.trim().length() > 0) {
            StringBuffer ownerIDs = new StringBuffer("");
            StringTokenizer names = new StringTokenizer(ownerName, ",");
            String nameValues[] = StringUtility.tokenStringArray(names);
            for (int i = 0; i < nameValues.length; i++) {
                try {
                    // A lookup that throws is logged and contributes neither a key nor its comma.
                    long key = UserDbAdapter.getUserKey(nameValues[i]);
                    if (key == -1) {
                        ownerIDs.append("INVALID");
                    } else {
                        ownerIDs.append(key);
                    }
                    if (i < (nameValues.length - 1)) {
                        ownerIDs.append(",");
                    }
                } catch (java.lang.Exception e) {
                    Log.log(e);
                }
            }
            if (ownerIDs.toString().trim().length() > 0) {
                if (fieldText.toString().trim().length() > 0) {
                    fieldText.append(new StringBuffer().append(" AND TERM{").append(ownerIDs.toString()).append("}:OWNERID").toString());
                } else {
                    fieldText.append(new StringBuffer().append("TERM{").append(ownerIDs.toString()).append("}:OWNERID").toString());
                }
            }
        }

        // Same resolution as for owners, against group keys in the GROUPKEYS field.
        String groupName = (String) params.get("GROUPNAME");
        if (groupName != null && groupName.length() > 0) {
            StringBuffer groupIDs = new StringBuffer("");
            StringTokenizer names = new StringTokenizer(groupName, ",");
            String nameValues[] = StringUtility.tokenStringArray(names);
            for (int i = 0; i < nameValues.length; i++) {
                try {
                    long key = GroupDbAdapter.getGroupKey(nameValues[i]);
                    if (key == -1) {
                        groupIDs.append("INVALID");
                    } else {
                        groupIDs.append(key);
                    }
                    if (i < (nameValues.length - 1)) {
                        groupIDs.append(",");
                    }
                } catch (java.lang.Exception e) {
                    Log.log(e);
                }
            }
            if (groupIDs.toString().trim().length() > 0) {
                if (fieldText.toString().trim().length() > 0) {
                    fieldText.append(new StringBuffer().append(" AND TERM{").append(groupIDs.toString()).append("}:GROUPKEYS").toString());
                } else {
                    fieldText.append(new StringBuffer().append("TERM{").append(groupIDs.toString()).append("}:GROUPKEYS").toString());
                }
            }
        }

        // DRE Query parameters
        // Parse createOpt and form element
        String createOpt = (String) params.get("CREATE_OPT");
        // Option 1 adds NRANGE{from,to}, for example NRANGE{1000,87400}:CREATEDATE. Option 2 adds
        // GREATER when CREATE_BAFT starts with '>' and LESS otherwise.
        if (createOpt != null && (createOpt.length() > 0)) {
            String createBaft = (String) params.get("CREATE_BAFT");
            String createBaftDate = fieldTextValue((String) params.get("CREATE_BAFT_DATE"));
            String createFrom = fieldTextValue((String) params.get("CREATE_FROM"));
            String createTo = fieldTextValue((String) params.get("CREATE_TO"));

            // The From, To and before-or-after values are seconds that getParamsFromFormInput
            // computed.
            if ("1".equals(createOpt)) {
                // add range query to fieldText
                if (fieldText.toString().trim().length() > 0) {
                    fieldText.append(new StringBuffer().append(" AND NRANGE{").append(createFrom).append(",").append(createTo).append("}:CREATEDATE").toString());
                } else {
                    fieldText.append(new StringBuffer().append("NRANGE{").append(createFrom).append(",").append(createTo).append("}:CREATEDATE").toString());
                }
            } else if ("2".equals(createOpt)) {
                // add Before or After query to fieldText
                if (fieldText.toString().trim().length() > 0) {
                    if (createBaft.trim().startsWith(">")) {
                        fieldText.append(new StringBuffer().append(" AND GREATER{").append(createBaftDate).append("}:CREATEDATE").toString());
                    } else {
                        fieldText.append(new StringBuffer().append(" AND LESS{").append(createBaftDate).append("}:CREATEDATE").toString());
                    }
                } else {
                    if (createBaft.trim().startsWith(">")) {
                        fieldText.append(new StringBuffer().append("GREATER{").append(createBaftDate).append("}:CREATEDATE").toString());
                    } else {
                        fieldText.append(new StringBuffer().append("LESS{").append(createBaftDate).append("}:CREATEDATE").toString());
                    }
                }
            }
        }

        // Parse modifiedOpt and form element
        String modifiedOpt = (String) params.get("MODIFIED_OPT");
        // Same logic against LASTMODDATE, using the MODIFIED keys.
        if (modifiedOpt != null && (modifiedOpt.length() > 0)) {
            String modifiedBaft = (String) params.get("MODIFIED_BAFT");
            String modifiedBaftDate = fieldTextValue((String) params.get("MODIFIED_BAFT_DATE"));
            String modifiedFrom = fieldTextValue((String) params.get("MODIFIED_FROM"));
            String modifiedTo = fieldTextValue((String) params.get("MODIFIED_TO"));

            if ("1".equals(modifiedOpt)) {
                // add range query to fieldText
                if (fieldText.toString().trim().length() > 0) {
                    fieldText.append(new StringBuffer().append(" AND NRANGE{").append(modifiedFrom).append(",").append(modifiedTo).append("}:LASTMODDATE").toString());
                } else {
                    fieldText.append(new StringBuffer().append("NRANGE{").append(modifiedFrom).append(",").append(modifiedTo).append("}:LASTMODDATE").toString());
                }
            } else if ("2".equals(modifiedOpt)) {
                // add Before or After query to fieldText
                if (fieldText.toString().trim().length() > 0) {
                    if (modifiedBaft.trim().startsWith(">")) {
                        fieldText.append(new StringBuffer().append(" AND GREATER{").append(modifiedBaftDate).append("}:LASTMODDATE").toString());
                    } else {
                        fieldText.append(new StringBuffer().append(" AND LESS{").append(modifiedBaftDate).append("}:LASTMODDATE").toString());
                    }
                } else {
                    if (modifiedBaft.trim().startsWith(">")) {
                        fieldText.append(new StringBuffer().append("GREATER{").append(modifiedBaftDate).append("}:LASTMODDATE").toString());
                    } else {
                        fieldText.append(new StringBuffer().append("LESS{").append(modifiedBaftDate).append("}:LASTMODDATE").toString());
                    }
                }
            }
        }

        // user must not be null, since both admin status and privileges are read from it.
        boolean isAdmin = user.isAdmin();

        // If not an admin user add query restraints to fieldText
        if (!isAdmin) {
            // The user's criteria are wrapped in parentheses so that the privilege OR below cannot
            // widen them.
            if (fieldText.toString().trim().length() > 0) {
                fieldText.insert(0, "( ").append(" )");
            }
            StringBuffer groupKeys = new StringBuffer();

            // Every branch below leaves one parenthesis open, and the spider clause appended after
            // it closes that one. The result reads "( criteria ) AND ( ( public OR owned OR group
            // ) OR spider )".
            if (user.getGroups().size() > 0) {
                HashSet hs = new HashSet();
                List groups = user.getGroups();
                Iterator i = groups.iterator();
                while (i.hasNext()) {
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    // Each membership is expanded to every group Group.getAllGroups returns for
                    // it. The HashSet drops duplicates, so the key list has no repeats but an
                    // unspecified order.
                    final String[] allGroups = Group.getAllGroups(relRec.getParentKey());
                    for (int k = 0; k < allGroups.length; k++) {
                        hs.add(allGroups[k]);
                    }
                }
                final Iterator i1 = hs.iterator();
                while (i1.hasNext()) {
                    groupKeys.append((String) i1.next());
                    if (i1.hasNext())
                        groupKeys.append(",");
                }
                if (fieldText.toString().trim().length() > 0) {
                    fieldText.append(new StringBuffer().append(" AND ( ( EQUAL{1}:PRIVE OR ( EQUAL{1}:PRIVO AND EQUAL{").append(user.getObjectKey()).append("}:OWNERID ) OR ( EQUAL{1}:PRIVG AND TERM{").append(groupKeys).append("}:GROUPKEYS ) )").toString());
                } else {
                    fieldText.append(new StringBuffer().append("( EQUAL{1}:PRIVE OR ( EQUAL{1}:PRIVO AND EQUAL{").append(user.getObjectKey()).append("}:OWNERID ) OR ( EQUAL{1}:PRIVG AND TERM{").append(groupKeys).append("}:GROUPKEYS )").toString());
                }
            } else if (fieldText.toString().trim().length() > 0) {
                fieldText.append(new StringBuffer().append(" AND ( ( EQUAL{1}:PRIVE OR ( EQUAL{1}:PRIVO AND EQUAL{").append(user.getObjectKey()).append("}:OWNERID ) )").toString());
            } else {
                fieldText.append(new StringBuffer().append("( ( EQUAL{1}:PRIVE OR ( EQUAL{1}:PRIVO AND EQUAL{").append(user.getObjectKey()).append("}:OWNERID ) )").toString());
            }
            // Spidered entries carry the shared spider object key, so every user can see them
            // whatever their privilege fields.
            fieldText.append(new StringBuffer().append(" OR ( EQUAL{").append(BasicSpiderAutonomyAdapter.SPIDEROBJECTKEY).append("}:OBJECTKEY ) )").toString());

        }

        if (GlobalData.debugMod(16)) {
            Log.log(new StringBuffer().append("Autonomy: query text=").append(queryText).toString());
            Log.log(new StringBuffer().append("Autonomy: fieldText=").append(fieldText.toString()).toString());
        }

        // Adjust query string sent to DRE for CP
        String currentEncoding = EncodingManager.getEncodingFromLocale(translator.getLocale());

        // The query runs directly only when the connection already answers; otherwise the branch
        // below tries to start DRE first.
        if (dreConnection.isAlive()) {
            try {

                // The text's bytes in the user's encoding are decoded as the server encoding; when
                // the two encodings are the same the text is unchanged.
                String query = new String(queryText.toString().getBytes(currentEncoding), serverEncoding);
                dreCommand.paramSetString("FieldText", fieldText.toString());
                // A request SEARCHTYPE overrides the default, and only "fuzzy" wraps the text in
                // DREFUZZY(...).
                String searchType = (String) params.get("SEARCHTYPE");
                if (searchType != null && searchType.length() > 0) {
                    if (searchType.trim().equalsIgnoreCase("fuzzy")) {
                        dreCommand.paramSetString("Text", new StringBuffer().append("DREFUZZY(").append(query).append(")").toString());
                    } else {
                        dreCommand.paramSetString("Text", query);
                    }
                } else if (defaultSearchType.trim().equalsIgnoreCase("fuzzy")) {
                    dreCommand.paramSetString("Text", new StringBuffer().append("DREFUZZY(").append(query).append(")").toString());
                } else {
                    dreCommand.paramSetString("Text", query);
                }

                // Any exception here is swallowed and leaves queryResults null, so the caller
                // shows an empty result.
                queryResults = dreConnection.aciObjectExecute(dreCommand);
            } catch (Exception ex) {

            }
        } else {
            // If DRE is not running, try to start it and fall back to the normal search.
            if (Local.getServer().getServerKey() == Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
                // On the search server, startDRE(false, false) sleeps autonomyWaitTime, launches
                // DRE and does not wait for it, so this request can block for the full startup
                // wait.
                startDRE(false, false);
                updateSecurityCfg();

            } else {
                // Ask the search server to start DRE
                PortalEvent ev = new PortalEvent(PortalEvent.TYPE_START_DRE);
                // Other nodes ask the search server to start DRE and refresh its QUERYCLIENTS
                // list, and then test their own connection again below.
                MessageService.getMessageService().sendMessageForRemote(ev);

                // Update Security Cfg
                PortalEvent ev2 = new PortalEvent(PortalEvent.TYPE_UPDATE_SECURITY_CFG);
                MessageService.getMessageService().sendMessageForRemote(ev2);
            }

            try {
                // Throwing here sends control straight to the fallback when DRE still does not
                // answer.
                if (!dreConnection.isAlive()) {
                    throw new Exception();
                }

                String query = new String(queryText.toString().getBytes(currentEncoding), serverEncoding);
                dreCommand.paramSetString("FieldText", fieldText.toString());
                String searchType = (String) params.get("SEARCHTYPE");
                if (searchType != null && searchType.length() > 0) {
                    if (searchType.trim().equalsIgnoreCase("fuzzy")) {
                        dreCommand.paramSetString("Text", new StringBuffer().append("DREFUZZY(").append(query).append(")").toString());
                    } else {
                        dreCommand.paramSetString("Text", query);
                    }
                } else if (defaultSearchType.trim().equalsIgnoreCase("fuzzy")) {
                    dreCommand.paramSetString("Text", new StringBuffer().append("DREFUZZY(").append(query).append(")").toString());
                } else {
                    dreCommand.paramSetString("Text", query);
                }

                queryResults = dreConnection.aciObjectExecute(dreCommand);
            } catch (Exception ex) {
                // execute normal search
                PortalSearchEngine defaultSearchEngine = new PortalSearchEngine();
                // HTML searches fall back to the portal's own engine, which writes the response
                // itself, and null tells search to stop. XML searches just get null.
                if (!xmlSearch) {
                    try {
                        defaultSearchEngine.search(request, response, user, session, toUser, translator);
                    } catch (Exception dse) {
                        Log.log(dse);
                    }
                    return null;
                } else {
                    return null;
                }
            }
        }

        return queryResults;
    }

    /*
      * Removes the braces that delimit values inside a DRE FieldText specifier.
      */
    private static String fieldTextValue(String value) {
        // Removes braces so a value cannot close the surrounding specifier: "a{b}" becomes "ab",
        // and null stays null.
        if (value == null) {
            return null;
        }
        value = StringUtility.replaceAll(value, "{", "");
        return StringUtility.replaceAll(value, "}", "");
    }

    /**
     * A null result, a failed response or a response with no autn:hit all give an empty array
     * rather than null.
     */
    private SearchQueryDisplay[] populateSearchDisplay(aciObject queryResults, Translator translator) {
        if (queryResults == null) {
            return new SearchQueryDisplay[0];
        } else if (queryResults.checkForSuccess() == false) {
            return new SearchQueryDisplay[0];
        }

        // Hits are walked from the first autn:hit with aciObjectNextEntry until it returns null.
        aciObject acioHit = queryResults.findFirstOccurrence("autn:hit");
        if (acioHit == null) {
            return new SearchQueryDisplay[0];
        }

        // Entries are written at index, which advances only when a hit is fully processed. A
        // skipped hit's slot is reused by the next one, and slots after the last filled one stay
        // null or keep an unfinished entry.
        SearchQueryDisplay[] sqd = new SearchQueryDisplay[acioHit.getNumber() + 1];
        int index = 0;

        String currentEncoding = EncodingManager.getEncodingFromLocale(translator.getLocale());
        aciObject object = null;
        // Inside this do-while, continue jumps to the loop condition, so a skipped hit still moves
        // on to the next entry.
        do {
            try {
                sqd[index] = new AutonomySearchQueryDisplay();

                String docHREF = null;
                String optionURL = null;

                // The weight is cut at the first '.' and then at the first ',', so both "87.45"
                // and "87,45" become 87; anything unparsable becomes -1.
                String sscore = acioHit.getTagValue("autn:weight");
                int score = -1;
                int weightindex = sscore.indexOf('.');
                if (weightindex != -1) {
                    sscore = sscore.substring(0, weightindex);
                }
                // Together with the '.' cut above, this covers weights written with either decimal
                // separator.
                weightindex = sscore.indexOf(',');
                if (weightindex != -1) {
                    sscore = sscore.substring(0, weightindex);
                }

                try {
                    score = Integer.parseInt(sscore);
                } catch (NumberFormatException ex) {
                    score = -1;
                }

                sqd[index].setScore(score);
                long objectKey;
                // Keys for discussion entries contain '/', so parsing fails and objectKey is -1.
                // The type check below still sends those hits to the discussion branch before the
                // -1 case.
                String objKey = acioHit.getTagValue("OBJECTKEY");
                try {
                    objectKey = Long.parseLong(objKey);
                } catch (NumberFormatException n) {
                    objectKey = -1;
                }
                sqd[index].setObjectKey(objectKey);

                long objType;
                try {
                    // A missing or bad type gives -1, which matches none of the typed branches.
                    objType = Long.parseLong(acioHit.getTagValue("OBJECTTYPE"));
                } catch (NumberFormatException nfe) {
                    objType = -1;
                }
                sqd[index].setObjectType(objType);

                // Reverses the conversion applied to the query text: bytes in the server encoding
                // are decoded in the user's encoding. A failure keeps the raw value.
                String objName = acioHit.getTagValue("OBJECTNAME");
                try {
                    objName = new String(objName.getBytes(serverEncoding), currentEncoding);
                } catch (Exception ex) {
                }

                String summary = acioHit.getTagValue("SUMMARY");
                try {
                    summary = new String(summary.getBytes(serverEncoding), currentEncoding);
                } catch (Exception ex) {
                }
                // Limit summaries to 250 characters
                if ((summary != null) && (summary.length() > 250)) {
                    // The 250-character cap applies before any branch uses the summary.
                    summary = summary.substring(0, 250);
                }

                // Populate the search object for discussion entry
                if (objType == ObjectRec.TYPE_MESSAGE) {
                    // The discussion link is the servlet root plus "discussion/" plus the key.
                    try {
                        docHREF = new StringBuffer().append(PathUtility.getServletRootPath()).append("discussion/").append(objKey).toString();
                        sqd[index].setDocHREF(docHREF);
                        sqd[index].setDocTitle(objName);

                        object = acioHit.findFirstOccurrence("LASTMODDATE");
                        if (object != null) {
                            // LASTMODDATE is stored in seconds and multiplied by 1000 to give Date
                            // milliseconds.
                            sqd[index].setDate(new Date(object.paramGetLong("ACIO NODE VALUE") * 1000));
                        }

                        // For key "12/34/56" the reply URL is discussion/12/newpost/34/56. A key
                        // with no '/' makes substring throw, so the hit is skipped.
                        optionURL = new StringBuffer().append(PathUtility.getServletRootPath()).append("discussion/").append(objKey.substring(0, objKey.indexOf("/"))).append("/newpost").append(objKey.substring(objKey.indexOf("/"))).toString(); //For Reply option.
                        sqd[index].setOptionURL(optionURL);
                        sqd[index].setDocImagePath(new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").append("discussion.gif").toString());
                        // The value ends with a quote and an ALT attribute, so the JSP must place
                        // it inside a double-quoted image attribute.
                        sqd[index].setOptionImagePath(new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/newpost.gif\" ALT=\"").append(translator.translate("Reply")).append("\"").toString());
                    } catch (Exception e) {
                        sqd[index].setDocHREF(null);
                        continue;
                    }
                } else if (objectKey == -1) {
                    // set full dre reference
                    String title = acioHit.getTagValue("DRETITLE");
                    String ref = acioHit.getTagValue("autn:reference");
                    // HTTP references ending in .html, .htm or '/' use DRETITLE as their title,
                    // falling back to the reference when it is blank.
                    if (ref.toLowerCase().startsWith("http") &&
                            (ref.toLowerCase().endsWith(".html") || ref.toLowerCase().endsWith(".htm") ||
                                    ref.toLowerCase().endsWith("/"))) {
                        sqd[index].setDocHREF(ref);
                        if (title == null || title.trim().length() == 0) {
                            title = ref;
                        }
                        sqd[index].setDocTitle(title);
                    } else if (ref.toLowerCase().startsWith("http")) {
                        // spidered document
                        sqd[index].setDocHREF(ref);
                        // Other HTTP references use the reference itself as both link and title.
                        sqd[index].setDocTitle(ref);
                        title = ref;
                    } else {
                        // local file or  intranet
                        ref = acioHit.getTagValue("FILENAME");
                        if (ref.toLowerCase().startsWith("file:")) {
                            sqd[index].setDocHREF(ref);
                        } else if (ref.toLowerCase().startsWith("//")) {
                            ref = new StringBuffer().append("file://").append(ref).toString();
                            sqd[index].setDocHREF(ref);
                        } else if (ref.toLowerCase().startsWith("/")) {
                            ref = new StringBuffer().append("file://").append(ref).toString();
                            sqd[index].setDocHREF(ref);
                        } else {
                            ref = new StringBuffer().append("file:///").append(ref).toString();
                            sqd[index].setDocHREF(ref);
                        }
                        if (ref.lastIndexOf("/") > 0) {
                            sqd[index].setDocTitle(ref.substring(ref.lastIndexOf("/") + 1));
                            title = ref.substring(ref.lastIndexOf('/') + 1);

                        } else {
                            sqd[index].setDocTitle(ref);
                            title = ref;
                        }
                    }
                    // Without LASTMODDATE the current time is shown instead.
                    object = acioHit.findFirstOccurrence("LASTMODDATE");
                    if (object != null) {
                        sqd[index].setDate(new Date(object.paramGetLong("ACIO NODE VALUE") * 1000));
                    } else {
                        sqd[index].setDate(new Date());
                    }

                    // The save link carries at most 124 summary characters plus a translated
                    // ellipsis.
                    String shortsummary = summary;
                    if (summary.length() > 124) {
                        shortsummary = new StringBuffer().append(summary.substring(0, 124)).append(translator.translate("...")).toString();
                    }

                    // Titles are cut to 100 characters before they are encoded into the save link.
                    String shorttitle = title;
                    if (title.length() > 100) {
                        shorttitle = title.substring(0, 100);
                    }

                    // Builds a saveSpiderLink call: the reference is JavaScript-escaped, and the
                    // title and summary are Base64 and then URL-encoded, so quotes in them cannot
                    // break the call.
                    optionURL = new StringBuffer().append("javascript:saveSpiderLink('").append(JavaScriptEscape.escapeToUnicode(ref)).append("','").append(urlSafeBase64Encoder(shorttitle)).append("','").append(urlSafeBase64Encoder(shortsummary)).append("');").toString();
                    sqd[index].setOptionURL(optionURL);

                    sqd[index].setDocImagePath(new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").append("spidericon.gif").toString());
                    sqd[index].setOptionImagePath(new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/save.gif\" ALT=\"").append(translator.translate("Save")).append("\"").toString());

                    // sqd[index] was created as AutonomySearchQueryDisplay at the top of the loop,
                    // so the cast holds and the full reference is kept for later removal.
                    if (sqd[index] instanceof AutonomySearchQueryDisplay) {
                        AutonomySearchQueryDisplay itemtemp = (AutonomySearchQueryDisplay) sqd[index];
                        itemtemp.setDreReference(acioHit.getTagValue("autn:reference"));
                    }
                } else if (objKey != null && objKey.trim().length() > 0) {
                    // Portal objects link to serve/key for the content and to Prop/key for the
                    // properties page.
                    try {
                        docHREF = new StringBuffer().append(PathUtility.getServletRootPath()).append("serve/").append(objKey).toString();
                        sqd[index].setDocHREF(docHREF);
                        sqd[index].setDocTitle(objName);

                        object = acioHit.findFirstOccurrence("LASTMODDATE");
                        if (object != null) {
                            sqd[index].setDate(new Date(object.paramGetLong("ACIO NODE VALUE") * 1000));
                        }

                        optionURL = new StringBuffer().append(PathUtility.getServletRootPath()).append("Prop/").append(objKey).toString(); // Options option
                        sqd[index].setOptionURL(optionURL);

                        StringBuffer imagePath = new StringBuffer();
                        // The icon and its alt text depend on the object type, MIME type, decoded
                        // file name and link flag.
                        boolean isLink = "true".equalsIgnoreCase(acioHit.getTagValue("ISLINK"));
                        String mimeType = acioHit.getTagValue("MIMETYPE");
                        String fileName = acioHit.getTagValue("FILENAME");
                        try {
                            fileName = new String(fileName.getBytes(serverEncoding), currentEncoding);
                        } catch (Exception ex) {
                        }
                        // getContentImgPath appends into imagePath rather than returning a value.
                        PortalHtmlHelper.getContentImgPath(imagePath, (int) objType, mimeType, fileName, isLink);
                        sqd[index].setDocImagePath(imagePath.toString());
                        sqd[index].setOptionImagePath(new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/prop.gif\" ALT=\"").append(translator.translate("Properties")).append("\"").toString());
                        sqd[index].setDocImagePathAlt(PortalHtmlHelper.getContentImageAlt(fileName, (int) objType, mimeType, isLink, translator));
                    } catch (Exception e) {
                        sqd[index].setDocHREF(null);
                        continue;
                    }
                }

                // Leading and trailing "..." are removed, so "...foo bar..." becomes "foo bar",
                // before the markup is escaped. An empty or null summary becomes "".
                if (summary != null && (summary.length() > 0)) {
                    try {
                        summary = summary.trim();
                        if (summary.startsWith("...")) {
                            summary = summary.substring("...".length());
                        }
                        if (summary.endsWith("...")) {
                            summary = summary.substring(0, summary.length() - "...".length());
                        }
                    } catch (Exception ex) { // ok to just leave as is
                    }
                    summary = escapeSummary(summary);
                } else {
                    summary = "";
                }
                sqd[index].setSummary(summary);
                // Only reached when the whole hit succeeded; an exception above logs and leaves
                // index where it was.
                index++;
            } catch (Exception ex) {
                Log.log(ex);
            }

        }
        while ((acioHit = acioHit.aciObjectNextEntry()) != null);
        // The array may hold trailing null or unfinished entries, as described where it was sized.
        return sqd;
    }

    /**
   *  To make sure the javascript, etc. isn't carried into the search results.
   */
    static private String escapeSummary(String summary) {
        // Placeholders that contain no '<' or '>', so the markup escape below cannot change them.
        String highlightStartingTagEscaped = "&$#^%CPPSTARTINGTAG&$#^%";
        String highlightEndingTagEscaped = "&$#^%CPPENDINGTAG&$#^%";

        // String#replaceAll is Java regular expression method, that's why we have not used it.
        int counter = 0;
        // The pairs run in order. Highlight tags become placeholders, then '<' and '>' become
        // entities, then the placeholders become tags again. With "<font color=red>", "a<b <font
        // color=red>x</font>" comes out as "a&lt;b <font color=red>x</font>".
        String[] original = {highlightStartingTag, highlightEndingTag, "<", ">",
                             highlightEndingTagEscaped, highlightStartingTagEscaped};
        String[] escaped = {highlightStartingTagEscaped, highlightEndingTagEscaped, "&lt;", "&gt;",
                            highlightEndingTag, highlightStartingTag};

        // StringUtility.replaceAll is a plain text replace, so tags containing regex characters
        // need no quoting.
        while (counter < original.length) {
            summary = StringUtility.replaceAll(summary, original[counter], escaped[counter]);
            counter++;
        }
        return summary;
    }

    /*
     * Special Base 64 encoder that is safe for use in an HTML GET request URL.
     */
    private String urlSafeBase64Encoder(String plaintext) {
        // URL-encoding the Base64 text turns '+', '/' and '=' into percent escapes, so the value
        // survives as a GET parameter.
        return URLEncoder.encode(com.ca.portal.resources.util.Base64.encode(plaintext));
    }

    /*
     * Writes a value as a single quoted script string literal body.
     */

    public Locale getLocale() {
        // Returns the static locale, which may have been set by another instance's setLocale.
        return locale;
    }

    /**
     * Besides storing the locale, re-reads autonomyconfig.xml for the host locale and rewrites the
     * DRE, omnislave and pdfslave configs and the file.ext and idx.thread.encoding properties.
     */
    public void setLocale(Locale newlocale) {
        locale = newlocale;

        try {
            String hostLocale = Local.getInstance().get("host.locale");
            // init clears the values from any earlier parse, which is needed because the handler
            // keeps only the first value it sees for each setting.
            handler.init(hostLocale);
            // On nodes that are not the search server the constructor never creates a parser, so
            // it is made here on first use.
            if (parser == null) {
                parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
                parser.setDocumentHandler(handler);
                parser.setErrorHandler(handler);
            }
            // Parse errors are logged by the catch below, and update is then skipped.
            parser.parse(new InputSource(new FileInputStream(dreCfgXml)));

            // Writes either the host-locale or the default values, chosen by whether a host-locale
            // language type was found.
            handler.update();
        } catch (Exception ex) {
            Log.log(ex);
        }
    }

    /**
     * Per describeScheduledEvent this checks DRE and autoindexer status. It restarts DRE if
     * needed, re-copies queued documents and refreshes the DRE QUERYCLIENTS list.
     */
    public void notified() {
    // Only the search server does any of this work; on other nodes the method does nothing.
    if (Local.getServer().getServerKey() == Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
        if (GlobalData.debugModLevel(16, 1)) {
        Log.log(new StringBuffer().append("AutonomySearchEngine.notified ").append(new Date()).toString());
        }

        // startDRE(false, true) sleeps autonomyWaitTime first, so a run that finds DRE down can
        // take that long.
        if (!dreConnection.isAlive()) {
        startDRE(false, true);
        }

        // The size check outside the lock only avoids locking an empty queue; the real work
        // happens under the lock.
        if (indexQueue != null && indexQueue.size() > 0) {
        synchronized (indexQueue) {
        Collection indexTimes = indexQueue.values();
        Long[] timeStamps = new Long[indexQueue.size()];
        indexTimes.toArray(timeStamps);
        // Sorting the timestamps puts the oldest first; with notifyWaitTime 2 the threshold is 2 *
        // 60 * 1000 = 120000 ms.
        Arrays.sort(timeStamps);
                        
        // Nothing happens until the oldest entry has waited longer than notifyWaitTime minutes.
        if (System.currentTimeMillis() - timeStamps[0] > (notifyWaitTime * 60 * 1000)) {
            // Launches another autoindexer and sleeps waitTime / 6 seconds while still holding the
            // queue lock.
            startAutoindexer(true);
            
            Set keys = indexQueue.keySet();
            Iterator i = keys.iterator();
                            
            // Vector to hold the uid which probably been deleted from DB
                            
            Vector invalidUIDs = new Vector();
            // Each queued uid is resolved back to a document or a discussion entry and then copied
            // again.
            while (i.hasNext()) {
            try {
                String uid = (String) i.next();
                SearchObject sObject = null;
            
                try {
                    // Numeric uids are read as document keys. Discussion uids fail to parse, the
                    // failure is logged, and the discussion lookup below takes over.
                    long oKey = Long.parseLong(uid);
                    sObject = DocumentDbAdapter.getDocument(oKey);
                  
                } catch (Exception ex) {
                    Log.log(ex);
                }
                // get the object object for uid
                if (sObject == null) {
                    // A uid that fails both lookups is marked for removal. A null sObject that
                    // reaches the copy below is absorbed by copyDocToTempDir's own catch.
                    try {
                        sObject = DiscussionDbAdapter.getDiscussionEntry(uid);
                    } catch (Exception ex) {
                        // uid maybe oKey but can't be found in DB
                        Log.log(ex);
                        invalidUIDs.add(uid);
                    }
                }
                                        
                // Entries queued for longer than twice the maintenance interval
                // are written without their content.
                if (System.currentTimeMillis() - ((Long) indexQueue.get(uid)).longValue() > (searchEngineMaintenanceInterval * 60 * 1000 * 2)) {
                    // Entries older than twice the maintenance interval get only a placeholder
                    // file. With an interval of 10 minutes that is 10 * 60 * 1000 * 2 = 1200000
                    // ms.
                    copyDocToTempDir(sObject, false);
                } else {  // Write the doc to the temp dir
                    copyDocToTempDir(sObject, true);
                }
                if (GlobalData.debugModLevel(16, 1)) {
                    Log.log(new StringBuffer().append("AutonomySearchEngine.notified: recovered from indexQueue ").append(uid).toString());
                }
            } catch (Exception n) {
                Log.log(n);
            }
        }
                        
        // remove those invalid uids from index list
            for (int j = 0; j < invalidUIDs.size(); j++) {
            // Removal happens after the key loop, because removing from the map while iterating
            // its key set would make the iterator fail.
            try {
                indexQueue.remove(invalidUIDs.get(j));
            } catch (Exception ex) {
                if (GlobalData.debugModLevel(16, 1)) {
                    Log.log(ex);
                }
            }
        }
            }
        }
        }

        // Runs on every call, even when the queue is empty; updateSecurityCfg restarts DRE only
        // when QUERYCLIENTS changed.
        updateSecurityCfg();
    }
    }

    /**
   * Does nothing.
   */
    public void optimize() {
    }

    /**
     * The description is translated for the requested locale.
     */
    public String describeScheduledEvent(Locale locale) {
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Checking DRE, autoindexer status");
    }

    /**
     * Three sample queries showing the AND, OR and NOT operators.
     */
    public String[] exampleQuery(Translator translator) {
        String[] examples = {"\"Computer Associates\" AND eBusiness",
                             "\"Computer Associates\" OR eBusiness",
                             "\"Computer Associates\" NOT eBusiness"};
        return examples;
    }

    /**
   * Strips the highlighting tags from the summary.
   */
    public String removeHighlight(String summary) {

        // Strips both highlight tags. If either replacement throws, the text is returned as far as
        // it was processed.
        try {
            summary = BufferedReplacer.replace(summary, highlightStartingTag, "");
            summary = BufferedReplacer.replace(summary, highlightEndingTag, "");
            return summary;
        } catch (Exception ex) {
            return summary;
        }
    }

    /**
   * Remove all the DRE databases
   */
    public void clear() {

        // Deletes every configured collection. DRE is started first if needed, which can sleep
        // autonomyWaitTime.
        if (GlobalData.debugMod(16)) {
            Log.log("Autonomy.clear()");
        }
        // The delete commands go to the index port through a separate connection object, not
        // through dreConnection.
        if (!dreConnection.isAlive()) {
            startDRE(false, true);
        }

        try {
            // setRetries below is static and affects every aciObject.
            aciObject dreServer = dreClient.aciObjectCreate(1);
            dreServer.paramSetString("HOST", hostName);
            dreServer.paramSetInt("PORT", indexPort);
            dreServer.setTimeout(300000);
            aciObject.setRetries(1);
            aciObject dreImport = null;
            // One DREDELDBASE command per collection name split from the '+' list.
            StringTokenizer st = new StringTokenizer(database, "+");
            while (st.hasMoreElements()) {
                String db = (String) st.nextElement();

                dreImport = dreClient.aciObjectCreate(2);
                dreImport.paramSetString("COMMAND", new StringBuffer().append("/DREDELDBASE?dbname=").append(db).toString());
                dreImport.paramSetBool("METHOD", false);
                dreServer.aciObjectExecute(dreImport);
            }
        } catch (java.lang.Throwable e) {
            // All failures, even errors, are swallowed and logged only when debug flag 16 is set.
            if (GlobalData.debugMod(16)) {
                Log.log("Autonomy.clear(): initialization failed");
            }
        }
    }

    /**
     * Reads desc_MONTH, desc_DAY and desc_YEAR, storing each raw value in params as it succeeds.
     * It returns local-midnight seconds since the epoch, or -1 at the first bad field.
     */
    private long parseDate(HttpServletRequest request, String desc, HashMap params) {
        long date = -1;

        try {
            // The month is 1-based in the form and converted to the calendar's 0-based month, so 1
            // becomes January.
            int month = Integer.parseInt(safeGet(request, desc + "_MONTH"));
            params.put(desc + "_MONTH", safeGet(request, desc + "_MONTH"));
            int day = Integer.parseInt(safeGet(request, desc + "_DAY"));
            params.put(desc + "_DAY", safeGet(request, desc + "_DAY"));
            int year = Integer.parseInt(safeGet(request, desc + "_YEAR"));
            params.put(desc + "_YEAR", safeGet(request, desc + "_YEAR"));

            // GregorianCalendar is lenient by default, so an out-of-range day or month rolls into
            // the next month or year instead of failing.
            date = new GregorianCalendar(year, (month - 1), day).getTime().getTime() / 1000L;
        } catch (java.lang.NumberFormatException e) {
        }

        return date;
    }

    /**
   * @param copyContent
   * if this value is false, the document content is not copied; only a blank
   * placeholder file is written to the temp directory.
   */
    private void copyDocToTempDir(SearchObject sObject, boolean copyContent) {
    // Writes the file the autoindexer reads: temp.directory plus the uid with '/' replaced by '_',
    // with an extension picked from the MIME type and file name. copyContent false writes only a
    // placeholder.
    String tempFileName = "";

    try {
        // A null sObject or uid throws here and is caught by the outer handler, which writes
        // nothing.
        String searchUniqueID = sObject.getUID();
        searchUniqueID = StringUtil.replaceAll(searchUniqueID, "/", "_");
        String searchKey = new StringBuffer().append(Autonomy.getInstance().get("temp.directory")).append(searchUniqueID).toString();
        String fileName = sObject.getFileName();
        boolean supportedFileType = false;
            
        // A name without a dot gives lastDot -1, and substring(lastDot + 1) then returns the whole
        // name.
        int lastDot = fileName.lastIndexOf(".");

        // MIME types are compared in lower case; a null type becomes "" and falls through to the
        // extension checks.
        String mimeType = sObject.getMimeType() != null ? sObject.getMimeType().toLowerCase() : "";

        try {
            // Plain text is always written as .txt but counts as supported only when its extension
            // occurs as a substring in the txt.ext property.
            if (mimeType != null && mimeType.startsWith("text/plain")) {
                tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();

                // The text type is determined by the file extention
                String validTxtExtensions = Autonomy.getInstance().get("txt.ext");
                String ext = fileName.substring(lastDot + 1);                    
                if ((validTxtExtensions.toLowerCase().indexOf(ext.toLowerCase())) != -1) {
                    supportedFileType = true;
                }
            } else {
                // Treat XML documents as text.
                if (mimeType != null && mimeType.startsWith("text/xml")) {
                    // XML is written as .txt and always counts as supported.
                    tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                    supportedFileType = true;
                } else if (mimeType != null && mimeType.startsWith("text/html")) {
                    // If url is for servlet, remove the part after "?"
                    int qn = fileName.indexOf("?");
                    // Everything from '?' on is dropped, so servlet URLs are judged by their path.
                    if (qn != -1) {
                        fileName = fileName.substring(0, qn);
                    }
                    // assume the url end with "/" points traversable directory
                    if (fileName.endsWith("/")) {
                        // A name ending in '/' is treated as a directory page and written as a
                        // supported .htm file.
                        tempFileName = new StringBuffer().append(searchKey).append(".htm").toString();
                        supportedFileType = true;
                    } // local file URLs are written as text
                    else if (((fileName.startsWith("file:///")) && (!fileName.startsWith("file:////"))) ||
                            (fileName.startsWith("file:////") && !SEARCH_FILE_URL_CONTENT)) {
                        tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                    } else if (lastDot >= 0) {
                        String ext = fileName.substring(lastDot + 1);
                        // match the top-level domain name for the end
                        String[] validHtml = {"com", "org", "gov", "mil", "us"};
                        // A name whose last dot is followed by com, org, gov, mil or us, such as a
                        // bare host URL, is taken as an HTML page.
                        boolean isHtml = false;
                        for (int i = 0; i < validHtml.length; i++) {
                            if (validHtml[i].equals(ext.toLowerCase()))
                                isHtml = true;
                        }
                        // Other extensions are looked up in fileExt by substring: a hit keeps the
                        // lowercased extension and is supported, and a miss becomes unsupported
                        // .txt.
                        if (isHtml) {
                            tempFileName = new StringBuffer().append(searchKey).append(".htm").toString();
                            supportedFileType = true;
                        } else if ((lastDot < 0) || (fileExt.indexOf(ext.toLowerCase()) < 0)) {
                            // Unlisted extensions become .txt and stay unsupported, so only the
                            // single-space placeholder is written.
                            tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                        } else {
                            tempFileName = new StringBuffer().append(searchKey).append(fileName.substring(fileName.lastIndexOf(".")).toLowerCase()).toString();
                            supportedFileType = true;
                        }
                    } else { // unknown url and unknown file type, call it a text file. Little to ever index.
                        tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                    }
                } else if ((lastDot < 0)) {
                    // Discussion entries whose uid holds at most one '/' get no file at all;
                    // insert also leaves such uids out of indexQueue.
                    String uid = sObject.getUID();
                    // skip discussion objects whose uid holds at most one "/"
                    if ((sObject.getObjectType() == ObjectRec.TYPE_MESSAGE) &&
                        (uid.indexOf("/") == uid.lastIndexOf("/"))) {
                        // Returns before the placeholder write, so no temp file exists for this
                        // uid.
                        return;
                    }
                    // Other names without a dot are written as .txt; their type still decides
                    // below whether content is copied.
                    tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                } else {
                    // Other types use the same fileExt test as the HTML branch.
                    String ext = fileName.substring(lastDot + 1);

                    // lastDot is at least 0 here, so only the fileExt lookup decides the branch.
                    if ((lastDot < 0) || (fileExt.indexOf(ext.toLowerCase()) < 0)) {
                        tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
                    } else {
                        tempFileName = new StringBuffer().append(searchKey).append(fileName.substring(fileName.lastIndexOf(".")).toLowerCase()).toString();
                        supportedFileType = true;
                    }
                }
            }
        } catch (Exception e0) {
            // default to file.txt in case of any error
            tempFileName = new StringBuffer().append(searchKey).append(".txt").toString();
            Log.log(e0);
        }

        try {
            // Writes a single space first, so a file exists even when no content or blank template
            // is copied.
            FileWriter blankit = new FileWriter(tempFileName);
            blankit.write(" ");
            blankit.close();

            // documents (type 3) of a supported type and discussion objects (type 9)
            if ((sObject.getObjectType() == ObjectRec.TYPE_DOCUMENT && supportedFileType) ||
                    (sObject.getObjectType() == ObjectRec.TYPE_MESSAGE)) {

                // Read the content in stream
                InputStream is = sObject.getInputStream();
                // Content is copied only when the stream reports available bytes and copyContent
                // is true. A stream reporting 0 gets the blank-template path instead.
                if (is != null && is.available() > 0 && copyContent) {
                    // write the text type file to temp dir
                    if (Local.getInstance().get("host.locale").equalsIgnoreCase("ja") &&
                            (tempFileName.toLowerCase().endsWith(".txt") ||
                                    tempFileName.toLowerCase().endsWith(".htm") ||
                                    tempFileName.toLowerCase().endsWith(".html"))) {
                        // SHIFT_JIS file for Japanese Autonomy
                        String s = JapaneseConverter.getDataAutoDetect(is);
                        // On a Japanese host, .txt, .htm and .html output is re-encoded as
                        // Shift_JIS after the input encoding is detected.
                        JapaneseConverter.writeSjisData(s, new FileOutputStream(tempFileName));
                    } else {
                        // Other content is copied byte for byte.
                        BufferedInputStream bis = new BufferedInputStream(is);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFileName));

                        DataPump.pump(bis, bos);
                        bis.close();
                        bos.flush();
                        bos.close();
                    }
                } else {
                    // Copy the blank template for the file type
                    if (!tempFileName.toLowerCase().endsWith(".txt") &&
                            !tempFileName.toLowerCase().endsWith(".htm")) {
                        // A placeholder in another format is replaced by autoindexerDir + "blank."
                        // + the extension, for example blank.pdf. A missing template is only
                        // logged, leaving the single-space file.
                        String ext = tempFileName.substring(tempFileName.lastIndexOf(".") + 1);
                        // Text and HTM placeholders keep the single space written above.
                        BufferedInputStream bis = new BufferedInputStream(
                                                          new FileInputStream(
                                                                  new StringBuffer().append(autoindexerDir).append("blank.").append(ext).toString()));
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFileName));

                        DataPump.pump(bis, bos);
                        bis.close();
                        bos.flush();
                        bos.close();
                    }
                }
            }
        } catch (Exception e) {
            if (GlobalData.debugMod(16)) {
                Log.log(e);
            }
        }

    } catch (Exception e) {
        if (GlobalData.debugMod(16)) {
            Log.log(e);
        }
    }
    }

    /**
   * Start up DRE
   */
    private static synchronized void startDRE(boolean startnow, boolean retry) {
        // Static and synchronized, so concurrent callers run one at a time and each waiting caller
        // re-checks the connection before launching.
        if (dreConnection.isAlive())
            return; // expect that it had been started in another thread.           

        // wait for a while so the autonomy service starts first.
        if (startnow == false) {
            // With startnow false the sleep runs while holding the class lock, so other callers
            // wait as well.
            try {
                Thread.sleep(autonomyWaitTime);
            } catch (InterruptedException ie) {
            }
        }

        if (dreConnection.isAlive())
            return; // expect that it had been started in another thread.  

        String[] command;
        // Windows runs serverdre.bat through cmd /c; other systems run serverdre.sh. Both scripts
        // sit in the folder of the DRE config file.
        if (System.getProperty("os.name").toLowerCase().startsWith("win") == true) {
            command = new String[]{"cmd",
                             "/c",
                             new StringBuffer().append(dreCfg.substring(0, dreCfg.lastIndexOf("\\") + 1)).append("serverdre.bat").toString()};
        } else {
            command = new String[]{new StringBuffer().append(dreCfg.substring(0, dreCfg.lastIndexOf("/") + 1)).append("serverdre.sh").toString()};
        }
        // Command threads are daemon threads, so they do not keep the JVM alive.
        dreThread = new Command(command, null);
        dreThread.setDaemon(true);
        dreThread.start();

        // With retry the method sleeps 5 seconds and then leaves the loop whether or not DRE
        // answered; the outcome is only logged.
        if (retry) {
            // waitTime is in seconds, so 60 gives a deadline 60000 ms ahead.
            long endtime = System.currentTimeMillis() + (waitTime * 1000);

            while (System.currentTimeMillis() < endtime) {
                try {
                    // Wait for 5 seconds to let DRE initialize
                    Thread.sleep(5000);
                    if (dreConnection.isAlive() != true) {
                        if (GlobalData.debugMod(16)) {
                            Log.log("Autonomy.startDRE(): failed");
                        }
                    }
                    if (GlobalData.debugMod(16)) {
                        Log.log("Autonomy.startDRE(): succeeded");
                    }

                    // Ends the loop after the first pass, including when DRE is still down.
                    break;
                } catch (java.lang.Throwable e) {
                    if (GlobalData.debugMod(16)) {
                        Log.log("Autonomy.startDRE(): failed");
                    }
                }
            }
        } else {
            // Without retry the connection is tested at once, before DRE has had time to start.
            if (dreConnection.isAlive() != true) {
                if (GlobalData.debugMod(16)) {
                    Log.log("Autonomy.startDRE(): failed");
                }
            } else {
                if (GlobalData.debugMod(16)) {
                    Log.log("Autonomy.startDRE(): succeeded");
                }
            }
        }
    }

    /**
   * Start up Autoindexer
   */
    private void startAutoindexer(boolean sleep) {
        // Always launches a new autoindexer process, without checking for one already running.
        String[] command;
        if (System.getProperty("os.name").toLowerCase().startsWith("win") == true) {
            command = new String[]{"cmd",
                             "/c",
                             new StringBuffer().append(autoindexerDir).append("autoindexer.bat").toString()};
        } else {
            command = new String[]{new StringBuffer().append(autoindexerDir).append("autoindexer.sh").toString()};
        }
        // The previous Command reference is replaced; any earlier process keeps running on its
        // own.
        autoindexerThread = new Command(command, null);
        autoindexerThread.setDaemon(true);
        autoindexerThread.start();
        // With sleep and a waitTime of 60 this pauses 10000 ms.
        if (sleep) {
            try {
                // The pause gives the process time to start before its thread is checked.
                Thread.sleep((waitTime * 1000 / 6));
            } catch (Exception e) {
                Log.log(e);
            }
        }

        // The thread stays alive while it reads the process output, so isAlive shows whether the
        // process is still writing.
        if (autoindexerThread.isAlive() == true) {
            if (GlobalData.debugMod(16)) {
                Log.log("Autonomy.startAutoindexer(): succeeded");
            }
        } else {
            if (GlobalData.debugMod(16)) {
                Log.log("Autonomy.startAutoindexer(): failed");
            }
        }
    }

    /**
   * Updates the DRE Security config with new server information.  Will only
   * write it if it detects a new server was added or deleted.
   * It stops and restarts DRE after a change.
   */
    private static void updateSecurityCfg() {
        // DRE is restarted only when updateDRECfg reports that the QUERYCLIENTS list was
        // rewritten.
        if (updateDRECfg()) {
            // stop Query Server
            try {
                String protocol = "http";
                String protocolInUse = Autonomy.getInstance().get("http.protocol");
                if (protocolInUse != null && protocolInUse.trim().length() > 0) {
                    protocol = protocolInUse;
                }
                // The stop request goes to the local service port, using http unless http.protocol
                // names another scheme. The response code is read so the request completes before
                // DRE is started again.
                URL url = new URL(new StringBuffer().append(protocol).append("://127.0.0.1:").append(dreServicePort).append("/action=stop").toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                conn.getResponseCode();
                conn.disconnect();

                // startDRE(true, true) launches at once and then waits 5 seconds before returning.
                startDRE(true, true);
            } catch (java.lang.Throwable e) {
                if (GlobalData.debugMod(16)) {
                    Log.log("Autonomy.setSecurityCfg(): set Security Cfg failed");
                }
            }
        }
    }

    /**
   * Updates DRE Security config with new server information.  Will only
   * write it if it detects a new server has been added or deleted.
   * Indicates if it made a change or not
   */
    private static boolean updateDRECfg() {
        boolean returnValue = false;
        try {
            BufferedReader br = new BufferedReader(
                                        new FileReader(dreCfg));
            String line;
            StringBuffer sb = new StringBuffer();

            // Every line is copied to the output, so the file is written back even when nothing
            // changed.
            while ((line = br.readLine()) != null) {
                // Only lines that begin exactly with QUERYCLIENTS, case included, are checked.
                if (line.startsWith("QUERYCLIENTS")) {
                    String currentClients = line.substring(line.indexOf("=") + 1);
                    StringTokenizer st = new StringTokenizer(currentClients, ",");

                    String clientIPs[] = StringUtility.tokenStringArray(st);
                    List servers = ServerDbAdapter.getServers();
                    int clientCount = 0;
                    int match = 0;
                    // Counts non-loopback entries and how many of them equal some server's
                    // resolved address. Each server name is resolved once per entry.
                    for (int k = 0; k < clientIPs.length; k++) {
                        // only check and process the non host nodes
                        if (!clientIPs[k].equals("127.0.0.1")) {
                            clientCount++;
                            Iterator i = servers.iterator();
                            while (i.hasNext()) {
                                Server server = (Server) i.next();
                                String name = server.getServerRec().getName();
                                String ip = InetAddress.getByName(name).getHostAddress();
                                if (clientIPs[k].equals(ip))
                                    match++;
                            }
                        }
                    }
                    // The list is rewritten unless every listed entry matched and their number
                    // equals the server count. One listed address with two servers gives 1 and 2,
                    // so it is rewritten.
                    if (!((clientCount == match) && (clientCount == servers.size()))) {
                        returnValue = true;
                        // The new list starts with loopback, followed by each server address that
                        // is not loopback.
                        StringBuffer newIPs = new StringBuffer("127.0.0.1");

                        Iterator i = servers.iterator();
                        while (i.hasNext()) {
                            Server server = (Server) i.next();
                            String name = server.getServerRec().getName();
                            String ip = InetAddress.getByName(name).getHostAddress();
                            if (!ip.equals("127.0.0.1")) {
                                newIPs.append(",").append(ip);
                            }
                        }
                        // Keeps the key and '=' and replaces only the value.
                        line = new StringBuffer().append(line.substring(0, line.indexOf("=") + 1)).append(newIPs.toString()).toString();

                    }
                }
                sb.append(line).append("\n");
            }
            br.close();

            // Written with the platform's default encoding. An exception earlier, such as an
            // unresolvable server name, skips this write.
            FileOutputStream fos = new FileOutputStream(dreCfg);
            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.log(e);
        }

        return returnValue;
    }

    /**
   * Kill DRE and Autoindexer
   */
    public void stopAutonomy() {
        // Sends action=stop to the DRE and autoindexer service ports on loopback; each failure is
        // logged separately, so one failing does not block the other.
        if (GlobalData.debugMod(16)) {
            Log.log("Trying to kill DRE and autoindexer");
        }

        String protocol = "http";
        String protocolInUse = Autonomy.getInstance().get("http.protocol");

        if (protocolInUse != null && protocolInUse.trim().length() > 0) {
            protocol = protocolInUse;
        }
        // stop Query Server
        try {
            // Uses the same protocol choice as updateSecurityCfg.
            URL url = new URL(new StringBuffer().append(protocol).append("://127.0.0.1:").append(dreServicePort).append("/action=stop").toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            Log.log(e);
        }

        // stop Autoindexer
        try {
            // Stops the autoindexer through its own service port.
            URL url = new URL(new StringBuffer().append(protocol).append("://127.0.0.1:").append(autoindexerServicePort).append("/action=stop").toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
   * Return a hash map of the documents that are queued to be indexed.
   */
    public static HashMap getIndexQueue() {
        // Returns the shared map itself, so callers see live entries and should synchronize on it
        // as insert and notified do.
        return indexQueue;
    }

    /**
     * Deletes files in temp.directory whose last change is older than cleanupWaitTime.
     */
    private static void cleanUpTempFiles() {
        try {
            File tempFileDir = new File(Autonomy.getInstance().get("temp.directory"));
            // listFiles returns null when the directory is missing, and the loop then throws into
            // the catch, which logs it.
            File[] files = tempFileDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // With the one-hour default, a file last changed more than 3600000 ms ago is
                // deleted.
                if (file.lastModified() + cleanupWaitTime < System.currentTimeMillis()) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            Log.log(ex);
        }
    }

    /**
     * SAX handler for autonomyconfig.xml. A language element sets the current locale, and each
     * setting element is kept for the host locale or for the "default" locale; only the first
     * value for each slot is kept.
     */
    private static class DreConfigHandler extends HandlerBase {

        private final static String LANGUAGE = "language";
        private final static String VALUE = "value";
        private final static String DEFAULT = "default";
        private final static String OUTPUTCHARSET = "outputcharset";
        private final static String EXT = "ext";
        private final static String LANGUAGETYPE = "languagetype";
        private final static String IDXTHREADCHARSET = "idxthreadcharset";
        private final static String PDFUTF8OUTPUT = "pdfutf8output";
        private final static String PDFLANGUAGETYPE = "pdflanguagetype";

        /**
         * Every setting has a host-locale slot and a default slot; an empty string means nothing
         * has been seen yet.
         */
        private String hostLocale;
        private String currentLocale;
        private String outputCharset;
        private String defaultCharset;
        private String fileExt;
        private String defaultFileExt;
        private String languageType;
        private String defaultLanguageType;
        private String idxThreadCharset;
        private String defaulIdxThreadCharset;
        private String pdfUtf8Output;
        private String defaultPdfUtf8Output;
        private String pdfLanguageType;
        private String defaultPdfLanguageType;
        private final AutonomySearchEngine engine;

        /**
         * Starts with every slot empty, the same state that init restores.
         */
        private DreConfigHandler(AutonomySearchEngine engine) {
            this.engine = engine;
            hostLocale = "";
            currentLocale = "";
            outputCharset = "";
            defaultCharset = "";
            fileExt = "";
            defaultFileExt = "";
            languageType = "";
            defaultLanguageType = "";
            idxThreadCharset = "";
            defaulIdxThreadCharset = "";
            pdfUtf8Output = "";
            defaultPdfUtf8Output = "";
            pdfLanguageType = "";
            defaultPdfLanguageType = "";
        }

        /**
         * Attribute values are taken from the "value" attribute, and element names are matched
         * after trimming, ignoring case.
         */
        public void startElement(String name, AttributeList attributes) {

            // A language element sets the locale for every following setting element until the
            // next language element.
            if (name.trim().equalsIgnoreCase(LANGUAGE)) {
                currentLocale = attributes.getValue(VALUE);
            } else if (name.trim().equalsIgnoreCase(OUTPUTCHARSET)) {
                // A setting goes to the host slot when the current locale equals the host locale
                // exactly, or to the default slot when it is "default"; in both cases only if that
                // slot is still empty.
                if (hostLocale.equals(currentLocale) && outputCharset.trim().equals("")) {
                    outputCharset = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaultCharset.trim().equals("")) {
                    defaultCharset = attributes.getValue(VALUE);
                }
            } else if (name.trim().equalsIgnoreCase(EXT)) {
                if (hostLocale.equals(currentLocale) && fileExt.trim().equals("")) {
                    fileExt = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaultFileExt.trim().equals("")) {
                    defaultFileExt = attributes.getValue(VALUE);
                }
            } else if (name.trim().equalsIgnoreCase(LANGUAGETYPE)) {
                if (hostLocale.equals(currentLocale) && languageType.trim().equals("")) {
                    languageType = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaultLanguageType.trim().equals("")) {
                    defaultLanguageType = attributes.getValue(VALUE);
                }
            } else if (name.trim().equalsIgnoreCase(IDXTHREADCHARSET)) {
                if (hostLocale.equals(currentLocale) && idxThreadCharset.trim().equals("")) {
                    idxThreadCharset = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaulIdxThreadCharset.trim().equals("")) {
                    defaulIdxThreadCharset = attributes.getValue(VALUE);
                }
            } else if (name.trim().equalsIgnoreCase(PDFUTF8OUTPUT)) {
                if (hostLocale.equals(currentLocale) && pdfUtf8Output.trim().equals("")) {
                    pdfUtf8Output = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaultPdfUtf8Output.trim().equals("")) {
                    defaultPdfUtf8Output = attributes.getValue(VALUE);
                }
            } else if (name.trim().equalsIgnoreCase(PDFLANGUAGETYPE)) {
                if (hostLocale.equals(currentLocale) && pdfLanguageType.trim().equals("")) {
                    pdfLanguageType = attributes.getValue(VALUE);
                } else if (currentLocale.equals(DEFAULT) && defaultPdfLanguageType.trim().equals("")) {
                    defaultPdfLanguageType = attributes.getValue(VALUE);
                }
            }

        }

        /**
         * Must run before each parse, because startElement fills only empty slots and would
         * otherwise keep values from an earlier locale.
         */
        private void init(String hostLocale) {
            this.hostLocale = hostLocale;
            currentLocale = "";
            outputCharset = "";
            defaultCharset = "";
            fileExt = "";
            defaultFileExt = "";
            languageType = "";
            defaultLanguageType = "";
            idxThreadCharset = "";
            defaulIdxThreadCharset = "";
            defaultPdfUtf8Output = "";
            pdfUtf8Output = "";
            pdfLanguageType = "";
            defaultPdfLanguageType = "";
        }

        /**
         * The choice depends only on languageType. If the host block gave a language type, all
         * host values are written, even empty ones; otherwise every default value is written.
         */
        private void update() {

            // A host block without a languagetype element therefore makes all its other host
            // values ignored.
            if (!languageType.equals("")) {
                updateDre(languageType);
                updateOmniSlave(outputCharset);
                updateAutonomyProp(fileExt, idxThreadCharset);
                updatePdfSlave(pdfUtf8Output, pdfLanguageType);
            } else {
                updateDre(defaultLanguageType);
                updateOmniSlave(defaultCharset);
                updateAutonomyProp(defaultFileExt, defaulIdxThreadCharset);
                updatePdfSlave(defaultPdfUtf8Output, defaultPdfLanguageType);
            }
        }

        /**
         * Replaces the value of every line starting with DefaultLanguageType in the file named by
         * dre.cfg, which is read again from the properties here.
         */
        private void updateDre(final String languageType) {

            // Update DefaultLanguageType in the DRE config file
            try {
                // Lines are rejoined with "\n" and written with the platform default encoding.
                String cfg = Autonomy.getInstance().get("dre.cfg");
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfg)));
                String line;
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    // The match is a case-sensitive prefix test on the raw line.
                    if (line.startsWith("DefaultLanguageType")) {
                        line = new StringBuffer().append("DefaultLanguageType=").append(languageType).toString();
                    }
                    sb.append(line).append("\n");
                }
                br.close();

                FileOutputStream fos = new FileOutputStream(cfg);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                if (GlobalData.debugMod(16)) {
                    Log.log(e);
                }
            }
        }

        /**
         * Sets OutputUTF8 in pdfslave.cfg, and when that line is present also publishes the values
         * in the static utfPDFs and pdfLangType.
         */
        private void updatePdfSlave(final String pdfUtf8Output, final String pdfLanguageType) {

            try {
                String pdfslave = new StringBuffer().append(Autonomy.getInstance().get("autoindexer.dir")).append("pdfslave.cfg").toString();
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(pdfslave)));
                String line;
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    // A missing OutputUTF8 line leaves the file content and both static fields
                    // unchanged.
                    if (line.startsWith("OutputUTF8")) {
                        line = new StringBuffer().append("OutputUTF8=").append(pdfUtf8Output).toString();
                        // Only "true", in any case, turns utfPDFs on.
                        utfPDFs = "true".equalsIgnoreCase(pdfUtf8Output);
                        pdfLangType = pdfLanguageType;
                    }
                    sb.append(line).append("\n");
                }
                br.close();

                FileOutputStream fos = new FileOutputStream(pdfslave);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                if (GlobalData.debugMod(16)) {
                    Log.log(e);
                }
            }
        }

        /**
         * Sets OutputCharSet in the autoindexer's omnislave.cfg, in the same read, replace and
         * rewrite way as the other update methods.
         */
        private void updateOmniSlave(final String charset) {

            // Update OutputCharSet in omnislave.cfg
            try {
                String omniSlave = new StringBuffer().append(Autonomy.getInstance().get("autoindexer.dir")).append("omnislave.cfg").toString();
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(omniSlave)));
                String line;
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    // Every line starting with OutputCharSet gets the new charset.
                    if (line.startsWith("OutputCharSet")) {
                        line = new StringBuffer().append("OutputCharSet=").append(charset).toString();
                    }
                    sb.append(line).append("\n");
                }
                br.close();

                FileOutputStream fos = new FileOutputStream(omniSlave);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                if (GlobalData.debugMod(16)) {
                    Log.log(e);
                }
            }
        }

        /**
         * Saves the extensions and index-thread encoding to the properties; the constructor reads
         * file.ext after setLocale, so the saved value becomes fileExt.
         */
        private void updateAutonomyProp(final String ext, final String idxThreadEncoding) {

            // Update file.ext and idx.thread.encoding in the autonomy properties
            try {
                Autonomy autonomy = Autonomy.getInstance();
                autonomy.set("file.ext", ext, true);
                autonomy.set("idx.thread.encoding", idxThreadEncoding, true);
                autonomy.save();
            } catch (Exception ex) {
                Log.log(ex);
            }

        }
    }

    /**
     * Runs forever in a loop of sleep and clean; an interrupted sleep just starts the next pass
     * early.
     */
    private static class Cleanup extends Thread {  // periodically deletes old temporary files

        /**
         * The sleep comes first, because the constructor has already cleaned once at startup.
         */
        public void run() {
            while (true) {
                try {
                    // Reads the static cleanupWaitTime each time, so a later instance's value
                    // applies from the next pass.
                    Thread.sleep(cleanupWaitTime);
                } catch (Exception ex) {
                }
                cleanUpTempFiles();
            }
        }
    }

    /**
     * Reacts to events that other nodes send, starting DRE or refreshing its QUERYCLIENTS list on
     * the search server.
     */
    private static class ListenerHelper implements PortalEventListener {

        /**
         * Registers itself during construction, which happens when the enclosing class is
         * initialised.
         */
        ListenerHelper() {
            EventBroker.getInstance().addListener(this);
        }

        /**
         * Events arriving on nodes that are not the search server are ignored.
         */
        public void notify(PortalEvent portalEvent) {
            // Same role test as in the constructor, evaluated for each event.
            if (Local.getServer().getServerKey() == Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
                // 8: start DRE, 9: sync the security config
                if (portalEvent.getType() == PortalEvent.TYPE_START_DRE) {
                    startDRE(false, true);
                } else if (portalEvent.getType() == PortalEvent.TYPE_UPDATE_SECURITY_CFG) {
                    updateSecurityCfg();
                }
            }
        }
    }

    //
    // Writes the configured ports and directories into the
    // DRE and autoindexer config files.
    //
    private void syncConfigurationFiles() {
    // Puts the resolved ports and directories into the DRE and autoindexer config files; any
    // failure is ignored and leaves that file as it was.
    try {
            String line;
            BufferedReader br = new BufferedReader(new FileReader(dreCfg));
            StringBuffer output = new StringBuffer();
            while ((line = br.readLine()) != null) {
            // Only lines that start exactly with these keys are replaced; every other line is
            // copied with "\n" added.
            if (line.startsWith("INDEXPORT=")) {
                output.append(new StringBuffer().append("INDEXPORT=").append(indexPort).append("\n").toString());
            } else if (line.startsWith("QUERYPORT=")) {
                output.append(new StringBuffer().append("QUERYPORT=").append(queryPort).append("\n").toString());
            } else if (line.startsWith("ACTIONPORT=")) {
                output.append(new StringBuffer().append("ACTIONPORT=").append(actionPort).append("\n").toString());
            } else if (line.startsWith("SERVICEPORT=")) {
                output.append(new StringBuffer().append("SERVICEPORT=").append(dreServicePort).append("\n").toString());
            } else {
                output.append(new StringBuffer().append(line).append("\n").toString());
            }
            }
            // Overwrites the DRE config with the rebuilt text.
            BufferedWriter bw = new BufferedWriter(new FileWriter(dreCfg, false));
            bw.write(output.toString());
            bw.flush();
            bw.close();
    } catch (Exception e) {
            // ignored
    }

    String autoindexercfg;
    // Windows and other systems use differently cased autoindexer config file names.
    if (System.getProperty("os.name").toLowerCase().startsWith("win") == true) {
            autoindexercfg = new StringBuffer().append(autoindexerDir).append("CAServerautoindexer.cfg").toString();
    } else {
            autoindexercfg = new StringBuffer().append(autoindexerDir).append("caserverautoindexer.cfg").toString();
    }
    // Values are chosen by the [block] that holds each line, so the same key can get different
    // values in [Job0], [Job1] and [SERVICE].
    try {
            String line;
            BufferedReader br = new BufferedReader(new FileReader(autoindexercfg));
            StringBuffer output = new StringBuffer();
            // Lines before the first header have no block, so none of the keys below match there.
            String currentblock = "";
            // [Job1] takes the basic spider's pages to its Autonomy adapter
            PropFile spider = new PropFile(System.getProperty("portal.prop.dir") + "spider.properties");

            // Each header line is remembered as the current block and then copied through the
            // final else.
            while ((line = br.readLine()) != null) {
            // A header must start with '[' and end with ']' with nothing after it.
            if (line.startsWith("[") && line.endsWith("]"))
                currentblock = line;

            // [Job0] is the portal queue job. It gets the index-thread port, temp.directory as its
            // input folder and the processed, importidx and importTemp folders under
            // autoindexerDir. [Job1] gets the basic spider's port and temp folder from
            // spider.properties.
            if (line.startsWith("IndexPort=") && currentblock.equals("[Job0]")) {
                output.append(new StringBuffer().append("IndexPort=").append(idxThreadPort).append("\n").toString());
            } else if (line.startsWith("IndexPort=") && currentblock.equals("[Job1]")) {
                output.append(new StringBuffer().append("IndexPort=").append(spider.get(BasicSpiderImpl.BASIC_SPIDER_AUTONOMY_PORT)).append("\n").toString());
            } else if (line.startsWith("directoryPathCSVs=") && currentblock.equals("[Job1]")) {
                output.append(new StringBuffer().append("directoryPathCSVs=").append(spider.get(BasicSpiderImpl.BASIC_SPIDER_TEMP_DIR)).append("\n").toString());
            } else if (line.startsWith("QueryPort=") && (currentblock.equals("[Job0]") || currentblock.equals("[Job1]"))) {
                output.append(new StringBuffer().append("QueryPort=").append(queryPort).append("\n").toString());
            } else if (line.startsWith("directoryPathCSVs=") && currentblock.equals("[Job0]")) {
                output.append(new StringBuffer().append("directoryPathCSVs=").append(Autonomy.getInstance().get("temp.directory")).append("\n").toString());
            } else if (line.startsWith("MoveToDirectory=") && currentblock.equals("[Job0]")) {
                output.append(new StringBuffer().append("MoveToDirectory=").append(Autonomy.getInstance().get("autoindexer.dir")).append("processed").append("\n").toString());
            } else if (line.startsWith("importIDXFilesMoveTo=") && currentblock.equals("[Job0]")) {
                output.append(new StringBuffer().append("importIDXFilesMoveTo=").append(Autonomy.getInstance().get("autoindexer.dir")).append("importidx").append("\n").toString());
            } else if (line.startsWith("ImportTempDir=") && currentblock.equals("[Job0]")) {
                output.append(new StringBuffer().append("ImportTempDir=").append(Autonomy.getInstance().get("autoindexer.dir")).append("importTemp").append("\n").toString());
            } else if (line.startsWith("SERVICEPORT=") && currentblock.equals("[SERVICE]")) {
                output.append(new StringBuffer().append("SERVICEPORT=").append(autoindexerServicePort).append("\n").toString());
            } else {
                output.append(new StringBuffer().append(line).append("\n").toString());
            }
            }//while
            // Overwrites the autoindexer config with the rebuilt text.
            BufferedWriter bw = new BufferedWriter(new FileWriter(autoindexercfg, false));
            bw.write(output.toString());
            bw.flush();
            bw.close();
    } catch (Exception e) {
            // ignored
    }
    }

        /**
         * Thread that launches one external command and lives as long as the command keeps its
         * standard output open.
         */
        private static class Command extends Thread {
                private String[] command;
                private String[] env;

                public Command(String[] command, String[] env) {
                        this.command = command;
                        this.env = env;
                }

                /**
                 * Runs the command, drains its output to EOF, then closes the streams and destroys
                 * the process.
                 */
                public void run() {
            Process proc = null;

            try {
                // A null env makes the child inherit the JVM's environment.
                proc = Runtime.getRuntime().exec(command, env);
                if (GlobalData.debugMod(16)) {
                    Log.log(new StringBuffer().append("Autonomy: command=").append(command).toString());
                }
                // Output is decoded in the encoding of the static locale at the moment the command
                // starts.
                String encoding = EncodingManager.getEncodingFromLocale(locale);
                InputStreamReader isr = new InputStreamReader(proc.getInputStream(), encoding);

                // A "command" will be kept alive as long as there is something to read from its output.
                try {
                    // Reading until EOF keeps a full output pipe from stalling the child, and ties
                    // the thread's lifetime to the child's output.
                    while (isr.read() != -1) {
                    }
                } catch (Exception utfe) {
                    Log.log(utfe);
                }

                isr.close();
            } catch (Exception e) {
                Log.log(e);
            } finally {
                // make sure we do all of the cleanup to help avoid any file handle leaks
                try {
                    // If exec failed, proc is null and this throws into the catch below, which
                    // logs it.
                    proc.getErrorStream().close();
                    proc.getInputStream().close();
                    proc.getOutputStream().close();

                    proc.destroy();
                } catch (Exception e2) {
                    Log.log(e2);
                }
            }
        }
        }
}
