/*
 * Serves portal searches from an external index server reached through the com.convera.hl RW
 * classes, and stages document content on disk for that server to index. The constructor loads
 * static connection settings and a table mapping library names to types, and every instance shares
 * them. A search request becomes a parameter map, either by parsing a "name=value <AND> ..." query
 * string or by reading advanced-form fields. getSearchResult then logs in, builds one RWQuery from
 * that map with text, library, field, date, privilege and sort conditions, and returns the hits.
 * search pages those hits into SearchQueryDisplay items and forwards to a JSP, while searchXML
 * renders them as XML; when getSearchResult fails it returns null and, for page searches, first
 * hands the request to PortalSearchEngine.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Convera;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.base.struct.SearchQueryDisplay;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.HtmlEscape;
import com.ca.portal.util.JavaScriptEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.convera.hl.RWDocSortKey;
import com.convera.hl.RWLibrary;
import com.convera.hl.RWLoginOption;
import com.convera.hl.RWLoginSession;
import com.convera.hl.RWNotFoundException;
import com.convera.hl.RWQuery;
import com.convera.hl.RWQueryProperty;
import com.convera.hl.RWResultDoc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acts as a ScheduleHelper, so scheduling code can call notified and describeScheduledEvent, and
 * as a SearchEngine for indexing and query calls. Almost all state lives in static fields, so
 * separate instances read and overwrite the same settings.
 */
public class ConveraSearchEngine
        extends ScheduleHelper
        implements SearchEngine {

    private static final boolean DEBUG = false;
    /**
     * Shared by all instances. setLocale changes it for every instance, and executeCommand derives
     * the character encoding of process output from it.
     */
    private static Locale locale = Locale.getDefault();

    /**
     * searchXML compares the incoming query text with this value case-insensitively and, on a
     * match, replaces it with an empty query.
     */
    private static String _LISTALL = "_ListAll";

    /**
     * Sent as the query text whenever the combined of-interest and not-of-interest text is blank.
     * getSearchResult then also forces the Boolean query type, so the query string it sets is
     * never empty.
     */
    private final static String replaceEmptyString
            = "NOT abcdefghijklmnopqrstuvwxyz1234567890";

    /**
     * Both JSP paths are relative and get PathUtility.getJSPRootPath prepended before forwarding.
     */
    private static final String SEARCH_RESULTS_JSP =
                                        "search/converaresults.jsp";
    private static final String ADVANCED_SEARCH_JSP =
                                        "search/converasearch.jsp";

    /**
     * Request attribute names for the template halves placed around the form or results. search
     * sets the same names through string literals, so renaming these constants alone would not
     * change what search writes.
     */
    public static final String TEMPLATE_HEADER = "TEMPLATE_HEADER";

    public static final String TEMPLATE_FOOTER = "TEMPLATE_FOOTER";

    public static final String APPLET_ROOT_PATH = "APPLET_ROOT_PATH";

    public static final String LAUNCH_SUPPORT_PROCESSES = "launchsupportproc";

    public static final String LAUNCH_SPIDER = "launchspider";

    public static final String INDEX_FILES = "indexfiles";

    /**
     * Static connection settings that every constructor call reassigns, so the values loaded by
     * the most recently constructed instance apply to all instances.
     */
    private static String converaServer;
    private static String converaConfigFile;
    private static String converaFileDir;
    private static String converaSearchType;
    /**
     * A case-insensitive "true" or "yes" makes each login enable the security option and pass the
     * configured user name and password. Any other value, including null, logs in with null
     * credentials.
     */
    private static String converaUserSecurity;
    private static String converaUserName;
    private static String converaPassword;
    /**
     * A case-insensitive "true" or "yes" stops insert from copying documents to the staging
     * directory. Null or any other value, including the "no" fallback, keeps copying on.
     */
    private static String multipleIndexServers;

    /**
     * Holds the names of libraries whose configured type is "main", untrimmed and in configuration
     * order. Only isMainLibrary reads it.
     */
    private static Vector converaMainLibraries = new Vector();
    /**
     * Maps each trimmed configured library name to its trimmed type. search looks up each hit's
     * library name here, case-sensitively, to choose how to build links, icons and dates.
     */
    private static HashMap converaLibraries = new HashMap();

    /**
     * Starts at 30000 and is replaced by the configured value only when that value parses as an
     * int.
     */
    private static int processwaittime = 30000;

    private static String converaInstallDir;

    /**
     * Set to the last configured library whose type is "internet_spider"; stays null if no library
     * has that type.
     */
    private static String spiderName;

    /**
     * Reads each setting in its own try block, so a missing or malformed key affects only that
     * field. The install, config-file, server, search-type and file-directory settings log the
     * error and keep their previous static values, while the multiple-server, security and
     * credential settings get the fallbacks shown.
     */
    public ConveraSearchEngine() {

        // A parse failure here is ignored without logging and leaves the earlier value, which is
        // 30000 on first use.
        try {
            processwaittime = Integer.parseInt(Convera
                                    .getInstance()
                                    .get("convera.max.process.waittime"));
        } catch (Exception e) {
        }

        try {
            converaInstallDir = Convera.getInstance()
                                    .get("convera.install.dir");
        } catch (Exception e) {
            Log.log(e);
        }

        try {
            converaConfigFile = Convera.getInstance()
                                    .get("convera.configure.file");
        } catch (Exception e) {
            Log.log(e);
        }

        try {
           converaServer = Convera.getInstance().get("convera.server");
        } catch (Exception e) {
            Log.log(e);
        }

        try {
            converaSearchType = Convera.getInstance()
                                    .get("convera.default.search.type");
        } catch (Exception e) {
            Log.log(e);
        }

        try {
            converaFileDir = Convera.getInstance()
                                    .get("convera.file.directory");
        } catch (Exception e) {
            Log.log(e);
        }

        try {
            multipleIndexServers = Convera.getInstance()
                                    .get("convera.multiple.index.servers");
        } catch (Exception e) {
            multipleIndexServers = "no";
        }

        try {
            converaUserSecurity = Convera.getInstance().get("convera.security");
        } catch (Exception e) {
            converaUserSecurity = "no";
        }

        // The empty fallbacks for user name and password only matter when security is on, because
        // only that login path sends them.
        try {
            converaUserName = Convera.getInstance().get("convera.username");
        } catch (Exception e) {
            converaUserName = "";
        }

        try {
            converaPassword = Convera.getInstance().get("convera.password");
        } catch (Exception e) {
            converaPassword = "";
        }

        // Called outside any try block, so an exception while reading the library table propagates
        // out of the constructor after all the settings above have been assigned.
        getLibraryTypes();

    }

    /**
     * isNew is not consulted, so new and changed documents are staged the same way. For example, a
     * setting of "Yes" skips the copy, while "no" or an unset value copies the content under the
     * object key.
     */
    public void insert(SearchObject sObject, boolean isNew) throws Exception {
        if (multipleIndexServers == null || 
                (!multipleIndexServers.equalsIgnoreCase("true") &&
                 !multipleIndexServers.equalsIgnoreCase("yes"))) {
            copyDocToTempDir(sObject.getObjectKey());
        }
    }

    /**
     * Removing documents from the index is not supported.
     *
     * @param uid Store - UID and SourceObject's Key.
     */
    public void remove(String uid) {

    }

    public void optimize() {
        // Do nothing
    }

    /**
     * Joins every value of a possibly repeated parameter into one comma-separated string, trimming
     * each value, and returns "" when the parameter is absent. A null entry adds nothing, but the
     * comma after the value before it stays: ["a ", " b"] gives "a,b", ["a", null, "b"] gives
     * "a,b", and ["a", null] gives "a,".
     */
    private String safeGet(HttpServletRequest request, String name) {
        String value = "";
        // get parameter contents from the request
        StringBuffer sb = new StringBuffer();
        String[] values = Misc.getParameterValues(request, name);
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    sb.append("");
                } else if (i < values.length - 1) {
                    sb.append(values[i].trim()).append(",");
                } else {
                    sb.append(values[i].trim());
                }
            }
            value = sb.toString();
        } else {
            value = "";
        }
        return value;
    }


    /**
     * Stores the value even when it is empty, so every field read this way is present in the map,
     * as "" when the request lacked it. Later code therefore tests for blank values rather than
     * absent keys. A null map is allowed, and then the value is only returned.
     */
    private String getAndSetParameter(HttpServletRequest request,
									  String name,
                                      HashMap params){
        String value = safeGet(request, name);
        if (params != null){
            params.put(name, value);
        }
        return value;
    }

    /**
     * Rebuilds a query string that getParamsFromQueryString can read back. The request's "query"
     * parameter is parsed first, then every non-blank value derived from the request overrides or
     * adds to it. Each non-blank entry except "query" is written as "name=value <AND> ", so
     * {OFINTEREST=java, SORTBY=date} gives "OFINTEREST=java <AND> SORTBY=date <AND> ", including
     * the trailing separator. The pairs come out in HashMap iteration order, which is unspecified.
     */
    public String generateQueryString(HttpServletRequest request){
        HashMap qMap = generateQueryFromRequest(request);
        // retrieve the query string from the request
        String query = request.getParameter("query");
        // parse out into name/value pairs
        HashMap map = getParamsFromQueryString(query);
        Set qSet = qMap.keySet();
        Iterator qIt = qSet.iterator();
        while (qIt.hasNext()){
            String name = (String) qIt.next();
            String value = (String) qMap.get(name);
            if (value != null && value.trim().length() > 0){
                map.put(name, value);
            }
        }
        // put into a string buffer
        StringBuffer sb = new StringBuffer();
        Set set = map.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()){
            String name = (String) it.next();
            String value = (String) map.get(name);
            if (!name.equalsIgnoreCase("query")) {
                if (value != null && value.trim().length() > 0){
                    // Values are written as they are, so a value that contains " <AND>" or "|"
                    // splits into extra pieces when this string is parsed again.
                    sb.append(name + "=" + value + " <AND> ");
                }
            }
        }
        return sb.toString();
    }

    public String searchXML(User user,
                          PortalSession session,
                          String refId,
                          String queryString,
                          String resultStart,
                          String resultCount,
                          String sortField,
                          String sortOrder){
        HashMap map = new HashMap();
        // A null query or the list-all marker becomes empty, which getSearchResult turns into the
        // replacement query with Boolean type.
        if (queryString == null || _LISTALL.equalsIgnoreCase(queryString)){
            queryString = "";
        }
        map.put("OFINTEREST", queryString);

        if (sortField == null){
            sortField = "Score";
        }
        map.put("SORTBY", sortField);

        if (sortOrder == null){
            sortOrder = "ASC";
        }
        map.put("SORTORDER", sortOrder);

        // resultStart is 1-based and becomes a 0-based index. A non-numeric resultStart or
        // resultCount throws NumberFormatException out of this method. With resultStart "21" and
        // resultCount "10" over 45 hits, results[20] to results[29] are written, and the
        // attributes read ResultStart 21 and ResultEnd 30.
        int start = 0;
        if (resultStart == null) {
        } else {
            start = Integer.parseInt(resultStart) - 1;
        }
        int count = 20;
        if (resultCount != null) {
            count = Integer.parseInt(resultCount);
        }
        if (GlobalData.debugMod(16)){
            Log.log("queryString=" + queryString);
        }
        // Passes a null request, response and translator with xmlSearch true, so a failure returns
        // null without running the fallback engine, and this method then returns "" instead of an
        // empty element.
        RWResultDoc[] results = getSearchResult(map,
                                   user,
                                   null,
                                   null,
                                   session,
                                   new StringBuffer(""),
                                   null,
                                   true);
        if (results == null){
            return "";
        }
        StringBuffer searchResult = new StringBuffer();

        // Both bounds are clamped to the hit count. With 5 hits and resultStart "21", ResultStart
        // and ResultEnd both read 5, and the loop below writes no RESULT elements.
        searchResult.append("<SEARCHRESULT RefId=\"Search\" \n")
                    .append("NumMatched=\"" + results.length + "\" \n")
                    .append("ResultStart=\"" +
                        Math.min(start + 1,
                             results.length) + "\" \n")
                    .append("ResultEnd=\"" +
                        Math.min(results.length, start + count) + "\" \n")
                    .append("SortField=\"" + escapeAttribute(sortField) + "\" \n")
                    .append("SortOrder=\"" + escapeAttribute(sortOrder) + "\" >\n");
        // date formatter
        Locale locale = LocaleUtility.parseLocaleStr(session.getLocaleStr());
        // Dates are formatted in the session's locale; the static locale field does not affect
        // them.
        DateFormat dateFormatter =
                    DateFormat.getDateInstance(DateFormat.SHORT, locale);

        // CreateFrom is read as epoch milliseconds. An exception on any hit is logged and the loop
        // moves on to the next index.
        for (int i = start; i < Math.min(results.length, start + count); i++){
            try {
                searchResult.append("<RESULT ObjectName=\""
                                    + escapeAttribute(results[i].getDocTitle()) + "\" \n")
                         .append("ObjectKey=\""
                                  + escapeAttribute(results[i].getFieldValue("ObjectKey")) + "\" \n")
                         .append("Score=\"" + results[i].getFineRank() + "\" \n")
                         .append("CreateDate=\""
                                 + dateFormatter.format(new Date(Long.parseLong(
                                           results[i].getFieldValue("CreateFrom"))))
                                 + "\" />\n");
            } catch (Exception e){
                Log.log(e);
            }
        }
        searchResult.append("</SEARCHRESULT>\n");
        return searchResult.toString();
    }

    /**
     * String.valueOf turns a null field value into the text "null" before HTML-escaping.
     */
    private static String escapeAttribute(Object value) {
        return HtmlEscape.escape(String.valueOf(value));
    }


    /**
     * Runs a page search. It builds the parameter map and a reusable query string from the
     * request, fetches the hits, converts one page into SearchQueryDisplay items, stores paging,
     * sorting and display state as request attributes, and forwards to the results JSP.
     */
    public void search(HttpServletRequest request,
                        HttpServletResponse response,
                        User user,
                        PortalSession session,
                        StringBuffer toUser,
                        Translator translator)
            throws PortalException, RWNotFoundException {
        int pageNumber;

        int pageSize;

        String jsp = SEARCH_RESULTS_JSP;

        HashMap map = generateQueryFromRequest(request);

        String query = generateQueryString(request);

        // REQUESTEDPAGE and PAGESIZE default to 1 and 20 and keep those defaults when absent or
        // unparsable. With a page of 1 or more, a PAGESIZE of 0 reaches the integer division below
        // and throws ArithmeticException out of this method.
        String requestedPageParam = (String) map.get("REQUESTEDPAGE");
        pageNumber = 1;
        if (requestedPageParam != null) {
            try {
                pageNumber = Integer.parseInt(requestedPageParam);
            } catch (Exception e) {}
        }

        // number of documents in a page
        String pageSizeParam = (String) map.get("PAGESIZE");
        pageSize = 20;
        if (pageSizeParam != null) {
            try {
                pageSize = Integer.parseInt(pageSizeParam);
            } catch (Exception e) {}
        }

        // search results
        RWResultDoc[] result = null;

        result = getSearchResult(map,
                                 user,
                                 request,
                                 response,
                                 session,
                                 toUser,
                                 translator,
                                 false);
        // Null means the search failed; for this call the fallback engine has already been given
        // the request and response, so nothing more is done here.
        if (result == null){
            return;
        }

        // check boundaries
        if (pageNumber < 1) {
            // Pages below 1 are raised to 1.
            pageNumber = 1;
        } else if (pageNumber > Math.round(result.length / pageSize + 0.5)) {
            // Caps the page at the integer quotient of hits over page size, plus one half,
            // rounded. 45 hits at 20 per page give 45/20 = 2, and 2.5 rounds to 3, so page 3 is
            // the last. 0 hits give 0.5, which rounds to 1.
            pageNumber = (int)Math.round(result.length / pageSize + 0.5);
        }

        // document to display
        int resultDisplaySize = Math.min(pageSize,
                                         (result.length - (pageNumber - 1) *
                                             pageSize));
        // Page p covers zero-based hits (p-1)*size to p*size-1, cut at the last hit. For 45 hits,
        // a size of 20 and page 3, that is indices 40 to 44, and five display slots are allocated.
        int firstDisplayDoc = (pageNumber - 1) * pageSize;
        int lastDisplayDoc = Math.min(pageNumber * pageSize - 1,
                                      result.length - 1);

        // convert results to display format
        SearchQueryDisplay[] displayItems =
                new SearchQueryDisplay[resultDisplaySize];
        long[] objectKeys = new long[result.length];
        int emptyResults = 0;
        // Each item is placed at index i - firstDisplayDoc. When building an item throws any
        // Exception or Error, that slot stays null and emptyResults grows, which later lowers
        // RESULTCOUNT.
        for (int i = firstDisplayDoc; i <= lastDisplayDoc; i++) {
            try {
                SearchQueryDisplay item = new SearchQueryDisplay();
                // boolean searches use the coarse rank
                if ("boolean".equalsIgnoreCase((String)map.get("SEARCHTYPE"))) {
                    // Only an explicit SEARCHTYPE of "boolean" in the parameters selects the
                    // coarse rank. A Boolean type taken from the configured default, or forced by
                    // an empty query, still shows the fine rank.
                    item.setScore(result[i].getCoarseRank());
                } else {
                    item.setScore(result[i].getFineRank());
                }

                String summary = "";
                // The top_lines field is HTML-escaped only when it is non-empty; a null value is
                // stored as null.
                summary = result[i].getFieldValue("top_lines");
                if (summary != null && summary.length() > 0){
                   summary = HtmlEscape.escape(summary);
                }
                item.setSummary(summary);


                // Hits from a "main" library carry portal objects whose ObjectType, ObjectKey and
                // ModifiedFrom fields drive the links. A library name missing from
                // converaLibraries gives null here, and the resulting NullPointerException is
                // counted as an empty result.
                if (((String) converaLibraries.get(result[i].getLibraryName()))
                     .equalsIgnoreCase("main")) {
                    // Stays -1 when ObjectType is missing or non-numeric, which sends the hit down
                    // the general object branch and passes -1 to PortalHtmlHelper.
                    long objType = -1;
                    try {
                        objType = Long.parseLong(result[i].getFieldValue("ObjectType"));
                    } catch (NumberFormatException n) {
                    }
                    String objKey = result[i].getFieldValue("ObjectKey");

                    String objName = result[i].getDocTitle();

                    // discussion entry
                    if (objType == ObjectRec.TYPE_MESSAGE) {
                        // Discussion messages link to the discussion servlet by key, and
                        // ModifiedFrom is parsed as epoch milliseconds. The reply link splits the
                        // key at its first slash, so key "12/34" gives
                        // ".../discussion/12/newpost/34". A key without a slash makes substring
                        // throw, and the hit is counted as empty.
                        String docHREF = new StringBuffer().append(PathUtility.getServletRootPath())
                                         .append("discussion/")
                                         .append(objKey).toString();

                        // setup doc link
                        item.setDocHREF(docHREF);
                        item.setDocTitle(objName);
                        item.setDate(new Date(Long.parseLong(
                                           result[i].getFieldValue("ModifiedFrom"))));

                        // reply link
                        item.setOptionURL(new StringBuffer().append(PathUtility.getServletRootPath())
                                .append("discussion/")
                                .append(objKey.substring(0, objKey.indexOf("/")))
                                .append("/newpost")
                                .append(objKey.substring(objKey.indexOf("/"))).toString());
                        // The option image values here and below add a closing double quote and an
                        // ALT attribute with translated text after the image file name. The string
                        // is therefore shaped to be written inside a double-quoted HTML attribute.
                        item.setDocImagePath(new StringBuffer().append(PathUtility.getMediaRootPath())
                              .append("images/common/")
                              .append("discussion.gif").toString());

                         // setup option image/url
                        item.setOptionImagePath(
                                new StringBuffer().append(PathUtility.getMediaRootPath())
                                .append("images/common/")
                                .append("newpost.gif\" ALT=\"").append(translator.translate("Reply")).append("\"").toString());
                    } else {
                        // setup doc link
                        String docHREF = new StringBuffer().append(PathUtility.getServletRootPath())
                                         .append("serve/")
                                         .append(objKey).toString();
                        // Other main-library objects link through the serve servlet and open their
                        // properties through the Prop servlet, both keyed by ObjectKey.
                        // ModifiedFrom is again read as epoch milliseconds.
                        item.setDocHREF(docHREF);
                        item.setDocTitle(objName);
                        item.setDate(new Date(Long.parseLong(
                                           result[i].getFieldValue("ModifiedFrom"))));

                        // setup option url
                        item.setOptionURL(new StringBuffer().append(PathUtility.getServletRootPath())
                                    .append("Prop/")
                                    .append(objKey).toString());

                        boolean isLink = false;
                        String mimeType = result[i].getFieldValue("MimeType");
                        if (mimeType != null && objName != null) {
                            if (mimeType.toLowerCase().startsWith("text/html")) {
                                if (objName.toLowerCase().startsWith("http") ||
                                    objName.toLowerCase().startsWith("file") ||
                                    objName.toLowerCase().startsWith("ftp") ||
                                    objName.toLowerCase().startsWith("telnet")) {
                                    isLink = true;
                                }
                            }
                        }

                        // setup doc image
                        StringBuffer imagePath = new StringBuffer();
                        PortalHtmlHelper.getContentImgPath(imagePath, 
                            (int) objType, 
                            mimeType, 
                            objName, 
                            isLink);
                        item.setDocImagePath(imagePath.toString());

                        // setup option image/url
                        item.setOptionImagePath(
                            new StringBuffer().append(PathUtility.getMediaRootPath())
                            .append("images/common/")
                            .append("prop.gif\" ALT=\"")
                            .append(translator.translate("Properties"))
                            .append("\"").toString());
                    }
                } else {
                    // spider or file system library
                    if (((String) converaLibraries.get(result[i].getLibraryName()))
                            .equalsIgnoreCase("internet_spider")) {
                        // Spider hits link straight to their indexed URL. The save option passes
                        // that URL to saveSpiderLink, Unicode-escaped for a JavaScript string
                        // literal.
                        item.setDocHREF(result[i].getDocURL());
                        item.setDocTitle(result[i].getDocTitle());
                        item.setOptionURL("javascript:saveSpiderLink('"+JavaScriptEscape.escapeToUnicode(result[i].getDocURL())+"');");
                    } else {
                        String ref = result[i].getFullFileName();
                        ref = StringUtility.replaceAll(ref, "\\", "/");
                        if (ref.toLowerCase().startsWith("file:")) {
                            item.setDocHREF(ref);
                        } else if (ref.toLowerCase().startsWith("//")) {
                            ref = "file://" + ref;
                            item.setDocHREF(ref);
                        } else {
                            ref = "file:///" + ref;
                            item.setDocHREF(ref);
                        }

                        // When the URL holds a slash after its first character, the title is the
                        // text after the last slash, "a.txt" in the example above. Otherwise the
                        // whole URL is used as the title.
                        if (ref.lastIndexOf("/") > 0) {
                            item.setDocTitle(ref.substring(ref.lastIndexOf("/") + 1));
                        } else {
                            item.setDocTitle(ref);
                        }

                        item.setOptionURL("javascript:saveSpiderLink('"+JavaScriptEscape.escapeToUnicode(ref)+"');");
                    }

                    // date is encoded as yyMMddHHmmss
                    String date = result[i].getFieldValue("ModifiedFrom");
                    // Non-main libraries store ModifiedFrom as twelve digits in yyMMddHHmmss form.
                    // The year gets 2000 added, and the month is made zero-based for
                    // GregorianCalendar, so "03" becomes 2. A shorter or non-numeric value throws,
                    // and the hit is counted as empty. The JVM default time zone applies.
                    int year = (Integer.parseInt(date.substring(0, 2)) + 2000);
                    int month = Integer.parseInt(date.substring(2, 4)) - 1;
                    int day = Integer.parseInt(date.substring(4, 6));
                    int hour = Integer.parseInt(date.substring(6, 8));
                    int minute = Integer.parseInt(date.substring(8, 10));
                    int second = Integer.parseInt(date.substring(10, 12));

                    item.setDate(new GregorianCalendar(year, month, day,
                                                       hour, minute, second)
                                 .getTime());

                    // setup doc image
                    item.setDocImagePath(
                            new StringBuffer().append(PathUtility.getMediaRootPath())
                            .append("images/common/")
                            .append("spidericon.gif").toString());

                    // setup option image/url
                    item.setOptionImagePath(
                            new StringBuffer().append(PathUtility.getMediaRootPath())
                            .append("images/common/").append("save.gif")
                            .append("\" ALT=\"")
                            .append(translator.translate("Save"))
                            .append("\"").toString());
                }
                displayItems[i - firstDisplayDoc] = item;
            } catch (Exception e){
                emptyResults++;
                Log.log(e);
            }
            catch(java.lang.Error e){
                emptyResults++;
                e.printStackTrace();
            }
        }

        // save some params to the request
        String sortOrder = (String) map.get("SORTORDER");
       	// These defaults only shape the request attributes for the JSP. getSearchResult already
       	// ran with the raw values, and there a null SORTORDER takes the same sort branch as "DES",
       	// not the "ASC" shown here.
       	if (sortOrder == null || (sortOrder != null && sortOrder.trim().equals(""))) {
            sortOrder = "ASC";
        }
        String sortBy = (String) map.get("SORTBY");
       	if (sortBy == null || (sortBy != null && sortBy.trim().equals(""))) {
            sortBy = "score";
        }

        String showSummaries = (String) map.get("SHOWSUMMARIES");
        if (showSummaries == null || (showSummaries != null && showSummaries.trim().equals(""))) {
            showSummaries = "show";
        }

        // Request attributes read by the results JSP. REQUESTEDPAGE carries the clamped page
        // number, not the requested one.
        request.setAttribute("PAGESIZE", pageSize + "");

        request.setAttribute("query", query);

        request.setAttribute("SORTBY", sortBy);

        request.setAttribute("SORTORDER", sortOrder);

        request.setAttribute("SHOWSUMMARIES", showSummaries);

        request.setAttribute("REQUESTEDPAGE", pageNumber + "");

        // Subtracts from the total hit count only the items that failed on the current page.
        request.setAttribute("RESULTCOUNT", (result.length - emptyResults) + "");

        // save search data
        request.setAttribute("DISPLAYITEMS", displayItems);

        // save results page template layout
        Template template = ((Personalization) request.getAttribute("Personalization")).getTemplate();
        // With a non-frameset template and showtemplate=true, the template's main markup is split
        // at the "<!-- BEGIN CONTENT -->" marker. The header is the part before the marker and the
        // footer starts with the marker, and both go through Emacro.parseDynamicMacros. The
        // Personalization attribute must be on the request, and the marker must be present,
        // because without it indexOf returns -1 and substring throws.
        if (!template.isFrameset() && "true".equals(request.getParameter("showtemplate"))) {
            String main = template.getMain();

            int split = main.indexOf("<!-- BEGIN CONTENT -->");

            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());
            header = Emacro.parseDynamicMacros(header, session);
            footer = Emacro.parseDynamicMacros(footer, session);
            request.setAttribute("TEMPLATE_HEADER", header);
            request.setAttribute("TEMPLATE_FOOTER", footer);
        }

        // forward to results page
        jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                .append(SEARCH_RESULTS_JSP).toString();
        ServletRequestUtility.forwardURL(jsp,
                                         GlobalData.servletContext,
                                         request,
                                         response);

    }

    /**
     * Chooses where the parameters come from. A non-empty "query" parameter, or "Query" when
     * "query" is absent, is parsed as a saved query string; otherwise the advanced-form fields are
     * read. With MODIFIEDSEARCH=YES, compared case-insensitively, the current form's page and sort
     * fields override the values saved in the query string.
     */
    private HashMap generateQueryFromRequest(HttpServletRequest request){

        HashMap params = new HashMap();

        String queryString = Misc.getParameter(request, "query");
        if (queryString == null) {
            queryString = Misc.getParameter(request, "Query");
        }
     	String modifiedSearch = Misc.getParameter(request, "MODIFIEDSEARCH");

        if (queryString != null && queryString.length() > 0) {
            params = getParamsFromQueryString(queryString);

            if (modifiedSearch != null && modifiedSearch.equalsIgnoreCase( "YES" )) {
                String q = Misc.getParameter(request, "query");
                // Stores only the lowercase "query" parameter, which is null when the text came
                // from "Query". The page and sort fields that follow are stored as "" when absent,
                // so a blank field replaces a saved value.
                params.put("query", q);
                getAndSetParameter(request, "REQUESTEDPAGE", params);
                getAndSetParameter(request, "SORTBY", params);
                getAndSetParameter(request, "SORTORDER", params);
                getAndSetParameter(request, "SHOWSUMMARIES", params);
            }
        } else {
            params = getParamsFromFormInput(request);
        }
        return params;
    }

    /**
     * Parses the format that generateQueryString writes. The text is trimmed, each " <AND>"
     * becomes "|", and the pieces are split on "|". A single piece without "=" is free text, so
     * "java servlets" gives {OFINTEREST=java servlets}. Otherwise each piece with "=" after its
     * first character becomes a trimmed name/value pair, split at the first "=", and any other
     * piece is dropped; a later duplicate name replaces an earlier one.
     */
    private static HashMap getParamsFromQueryString(String query){
        HashMap params = new HashMap();
	    if (query == null) {
            query = "";
        } else {
            query = query.trim();
        }
        // Trimming first takes care of the trailing separator. "A=1 <AND> B=2 <AND> " trims to
        // "A=1 <AND> B=2 <AND>", which becomes "A=1| B=2|" and splits into "A=1" and " B=2".
        query = StringUtility.replaceAll(query, " <AND>", "|");
        StringTokenizer tokenizer = new StringTokenizer(query, "|");
        String[] parsedQuery = StringUtility.tokenStringArray(tokenizer);
        if (parsedQuery.length == 1 &&
                parsedQuery[0].indexOf("=") < 0) {
            params.put("OFINTEREST", parsedQuery[0]);
        } else {
            for (int i = 0; i < parsedQuery.length; i++) {
                int equals = parsedQuery[i].indexOf("=");
                if (equals > 0) {
                    String name = parsedQuery[i].substring(0, equals).trim();
                    String value =
                        parsedQuery[i].substring(equals + 1,
                                                 parsedQuery[i].length()).trim();
                    params.put(name, value);
                }
            }
        }
        return params;
    }

    /**
     * Reads the advanced search form and stores every text field, empty or not. A date filter is
     * active only when its option is "1", a from/to range, or "2", a comparison against a single
     * date. The parsed dates are stored as epoch-millisecond strings, and parseDate also stores
     * the raw month, day and year fields it managed to parse.
     */
    private HashMap getParamsFromFormInput(HttpServletRequest request) {
        HashMap params = new HashMap();

        getAndSetParameter(request, "LIBRARIES", params);
        getAndSetParameter(request, "SEARCHTYPE", params);
        getAndSetParameter(request, "OFINTEREST", params);
        getAndSetParameter(request, "NOTOFINTEREST", params);
        getAndSetParameter(request, "QUERYSTRING", params);
        getAndSetParameter(request, "TITLE", params);
        getAndSetParameter(request, "DESCRIPTION", params);
        getAndSetParameter(request, "FILENAME", params);
        getAndSetParameter(request, "OWNERNAME", params);
        getAndSetParameter(request, "GROUPNAME", params);

        String dateOption = safeGet(request, "CREATE_OPT");
        if ("2".equals(dateOption) || "1".equals(dateOption)) {
           params.put("CREATE_OPT", dateOption );

           // For option "2", getSearchResult joins the raw CREATE_BAFT text and this millisecond
           // value into one CreateFrom condition.
           long createBaftDate = parseDate(request, "CREATE_BAFT", params);
           params.put("CREATE_BAFT_DATE", new Long( createBaftDate ).toString());
           getAndSetParameter(request, "CREATE_BAFT", params);

           long createFrom = parseDate(request, "CREATE_FROM", params);
           params.put("CREATE_FROM", new Long( createFrom ).toString());

           long createTo = parseDate(request, "CREATE_TO", params);
           // Moves the end of the range one day, 86,400,000 ms, past midnight of the chosen date,
           // so hits from that whole day still satisfy "<=". An unparsable end date gives -1 +
           // 86,400,000 = 86,399,999.
           params.put("CREATE_TO", new Long( createTo + 3600 * 24 * 1000L ).toString());
        }

        dateOption = safeGet(request, "MODIFIED_OPT");
        if ("2".equals(dateOption) || "1".equals(dateOption)) {
           params.put("MODIFIED_OPT", dateOption);

           long modifiedBaftDate = parseDate(request, "MODIFIED_BAFT", params);
           params.put("MODIFIED_BAFT_DATE", new Long( modifiedBaftDate ).toString());
           getAndSetParameter(request, "MODIFIED_BAFT", params);

           long modifiedFrom = parseDate(request, "MODIFIED_FROM", params);
           params.put("MODIFIED_FROM", new Long( modifiedFrom ).toString());

           long modifiedTo = parseDate(request, "MODIFIED_TO", params);
           // Applies the same one-day extension to the end of the modification range.
           params.put("MODIFIED_TO", new Long( modifiedTo + 3600 * 24 * 1000L).toString());
        }

        // Paging and sort fields are read last and, like the text fields, stored as "" when
        // absent. An empty SORTORDER is not "DES" and takes the first sort branch in
        // getSearchResult, unlike a null one.
        getAndSetParameter(request, "PAGESIZE", params);
        getAndSetParameter(request, "REQUESTEDPAGE", params);
        getAndSetParameter(request, "SORTBY", params);
        getAndSetParameter(request, "SORTORDER", params);
        getAndSetParameter(request, "SHOWSUMMARIES", params);

        return params;
    }

    /**
     * Lists the libraries that exist on the server and also appear in the configured table,
     * matched by trimmed, case-insensitive name. The list follows the server's order and spelling,
     * and a server name that matches several configured keys is added once per key. Any failure,
     * including at login, is logged, and the names gathered so far are returned, possibly none.
     */
    public static String[] getLibraryNames() {
        Vector searchableLibs = new Vector();
        RWLoginSession myLoginSession = null;
        try {
            // Initialize a session.
            if(converaUserSecurity != null && 
                  (converaUserSecurity.equalsIgnoreCase("true") ||
                   converaUserSecurity.equalsIgnoreCase("yes"))) {
                // Uses the same login choice as getSearchResult: the security option and
                // configured credentials when converaUserSecurity is "true" or "yes", otherwise
                // null credentials.
                myLoginSession = new RWLoginSession(converaConfigFile, 
                                                    false);
                myLoginSession.setOption(myLoginSession.getInitHandle(),
                                         RWLoginOption.HL_OPT_USE_SECURITY,
                                         true);
                myLoginSession.loginDomain(converaServer,
                                           converaUserName,
                                           converaPassword);
            } else {
                myLoginSession = new RWLoginSession(converaConfigFile, 
                                                    false);
                myLoginSession.loginDomain(converaServer,
					                       null,
                                           null);
            }

            RWLibrary[] libraries = myLoginSession.getLibraries();

            for (int i = 0; i < libraries.length; i++) {
                Set keys = converaLibraries.keySet();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String libName = (String) it.next();
                    if (libraries[i].getName().trim()
                            .equalsIgnoreCase(libName.trim())) {
                        searchableLibs.add(libraries[i].getName());
                    }
                }
            }
        } catch (Exception e){
            Log.log(e);
        }

        // Copies the Vector into the String array that getAdvancedSearchScreen stores as the
        // LIBRARIES attribute.
        String[] libraryNames = new String[searchableLibs.size()];

        for (int i = 0; i < libraryNames.length; i++) {
            libraryNames[i] = (String) searchableLibs.get(i);
        }

        return libraryNames;
    }

    /**
     * Runs the query described by the parameters; on failure falls back to the
     * portal search engine (unless called for XML) and returns null.
     */
    private RWResultDoc[] getSearchResult(HashMap params,
                                          User user,
                                          HttpServletRequest request,
                                          HttpServletResponse response,
                                          PortalSession session,
                                          StringBuffer toUser,
                                          Translator translator,
                                          boolean xmlSearch){
        // Every call opens its own login session; no session is kept between searches.
        RWLoginSession myLoginSession = null;

        RWResultDoc[] result = null;

        try {
            if(converaUserSecurity != null &&
                    (converaUserSecurity.equalsIgnoreCase("true") ||
                     converaUserSecurity.equalsIgnoreCase("yes"))) {
                // Initialize a session with security.
                myLoginSession = new RWLoginSession(converaConfigFile, false);
                myLoginSession.setOption(myLoginSession.getInitHandle(),
                                         RWLoginOption.HL_OPT_USE_SECURITY,
                                         true);
                myLoginSession.loginDomain(converaServer,
                                           converaUserName,
                                           converaPassword);
            } else {
                // Initialize a session.
                myLoginSession = new RWLoginSession(converaConfigFile, false);
                myLoginSession.loginDomain(converaServer,
					       null,
                                           null);
            }
            // Create a query.
            RWQuery myQuery = null;
            try {
                // A failure here is swallowed and leaves myQuery null. The next call then throws
                // NullPointerException, which the outer catch handles like any other search
                // failure.
                myQuery = myLoginSession.createQuery(1);
            } catch (Exception ex) {

            }

            myQuery.setProperty(RWQueryProperty.MAX_DOCS_PROPERTY, 200);

            myQuery.setProperty(RWQueryProperty.EXPANSION_LEVEL_PROPERTY, 5);

            myQuery.setProperty(RWQueryProperty.WORD_EXPANSION_LIMIT_PROPERTY, 20);

            // Set query string.
            // of interest, not of interest, query string
            String ofInterest = (String) params.get("OFINTEREST");

            String notOfInterest = (String) params.get("NOTOFINTEREST");

            // now set the query range
            String queryString = (ofInterest == null) ? "" : ofInterest;
            // Combines the two text fields: "java" and "coffee" give "java NOT coffee". An empty
            // of-interest field with "coffee" gives " NOT coffee", which is not blank and is sent
            // as it is.
            if (notOfInterest != null && notOfInterest.length() > 0) {
                queryString += (" NOT " + notOfInterest);
            }

            boolean emptyString = false;
            if (queryString != null && queryString.trim().length() > 0) {
                myQuery.setQueryString(queryString);
            } else {
                // Blank text switches to replaceEmptyString and sets emptyString, which below
                // forces query type 16 whatever SEARCHTYPE says.
                emptyString = true;
                myQuery.setQueryString(replaceEmptyString);
            }

            // boolean, pattern or natural language search
            String searchType = (String) params.get("SEARCHTYPE");

            if(searchType == null || searchType.trim().equals("")){
                 searchType =  converaSearchType;
            }

            // && binds tighter than ||, so this reads as (searchType is "Boolean") or emptyString.
            // A blank SEARCHTYPE falls back to the configured default type. "Pattern" selects 64,
            // and anything else, including an unknown name or a null default, selects 32.
            if (searchType != null &&
                        "Boolean".equalsIgnoreCase(searchType) || emptyString) {
                myQuery.setQueryType(16);
            } else if (searchType != null &&
                        "Pattern".equalsIgnoreCase(searchType)) {
                myQuery.setQueryType(64);
            } else {
                myQuery.setQueryType(32);
            }

            // Set query library.
            String libString = (String) params.get("LIBRARIES");

            RWLibrary[] myLibraries =  myLoginSession.getLibraries();

            // LIBRARIES is a comma list matched against server library names, trimmed and
            // case-insensitively, and setQueryLibrary is called once for each match. A blank list
            // passes every server library, while a list that matches nothing makes no call at all.
            if (libString != null && libString.trim().length() > 0) {
                StringTokenizer st = new StringTokenizer(libString, ",");
                String[] selectedLibs =StringUtility.tokenStringArray(st);
                for (int i = 0; i < myLibraries.length; i++) {
                    for (int j = 0; j < selectedLibs.length; j++) {
                        if (selectedLibs[j].trim().equalsIgnoreCase(myLibraries[i].getName().trim())) {
                            myQuery.setQueryLibrary(myLibraries[i]);
                        }
                    }
                }
            } else {
                for (int i = 0; i < myLibraries.length; i++){
                        myQuery.setQueryLibrary(myLibraries[i]);
                }
            }

            // request parameters
            // title
            String title = (String) params.get("TITLE");
            // Title, Description and FileName are passed with their field names only when they are
            // non-blank.
            if (title != null && title.trim().length() > 0){
                myQuery.setQueryString(title , "Title");
            }

            // description
            String description = (String) params.get("DESCRIPTION");
            if (description != null && description.trim().length() > 0){
                myQuery.setQueryString(description , "Description");
            }

            // file name
            String fileName = (String) params.get("FILENAME");
            if (fileName != null && fileName.trim().length() > 0){
                myQuery.setQueryString(fileName , "FileName");
            }

            // owner name
            String ownerName = (String) params.get("OWNERNAME");
            // Owner names become user keys joined by " OR ", so "userA,userB" with keys 17 and 42
            // gives "17 OR 42" for the OwnerID field. A name whose lookup throws is logged and
            // skipped, and the condition is set only if some text was built.
            if (ownerName != null && ownerName.trim().length() > 0){
                StringBuffer ownerID = new StringBuffer("");
                StringTokenizer names = new StringTokenizer(ownerName, ",");
                String[] nameValues = StringUtility.tokenStringArray(names);
	            for (int i = 0; i < nameValues.length; i++) {
                    try {
                        long key = UserDbAdapter.getUserKey(nameValues[i]);
                        ownerID.append(key);
                        if (i < nameValues.length - 1) {
                           ownerID.append(" OR ");
                        }
                    } catch (Exception e) {
                        // unknown user names are logged and skipped
                        Log.log(e);
                    }
                }
                if (ownerID.toString().trim().length() > 0) {
                   myQuery.setQueryString(ownerID.toString(), "OwnerID");
                }
            }

            // group name
            String groupName = (String) params.get("GROUPNAME");
            // Group names are handled the same way and produce GroupID keys joined by " OR ".
            if (groupName != null && groupName.length() > 0){
                StringBuffer groupID = new StringBuffer("");
                StringTokenizer names = new StringTokenizer(groupName, ",");
                String[] nameValues = StringUtility.tokenStringArray(names);
                for (int i = 0; i < nameValues.length; i++) {
                    try {
                        long key = GroupDbAdapter.getGroupKey(nameValues[i]);
                        groupID.append(key);
                        if (i < nameValues.length - 1) {
                            groupID.append(" OR ");
                        }
                    } catch (Exception e) {
                        // unknown group names are logged and skipped
                        Log.log(e);
                    }
                }
                if (groupID.toString().trim().length() > 0) {
                   myQuery.setQueryString(groupID.toString(), "GroupID");
                }
            }

            // For the creation date, option "1" sets ">=from" on CreateFrom and "<=to" on CreateTo
            // from the millisecond strings, for example ">=1000" and "<=90000". Option "2" sets
            // the raw CREATE_BAFT text followed by CREATE_BAFT_DATE, on CreateFrom only. Values
            // that arrive through a parsed query string are used exactly as they were written
            // there.
            String createOpt = (String) params.get("CREATE_OPT");
            if (createOpt != null && createOpt.length() > 0) {
                String createBaft = (String) params.get("CREATE_BAFT");
                String createBaftDate =(String) params.get("CREATE_BAFT_DATE");
                String createFrom = (String) params.get("CREATE_FROM");
                String createTo = (String) params.get("CREATE_TO");

                String createDateFrom = "";
                String createDateTo = "";
                if ("1".equals(createOpt)) {
                    createDateFrom = new StringBuffer().append(">=").append(createFrom).toString();
                    createDateTo = new StringBuffer().append("<=").append(createTo).toString();

                    myQuery.setQueryString(createDateFrom, "CreateFrom");
                    myQuery.setQueryString(createDateTo, "CreateTo");
                } else if ("2".equals(createOpt)) {
                    createDateFrom = new StringBuffer().append(createBaft).append(createBaftDate).toString();
                    myQuery.setQueryString(createDateFrom, "CreateFrom");
                }
            }

            // Applies the same two modes to the modification date, on ModifiedFrom and ModifiedTo.
            String modifiedOpt = (String) params.get("MODIFIED_OPT");
            if (modifiedOpt != null && modifiedOpt.length() > 0) {
                String modifiedBaft = (String) params.get("MODIFIED_BAFT");
                String modifiedBaftDate =(String) params.get("MODIFIED_BAFT_DATE");
                String modifiedFrom = (String) params.get("MODIFIED_FROM");
                String modifiedTo = (String) params.get("MODIFIED_TO");

                String modifiedDateFrom = "";
                String modifiedDateTo = "";
                if ("1".equals(modifiedOpt)) {
                    modifiedDateFrom = new StringBuffer().append(">=").append(modifiedFrom).toString();
                    modifiedDateTo = new StringBuffer().append("<=").append(modifiedTo).toString();

                    myQuery.setQueryString(modifiedDateFrom, "ModifiedFrom");
                    myQuery.setQueryString(modifiedDateTo, "ModifiedTo");
                } else if ("2".equals(modifiedOpt)) {
                    modifiedDateFrom = new StringBuffer().append(modifiedBaft).append(modifiedBaftDate).toString();
                    myQuery.setQueryString(modifiedDateFrom, "ModifiedFrom");
                }
            }

            // Privilege
            boolean isAdmin = user.isAdmin();

            StringBuffer priv = null;

            // Admins get no Priv condition. Other users get one built from their object key and
            // group memberships: a user with key 5 in groups 7 and 9 gives "3 OR (1 AND OwnerID=5)
            // OR (2 AND GroupID=(7 OR 9))", and a user without groups gives "3 OR (1 AND
            // OwnerID=5)". Group keys are each RelationshipRec's parent key, so getGroups must
            // hold RelationshipRec entries.
            if (!isAdmin) {
                if (user.getGroups().size() > 0) {
                    priv = new StringBuffer("3 OR (1 AND OwnerID=");

                    priv.append(user.getObjectKey())
                        .append(") OR (2 AND GroupID=(");

                    List groups = user.getGroups();
                    Iterator i = groups.iterator();
                    while (i.hasNext()) {
                        RelationshipRec relRec = (RelationshipRec)i.next();
                        priv.append(relRec.getParentKey());
				        if ( i.hasNext()) {
					       priv.append(" OR ");
				        }
                    }
                    priv.append("))");
                } else {
                    priv = new StringBuffer("3 OR (1 AND OwnerID=");
                    priv.append(user.getObjectKey()).append( ")" );
                }

                myQuery.setQueryString(priv.toString(), "Priv");
            }

            // search content only.
            myQuery.setQueryString("NOT (4 OR 5)", "ObjectKey");

            myQuery.getFieldNames();

            // Delete all existing sort keys.
            myQuery.deleteAllSortKeys();

            // Sort by name, date or score.
            RWDocSortKey key = null;
            // SORTBY "name" sorts on the title field and "date" on ModifiedFrom; anything else,
            // including null or "Score", uses key type 6 with no field. Within each SORTORDER
            // branch the boolean argument for score keys is the opposite of the one for field
            // keys, and each argument flips between the two branches.
            String sortBy = (String) params.get("SORTBY");
            String sortOrder = (String) params.get("SORTORDER");
            // The first branch runs only when SORTORDER is non-null and, once trimmed, is not
            // "DES" in any case, so a null order takes the same branch as "DES".
            if (sortOrder != null &&
                     !sortOrder.trim().equalsIgnoreCase("DES")) {
                if ("name".equalsIgnoreCase(sortBy)) {
                    key = new RWDocSortKey(1,
                                           "title",
                                           1,
                                           true);
                } else if ("date".equalsIgnoreCase(sortBy)) {
                    key = new RWDocSortKey(1,
                                           "ModifiedFrom",
                                           1,
                                           true);
                } else {
                    key = new RWDocSortKey(6,
                                           null,
                                           1,
                                           false);
                }
            }else{
                if ("name".equalsIgnoreCase(sortBy)) {
                    key = new RWDocSortKey(1,
                                           "title",
                                           1,
                                           false);
                } else if ("date".equalsIgnoreCase(sortBy)) {
                    key = new RWDocSortKey(1,
                                           "ModifiedFrom",
                                           1,
                                           false);
                } else {
                    key = new RWDocSortKey(6,
                                           null,
                                           1,
                                           true);
                }
            }

            // Set a new sort key.
            myQuery.setSortKey(key);

            // Execute the query.
            myQuery.executeToCompletion();

            // Get the docs hit by the query.
            int docCount = myQuery.getResultDocCount();

            // Hits are fetched 1-based from the query and stored 0-based, so result[0] holds hit 1
            // in sort order.
            result = new RWResultDoc[docCount];

            // Traverse the hit doc list.
            for (int j = 1; j <= docCount; j++){
                // Get the docs one by one.
                RWResultDoc resultDoc = myQuery.getResultDoc(j);
                result[j-1]=resultDoc;
            }

            return result;
        } catch (Exception e){
                // Any failure, from login through execution, is logged. For page searches the same
                // request is then handed to PortalSearchEngine, whose own errors are only logged.
                // Null is returned either way, which makes search stop and searchXML return "".
                Log.log(e);
                PortalSearchEngine defaultSearchEngine = new PortalSearchEngine();
                if (!xmlSearch){
                    try{
                        defaultSearchEngine.search(request,
                                               response,
                                               user,
                                               session,
                                               toUser,
                                               translator);
                    } catch (Exception dse){
                           Log.log(dse);
                    }

                    return null;
                } else {
                    return null;
                }
        }
    }

    /**
     * Returns the shared static locale, not a per-instance value.
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale newlocale) {
        locale = newlocale;
    }

    /**
     * Does no index work; it only logs the call time when the debug level allows.
     */
    public void notified() {
        if (GlobalData.debugModLevel(16, 1)) {
            Log.log("ConveraSearchEngine.notified " + (new Date()));
        }
    }

    /**
     * The parameter hides the static locale field, so the description is translated for the
     * caller's locale.
     */
    public String describeScheduledEvent(Locale locale) {
        Translator translator =
            TranslatorController.getInstance().getTranslatorForLocale(locale);

        return translator.translate("Optimizes the search engine index");
    }

    /**
     * Returns the same three Boolean examples, showing AND, OR and NOT, on every call; they are
     * not translated.
     */
    public String[] exampleQuery(Translator translator) {
            String[] examples = {
               "(Acme Widgets) AND eBusiness",
               "(Acme Widgets) OR eBusiness",
               "(Acme Widgets) NOT eBusiness"
                                                 };
            return examples;
    }

    /**
     * Empties the staging directory, but only on the server whose key equals the
     * "search.engine.portal" global setting. A non-numeric setting throws from parseInt outside
     * the try. A directory that cannot be listed makes listFiles return null, and the resulting
     * exception is logged.
     */
    public void clear() {
        if (Local.getServer().getServerKey() ==
            Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
            try {
                File tempFileDir = new File(converaFileDir);
                File[] files = tempFileDir.listFiles();
                for (int i = 0; i < files.length; i++){
                    files[i].delete();
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    /**
     * Prepares the advanced search form. The searchable library names and the current user go into
     * request attributes, the user being null when session.getUser throws. The template is split
     * as in search when requested, and the request is forwarded to the form JSP. Every call logs
     * in to the server through getLibraryNames.
     */
    public void getAdvancedSearchScreen(HttpServletRequest request,
                                        HttpServletResponse response,
                                        PortalSession session,
                                        StringBuffer toUser){

        String jsp = ADVANCED_SEARCH_JSP;

        User user = null;

        try {
            user = session.getUser();
        } catch (Exception e) {
            user = null;
        }

        String[] libraryNames = getLibraryNames();

        request.setAttribute("LIBRARIES", libraryNames);

        request.setAttribute("USER", user);

        // save results page template layout
        Template template =
            ((Personalization)request.getAttribute("Personalization")).getTemplate();

        if (!template.isFrameset() && "true".equals(request.getParameter("showtemplate"))) {
            String main = template.getMain();

            // Uses the same header/footer split as search, so the marker must be present in the
            // template's main markup.
            int split = main.indexOf("<!-- BEGIN CONTENT -->");

            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());
            header = Emacro.parseDynamicMacros(header, session);
            footer = Emacro.parseDynamicMacros(footer, session);
            request.setAttribute(TEMPLATE_HEADER, header);
            request.setAttribute(TEMPLATE_FOOTER, footer);
        }

        // forward to search page
        jsp = new StringBuffer().append(PathUtility.getJSPRootPath()).append(jsp).toString();
        ServletRequestUtility.forwardURL(jsp, GlobalData.servletContext, request, response);
    }

    /**
     * Return the date milliseconds
     * @param request
     * @param desc
     * @param params
     * @return the date, or -1 if it cannot be parsed
     */
    private long parseDate(HttpServletRequest request,
                           String desc,
                           HashMap params) {
        // Builds midnight of the given day from desc + "_MONTH", "_DAY" and "_YEAR", making the
        // month zero-based; "CREATE_FROM", for example, reads CREATE_FROM_MONTH, CREATE_FROM_DAY
        // and CREATE_FROM_YEAR. Each raw part is stored only after it parses, so a bad day leaves
        // the month recorded and the day and year absent. A parse failure, including a
        // comma-joined repeated value such as "3,4", returns -1.
        long date = -1;
        try {
            int month = Integer.parseInt(safeGet(request, desc + "_MONTH"));
            params.put(desc + "_MONTH", safeGet(request, desc + "_MONTH"));
            int day = Integer.parseInt(safeGet(request, desc + "_DAY"));
            params.put(desc + "_DAY", safeGet(request, desc + "_DAY"));
            int year = Integer.parseInt(safeGet(request, desc + "_YEAR"));
            params.put(desc + "_YEAR", safeGet(request, desc + "_YEAR"));

            // GregorianCalendar is lenient and uses the JVM default time zone, so month 13 rolls
            // into January of the next year. Dividing and multiplying by 1000 drops any sub-second
            // part.
            date = (new GregorianCalendar(year, month-1, day)).getTime().getTime()/1000*1000;
        } catch (NumberFormatException e) {

        }
        return date;
    }

    /**
     * Writes the document's content to converaFileDir followed directly by the key, so the
     * directory setting must end with a separator: "/idx/" and key 123 give "/idx/123".
     */
    private void copyDocToTempDir(long docKey) {
        try {
            String searchKey = converaFileDir + docKey;
            //make sure the file we copy to exists;
            FileWriter blankit = new FileWriter(searchKey);
            // Writing a single space first makes the file exist even when the object is not a
            // TYPE_DOCUMENT or has no stream; real content then overwrites it.
            blankit.write(" ");
            blankit.close();

            Document doc = DocumentDbAdapter.getDocument(docKey);
            if (doc != null && doc.getObjectType() == ObjectRec.TYPE_DOCUMENT){
                InputStream is = doc.getInputStream();
                if (is != null){
                    BufferedInputStream bis = new BufferedInputStream(is);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(searchKey));
                    // DataPump copies the whole stream, and the buffered output is flushed before
                    // it is closed.
                    DataPump.pump(bis, bos);
                    bis.close();
                    bos.flush();
                    bos.close();
                }
            }
        } catch (Exception e) {
            // Errors, including a missing directory, are logged only when debug mode 16 is on, and
            // insert never sees them.
            if (GlobalData.debugMod(16)) {
                Log.log(e);
            }
        }

    }

    /**
     * Reads the library count, then name.i and type.i for i from 0 to count-1, so a count of 2
     * reads the ".0" and ".1" keys. Names and types are trimmed as map keys and values, but the
     * main-library list keeps the untrimmed name. A failure reading any of these keys is not
     * caught here.
     */
    private void getLibraryTypes(){
        int libNumber = Integer.parseInt(Convera.getInstance().get("convera.library.number"));
        for (int i = 0; i < libNumber; i++){
            String libName =
                        Convera.getInstance().get("convera.library.name" + "." + i);
            String libType =
                        Convera.getInstance().get("convera.library.type" + "." + i);
            converaLibraries.put(libName.trim(), libType.trim());
            if (libType.trim().equalsIgnoreCase("main")) {
                converaMainLibraries.add(libName);
            } else if (libType.trim().equalsIgnoreCase("internet_spider")) {
                spiderName = libName;
            }
        }
    }

    /**
     * Matches case-insensitively against the untrimmed main-library names, so spaces around a
     * configured name prevent a match.
     */
    private boolean isMainLibrary(String libName) {
        for (int i = 0; i < converaMainLibraries.size(); i++) {
            if (((String)converaMainLibraries.get(i)).equalsIgnoreCase(libName)) {
                return true;
            }
        }
        return false;
    }

   /**
    * Runs an operating-system command and returns its standard output, decoded with the encoding
    * derived from the static locale. A read error ends reading silently and returns what was
    * collected so far; the process is then destroyed.
    */
   private static String executeCommand(String command)
	   throws IOException {
       Process proc = Runtime.getRuntime().exec(command, null);
	   if (GlobalData.debugMod(16)) {
           Log.log(command);
       }
	   // Because the encoding comes from the static locale, a later setLocale call changes how
	   // output is decoded.
	   String encoding = EncodingManager.getEncodingFromLocale( locale );
	   InputStreamReader isr = new InputStreamReader(proc.getInputStream(), encoding);
       StringBuffer commandOutput = new StringBuffer();
       try {
           int read;
           while ( (read = isr.read()) != -1) {
               commandOutput.append( (char) read);
           }
       }
       catch (Exception e) {}
       isr.close();
       proc.destroy();
       proc = null;
       Runtime.getRuntime().gc();
       return commandOutput.toString();
   }

}
