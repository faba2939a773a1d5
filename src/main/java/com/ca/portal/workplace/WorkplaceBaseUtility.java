/*
 * Renders one portal document as an HTML fragment for the workplace view. pumpDocumentToResponse
 * looks the document up, following one shortcut level, and picks the output by MIME type and kind:
 * inline text, HTML read from the repository or fetched over HTTP, an image tag, a folder table
 * from buildOutputForFolder, or an icon plus link. Both HTTP fetch paths can resolve redirects
 * through handleRedirect, and both send the user's filtered attribute headers through
 * addHeadersToConn together with a session cookie. Class-level state is set once when the class
 * loads: the MIME types treated as HTML, two property switches, and a shared cache of fetched link
 * pages.
 */
package com.ca.portal.workplace;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.UserInformationModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.explorer.ExplorerFolderList;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.UserInformationUtility;
import com.ca.portal.base.util.VariableURLUtility;
import com.ca.portal.util.HtmlEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletContainerHelper;
import com.ca.portal.util.cache.CacheManager;
import com.ca.portal.util.cache.CacheService;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.CharacterIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class for the bits of the Portal that are application independent.
 */
public class WorkplaceBaseUtility
{
    /**
     * Name of the file, under the install directory's properties folder, in which each line adds
     * one MIME type to the set that outputIsHtml accepts.
     */
    public static final String MIME_TYPES_FILENAME = "htmlmimetypes.txt";
    /**
     * True unless the property is exactly "false", so a missing property (null) also turns it on;
     * it controls whether the session cookie is sent on remote link fetches. It is read once at
     * class initialization, so this field does not see later changes to the property.
     */
    private final static boolean ADD_SESSION =
        !"false".equals(Local.getInstance().get("add.session.on.http.requests"));

    /**
     * Same rule as ADD_SESSION: any value except the exact string "false", including a missing
     * value, turns on redirect resolution through handleRedirect in both fetch paths.
     */
    private final static boolean FOLLOW_REDIRECT =
        !"false".equals(Local.getInstance().get("follow.url.redirect"));

    /**
     * Longest object name, in characters, shown in a folder row; a 130-character name is cut to
     * its first 100 characters followed by the translated ellipsis.
     */
    private final static int WORK_MAX_LENGTH = 100;
    /**
     * MIME types for which outputIsHtml returns true, matched exactly and with case; the static
     * block fills this once and it is only read afterwards.
     */
    private static String[] otherHTMLTypes = null;
    /**
     * Shared cache of fetched link pages, keyed by the document's object key as a decimal string;
     * each stored value includes the BASE tag that was prepended.
     */
    private static CacheService cache = CacheManager.getCacheService();

    static
    {
        // The install directory is joined without adding a separator, so it must end with one:
        // "/opt/portal/" gives "/opt/portal/properties/htmlmimetypes.txt".
        File htmlMimeTypes = new File(new StringBuffer()
            .append(Local.getInstance().get("install.directory")).
            append("properties").append(File.separatorChar).
            append(MIME_TYPES_FILENAME).toString());
        // The four built-in portal types are always added first, so they count as HTML even when
        // the file is absent or cannot be read.
        ArrayList mimeList = new ArrayList();
        mimeList.add("portal/search");
        mimeList.add("portal/rss-url");
        mimeList.add("portal/preparsed-url");
        mimeList.add("portal/variable-url");

        if (htmlMimeTypes.exists())
        {
            String line = null;
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(htmlMimeTypes));
                // Each line is added as read, untrimmed and including blank lines, so an entry
                // matches only a content type that is identical character for character.
                while ( (line = br.readLine()) != null )
                {
                    mimeList.add(line);
                }
            }
            catch (Exception e)
            {
                // If the file is not readable or does not exist,
                // just continue to the next step.
            }
            finally
            {
                // The reader is closed on every path; if reading fails partway, the lines read
                // before the failure stay in the list.
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (Exception ignore) {}
                }
            }
        }
        // The list is copied into a fixed array so that outputIsHtml can scan it without a cast.
        int size = mimeList.size();
        otherHTMLTypes = new String[size];
        mimeList.toArray(otherHTMLTypes);
    }

    /**
     * Return <code>true</code> if the mime-type should be
     * displayed as-is.
     * 
     * @param contenttype The mime type.
     * @return <code>true</code> if the mime-type should be
     * displayed as-is.
     */
    public static boolean outputIsHtml(String contenttype)
    {
        // A null content type returns false instead of throwing.
        if (otherHTMLTypes == null || contenttype == null)
        {
            return(false);
        }

        int length = otherHTMLTypes.length;
        // A linear scan using equals, so case matters: "Text/HTML" does not match a "text/html"
        // entry.
        for (int i = 0; i < length; i++)
        {
            if (otherHTMLTypes[i].equals(contenttype))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Return the content of the document if it is text.
     * 
     * @param documentkey The key of the document.
     * @param user The user requesting the content.
     * @param tr Translator object that will translate
     * into the user's locale.
     * @param serverURL The servers base URL. E.g. http://localhost:9080
     * @param session The session object.
     * @param userAgent The HTTP user agent.
     * @return The content of the document.
     */
    public static String pumpDocumentToResponse(
            long documentkey
            , User user, Translator tr
            , String serverURL, PortalSession session
            , String userAgent)
    {
        // The translator's locale decides the charset below and is also sent as Accept-Language on
        // remote link fetches.
        Locale userLocale = tr.getLocale();
        String encoding = EncodingManager.getEncodingFromLocale(userLocale);
        String sessionId = session.getId();
        // Stays false when the template lookup throws; in buildOutputForFolder that gives folder
        // and channel rows the "FOLDER" target.
        boolean isFrameSet = false;

        try
        {
            // This value is used only by the folder listing, where it decides how folder and
            // channel links are targeted.
            isFrameSet = TemplateManager.getTemplate(session).isFrameset();
        }
        catch (PortalException pe)
        {
            //Ignore. because no frame will be set if the frameset can not be obtained
        }

        // Every branch of this chain assigns encoding, so the charset used for repository text and
        // for fetched pages that fail the UTF-8 check is chosen here. Locale.equals compares
        // language, country and variant, so Locale.JAPANESE and Locale.KOREAN match only locales
        // that have no country, while the two Chinese constants need zh_TW and zh_CN exactly.
        if (Locale.JAPANESE.equals(userLocale))
        {
            encoding = "JISAutoDetect";
        }
        else if (Locale.TRADITIONAL_CHINESE.equals(userLocale))
        {
            encoding = "Big5";
        }
        else if (Locale.SIMPLIFIED_CHINESE.equals(userLocale))
        {
            encoding = "GB2312";
        }
        else if (Locale.KOREAN.equals(userLocale))
        {
            encoding = "KSC5601";
        }
        else if ("true".equalsIgnoreCase(Local.getInstance().get("support.windows.specific.chars.on.non.framed.workplace")))
        {
            // Windows code page 1252 (Java name Cp1252) covers characters
            // such as "smart quotes".
            encoding = "Cp1252";
        }
        else
        {
            // ISO-8859-1 applies unless the property
            // support.windows.specific.chars.on.non.framed.workplace is "true" (any case), in
            // which case Cp1252 is used.
            encoding = "ISO-8859-1";
        }

        StringBuffer sb = new StringBuffer();

        try
        {
            boolean variableurl = false;
            // A missing document comes back as null here; the check below turns that into an empty
            // result.
            Document doc = DocumentDbAdapter.getDocument(documentkey);
            DocumentRec rec = (doc == null) ? null : doc.getDocumentRec();

            // A shortcut value above -1 is the target's key. Only one level is followed, so a
            // shortcut that points to another shortcut renders the second shortcut's own record.
            if (rec != null && rec.getShortcut() > -1)
            {
                doc = DocumentDbAdapter.getDocument(rec.getShortcut());
                rec = (doc == null) ? null : doc.getDocumentRec();
            }

            // This covers both a missing document and a shortcut whose target is gone; in either
            // case the caller gets an empty string.
            if (doc == null || rec == null)
            {
                return(sb.toString());
            }

            // Read after shortcut resolution, so a shortcut to a variable URL also counts as one;
            // the flag is used only in the outputIsHtml branch.
            variableurl = "portal/variable-url".equals(doc.getDocumentRec().getMimeType());
            // The type is compared ignoring case. A type with no branch here, or a branch that
            // does not return, falls through to the image, folder, HTML-type and icon-link checks
            // further down.
            String docType = rec.getMimeType();
            if (docType.equalsIgnoreCase("text/plain"))
            {
                // Plain text is inserted unescaped inside PRE; if the read fails, only the empty
                // PRE pair is returned.
                sb.append("<pre>");
                try
                {
                    RepositoryEntry entry =
                        RepositoryManager
                            .getRepositoryService("DEFAULT_REPOSITORY")
                            .getRepositoryEntry(doc);
                    InputStream inputstream = entry.getInputStream();
                    sb.append(CharacterIO.readAsString(inputstream, encoding));
                    inputstream.close();
                }
                catch (Exception e) {/* Stop on error */}
                sb.append("</pre>");
                return(sb.toString());
            }
            else if (docType.equalsIgnoreCase("text/xml"))
            {
                // Unlike text/plain, XML is escaped, so the browser shows its tags as text rather
                // than parsing them.
                sb.append("<pre>");
                try
                {
                    RepositoryEntry entry =
                        RepositoryManager
                            .getRepositoryService("DEFAULT_REPOSITORY")
                            .getRepositoryEntry(doc);
                    InputStream inputstream = entry.getInputStream();
                    String content = CharacterIO.readAsString(inputstream, encoding);
                    inputstream.close();
                    sb.append(HtmlEscape.escape(content));
                }
                catch (Exception e) {/* Stop on error */}
                sb.append("</pre>");
                return(sb.toString());
            }
            else if (docType.equalsIgnoreCase("text/html"))
            {
                // Only linked documents whose file name begins with "http" are fetched remotely;
                // all other HTML is read directly from the repository in the else branch.
                if (doc.isLink() && rec.getFileName().startsWith("http"))
                {
                    String urlString = null;
                    // A nonzero proxy flag sends the fetch through this server's proxy servlet:
                    // for object key 42 the URL is serverURL + servlet root + "proxy/42/" + the
                    // file name. Otherwise the stored URL is used as it is.
                    if (rec.getProxy() != 0)
                    {
                        urlString = new StringBuffer()
                            .append(serverURL)
                            .append(PathUtility.getServletRootPath())
                            .append("proxy/").append(doc.getObjectKey())
                            .append("/").append(doc.getDocumentRec().getFileName()).toString();
                    }
                    else
                    {
                        urlString = rec.getFileName();
                    }

                    try
                    {
                        // A cached copy is returned unchanged. A miss, whether the cache throws or
                        // returns null and new String then fails, falls into the catch, which does
                        // a live fetch.
                        byte[] b = cache.getCachedData(Long.toString(doc.getObjectKey()));
                        String s = new String(b);
                        sb.append(s);
                        return(sb.toString());
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            // The Location chain is resolved first, so both the request and the
                            // BASE tag use the final address.
                            if (FOLLOW_REDIRECT)
                            {
                                urlString = handleRedirect(new URL(urlString), doc, rec, serverURL, user, sessionId);
                            }

                            URL url = new URL(urlString);
                            URLConnection conn = url.openConnection();
                            // Headers are set in this order: common headers, then the user
                            // attributes allowed by the header properties, then Accept-Language
                            // (such as "ja_JP"), then the cookie. A later setRequestProperty with
                            // the same name replaces the earlier value.
                            HttpHeaders.addHeaders(conn);
                            Map allattributes =
                                UserInformationModule.getMapForUser(user , null );
                            Properties userAttributeHeaderProps =
                                GlobalData.getUserAttributeHeaderProps();
                            Map filteredattributes =
                                UserInformationUtility.filterItemsFromMap(
                                    allattributes,userAttributeHeaderProps);
                            addHeadersToConn(conn , filteredattributes);
                            conn.setRequestProperty("Accept-Language", userLocale.toString());
                            // When enabled, the cookie is sent as "<cookie name>=<session id>" and
                            // carries the portal session id to the fetched URL.
                            if (ADD_SESSION)
                            {
                                String cookieValue = new StringBuffer()
                                    .append(
                                        Global.getInstance().get("session.cookie.name"))
                                    .append("=").append(sessionId).toString();
                                conn.setRequestProperty("Cookie", cookieValue);
                            }
                            // The BASE tag makes relative links in the fetched page resolve
                            // against the fetched URL instead of the portal page.
                            String s = new StringBuffer()
                                .append("<BASE HREF=\"")
                                .append(urlString)
                                .append("\">")
                                .toString();

                            String urlAsString = null;
                            byte[] bytesFromURL = CharacterIO.readURLAsBytes(conn);
                            // Bytes that pass the UTF-8 check are decoded as UTF-8; all other
                            // bytes use the charset chosen from the locale.
                            if (CharacterIO.checkUTF8(bytesFromURL))
                            {
                                urlAsString = new String(bytesFromURL, "UTF-8");
                            }
                            else
                            {
                                urlAsString = new String(bytesFromURL, encoding);
                            }
                            s = new StringBuffer().append(s).append(urlAsString).toString();
                            // The schedule is in minutes: a value of 15 keeps the page until now +
                            // 15 × 60 × 1000 = 900,000 ms; zero or a negative value means no
                            // caching. A caching failure is only logged, and the page is still
                            // returned.
                            int schedule = doc.getSchedule();
                            if (schedule > 0)
                            {
                                try
                                {
                                    cache.cacheData(
                                        Long.toString(doc.getObjectKey()),
                                        s.getBytes(),
                                        System.currentTimeMillis() +
                                            (schedule * 60 * 1000));
                                }
                                catch (Exception e1)
                                {
                                    // Just log it
                                    Log.log(e1);
                                }
                            }

                            sb.append(s);
                            return(sb.toString());
                        }
                        catch (Exception e1)
                        {
                            // A failed fetch is logged and control continues to the image, folder,
                            // HTML-type and icon-link checks below, which can still render the
                            // document.
                            Log.log(e1);
                        }
                    }
                }
                else
                {
                    // HTML that is not fetched remotely is returned raw, decoded with the charset
                    // chosen from the locale; if that fails, the error is logged and the later
                    // checks run.
                    try
                    {
                        RepositoryEntry entry =
                            RepositoryManager
                                .getRepositoryService("DEFAULT_REPOSITORY")
                                .getRepositoryEntry(doc);
                        InputStream inputstream = entry.getInputStream();
                        sb.append(CharacterIO.readAsString(inputstream, encoding));
                        inputstream.close();
                        return(sb.toString());
                    }
                    catch (Exception e)
                    {
                        Log.log(e);
                    }
                }
            }
            // An image document becomes an IMG tag pointing at the root-relative serve path; the
            // URI is encoded using the document's link flag.
            if (doc.isImage())
            {
                String relativeuri = ServletContainerHelper
                    .encodeURL(rec.getRelativeURI(), doc.isLink());
                return(
                    new StringBuffer()
                        .append("<IMG SRC=\"")
                        .append(PathUtility.getServletRootPath())
                        .append("serve/").append(relativeuri)
                        .append("\" ALT=\"").append(doc.getFileName())
                        .append("\">").toString());
            }
            else if (doc.isFolder())
            {
                // The listing uses the original documentkey passed in, not the key of a resolved
                // shortcut target.
                Document[] documents = ExplorerFolderList.list(documentkey, user);
                sb.append(buildOutputForFolder(documents, tr, isFrameSet, userAgent, session));
                return(sb.toString());
            }
            else if (outputIsHtml(docType))
            {
                // Types in otherHTMLTypes are fetched over HTTP: a variable URL is personalised
                // for the user and session, and any other type is requested from this server's
                // serve path.
                String urlString = null;

                if (variableurl)
                {
                    urlString = VariableURLUtility.getPersonalURL(doc.getDocumentRec().getFileName(), user, session);
                }
                else
                {
                    // Here the serve URL gets the full serverURL prefix, because it is opened as a
                    // connection and not handed to the browser.
                    String relativeURI = ServletContainerHelper.encodeURL(doc.getRelativeURI(), doc.isLink());
                    urlString = new StringBuffer().append(serverURL)
                        .append(PathUtility.getServletRootPath()).append("serve/").append(relativeURI).toString();

                }

                try
                {
                    if (FOLLOW_REDIRECT)
                    {
                        urlString = handleRedirect(new URL(urlString), doc, rec, serverURL, user, sessionId);
                    }

                    URL url = new URL(urlString);
                    // This path always sends the session cookie, whatever ADD_SESSION says, and
                    // adds neither the common headers nor Accept-Language. The cast needs an HTTP
                    // URL; any failure is logged and the partly built string is returned.
                    HttpURLConnection conn =
                        (HttpURLConnection)url.openConnection();
                    Map allattributes =
                        UserInformationModule.getMapForUser(user , null );
                    Properties userAttributeHeaderProps = GlobalData.getUserAttributeHeaderProps();
                    Map filteredattributes =
                        UserInformationUtility.filterItemsFromMap(
                            allattributes,
                            userAttributeHeaderProps);
                    addHeadersToConn(conn , filteredattributes);
                    String cookieValue = new StringBuffer()
                        .append(
                            Global.getInstance().get("session.cookie.name"))
                        .append("=").append(sessionId).toString();
                    conn.setRequestProperty("Cookie", cookieValue);
                    // The BASE tag is appended before the read, so a failed read returns the tag
                    // alone.
                    sb.append(new StringBuffer().append("<BASE HREF=\"").append(urlString).append("\">").toString());

                    byte[] bytesFromURL = CharacterIO.readURLAsBytes(conn);
                    String urlAsString = null;
                    if (CharacterIO.checkUTF8(bytesFromURL))
                    {
                        urlAsString = new String(bytesFromURL, "UTF-8");
                    }
                    else
                    {
                        urlAsString = new String(bytesFromURL, encoding);
                    }
                    sb.append(urlAsString);
                }
                catch (Exception e)
                {
                    Log.log(e);
                }
                return(sb.toString());
            }

            // Fallback for every other document: an icon for its content type, then a link through
            // the serve path, with a BASE tag set to serverURL in front of both.
            sb.append("<BASE HREF=\"").append(serverURL).append("\">");
            sb.append("<IMG SRC=\"");
            sb.append(new StringBuffer().append(serverURL).append(doc.getContentImage()).toString());
            sb.append("\" BORDER=0 VSPACE=0 HSPACE=0 VALIGN=MIDDLE ");
            sb.append("ALT=\"");
            sb.append(doc.getContentImageAlt(tr));
            sb.append("\">");
            sb.append("<A HREF=\"");
            sb.append(PathUtility.getServletRootPath());
            sb.append("serve/");

            String relativeURI = rec.getRelativeURI();
            // Local documents get the session id added to the query string: "a/b.doc" becomes
            // "a/b.doc?SESSION=s1", and "a/b?x=1" becomes "a/b?x=1&SESSION=s1". Link URIs are left
            // unchanged.
            if (!doc.isLink())
            {
                if (relativeURI.indexOf('?') == -1)
                {
                    relativeURI = new StringBuffer().append(relativeURI).append("?SESSION=").append(sessionId).toString();
                }
                else
                {
                    relativeURI = new StringBuffer().append(relativeURI).append( "&SESSION=").append(sessionId).toString();
                }
            }

            relativeURI = ServletContainerHelper.encodeURL(relativeURI, doc.isLink());
            sb.append(relativeURI);
            sb.append("\">");
            // The object name is HTML-escaped before it is used as the link text.
            sb.append(HtmlEscape.escape(doc.getObjectName()));
            sb.append("</A>");
            return(sb.toString());
        }
        catch (PortalException e)
        {
            // A PortalException anywhere in the lookup or the rendering replaces the whole output
            // with the exception's message.
            return(e.getMessage());
        }
    }

    /**
     * Helper method for building the output for a folder.
     */
    private static String buildOutputForFolder(Document[] docs, Translator tr
        , boolean isFrameSet, String userAgent, PortalSession session)
    {
        // Date cells are formatted in this locale; if the translator has none, the JVM default
        // locale is used.
        Locale locale = tr.getLocale();
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        StringBuffer sb = new StringBuffer();
        StringBuffer left = new StringBuffer();
        // With the default column list, these two settings decide whether the posting and options
        // columns appear. Postings need simple folder options on and enable.messages equal to "0".
        boolean simpleFolderOptions =
            "true".equalsIgnoreCase(
                Local.getInstance().get("simple.folder.options"));

        boolean doPostings =
            "0".equalsIgnoreCase(
                Global.getInstance().get("enable.messages"));

        // Always true, so a date column that appears in the list is always rendered.
        boolean showDate = true;

        sb.append("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" ").
            append("CELLPADDING=\"1\">");

        // A configured column list sets override, and then every listed column appears regardless
        // of the option settings. Tokens are split on spaces, tabs and commas, and an unknown
        // token produces no cell.
        String columnformat =
            Local.getInstance().get("workplace.folder.listing.columns");

        boolean override = true;
        if (columnformat == null)
        {
            override = false;
            columnformat = "icon, name, filesize, posting, date, options";
        }

        StringTokenizer st = new StringTokenizer(columnformat, " \t,");
        // The token count sets the alignment: columns before the midpoint align left and the rest
        // align right. With the six default tokens, icon, name and filesize (positions 0 to 2)
        // align left and posting, date and options align right. With five tokens, 5 / 2 = 2, so
        // only the first two align left.
        int columns = st.countTokens();
        int currentcolumn = 0;
        String currentToken = "";

        // The header row is skipped only when this property is "true" in any case; the data rows
        // below are built either way.
        if (!"true".equalsIgnoreCase(
                Local.getInstance().get("workplace.folder.listing.header.hide")))
        {
            sb.append("<TR BGCOLOR=\"#eeeeee\" CLASS=\"EXPLORERTABLEBG\">");

            while (st.hasMoreTokens())
            {
                String alignment = "";
                if (currentcolumn < columns / 2)
                {
                    alignment = "ALIGN=LEFT";
                }
                else
                {
                    alignment = "ALIGN=RIGHT";
                }
                currentToken = st.nextToken();
                if (currentToken.equalsIgnoreCase("icon"))
                {
                    sb.append(
                               new StringBuffer()
                                   .append("<TD ")
                                   .append(alignment)
                                   .append(" WIDTH=\"23\" CLASS=\"contentheader\" >")
                                   .toString()
                             )
                        .append(
                            "<NOBR>&nbsp;</NOBR>")
                        .append("</TD>");
                }

                // The name header is fixed at ALIGN=LEFT and the rightalignname header at
                // ALIGN=RIGHT, ignoring the midpoint rule; clicking either calls sortList('name').
                if (currentToken.equalsIgnoreCase("name"))
                {
                    sb.append("<TD ALIGN=LEFT WIDTH=\"80%\" CLASS=\"contentheader\" ")
                        .append("STYLE=\"cursor:hand\" ")
                        .append("ONCLICK=\"javascript:sortList('name')\" ")
                        .append("CLASS=\"contentheader\">")
                        .append("<NOBR>")
                        .append(tr.translate("Name"))
                        .append("&nbsp;</NOBR>")
                        .append("</TD>");
                }
                else if (currentToken.equalsIgnoreCase("rightalignname"))
                {
                    sb.append("<TD ALIGN=RIGHT WIDTH=\"80%\" CLASS=\"contentheader\" ")
                        .append("STYLE=\"cursor:hand\" ")
                        .append("ONCLICK=\"javascript:sortList('name')\" ")
                        .append("CLASS=\"contentheader\">")
                        .append("<NOBR>")
                        .append(tr.translate("Name"))
                        .append("&nbsp;</NOBR>")
                        .append("</TD>");
                }
                else if (currentToken.equalsIgnoreCase("filesize"))
                {
                    sb.append(
                        new StringBuffer()
                            .append("<TD ")
                            .append(alignment)
                            .append(" STYLE=\"cursor:hand\" ")
                            .append("CLASS=\"contentheader\">")
                            .toString())
                        .append("<NOBR>")
                        .append(tr.translate("Size"))
                        .append("&nbsp;</NOBR>")
                        .append("</TD>");
                }
                else if (currentToken.equalsIgnoreCase("date"))
                {

                    if (showDate || override)
                    {
                        sb.append(new StringBuffer()
                                .append("<TD ")
                                .append(alignment)
                                .append(" STYLE=\"cursor:hand\" ")
                                .append("CLASS=\"contentheader\">")
                                .toString())
                            .append("<NOBR>")
                            .append(tr.translate("Date"))
                            .append("&nbsp;</NOBR>")
                            .append("</TD>");
                    }
                }
                else if (currentToken.equalsIgnoreCase("posting"))
                {
                    if (simpleFolderOptions && doPostings || override)
                    {
                        sb.append(
                                   new StringBuffer()
                                       .append("<TD ")
                                       .append(alignment)
                                       .append(" STYLE=\"cursor:hand\" CLASS=\"contentheader\">")
                                       .toString()
                                 )
                            .append("<NOBR>")
                            .append(tr.translate("Postings"))
                            .append("&nbsp;</NOBR>")
                            .append("</TD>");
                    }
                }
                else if (currentToken.equalsIgnoreCase("options"))
                {
                    if (simpleFolderOptions || override)
                    {
                        sb.append(
                            new StringBuffer()
                                .append("<TD ")
                                .append(alignment)
                                .append(" STYLE=\"cursor:hand\" ")
                                .append("CLASS=\"contentheader\">")
                                .toString()
                            )
                            .append("<NOBR>")
                            .append(tr.translate("Options"))
                            .append("&nbsp;</NOBR>")
                            .append("</TD>");
                    }
                }

                // Every token advances the counter, including unknown tokens and hidden columns,
                // so they still count toward the alignment midpoint.
                currentcolumn++;
            }
            sb.append("</TR>");
        }

        // Rows are built in left. The header row is already in sb, and the rows are appended after
        // it once the loop ends.
        for (int i = 0; i < docs.length; i++)
        {
            boolean isFolder = docs[i].isFolder();
            String classID = "file";
            if (isFolder)
            {
                classID = "folder";
            }

            String docHREF = null;
            // Folders link to the explorer listing by object key. Files link to the serve path,
            // and non-link files also get the session id as a query parameter.
            if (isFolder)
            {
                docHREF = new StringBuffer()
                    .append(PathUtility.getServletRootPath())
                    .append("explorer/listfolder/")
                    .append(docs[i].getObjectKey())
                    .toString();
            }
            else
            {
                String encodedDocRelativeURI =
                    ServletContainerHelper.encodeURL(docs[i].getRelativeURI(), docs[i].isLink());

                StringBuffer docHREFbuff = new StringBuffer(PathUtility.getServletRootPath());
                docHREFbuff.append("serve/").append(encodedDocRelativeURI);
                if (!docs[i].isLink())
                {
                    if (encodedDocRelativeURI.indexOf('?') == -1)
                    {
                        docHREFbuff.append('?');
                    }
                    else
                    {
                        docHREFbuff.append('&');
                    }
                    docHREFbuff.append("SESSION=").append(session.getId());
                }
                docHREF = docHREFbuff.toString();
            }

            // The last-modified time is stored in seconds. Multiplying by the long literal 1000l
            // gives milliseconds in long arithmetic: 1,000,000,000 s becomes 1,000,000,000,000 ms.
            long longDate = docs[i].getLastModifiedDateTime() * 1000l;
            String name = docs[i].getObjectName();
            String target = docs[i].getDocumentRec().getTarget();

            if (name.length() > WORK_MAX_LENGTH)
            {
                name = new StringBuffer()
                    .append(name.substring(0, WORK_MAX_LENGTH))
                    .append(tr.translate("...")).toString();
            }
            // Without a frameset, folders and channels open in the "FOLDER" target. Otherwise a
            // missing or empty stored target becomes "_self".
            if (!isFrameSet && (docs[i].isFolder() || docs[i].isChannel()))
            {
                target = "FOLDER";
            }
            else if (target == null || target.length() == 0)
            {
                target = "_self";
            }
            // Shortcut targets are looked up only for the posting column. If the lookup fails, it
            // is logged and targetDocument stays null, so that cell uses the shortcut's own key
            // and message count.
            boolean isShortcut = docs[i].isShortcut();
            Document targetDocument = null;
            try
            {
                if (isShortcut)
                {
                    targetDocument =
                        DocumentDbAdapter.getDocument(
                            docs[i].getDocumentRec().getShortcut());
                }
            }
            catch (Exception e)
            {
                Log.log(e);
            }

            // The header loop used up the tokenizer, so each row needs a new one. The column
            // counter is reset so each cell's alignment matches its header.
            st = new StringTokenizer(columnformat, " \t,");
            currentcolumn = 0;
            currentToken = "";
            // Each row is wrapped in NOBR, with NOBR outside the TR.
            left.append("<NOBR>");
            left.append("<TR>");

            while (st.hasMoreTokens())
            {
                String alignment = "";
                if (currentcolumn < columns / 2)
                {
                    alignment = "ALIGN=LEFT";
                }
                else
                {
                    alignment = "ALIGN=RIGHT";
                }

                currentToken = st.nextToken();

                // The link ID is "t" followed by the row index (t0 for the first document), and
                // its class switches between mout and mover on mouse over and mouse out.
                if (currentToken.equalsIgnoreCase("name"))
                {
                    left.append("<TD WIDTH=\"80%\" ALIGN=LEFT VALIGN=MIDDLE>")
                        .append("<A CLASS=mout ID=\"t").append(i).append("\" ")
                        .append("HREF=\"").append(docHREF).append("\"")
                        .append(" TARGET=\"").append(target).append("\"")
                        .append(" ONMOUSEOVER=\"this.className='mover';\" ")
                        .append("ONMOUSEOUT=\"this.className='mout';\">")
                        .append(HtmlEscape.escape(name)).append("</A>")
                        .append("</TD>");
                }
                else if (currentToken.equalsIgnoreCase("rightalignname"))
                {
                    left.append("<TD WIDTH=\"80%\" ALIGN=RIGHT VALIGN=MIDDLE>")
                        .append("<A CLASS=mout ID=\"t").append(i).append("\" ")
                        .append("HREF=\"").append(docHREF ).append("\"")
                        .append(" TARGET=\"").append(target).append("\"")
                        .append(" ONMOUSEOVER=\"this.className='mover';\" ")
                        .append("ONMOUSEOUT=\"this.className='mout';\">")
                        .append(HtmlEscape.escape(name)).append("</A>")
                        .append("</TD>");
                }

                else if (currentToken.equalsIgnoreCase("icon"))
                {
                    // The 16x16 type icon is followed by a 7-pixel overlay image shifted 16 px to
                    // the left so that it sits on top of the icon: the shortcut badge for
                    // shortcuts, a blank image for everything else.
                    left.append("<TD WIDTH=\"23\" ALIGN=LEFT VALIGN=MIDDLE>")
                        .append("<NOBR>")
                        .append("<IMG SRC=\"")
                        .append(docs[i].getContentImage())
                        .append("\" VSPACE=\"0\" ")
                        .append("HSPACE=0 BORDER=\"0\" ALT=\"")
                        .append(docs[i].getContentImageAlt(tr))
                        .append("\" WIDTH=\"16\" ")
                        .append("HEIGHT=\"16\" ")
                        .append("VALIGN=MIDDLE>");

                    // The user agent chooses the markup: if neither "Netscape6" nor "Gecko"
                    // appears after its first character, the overlay goes inside a positioned
                    // SPAN; otherwise the overlay IMG carries the style itself.
                    if (userAgent.indexOf("Netscape6") <= 0 &&
                        userAgent.indexOf("Gecko") <= 0)
                    {
                        left.append("<SPAN STYLE=\"position:relative;" +
                            "left:-16px;\" ><IMG SRC=\"");
                    }
                    else
                    {
                        left.append("<IMG STYLE=\"position:relative;" +
                            "left:-16px;\" SRC=\"");
                    }

                    if (docs[i].isShortcut())
                    {
                        left.append(
                            new StringBuffer()
                                .append(PathUtility.getMediaRootPath())
                                .append("images/common/shortcut.gif")
                                .toString());
                        left.append("\" VSPACE=\"0\" HSPACE=0 BORDER=\"0\" ALT=\"").
                            append(tr.translate("Shortcut"));
                    }
                    else
                    {
                        left.append(
                            new StringBuffer()
                                .append(PathUtility.getMediaRootPath())
                                .append("images/common/blank.gif")
                                .toString());
                        left.append("\" VSPACE=\"0\" HSPACE=0 BORDER=\"0\" ALT=\"");
                    }

                    // Repeats the user-agent test above so that each branch finishes its own
                    // overlay markup.
                    if (userAgent.indexOf("Netscape6") <= 0 &&
                        userAgent.indexOf("Gecko") <= 0)
                    {
                        left.append("\" WIDTH=7 VALIGN=MIDDLE><SPAN></NOBR>");
                    }
                    else
                    {
                        left.append("\" WIDTH=7 VALIGN=MIDDLE></NOBR>");
                    }
                    left.append("</TD>");
                }
                else if (currentToken.equalsIgnoreCase("filesize"))
                {
                    // Folders, links, discussions and dynamic content show no size. For links,
                    // discussions and dynamic content the cell holds only a non-breaking space;
                    // for folders it is empty.
                    boolean doNotDisplay =
                        (isFolder ||
                        docs[i].isLink() ||
                        docs[i].isDiscussion() ||
                        docs[i].getMimeType().equalsIgnoreCase("portal/dynamic-content"));

                    String docSizeString = "";
                    if (!doNotDisplay)
                    {
                        long docSize = docs[i].getDocumentRec().getDocSize();
                        docSizeString = "";

                        // Integer division happens before Math.round, so sizes are truncated:
                        // 3,500,000 bytes gives 3 and "3M", 1,500 gives 1 and "1k", and exactly
                        // 1024 is not above 1024, so it shows "1024b".
                        if (docSize > 1048576)
                        {
                            docSize = Math.round(docSize / 1048576);
                            docSizeString = new StringBuffer().append(docSize).append("M").toString();
                        }
                        else if (docSize > 1024)
                        {
                            docSize = Math.round(docSize / 1024);
                            docSizeString = new StringBuffer().append(docSize).append("k").toString();
                        }
                        else
                        {
                            docSizeString = new StringBuffer().append(docSize).append("b").toString();
                        }
                    }
                    docSizeString = new StringBuffer().append(docSizeString).append("&nbsp;").toString();

                    left.append(new StringBuffer().append("<TD ").append(alignment).append(" VALIGN=MIDDLE>").toString());
                    if (!docs[i].isFolder())
                    {
                        left.append(docSizeString);
                    }
                    left.append("</TD>\n");
                }
                else if (currentToken.equalsIgnoreCase("date"))
                {

                    // Shown as a short-style date in the resolved locale.
                    if (showDate || override)
                    {
                        left.append(
                                new StringBuffer()
                                    .append("<TD ")
                                    .append(alignment)
                                    .append(" VALIGN=MIDDLE><NOBR>")
                                    .toString()
                              )
                            .append(
                                DateFormat.getDateInstance(DateFormat.SHORT, locale)
                                    .format(new Date(longDate)))
                            .append("&nbsp;</NOBR></TD>\n");
                    }
                }
                else if (currentToken.equalsIgnoreCase("posting"))
                {
                    // Uses the same visibility rule as the posting header, so header cells and row
                    // cells stay in line.
                    if (simpleFolderOptions && doPostings || override)
                    {
                        left.append(
                            new StringBuffer()
                                .append("<TD ")
                                .append(alignment)
                                .append(" VALIGN=MIDDLE>")
                                .toString());

                        // A shortcut with a resolved target links to the target's discussion and
                        // shows the target's message count; otherwise the document's own key and
                        // count are used.
                        if (isShortcut && targetDocument != null)
                        {
                            left.append(
                                new StringBuffer()
                                    .append("<A HREF=\"")
                                    .append(PathUtility.getServletRootPath())
                                    .append("discussion/")
                                    .append(targetDocument.getObjectKey())
                                    .append("\"")
                                    .toString())
                                .append(
                                    new StringBuffer()
                                        .append("ID=")
                                        .append(i)
                                        .append("\" CLASS=\"mout\">")
                                        .toString())
                                .append(
                                    targetDocument.getObjectRec().getMessageCount())
                                .append("</A>&nbsp;</TD>\n");
                        }
                        else
                        {
                            left.append(
                                new StringBuffer()
                                    .append("<A HREF=\"")
                                    .append(PathUtility.getServletRootPath())
                                    .append("discussion/")
                                    .append(docs[i].getObjectKey())
                                    .append("\"")
                                    .toString())
                                .append(
                                    new StringBuffer()
                                        .append("ID=")
                                        .append(i)
                                        .append("\" CLASS=\"mout\">")
                                        .toString())
                                .append(
                                    docs[i].getObjectRec().getMessageCount())
                                .append("</A>&nbsp;</TD>\n");
                        }
                    }
                }
                else if (currentToken.equalsIgnoreCase("options"))
                {
                    // Links to the properties page for the object key, using an image whose ALT
                    // text is the translated "Properties".
                    if (simpleFolderOptions || override)
                    {
                        left.append(
                            new StringBuffer()
                                .append("<TD CLASS=\"mout\" ").append(alignment).append("><A HREF=")
                                .append(PathUtility.getServletRootPath())
                                .append("prop/")
                                .append(docs[i].getObjectKey())
                                .toString())
                            .append(
                                new StringBuffer()
                                    .append("><IMG SRC=\"")
                                    .append(PathUtility.getMediaRootPath())
                                    .append("images/common/prop.gif")
                                    .append("\" WIDTH=\"16\" HEIGHT=\"16\" ")
                                    .append("ALT=\"")
                                    .toString())
                            .append(tr.translate("Properties"))
                            .append(
                                 "\" BORDER=\"0\" " +
                                    "HSPACE=\"0\" VSPACE=\"0\" " +
                                    "ALIGN=\"TOP\"></A>&nbsp;</TD>\n");
                    }
                }
                currentcolumn++;
            }
            left.append("</TR>");
            left.append("</NOBR>");

        }
        // The rows come after the header and the table is then closed. With no documents, the
        // result is the header row alone, or an empty table if the header is hidden.
        sb.append(left.toString());
        sb.append("</TABLE>");

        return(sb.toString());
    }

    /**
     * Add all of the user attribute headers.
     *
     * @param conn The URLConnection.
     * @param headers The list of headers to add.
     */
    private static void addHeadersToConn(URLConnection conn, Map headers)
    {
        // A null map adds nothing. Keys and values must be Strings or the casts throw
        // ClassCastException. setRequestProperty replaces any value already set under the same
        // name, so call order decides which value wins.
        if (headers != null)
        {
            Iterator iter = headers.keySet().iterator();
            while (iter.hasNext())
            {
                String name = (String)iter.next();
                conn.setRequestProperty(name , (String)headers.get(name));
            }
        }
        return;
    }

    /**
     * Handle redirect processing.
     *
     * @param url The start URL to redirect from.
     *
     * @param doc The Document object that is being processed.
     *
     * @param rec The DocumentRec object that is being processed.
     *
     * @param serverURL The base server URL.  Example: http://localhost:9080
     *
     * @param user The current user.
     *
     * @param sessionId The current session ID.
     *
     * @return The ending URL.
     */
    private static String handleRedirect(
            URL url
            , Document doc, DocumentRec rec
            , String serverURL, User user, String sessionId)
    {
        // This is the return value when no Location header comes back or when the next hop cannot
        // be followed.
        String redirectURL = url.toString();
        HttpURLConnection conn = null;

        try
        {
            // Opening a URLConnection does not contact the server; the request is sent when a
            // response header is read below.
            conn = (HttpURLConnection)url.openConnection();
        }
        catch (Exception e)
        {
            Log.log(e);
        }

        Map allattributes = UserInformationModule.getMapForUser(user , null );
        Properties userAttributeHeaderProps = GlobalData.getUserAttributeHeaderProps();
        Map filteredattributes =
            UserInformationUtility.filterItemsFromMap(allattributes,userAttributeHeaderProps);
        // Each hop sends the same filtered user attribute headers and session cookie as the final
        // fetch.
        addHeadersToConn(conn , filteredattributes);

        String cookieValue = new StringBuffer().append(Global.getInstance().get("session.cookie.name"))
                .append("=").append(sessionId).toString();
        conn.setRequestProperty("Cookie", cookieValue);
        // setDefaultUseCaches sets the default for URLConnections created later, not only for this
        // connection.
        conn.setDefaultUseCaches(false);
        conn.setAllowUserInteraction(true);
        conn.setDoOutput(true);
        HttpHeaders.addHeaders(conn);

        // Reading a header connects and sends the request; a non-null Location means there is
        // another hop.
        String location = conn.getHeaderField("Location");
        if (location != null)
        {
            try
            {
                // The connection for this hop is closed before the next address is followed.
                conn.disconnect();

                // A Location value that is not an absolute URL, such as "/next", makes new URL
                // throw; that is logged and the current URL is returned.
                URL newURL = new URL(location);

                // Each hop is followed by recursion until a response comes back without a Location
                // header.
                return(handleRedirect(newURL, doc, rec, serverURL, user, sessionId));
            }
            catch (Exception e)
            {
                Log.log(e);
            }
        }
        // Returns the last URL reached; callers use it for both the request and the BASE tag.
        return(redirectURL);
    }
}
