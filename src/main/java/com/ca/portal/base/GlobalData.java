/*
 * Holds the portal's process-wide static state, runs its staged startup, and writes pages to
 * servlet responses. init tests bits of a load mask with checkLoad and runs each stage in turn:
 * initBase for properties, licence and categorization, then the database pool, group tree,
 * location announcement, RPC registration, publishers, dynamic content, templates, server
 * registration with search engine choice, the user-count check and the mail test. A non-null
 * doFullStartup also starts background services and runs any portal.action request. The output
 * methods call setLangHeaders first, build HTML by splicing template, system, admin and session
 * messages at a content marker, then pump the string into the response. installDir, contentDir,
 * the debug masks, the mail session and both system messages are static fields shared by every
 * caller, so path helpers such as installDirSubDir give usable results only after initBase has run
 * with bit 1 set.
 */
package com.ca.portal.base;

import com.ca.portal.base.admin.JobManager;
import com.ca.portal.base.admin.Patch11_20;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.categorization.CategorizationEngine;
import com.ca.portal.base.categorization.CategorizationListener;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.database.ConnectionPoolConfiguration;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.database.SequeLinkConnectionProcessor;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.DocumentRecDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PublisherDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.UserRecDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.importer.Importer;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.DefaultUserContext;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.properties.Categorization;
import com.ca.portal.base.properties.ContentHandlerManager;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.DefaultNewspage;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.properties.Nis;
import com.ca.portal.base.properties.PostInstall;
import com.ca.portal.base.properties.RMIManager;
import com.ca.portal.base.properties.Taxonomy;
import com.ca.portal.base.properties.UserHeaders;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.schedule.Scheduler;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.base.search.ConveraSearchEngine;
import com.ca.portal.base.search.PortalSearchEngine;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.VeritySearchEngine;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.Compressed;
import com.ca.portal.base.util.JSPPreCompiler;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.TaskMonitor;
import com.ca.portal.base.util.XMLMailPoller;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.resources.util.ActivateWrapper;
import com.ca.portal.resources.util.LongStack;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.resources.util.struct.HierarchyTree;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.mail.MailHandler;
import com.ca.portal.util.sort.NameComparator;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Static-only holder: the private constructor blocks instances, and the unqualified BIT_ load
 * flags used by init come from the implemented DefaultPortalConstants interface.
 */
public class GlobalData implements DefaultPortalConstants
{
    public final static boolean DEBUG = false;
    /**
     * Set once in the static block from product.name, falling back to "Portal" when the property
     * is missing or blank; PingThread prints it in the ready message.
     */
    public static String PRODUCT_NAME;
    /**
     * True unless the property is exactly "false", so a missing property (null) or any other value
     * such as "no" leaves passwords shown.
     */
    public final static boolean SHOW_PASSWORDS_IN_API = ! "false".equals( Local.getInstance().get( "show.passwords.in.api" ) );

    /**
     * Set by initBase from install.directory with separators turned to '/';
     * buildSystemAndUserMessage also reassigns it from the raw property on every call. Paths are
     * built by plain concatenation, such as installDir + "logs", so the value must end with a
     * slash.
     */
    public static String installDir;

    /**
     * When content.directory is blank this becomes installDir + "content/"; otherwise only its
     * separators are converted. Like installDir it is joined by concatenation, so it needs a
     * trailing slash.
     */
    public static String contentDir;

    /**
     * Parsed from debug.level in initBase; a value of 5 or more also turns on stack-trace logging,
     * and debugModLevel compares against it.
     */
    public static int debugLevel = 0;

    /**
     * Bit mask of enabled debug modules parsed from debug.mask; debugMod tests whether every bit
     * of a module value is set in it.
     */
    public static int debugModule = 0;

    public static ServletContext servletContext;

    public static String newSystemMessage = "";

    /**
     * Replaced as a whole by loadPartialGroupTree only after the new tree is fully built, so
     * readers see either the old tree or the complete new one.
     */
    public static HierarchyTree groupTree;

    /**
     * Null until initBase registers content handlers; init tests this null check, so handlers are
     * registered only once even if init runs again.
     */
    public static ContentHandlerManager contentHandlerManager = null;

    /**
     * Obtained lazily in init from RMIManager.getInstance and reused on later init calls.
     */
    public static RMIManager rmiManager = null;

    /**
     * Null means mail is off: setMailHost leaves it null for a null or "0" host, and init clears
     * it when the startup mail test throws.
     */
    public static Session mailSession = null;

    /**
     * Null until init runs with the publishers bit; becomes an empty LinkedList if loading fails,
     * so callers after that stage can iterate without a null check.
     */
    public static List publishers = null;

    public static Date startDate;

    public static long totalHits;

    public static long documentsServed;

    public static int cpr;

    /**
     * Length of the content marker, used to skip past the marker when splicing content in; it must
     * match the literal passed to indexOf.
     */
    private static final int CONTENT_TAG_LENGTH = "<!-- BEGIN CONTENT -->".length();

    /**
     * Upper bound on how many child groups of one parent loadPartialGroupTree inserts.
     */
    private static final int PARTIAL_TREE_SIZE = 100;
    /**
     * Makes the synchronous partial tree load happen only on the first init with the group-tree
     * bit; later calls only ask the background loader to reload.
     */
    private static boolean loadGroupTreeOnStartup = true;
    /**
     * Single background loader thread, created and started on the first group-tree init; each
     * later init only calls setReload(true) on it.
     */
    private static GroupTreeLoader treeLoader = null;

    /**
     * Shown to every user through buildSystemAndUserMessage; setters store trimmed text and ignore
     * blank input, so only clearSystemMessage can reset it to null.
     */
    private static String systemMessage = null;
    /**
     * Merged into the message only for admin users; no method here resets it once set.
     */
    private static String adminSystemMessage = null;

    /**
     * Set true when categorization.enabled is "true", and set back to false only if loading the
     * engine class throws. When default.categorizer.impl is missing it stays true while the engine
     * stays null, which sends the -categorize action to the remote-message branch.
     */
    private static boolean categorizationEnabled = false;
    private static CategorizationEngine categorizationEngine = null;
    private static CategorizationListener categorizationListener = null;

    /**
     * Fetched once from Scheduler.getInstance by initBase under bit 1; null until then.
     */
    private static Scheduler scheduler;

    /**
     * Cleared when the built-in portal search engine is chosen or used as fallback; the -reindex
     * actions then log a message instead of indexing.
     */
    private static boolean handlesReindex = true;

    /**
     * Read once when the class is initialised; later changes to the user-header properties are not
     * reflected in this object.
     */
    private static Properties userAttributeHeaderProps = UserHeaders.getInstance().getProperties();

    /**
     * Runs before any static method, so the console writer exists before initBase or init print to
     * it. The systemerr declaration further down has no initializer, so the value set here is
     * kept; an initializer there would overwrite it after this block.
     */
    static
    {
        systemerr = null;
        // Only the exact value "true" switches to the Cp437 writer; if the JVM lacks that
        // encoding, the plain autoflushing System.err writer is used instead.
        if( "true".equals( Local.getInstance().get( "show.western.european.console.chars" ) ) )
        {
            try
            {
                systemerr = new PrintWriter( new OutputStreamWriter( System.err, "Cp437" ), true );
            }
            catch( UnsupportedEncodingException uee )
            {
                systemerr = new PrintWriter( System.err, true );
            }
        }
        else
        {
            systemerr = new PrintWriter( System.err, true );
        }

        String prodNameProp = Local.getInstance().get( "product.name" );
        // The blank test uses the trimmed value, but the untrimmed property is stored, so
        // surrounding spaces stay in the product name.
        if( prodNameProp != null && prodNameProp.trim().length() > 0 )
        {
            PRODUCT_NAME = prodNameProp;
        }
        else
        {
            PRODUCT_NAME = "Portal";
        }
    }

    private GlobalData()
    {
    }

    /**
     * Sets headers before res.getWriter so the charset chosen by setLangHeaders applies to the
     * writer. preparedOutput merges content into the session's template, and the result is pumped
     * into the response. An IOException is only logged, so the client may get a partial page;
     * clearing content affects only the local parameter.
     */
    public static void doOutput( HttpServletResponse res, String content, PortalSession session )
    {
        setLangHeaders( res, "text/html", session );

        try
        {
            BufferedReader in = new BufferedReader( new StringReader( preparedOutput( content, session ) ) );
            BufferedWriter out = new BufferedWriter( res.getWriter() );

            DataPump.pump( in, out );

            in.close();
            out.flush();
            out.close();
        }
        catch( IOException e )
        {
            Log.log( e );
        }
        content = null;
    }

    public static void doOutputNoTemplate( HttpServletResponse res, String content, PortalSession session, String title )
    {
        // Delegates with printSysMessages true, so the system, admin and session messages appear
        // at the top of the bare page.
        doOutputNoTemplate( res, content, session, true, title );
    }

    /**
     * Builds a standalone HTML page that uses the template's stylesheets but not its layout, then
     * streams it like doOutput. getContentNoTemplate reads session.getTemplateKey, so session must
     * not be null here.
     */
    public static void doOutputNoTemplate( HttpServletResponse res, String content, PortalSession session, boolean printSysMessages, String title )
    {
        setLangHeaders( res, "text/html", session );

        String output = getContentNoTemplate( content, session, printSysMessages, title );

        try
        {
            BufferedReader in = new BufferedReader( new StringReader( output ) );
            BufferedWriter out = new BufferedWriter( res.getWriter() );
            DataPump.pump( in, out );
            in.close();
            out.flush();
            out.close();
        }
        catch( IOException e )
        {
            Log.log( e );
        }
        content = null;
    }

    /**
     * Differs from preparedOutput in when macros are expanded: the template and message are
     * expanded before splicing, and the content afterwards is left untouched, so macros in the
     * content reach the editor unexpanded. If the template lookup throws, the empty template has
     * no marker and the content is dropped from the result.
     */
    private static String prepareTemplateEditorOutput( String content, PortalSession session )
    {
        String buff;
        if( session != null )
        {
            try
            {
                buff = TemplateManager.getTemplate( session.getTemplateKey() ).getMain();
            }
            catch( Exception e )
            {
                buff = "";
            }

            if( buff != null )
            {
                buff = Emacro.parseDynamicMacros( buff, session );
            }

            // insert the system message and the content at the content marker
            int idx = buff.indexOf( "<!-- BEGIN CONTENT -->" );
            // Without a marker the template is returned as is and the content is not placed
            // anywhere.
            if( idx > -1 )
            {
                // The message is built only when a marker exists, so a template without a marker
                // shows no system message either.
                String msg = buildSystemAndUserMessage( session );
                if( msg != null )
                {
                    msg = Emacro.parseDynamicMacros( msg, session );
                    // Splice example: a template "A<!-- BEGIN CONTENT -->B" gives idx 1, and the
                    // result is "A", the message span, the content, then "B", because the
                    // substring resumes at idx + CONTENT_TAG_LENGTH.
                    buff = buff.substring( 0, idx ) +
                            "<SPAN STYLE=\"width:100%\" CLASS=\"message\">" +
                            msg +
                            "</SPAN>\n" +
                            content +
                            buff.substring( idx + CONTENT_TAG_LENGTH );
                    msg = null;
                }
                else
                {
                    buff = buff.substring( 0, idx ) +
                            content +
                            buff.substring( idx + CONTENT_TAG_LENGTH );
                }
            }
        }
        else
        {
            // With no session there is no template or message, so the content is returned
            // unchanged.
            buff = content;
        }
        return buff;
    }

    public static void doOutputTemplateEditor( HttpServletResponse res, String content, PortalSession session )
    {
        // Headers are set first, as in doOutput, so the writer gets the session's charset.
        setLangHeaders( res, "text/html", session );

        String output = prepareTemplateEditorOutput( content, session );

        try
        {
            BufferedReader in = new BufferedReader( new StringReader( output ) );
            BufferedWriter out = new BufferedWriter( res.getWriter() );

            DataPump.pump( in, out );

            in.close();
            out.flush();
            out.close();
        }
        catch( IOException e )
        {
            Log.log( e );
        }
        content = null;
    }

    /**
     * Wraps the applet markup in a bare HTML page that includes system messages, then hands the
     * page to doAppletFrame to convert it for the browser plug-in and write it.
     */
    public static void doApplet(
            HttpServletResponse res,
            String applet,
            PortalSession session,
            String title )
    {
        String newContent = getContentNoTemplate( applet, session, true, title );
        doAppletFrame( res, newContent, session );
    }

    /**
     * Assembles a full HTML document around content: a no-cache meta tag, the title, the
     * template's styles.css, and an extra ie_styles.css written by script only in browsers that
     * have document.all. title is inserted as given, without escaping.
     */
    private static String getContentNoTemplate( String content,
                                                PortalSession session,
                                                boolean printSysMessages,
                                                String title )
    {
        String msg = null;

        // msg always ends as a string, so the concatenation below never inserts the text "null".
        if( printSysMessages )
        {
            // A null session leaves msg null, and the empty-string branch below takes over; the
            // stylesheet lines still read session.getTemplateKey.
            if( session != null )
            {
                msg = buildSystemAndUserMessage( session );
            }
            if( msg != null )
            {
                msg = "<SPAN STYLE=\"width:100%\" CLASS=\"message\">" +
                        msg +
                        "</SPAN>\n";
            }
            else
            {
                msg = "";
            }
        }
        else
        {
            msg = "";
        }

        // Stylesheet URLs take the form mediaRoot + "templates/" + templateKey + "/styles.css", so
        // each template needs its own stylesheet folder under the media root.
        String output =
                "<HTML>\n" +
                        "<HEAD>\n" +
                        "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n" +
                        "<TITLE>" + title + "</TITLE>\n" +
                        "<LINK REL=stylesheet TYPE=text/css HREF=\"" +
                        PathUtility.getMediaRootPath() +
                        "templates/" +
                        session.getTemplateKey() + "/" +
                        "styles.css\" TITLE=TEMP_STYLES>\n" +
                        "<SCRIPT LANGUAGE=JavaScript>\n" +
                        "<!--\n" +
                        "if( document.all )\n" +
                        "{\n" +
                        "    document.write( \"<LINK REL=stylesheet TYPE=text/css HREF=\\\"" +
                        PathUtility.getMediaRootPath() +
                        "templates/" +  session.getTemplateKey() + "/" +
                        "ie_styles.css\\\" TITLE=IE_STYLES>\" );\n" +
                        "}\n" +
                        "//-->\n" +
                        "</SCRIPT>\n" +
                        "</HEAD>\n" +
                        "<BODY BGCOLOR=#FFFFFF TEXT=BLACK MARGINHEIGHT=0 MARGINWIDTH=2 LEFTMARGIN=2 TOPMARGIN=0 RIGHTMARGIN=2 BOTTOMMARGIN=2>\n" +
                        msg +
                        content +
                        "</BODY>\n" +
                        "</HTML>\n";
        return output;
    }

    /**
     * ActivateWrapper rewrites the applet markup using the plug-in URL, codebase and class id from
     * the global properties. If conversion throws, an error page goes out through showError, which
     * calls setLangHeaders again, and nothing of the applet is written.
     */
    public static void doAppletFrame(
            HttpServletResponse res,
            String applet,
            PortalSession session )
    {
        setLangHeaders( res, "text/html", session );

        ActivateWrapper wrapper = new ActivateWrapper( applet );
        // set PluginPage, HtmlCodebase and ClassId
        // from the "global" object which has tags plugin.url, plugin.html.codebase and plugin.classid
        wrapper.setPluginPage( Global.getInstance().get( "plugin.url" ) );
        wrapper.setPluginHtmlCodebase( Global.getInstance().get( "plugin.html.codebase" ) );
        wrapper.setPluginClassId( Global.getInstance().get( "plugin.classid" ) );
        // Starts empty so the variable is definitely assigned; the catch returns before the empty
        // value could be written.
        String converted = "";
        try
        {
            converted = wrapper.convert();
        }
        catch( Exception e )
        {
            // The error path reads session.getTranslator, so session must not be null when
            // conversion fails.
            Translator translator = session.getTranslator();
            showError( res, translator.translate( "Unable to convert Applet for Plug-In" ), session, false );
            return;
        }

        try
        {
            BufferedReader in = new BufferedReader( new StringReader( converted ) );
            BufferedWriter out = new BufferedWriter( res.getWriter() );
            DataPump.pump( in, out );

            in.close();
            out.flush();
            out.close();
            // Clears only the local parameter; the caller's string is unaffected.
            applet = null;
        }
        catch( Exception e )
        {
            // Any failure while streaming is only logged; the response may already be partly
            // written.
            Log.log( e );
        }
    }

    /**
     * Build system and user messages with correct locale
     *
     * @param session The session object for the user
     * @return A string with the messages, or null if there are none
     */
    public static String buildSystemAndUserMessage( PortalSession session )
    {
        // Result stays null unless some system, admin or session message exists; callers use null
        // to skip the message span.
        String msg = null;
        String sysMessage;
        String adminSysMessage;
        // Default truncation length. A missing max.system.message.length also keeps 100, because
        // Integer.parseInt(null) throws NumberFormatException, which the empty catch swallows.
        int length = 100;
        BufferedWriter out = null;
        // Reassigns the shared installDir from the raw property on every call, without the '/'
        // conversion done in initBase.
        installDir = Local.getInstance().get( "install.directory" );
        Locale locale = LocaleUtility.parseLocaleStr( session.getLocaleStr() );
        // The translator follows the session's own locale, so the "more" link text is in the
        // user's language rather than the server default.
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale( locale );

        try
        {
            length = Integer.parseInt( Local.getInstance().get( "max.system.message.length" ) );
        }
        catch( NumberFormatException nfe )
        {
        }
        sysMessage = getSystemMessage();
        adminSysMessage = getAdminSystemMessage();

        // Admins see both messages. Example: system "Maintenance tonight" and admin "Licence
        // expires" become "Licence expires Maintenance tonight"; if the system text already
        // contains the admin text, it is left as is.
        if( session.getUser().isAdmin() )
        {
            // do not repeat the admin message when the system message already contains it
            if( sysMessage != null &&
                    sysMessage.length() > 0 &&
                    adminSysMessage != null &&
                    adminSysMessage.length() > 0 &&
                    sysMessage.indexOf( adminSysMessage ) < 0 )
            {
                sysMessage = adminSysMessage + " " + sysMessage;
            }
            else
            if( ( sysMessage == null || sysMessage.trim().length() == 0 ) &&
                    ( adminSysMessage != null && adminSysMessage.length() > 0 ) )
            {
                // When the system message is null or blank, the admin message alone is shown to
                // admins.
                sysMessage = adminSysMessage;
            }
        }

        if( sysMessage != null && sysMessage.length() > 0 )
        {
            // Truncation example: with length 100 and a 150-character message, the first 100
            // characters are kept, followed by "..." and a bold "more" link that opens the
            // sysmessage servlet in a 450 by 250 popup window.
            if( sysMessage.length() > length )
            {
                msg = sysMessage.substring( 0, length ) +
                        "...<A HREF=javascript:" +
                        "msgwindow=window.open('" +
                        PathUtility.getServletRootPath() + "sysmessage'," +
                        "'MessageWindow','width=450,height=250,scrollbars=yes');" +
                        "msgwindow.focus() CLASS=\"message\"><B>" +
                        translator.translate( "more" ) + "</B></A>";
            }
            else
            {
                msg = sysMessage;
            }
        }

        // The session's own message always comes last, joined by a single space; it is the whole
        // result when no system or admin message applies.
        String sessionMsg = session.getMsg();
        if( sessionMsg != null )
        {
            if( msg == null )
            {
                msg = sessionMsg;
            }
            else
            {
                msg = msg + " " + sessionMsg;
            }
        }
        return msg;
    }

    /**
     * Same splice as prepareTemplateEditorOutput, but macro expansion runs once on the merged
     * page, so macros inside the content and the message are expanded too. With a null session the
     * content alone goes through parseDynamicMacros with a null session.
     */
    private static String preparedOutput( String content, PortalSession session )
    {
        String buff;
        if( session != null )
        {
            try
            {
                // A failed lookup yields an empty template with no marker, so the content is lost
                // from the page.
                buff = TemplateManager.getTemplate( session.getTemplateKey() ).getMain();
            }
            catch( Exception e )
            {
                buff = "";
            }

            // insert the system message and the content at the content marker
            int idx = buff.indexOf( "<!-- BEGIN CONTENT -->" );
            if( idx > -1 )
            {
                String msg = buildSystemAndUserMessage( session );
                if( msg != null )
                {
                    buff = buff.substring( 0, idx ) +
                            "<SPAN STYLE=\"width:100%\" CLASS=\"message\">" +
                            msg +
                            "</SPAN>\n" +
                            content +
                            buff.substring( idx + CONTENT_TAG_LENGTH );
                    msg = null;
                }
                else
                {
                    buff = buff.substring( 0, idx ) +
                            content +
                            buff.substring( idx + CONTENT_TAG_LENGTH );
                }
            }
        }
        else
        {
            buff = content;
        }

        // Expansion happens after splicing, so macros in the content are expanded too, in contrast
        // to the template editor path.
        buff = Emacro.parseDynamicMacros( buff, session );
        return buff;
    }

    /**
     * Writes raw content with the given type, or text/plain when contentType is null. The encoding
     * follows the server's licensed language, not the session: for any language other than en_US
     * the bytes go through res.getOutputStream with the encoding from EncodingManager; for en_US
     * the container's writer is used.
     */
    public static void doContent( HttpServletResponse res, String content, String contentType, PortalSession session )
    {
        setLangHeaders( res, contentType == null ? "text/plain" : contentType, session );

        try
        {
            BufferedWriter bw;
            String locale = LicensedLanguageController.getLicensedServerLanguage();
            if( !"en_US".equals( locale ) )
            {
                // Uses the output stream rather than getWriter so the encoding is chosen here,
                // independently of the container's writer charset.
                bw = new BufferedWriter( new OutputStreamWriter( res.getOutputStream(), EncodingManager.getEncodingFromLocaleString( locale ) ) );
            }
            else
            {
                bw = new BufferedWriter( res.getWriter() );

            }
            BufferedReader in = new BufferedReader( new StringReader( content ) );

            DataPump.pump( in, bw );

            in.close();
            bw.flush();
            bw.close();
            content = null;
        }
        catch( IOException e )
        {
            Log.log( e );
        }
    }

    /**
     * Sends an HTML frameset or other HTML as is, skipping the template and message merge of
     * doOutput.
     */
    public static void doFrame( HttpServletResponse res, String content, PortalSession session )
    {
        doContent( res, content, "text/html", session );
    }

    public static void showError(
            HttpServletResponse res,
            String msg,
            PortalSession session )
    {
        // Defaults to the short error page without the list of possible causes.
        showError( res, msg, session, false );
    }

    /**
     * Builds a centered error block and sends it through doOutput, so it gets the session's
     * template and messages around it. msg must not be null, because msg.equals is called; an
     * empty msg omits the message box.
     */
    public static void showError(
            HttpServletResponse res,
            String msg,
            PortalSession session,
            boolean bePatronizing )
    {
        StringBuffer toUser = new StringBuffer();
        Translator translator = null;

        // this is used from places that don't have a session handy
        if( session != null )
        {
            translator = session.getTranslator();
        }
        else
        {
            translator = TranslatorController.getInstance().getDefaultTranslator();
        }

        toUser.append( "<CENTER>\n" );
        if( !msg.equals( "" ) )
        {
            toUser.append( " <DIV CLASS=\"message\" STYLE=\"width:100%\">" + msg + "</DIV><BR>" );
        }
        // Adds a translated list of likely causes for a missing object; callers pass true for
        // lookups that found nothing.
        if( bePatronizing )
        {
            toUser.append( "<BR><B>" + translator.translate( "Possible problems:" ) + "</B>\n" );
            toUser.append( " <BR>\n" );
            toUser.append( " <TABLE BORDER=0>\n" );
            toUser.append( "  <TR>\n" );
            toUser.append( "   <TD>\n" );
            toUser.append( "    <UL>\n" );
            toUser.append( "        <LI>" + translator.translate( "The object was not found in the Portal." ) + "</LI>\n" );
            toUser.append( "        <LI>" + translator.translate( "The object has been removed from the Portal database." ) + "</LI>\n" );
            toUser.append( "        <LI>" + translator.translate( "The object has been physically removed from the system." ) + "</LI>\n" );
            toUser.append( "       </UL>\n" );
            toUser.append( "   </TD>\n" );
            toUser.append( "  </TR>\n" );
            toUser.append( " </TABLE>\n" );
            toUser.append( " <BR>\n" );
        }
        // When support.email is set, a mailto link is inserted into the translated sentence
        // through the {0} placeholder.
        String supportEmail = Global.getInstance().get( "support.email" );
        if( supportEmail != null && supportEmail.length() > 0 )
        {
            String suppEmailAnchor = "<A HREF=\"mailto:" + supportEmail + "\"" +
                    " onmouseover=\"this.className='over';\"" +
                    " onmouseout=\"this.className='out';\"><B>" + translator.translate( "technical support" ) + "</B></A>";
            toUser.append( translator.translate( "You may wish to contact {0}.", new String[]{suppEmailAnchor} ) );
        }
        toUser.append( "</CENTER>\n" );

        doOutput( res, toUser.toString(), session );
    }

    /**
     * True only when every bit of bit is also set in mask. Example: bit 6 with mask 4 gives 4 & 6
     * = 4, which is not 6, so false; bit 0 is always true.
     */
    public static boolean checkLoad( int bit, int mask )
    {
        // checks if a bit is set in the mask
        return ( bit & mask ) == bit;
    }

    /**
     * Console writer used for all startup output; it is assigned in the static block above and
     * deliberately declared without an initializer.
     */
    static private PrintWriter systemerr;

    /**
     * Bit 1 covers properties and paths, debug settings, the mail host, licence and expiry checks,
     * the scheduler, mounts and the default newspage. The content-handler bit registers handlers
     * once. Categorization setup runs on every call whatever the mask, and each call with
     * categorization enabled and an implementation class registers a new listener.
     */
    public static void initBase( int loadMask )
    {
        Translator translator = TranslatorController.getInstance().getDefaultTranslator();

        // load properties
        if( checkLoad( 1, loadMask ) )
        {
            systemerr.println();
            systemerr.print( translator.translate( "Loading properties..." ) );
            installDir = Local.getInstance().get( "install.directory" );
            // Converts platform separators to '/' and then collapses doubled slashes, so later
            // concatenations such as installDir + "logs" produce '/'-separated paths.
            installDir = StringUtil.replaceAll( installDir, File.separator, "/" );
            installDir = StringUtil.replaceAll( installDir, "//", "/" );
            contentDir = Local.getInstance().get( "content.directory" );
            // A blank or missing content.directory puts content inside the install directory; a
            // set value only gets its separators converted.
            if( contentDir == null || contentDir.trim().equals( "" ) )
            {
                contentDir = installDir + "content/";
            }
            else
            {
                contentDir = StringUtil.replaceAll( contentDir, File.separator, "/" );
            }

            // debug.level and debug.mask must be integers; a missing or non-numeric value throws
            // NumberFormatException out of initBase and out of init.
            debugLevel = Integer.parseInt( Local.getInstance().get( "debug.level" ) );
            if( debugLevel >= 5 )
            {
                Log.setLogStackTrace( true );
            }

            debugModule = Integer.parseInt( Local.getInstance().get( "debug.mask" ) );
            setMailHost( Local.getInstance().get( "email.host.name" ) );
            // With licence debugging on, the validator's console summary is printed before the
            // checks run.
            LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
            // licensing debug module
            if( debugMod( 32 ) )
            {
                systemerr.println( validator.getConsoleInfo( translator ) );
            }
            // Status 2 prints the message and also adds it to the system message shown to every
            // user; status 1 only prints it; status 3 prints it and ends the JVM. Status 1 or 2
            // skips the expiry check.
            int status = validator.checkLicense();
            boolean skipExpirationCheck = false;

            // 2: error, 1: info, 3: fatal
            if( status == 2 )
            {
                String message = validator.getMessage( translator );
                systemerr.println( message );
                addToSystemMessage( message );
                skipExpirationCheck = true;
            }
            else if( status == 1 )
            {
                String message = validator.getMessage( translator );
                systemerr.println( message );
                skipExpirationCheck = true;
            }
            else if( status == 3 )
            {
                systemerr.println( validator.getMessage( translator ) );
                systemerr.flush();
                System.exit( 0 );
            }

            // The expiry check runs only when the licence check returned none of the three handled
            // codes, and it handles its result codes the same way.
            if( !skipExpirationCheck )
            {
                status = validator.checkExpiration();
                if( status == 2 )
                {
                    String message = validator.getMessage( translator );
                    systemerr.println( message );
                    addToSystemMessage( message );
                    skipExpirationCheck = true;
                }
                else if( status == 1 )
                {
                    String message = validator.getMessage( translator );
                    systemerr.println( message );
                    skipExpirationCheck = true;
                }
                else if( status == 3 )
                {
                    systemerr.println( validator.getMessage( translator ) );
                    systemerr.flush();
                    System.exit( 0 );
                }
            }

            // The null check keeps the first scheduler reference when initBase runs again.
            if( scheduler == null )
            {
                scheduler = Scheduler.getInstance();
            }

            // Mount and DefaultNewspage are loaded only when getInstance() returns an instance.
            if( Mount.getInstance() != null )
            {
                try
                {
                    Mount.getInstance().load();
                    Mount.getInstance().verify( translator );
                }
                catch( IOException e )
                {
                    Log.log( e );
                }
            }
            if( DefaultNewspage.getInstance() != null )
            {
                try
                {
                    DefaultNewspage.getInstance().load();
                }
                catch( IOException e )
                {
                    Log.log( e );
                }
            }


            // success is printed even when loading a mount or the newspage failed, because those
            // IOExceptions are only logged.
            systemerr.println( translator.translate( "success" ) );
        }

        // load content handlers
        if( checkLoad( BIT_CONTENT_HANDLER, loadMask ) && contentHandlerManager == null )
        {
            systemerr.print( translator.translate( "Loading content handlers..." ) );
            contentHandlerManager = ContentHandlerManager.getInstance();
            try
            {
                contentHandlerManager.registerContentHandlers();
                systemerr.println( translator.translate( "success" ) );
            }
            catch( Exception e )
            {
                systemerr.println( translator.translate( "failed" ) );
                Log.log( e );
            }

        }

        // load categorization
        // from properties: categorization.enabled
        // if true, look for class of name default.categorizer.impl

        String categorizerEnabled = Categorization.getInstance().get( "categorization.enabled" );

        // Whitespace around "true" is tolerated; any other value leaves categorization disabled.
        if( categorizerEnabled != null && "true".equals( categorizerEnabled.trim() ) )
        {
            categorizationEnabled = true;
            String categorizerImpl = Categorization.getInstance().get( "default.categorizer.impl" );
            // A missing class property leaves categorization enabled with no engine and no
            // listener.
            if( categorizerImpl != null )
            {
                try
                {
                    // The class is loaded by name and created through its no-argument constructor;
                    // any exception, including a failed cast, disables categorization.
                    categorizationEngine = ( CategorizationEngine ) ClassLoaderManager.loadClass( categorizerImpl ).newInstance();
                    categorizationListener = new CategorizationListener();
                    EventBroker.getInstance().addListener( categorizationListener );
                }
                catch( Exception e )
                {
                    categorizationEnabled = false;
                    Log.log( e );
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent init calls cannot interleave stages. doFullStartup is only
     * compared with null, so Boolean.FALSE also triggers the full startup branch. Stages run in a
     * fixed order: properties before the database, the database before group tree, publishers and
     * servers, and server registration before the search engine.
     */
    public static synchronized void init( int loadMask, Boolean doFullStartup )
    {
        Translator translator = TranslatorController.getInstance().getDefaultTranslator();
        ProxyCommand proxyCommand = ProxyCommand.getInstance();
        // Properties and translations are loaded together; setting only one of the two bits skips
        // initBase.
        if( checkLoad( BIT_PROPERTIES, loadMask ) && checkLoad( BIT_I18N, loadMask ) )
        {
            initBase( loadMask );
        }

        // connect the database
        if( checkLoad( BIT_DATABASE, loadMask ) )
        {
            // Any failure while configuring the pool is logged, and the code continues
            // to PortalDatabase.init, which parses connection.pool.initial.size again.
            try
            {
                // Pool properties are read again on each init, so changes in the database
                // properties apply when init is re-run.
                Database.getInstance().load();

                boolean supportsRollback = MiscUtils.propertySetTrue( Database.getInstance().get( "database.supports.rollback" ) );

                // The driver is loaded and the connection processor registered before the pool
                // configuration is set, so the pool can use both.
                PreparedConnectionPool.loadDriver( Database.getInstance().get( "jdbc.driver" ) );
                PreparedConnectionPool.registerConnectionProcessor( new SequeLinkConnectionProcessor() );
                // The three size properties are parsed here; a missing or non-numeric value throws
                // NumberFormatException, which the catch below only logs.
                ConnectionPoolConfiguration configuration = new ConnectionPoolConfiguration(
                        Database.getInstance().get( "jdbc.driver" ),
                        Database.getInstance().get( "jdbc.url" ),
                        Database.getInstance().get( "database.username" ),
                        Database.getInstance().get( "database.password" ),
                        Database.getInstance().get( "database.type" ),
                        Integer.parseInt( Database.getInstance().get( "connection.pool.initial.size" ) ),
                        Integer.parseInt( Database.getInstance().get( "connection.pool.maximum.size" ) ),
                        Integer.parseInt( Database.getInstance().get( "connection.recycle.minutes" ) ),
                        supportsRollback );

                PreparedConnectionPool.setConnectionPoolConfiguration( configuration );
                initDatabaseMaxTextLength();
            }
            catch( Exception e )
            {
                Log.log( e );
            }

            // Any value for snoop, even "false", turns snoop on here, while the server-key check
            // below uses propertySetTrue and so treats "false" as off.
            if( Database.getInstance().get( "snoop" ) != null )
            {
                Database.snoop = true;
            }

            systemerr.print( translator.translate( "Establishing database connections..." ) );
            // The error count is reset before connecting, so failures from an earlier init do not
            // count against this one.
            PreparedConnectionPool.resetDatabaseErrorCount();

            // connection.pool.initial.size is parsed again here, outside the try, so a bad value
            // stops init with an exception at this point.
            PortalDatabase.getInstance().init( translator, Integer.parseInt( Database.getInstance().get( "connection.pool.initial.size" ) ) );

            systemerr.println( translator.translate( "success" ) );

            String sessionCookieName = Global.getInstance().get( "session.cookie.name" );
            // The cookie name defaults to "session"; the domain is passed through even when null.
            SessionManager.setSessionCookieName( ( sessionCookieName != null ? sessionCookieName : "session" ) );
            sessionCookieName = null;
            String sessionCookieDomain = Global.getInstance().get( "session.cookie.domain" );
            SessionManager.setSessionCookieDomain( sessionCookieDomain );
            sessionCookieDomain = null;

            // default tables were just created: import the default templates
            if( PortalDatabase.getDefaultTablesCreated() )
            {
                systemerr.println( translator.translate( "Importing templates..." ) );
                // A fresh install imports templates from installDir + "imports/templates", then
                // sets the locale of the local properties to the licensed server language.
                File dir = new File( installDir + "imports/templates" );
                Importer.importTemplatesForInstall( dir, translator );
                try
                {
                    Local.setLocale( LicensedLanguageController.getLicensedServerLanguage() );
                }
                catch( Exception e )
                {
                    Log.log( e );
                }
                systemerr.println( translator.translate( "Imports complete." ) );
            }
            else
            {
                // no "0" template in content/templates/0: import the default templates for distribution
                File dir = new File( installDir + "content/templates/0" );
                // On an existing database the same import folder is used, but only when the
                // content folder for template 0 is missing.
                if( ! dir.exists() )
                {
                    systemerr.println( translator.translate( "Importing templates..." ) );
                    dir = new File( installDir + "imports/templates" );
                    Importer.importTemplatesForDistribution( dir, translator );
                }
            }
        }

        // load the group tree
        if( checkLoad( BIT_GROUPTREE, loadMask ) )
        {
            if( loadGroupTreeOnStartup )
            {
                // The partial tree is loaded synchronously the first time, so groupTree is usable
                // before the background loader finishes.
                loadPartialGroupTree();
                loadGroupTreeOnStartup = false;
            }

            if( treeLoader == null )
            {
                treeLoader = new GroupTreeLoader( translator );
                treeLoader.start();
            }
            // Every init with this bit asks the running loader to rebuild the tree.
            treeLoader.setReload( true );
        }

        // announce this location
        if( checkLoad( BIT_ANNOUNCE, loadMask ) )
        {
            systemerr.print( translator.translate( "Announcing this location..." ) );
            try
            {
                // If announcing fails, the process waits 20 seconds after printing the notice and
                // then exits with status 0.
                PortalDatabase.getInstance().announce();
            }
            catch( PortalException e )
            {
                Log.log( e );
                systemerr.print( translator.translate( "Exiting in 20 seconds..." ) );
                Misc.sleep( 20 );
                System.exit( 0 );
            }

            systemerr.println( translator.translate( "success" ) );
        }

        try
        {
            // Runs on every init regardless of the mask; failures are only logged.
            PortalDatabase.getInstance().checkMain();
        }
        catch( PortalException e )
        {
            Log.log( e );
        }

        // RPC server
        if( checkLoad( BIT_RMI, loadMask ) )
        {
            try
            {
                if( rmiManager == null )
                {
                    rmiManager = RMIManager.getInstance();
                }

                systemerr.print( translator.translate( "Registering RPC Classes..." ) );

                // Binds under the local server record's name and RPC port; any failure prints the
                // reason and startup continues without RPC.
                rmiManager.init( Local.getServer().getServerRec().getName(), Local.getServer().getServerRec().getRpcPort() );

                systemerr.println( translator.translate( "success" ) );

            }
            catch( Exception e )
            {
                systemerr.println( translator.translate( "Cannot bind to RMI Server: {0}", new String[]{e.getMessage()} ) );
            }
        }

        // load publishers
        if( checkLoad( BIT_PUBLISHERS, loadMask ) )
        {
            systemerr.print( translator.translate( "Loading publishers..." ) );
            try
            {
                // On failure publishers becomes an empty list rather than null.
                publishers = PublisherDbAdapter.getPublishers();
                systemerr.println( translator.translate( "success" ) );
            }
            catch( PortalException e )
            {
                Log.log( e );
                publishers = new LinkedList();
                systemerr.println( translator.translate( "failed" ) );
            }
        }

        // load dynamic documents
        if( checkLoad( BIT_NEWSCOMPONENTS, loadMask ) )
        {
            systemerr.print( translator.translate( "Loading Dynamic Content ..." ) );
            try
            {
                Document[] dynamicDocs = null;
                // Dynamic elements are documents of type portal/dynamic-content; each one's file
                // name is the element class name passed to ElementManager.
                dynamicDocs = DocumentDbAdapter.getDocuments( "portal/dynamic-content" );
                boolean loadedAllElementsOK = true;
                String listOfFailures = new String();
                if( dynamicDocs != null && dynamicDocs.length != 0 )
                {
                    // got some docs
                    for( int i = 0; i < dynamicDocs.length; i++ )
                    {
                        long documentKey = dynamicDocs[i].getObjectKey();
                        String className = dynamicDocs[i].getFileName();
                        int scheduleMins = dynamicDocs[i].getSchedule();
                        DynamicContentScheduleAdapter theElement = null;
                        try
                        {
                            theElement = ElementManager.getInstance().getElement( documentKey, className );
                            // Only a positive schedule in minutes registers the element for
                            // repeated runs, starting from now.
                            if( scheduleMins > 0 )
                            {
                                theElement.setSchedule( scheduleMins, true, System.currentTimeMillis() );
                            }
                        }
                        catch( Exception e )
                        {
                            loadedAllElementsOK = false;
                            // Keys of failed elements build a comma list, for example "12,40,"
                            // when keys 12 and 40 fail; loading carries on with the next document.
                            listOfFailures = listOfFailures + documentKey + ",";
                        }
                    }
                }
                if( loadedAllElementsOK )
                {
                    systemerr.println( translator.translate( "success" ) );
                }
                else
                {
                    systemerr.println( translator.translate( "Unable to load documents: {0}", new String[]{listOfFailures} ) );
                }
            }
            catch( PortalException pe )
            {
                // A failure to fetch the document list prints failed but is not logged.
                systemerr.println( translator.translate( "failed" ) );
            }
        }

        // load cached templates
        if( checkLoad( BIT_TEMPLATE, loadMask ) )
        {
            systemerr.print( translator.translate( "Loading cached templates..." ) );

            try
            {
                // The task catches and logs its own exceptions, so success here only means the
                // task was handed to RunnableTaskManager.
                RunnableTaskManager.run( new LoadTemplatesTask() );

                systemerr.println( translator.translate( "success" ) );
            }
            catch( Exception e )
            {
                Log.log( e );
                systemerr.println( translator.translate( "failed" ) );
            }
        }

        // connect the server
        if( checkLoad( BIT_SERVERS, loadMask ) )
        {
            // The list is fetched only to decide later whether other servers are pinged; a failure
            // leaves it null and skips the ping.
            List servers = null;
            try
            {
                servers = ServerDbAdapter.getServers();
            }
            catch( PortalException e )
            {
                Log.log( e );
            }

            try
            {
                // Registers this server in the database, then keeps server.key in the local
                // properties in step with the key the database assigned.
                ServerDbAdapter.setServer( Local.getServer() );

                String localPropsSrvrKeyStr = Local.getInstance().get( "server.key" );
                int localPropsSrvrKey = 0;
                if( localPropsSrvrKeyStr == null )
                {
                    // -9999 stands for a missing property so it differs from any assigned key and
                    // causes the write-back below; a non-numeric value throws and is logged by the
                    // catch.
                    localPropsSrvrKey = -9999;
                }
                else
                {
                    localPropsSrvrKey = Integer.parseInt( localPropsSrvrKeyStr );
                }

                int serverKey = Local.getServer().getServerKey();

                if( localPropsSrvrKey != serverKey )
                {
                    // The new key is stored and the local properties saved, so later starts read
                    // the same key.
                    Local.getInstance().set( "server.key", Integer.toString( serverKey ), true );
                    Local.getInstance().save();
                }

                proxyCommand.getRemoteServers();
            }

            catch( Exception e )
            {
                Log.log( e );
            }

            // in snoop mode a server key of -1 is allowed
            if( ! MiscUtils.propertySetTrue( Database.getInstance().get( "snoop" ) )
                    && Local.getServer().getServerKey() == -1 )
            {
                systemerr.println( translator.translate( "Unable to continue: This server cannot be registered in the database" ) );
                System.exit( 1 );
            }

            // Other servers are pinged whenever the server list loaded, even if it is empty.
            if( servers != null )
            {
                ProxyCommand.ping( translator );
            }

            // The search.engine name is matched without regard to case against three vendor
            // engines and "Lite Search"; any other name loads the class named by
            // default.search.impl. Any Throwable, including a missing class, is logged, and the
            // built-in engine is used.
            String searchEngineName = Global.getInstance().get( "search.engine" );
            SearchEngine searchEngine = null;
            try
            {
                if( "Autonomy".equalsIgnoreCase( searchEngineName ) )
                {
                    searchEngine = new AutonomySearchEngine();
                }
                else if( "Convera".equalsIgnoreCase( searchEngineName ) )
                {
                    searchEngine = new ConveraSearchEngine();
                }
                else if( "Verity".equalsIgnoreCase( searchEngineName ) )
                {
                    searchEngine = new VeritySearchEngine();
                }
                else if( "Lite Search".equalsIgnoreCase( searchEngineName ) )
                {
                    searchEngine = new PortalSearchEngine();
                    // The built-in engine needs no external reindex, so the -reindex actions are
                    // skipped.
                    handlesReindex = false;
                }
                else
                {
                    String portalClass = Local.getInstance().get( "default.search.impl" );
                    searchEngine = ( SearchEngine ) ClassLoaderManager.loadClass( portalClass ).newInstance();
                }
            }
            catch( Throwable e )
            {
                Log.log( translator.translate( "Unable to initialize search engine: {0}, using default.",
                        new String[]{searchEngineName} ) );
                Log.log( e );
            }
            // Also covers the fallback after a failed load, so SearchModule never receives null.
            if( searchEngine == null )
            {
                searchEngine = new PortalSearchEngine();
                handlesReindex = false;
            }

            // The engine locale follows the licensed server language, like doContent's encoding.
            searchEngine.setLocale( EncodingManager.getLocale( LicensedLanguageController.getLicensedServerLanguage() ) );
            SearchModule.setSearchEngine( searchEngine );
        }

        // test the number of users against the license
        if( checkLoad( 1, loadMask ) )
        {
            LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
            try
            {
                int status = 0;
                // A non-zero status only prints the validator's message; startup continues even
                // when the user count exceeds the licence.
                status = validator.checkMaximumNumberOfUsers( UserRecDbAdapter.getUserCount() );
                if( status != 0 )
                {
                    systemerr.println( validator.getMessage( translator ) );
                }
            }
            catch( PortalException e )
            {
                systemerr.println( e );
            }
        }


        // send email test
        if( checkLoad( BIT_EMAIL, loadMask ) )
        {
            systemerr.print( translator.translate( "Send email test..." ) );
            String supportEmail = Global.getInstance().get( "support.email" );
            // A missing address fails the test; an address without '@' is reported as invalid
            // without sending anything.
            if( supportEmail == null )
            {
                systemerr.println( translator.translate( "failed.  Tech Support Email Address is not defined" ) );
            }
            else if( supportEmail.indexOf( '@' ) > -1 )
            {
                try
                {
                    // The test mail is sent only when send.startup.email is true; otherwise the
                    // test prints bypassed.
                    if( MiscUtils.propertySetTrue( Local.getInstance().get( "send.startup.email" ) ) )
                    {
                        if( MailHandler.sendStartingEmail( supportEmail ) )
                        {
                            systemerr.println( translator.translate( "success" ) );
                        }
                        else
                        {
                            systemerr.println( translator.translate( "failed.  Tech Support Email Address is invalid: {0}",
                                    new String[]{supportEmail} ) );
                        }
                    }
                    else
                    {
                        systemerr.println( translator.translate( "(bypassed)" ) );
                    }
                }
                catch( PortalException e )
                {
                    systemerr.println( translator.translate( "failed.  Error: {0}",
                            new String[]{e.getMessage()} ) );
                    // A send error disables mail for the process by clearing the shared session.
                    mailSession = null;
                }
            }
            else
            {
                systemerr.println( translator.translate( "failed.  Tech Support Email Address is invalid: {0}",
                        new String[]{supportEmail} ) );
            }
        }

        // Runs only while Portal.started is false, so session management, task monitoring, the
        // mail poller, directory scheduling and the job thread start at most once before the
        // portal is marked started.
        if( !Portal.started && doFullStartup != null )
        {

            new SessionManager();

            new TaskMonitor();

            String pollInterval = Local.getInstance().get( "xml.mail.poll.interval.minutes" );
            if( pollInterval != null )
            {
                // The poll interval must be an integer; a value of 0 or less leaves the poller
                // off.
                int interval = Integer.parseInt( pollInterval );
                if( interval > 0 )
                {
                    systemerr.print( translator.translate( "Starting XML Email Poller..." ) );
                    try
                    {
                        new XMLMailPoller( interval );
                        systemerr.println( translator.translate( "success" ) );
                    }
                    catch( Exception e )
                    {
                        systemerr.println( translator.translate( "failed" ) );
                    }
                }
            }

            Ldap.getInstance().schedule();
            Nis.getInstance().schedule();
            Taxonomy.getInstance().schedule();

            DefaultUserContext.setShareDir( contentDir + "share/news" );
            // The job manager runs on a daemon thread, so it does not keep the JVM alive on its
            // own.
            Thread thread = new Thread( JobManager.getInstance() );
            thread.setDaemon( true );
            thread.start();
        }

        if( doFullStartup != null )
        {
            Local.getInstance().get( "version" );

            // startup flags that make the system perform an action
            String action = System.getProperty( "portal.action" );

            // portal.action selects one startup action. The reindex variants map to IndexDocsTask
            // flags: -reindex (false, false), -reindexclean (false, true), -reindexnondistrib
            // (true, false), -reindexnondistribclean (true, true). The first argument is stored as
            // distributed and the second as clean.
            if( action != null && action.length() > 0 )
            {
                boolean save = false;

                // 16384: controller debug module
                if( action.equalsIgnoreCase( "-reindex" ) )
                {
                    if( debugMod( 16384 ) )
                    {
                        Log.log( "Action:reindex" );
                    }
                    if( handlesReindex )
                    {
                        RunnableTaskManager.run( new IndexDocsTask( false, false ) );
                    }
                    else
                    {
                        Log.log( "Portal search engine being used, reindex unnecessary and terminated." );
                    }
                }
                if( action.equalsIgnoreCase( "-reindexclean" ) )
                {
                    if( debugMod( 16384 ) )
                    {
                        Log.log( "Action:reindex clean" );
                    }
                    if( handlesReindex )
                    {
                        RunnableTaskManager.run( new IndexDocsTask( false, true ) );
                    }
                    else
                    {
                        Log.log( "Portal search engine being used, reindex unnecessary and terminated." );
                    }
                }
                if( action.equalsIgnoreCase( "-reindexnondistrib" ) )
                {
                    if( debugMod( 16384 ) )
                    {
                        Log.log( "Action:reindexnondis" );
                    }
                    if( handlesReindex )
                    {
                        RunnableTaskManager.run( new IndexDocsTask( true, false ) );
                    }
                    else
                    {
                        Log.log( "Portal search engine being used, reindex unnecessary and terminated." );
                    }

                }
                if( action.equalsIgnoreCase( "-reindexnondistribclean" ) )
                {
                    if( debugMod( 16384 ) )
                    {
                        Log.log( "Action:reindexnondis" );
                    }
                    if( handlesReindex )
                    {
                        RunnableTaskManager.run( new IndexDocsTask( true, true ) );
                    }
                    else
                    {
                        Log.log( "Portal search engine being used, reindex unnecessary and terminated." );
                    }

                }

                if( action.equalsIgnoreCase( "-patch11" ) )
                {
                    Patch11_20 patch = new Patch11_20();
                    patch.execute();
                }


                if( action.equalsIgnoreCase( "-categorize" ) )
                {
                    // With no local engine, the categorize-all event is sent to remote servers;
                    // with an engine, all objects are categorized here.
                    if( isCategorizationEnabled() )
                    {
                        if( getCategorizationEngine() == null )
                        {
                            PortalEvent catEvent = new PortalEvent( PortalEvent.TYPE_CATEGORIZE_ALL );
                            MessageService.getMessageService().sendMessageForRemote( catEvent );
                        }
                        else
                        {
                            if( debugMod( 16384 ) )
                            {
                                Log.log( "Action: categorize" );
                            }
                            CategorizationListener.categorizeAll();
                        }
                    }
                }


                if( save )
                {
                    try
                    {
                        Local.getInstance().save();
                    }
                    catch( IOException e )
                    {
                        Log.log( e );
                    }

                    if( action.equals( "-rollbackdb" ) )
                    {
                        System.exit( 0 );
                    }
                }

                // Clearing the property stops a later init in this JVM from repeating the action.
                System.setProperty( "portal.action", "" );
            }

            // Runs after any reindex task has been handed off; IndexDocsTask also optimizes again
            // when it finishes.
            SearchModule.optimizeSearchEngine();

            Local.getInstance().createAuthenticator();
            try
            {
                JSPPreCompiler.precompileJsps();
            }
            catch( Exception e )
            {
                Log.log( e );
            }

            // The ping thread prints the ready banner once the portal answers HTTP requests.
            new Thread( new PingThread(systemerr, translator) ).start();
        }

        // import the sample content once after install
        boolean runImport = "true".equals( PostInstall.getInstance().get( "import.sample.content" ) );
        // The flag is removed and saved before importing, so a failed import is not retried on the
        // next start.
        if( runImport )
        {
            PostInstall.getInstance().remove( "import.sample.content" );
            try
            {
                PostInstall.getInstance().save();
            }
            catch( Exception e )
            {
                Log.log( e );
            }

            // HTML samples and preparsed samples are imported with different content types from
            // sibling folders.
            importSamples( new File( installDir + "sample_content/html" ), "text/html" );
            importSamples( new File( installDir + "sample_content/preparsed_html" ), "portal/preparsed-url" );
            try
            {
                makeSampleWorkplace();
            }
            catch( Exception e )
            {
                Log.log( e );
            }
        }

        // reindex on demand, only on the server of the portal search engine
        try
        {
            boolean runReindex = "true".equals( PostInstall.getInstance().get( "run.reindex" ) );
            // Only the server whose key equals search.engine.portal does this; a missing or
            // non-numeric property throws, which the catch logs.
            if( runReindex && Local.getServer().getServerKey() == Integer.parseInt( Global.getInstance().get( "search.engine.portal" ) ) )
            {
                PostInstall.getInstance().remove( "run.reindex" );
                // The flag is removed first, so the documents are touched only once even if saving
                // one of them fails.
                PostInstall.getInstance().save();

                // touch documents so that they are reindexed
                DocumentDbAdapter.saveDocument( DocumentDbAdapter.getDocument( ObjectRec.ROOT_CHANNEL_KEY ), ObjectRec.ADMIN_USER_KEY );
                DocumentDbAdapter.saveDocument( DocumentDbAdapter.getDocument( ObjectRec.ROOT_FOLDER_KEY ), ObjectRec.ADMIN_USER_KEY );
                DocumentDbAdapter.saveDocument( DocumentDbAdapter.getDocument( ObjectRec.USERS_FOLDER_KEY ), ObjectRec.ADMIN_USER_KEY );
                DocumentDbAdapter.saveDocument( DocumentDbAdapter.getDocument( UserDbAdapter.getUser( ObjectRec.ADMIN_USER_KEY ).getUserRec().getHomeFolderKey() ), ObjectRec.ADMIN_USER_KEY );
            }
        }
        catch( Exception e )
        {
            Log.log( e );
        }

    }

    /**
     * Walks the folder tree depth first and imports each zip file as admin. A failure on one
     * archive prints its stack trace and the walk continues; a missing folder yields a null
     * listing and nothing is imported.
     */
    private static void importSamples( File file, String mimeType )
    {// imports every .zip below the directory except ALL.zip
        try
        {
            File[] samples = file.listFiles();
            if( samples != null )
            {
                for( int i = 0; i < samples.length; i++ )
                {
                    File sample = samples[i];
                    if( sample.isDirectory() )
                    {
                        importSamples( sample, mimeType ); //recursive!
                    }
                    else
                    {
                        if( sample.getAbsolutePath().endsWith( ".zip" ) && ! sample.getAbsolutePath().endsWith( "ALL.zip" ) )
                        {
                            try
                            {
                                new Compressed().importData(
                                        "admin",
                                        sample.getAbsolutePath(),
                                        "4",
                                        "",
                                        "",
                                        "", mimeType, "60" );
                            }
                            catch( Exception e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        catch( Exception e )
        {
            Log.log( e );
        }
    }

    /**
     * Builds a workplace for the admin from up to 10 non-portal documents and marks it required
     * only when the admin had none; a failed summary lookup counts as having none.
     */
    private static void makeSampleWorkplace()
    {
        //get the first few non-portal documents
        long[] docKeys = pickDocuments( 10 );
        if( docKeys != null && docKeys.length >= 1 )
        {
            //determine if the admin has workplaces
            boolean hasNoWorkplace = true;
            try
            {
                Object[] pageSummary = WorkplaceDbAdapter.getSummary( ObjectRec.ADMIN_USER_KEY );
                if( pageSummary != null && pageSummary.length > 0 )
                {
                    hasNoWorkplace = false; //has
                }
            }
            catch( Exception ignore )
            {
            }

            //construct workplace of the found docs
            Translator translator = TranslatorController.getInstance().getDefaultTranslator();
            Workplace workplace = new Workplace();
            workplace.setUserObjectkey( ObjectRec.ADMIN_USER_KEY );
            workplace.setTitle( translator.translate( "New Workplace" ) );
            if( hasNoWorkplace )
            {
                workplace.setRequired( true );
            }

            ArrayList comps = new ArrayList();
            boolean flushed = true;
            for( int i = 0; i < docKeys.length; i++ )
            {
                flushed = false;
                WorkplaceElement comp = new WorkplaceElement();
                comp.setDocumentID( docKeys[i] );
                comps.add( comp );
                // Documents 1 to 5 fill a 300-wide first column. Example: 7 documents give a first
                // column of 5 and a second, 500-wide column of 2; exactly 5 give only the first
                // column, and 3 give a single 500-wide column.
                if( i == 4 )
                {
                    //create column 1
                    WorkplaceElement[] compsArray = new WorkplaceElement[comps.size()];
                    comps.toArray( compsArray );

                    WorkplaceElementColumn aColumn = new WorkplaceElementColumn();
                    aColumn.setWidth( 300 );
                    aColumn.setComponents( compsArray );
                    workplace.addColumn( aColumn );
                    comps.clear();         //ready for column 2
                    flushed = true;
                }
            }
            // flushed is false whenever documents were added after the last column was built, so
            // the leftovers get their own column.
            if( ! flushed )
            {
                //any remaining components are placed in column 2
                WorkplaceElement[] compsArray = new WorkplaceElement[comps.size()];
                comps.toArray( compsArray );

                WorkplaceElementColumn aColumn = new WorkplaceElementColumn();
                aColumn.setWidth( 500 );
                aColumn.setComponents( compsArray );
                workplace.addColumn( aColumn );
                comps.clear();
            }

            //create record and save
            try
            {
                WorkplaceDbAdapter.save( workplace );
            }
            catch( Exception e )
            {
                Log.log( e );
            }
        }
    }

    /**
     * Picks up to howMany keys at random without repeats: each pass takes a random index into the
     * remaining keys and removes it. Example: 3 keys with howMany 10 return all 3 in random order;
     * a null key array returns an empty array.
     */
    private static long[] pickRandomDocuments( int howMany )
    {
        long[] docKeys = DocumentRecDbAdapter.getNonPortalDocumentKeys();

        if( docKeys == null )
        {
            return new long[0];
        }

        Vector docKeysVec = new Vector( docKeys.length );
        for( int i = 0; i < docKeys.length; i++ )
        {
            docKeysVec.add( new Long( docKeys[ i ] ) );
        }
        ArrayList randomKeys = new ArrayList();

        while( docKeysVec.size() > 0 && randomKeys.size() < howMany )
        {
            int index = ( int ) ( Math.random() * docKeysVec.size() );
            randomKeys.add( docKeysVec.elementAt( index ) );
            docKeysVec.remove( index );
        }
        long[] result = new long[randomKeys.size()];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = ( ( Long ) ( randomKeys.get( i ) ) ).longValue();
        }
        return result;
    }

    /**
     * Returns the first howMany keys in the order the adapter gave them, for example the first 10
     * of 25; a null key array returns an empty array.
     */
    private static long[] pickDocuments( int howMany )
    {
        long[] docKeys = DocumentRecDbAdapter.getNonPortalDocumentKeys();

        if( docKeys == null )
        {
            return new long[0];
        }

        Vector docKeysVec = new Vector( docKeys.length );
        for( int i = 0; i < docKeys.length && i < howMany; i++ )
        {
            docKeysVec.add( new Long( docKeys[ i ] ) );
        }
        long[] result = new long[docKeysVec.size()];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = ( ( Long ) ( docKeysVec.get( i ) ) ).longValue();
        }
        return result;
    }

    /**
     * @param list - the list to sort
     * @param sort - the order to sort, 0 for ascending, otherwise descending
     *
     * @return the sorted records
     */
    public static RelationshipRec[] sortRelationshipRecArrayList( LinkedList list, int sort )
    {

        // The list must hold only RelationshipRec objects, since toArray into this typed array
        // throws ArrayStoreException otherwise.
        RelationshipRec[] sortedRecs = new RelationshipRec[list.size()];

        list.toArray( sortedRecs );

        if( sort == 0 )
        {
            Arrays.sort( sortedRecs, new NameComparator() );
        }
        else // descending
        {
            Arrays.sort( sortedRecs, new NameComparator( false ) );
        }

        return sortedRecs;
    }


    /**
     * Sets the maximum text length of the database from the
     * database.max.text.length property, 1024 by default.
     **/
    public static void initDatabaseMaxTextLength()
    {
        // 1024 applies when the property is missing or not a number; a parse failure is logged and
        // the default kept.
        int maxTextLength = 1024;

        try
        {
            if( Database.getInstance().get( "database.max.text.length" ) != null )
            {
                try
                {
                    maxTextLength = Integer.parseInt( Database.getInstance().get( "database.max.text.length" ) );
                }
                catch( Exception ignore )
                {
                    Log.log( ignore );
                }
            }
            PortalDatabase.setDatabaseMaxTextLength( maxTextLength );
        }
        catch( Exception e )
        {
            Log.log( e );
        }
    }

    /**
     * When the property support.open.statements.across.commits is false,
     * cursors are not kept open across commit boundaries.
     **/
    public static void setSupportOfOpenConnections()
    {
        try
        {
            // Only the exact value "false" turns open cursors off; a missing or other value leaves
            // the database default.
            if( Database.getInstance().get( "support.open.statements.across.commits" ) != null && Database.getInstance().get( "support.open.statements.across.commits" ).equals( "false" ) )
            {
                PortalDatabase.setSupportsOpenCursors( false );
            }
        }
        catch( Exception e )
        {
            Log.log( e );
        }
    }

    public static boolean isCategorizationEnabled()
    {
        return categorizationEnabled;
    }

    public static CategorizationEngine getCategorizationEngine()
    {
        return categorizationEngine;
    }

    public static CategorizationListener getCategorizationListener()
    {
        return categorizationListener;
    }

    public static void setMailHost( String emailHost )
    {
        // a host of "0" disables mail
        if( emailHost == null || emailHost.equals( "0" ) )
        {
            mailSession = null;
        }
        else
        {
            // The SMTP host is written into the JVM-wide system properties, which are then passed
            // to the default mail session.
            Properties props = System.getProperties();
            props.put( "mail.smtp.host", emailHost );
            mailSession = Session.getDefaultInstance( props, null );
        }
    }

    /**
     * True only when every bit of mod is set. Example: debugModule 48 (32 | 16) gives true for 32
     * and false for 64; mod 0 is always true.
     */
    public static boolean debugMod( int mod )
    {
        return( ( ( debugModule & mod ) == mod ) ? true : false );
    }

    /**
     * Example: debugModLevel(32, 3) is true with debugModule 32 and debugLevel 5, but false when
     * debugLevel is 2.
     */
    public static boolean debugModLevel( int mod, int level )
    {
        return( debugMod( mod ) && debugLevel >= level );
    }

    //returns html representation to indicate if  privs is setPermissionss
    public static String checkSelected( int privs, int setPermissionss )
    {
        // Used to mark the matching option of an HTML select, returning " SELECTED" with its
        // leading space, or an empty string.
        return ( privs == setPermissionss ? " SELECTED" : "" );
    }

    private static boolean needToSetContentType( String localeAsString )
    {
        // Returns true for every locale string, so setLangHeaders always takes the charset path.
        return true;
    }

    /**
     * The locale comes from the session, or else the licensed server language, or else the JVM
     * default when blank. Only text/html gets a charset suffix, and Content-Language is set from
     * the locale's language unless a caller already set that header.
     */
    public static void setLangHeaders( HttpServletResponse res, String contentType, PortalSession session )
    {
        String localeString = null;
        if( session != null )
        {
            localeString = session.getLocaleStr();
        }
        else
        {
            localeString = LicensedLanguageController.getLicensedServerLanguage();
        }
        if( localeString == null || localeString.trim().length() == 0 )
        {
            localeString = Locale.getDefault().toString();
        }

        Locale locale = EncodingManager.getLocale( localeString );
        if( needToSetContentType( localeString ) )
        {
            if( contentType.equals( "text/html" ) )
            {
                res.setContentType( contentType + "; charset=" + EncodingManager.getCharsetFromLocaleString( localeString ) );
            }
            else
            {
                res.setContentType( contentType );
            }
            if( ! res.containsHeader( "Content-Language" ) )
            {
                res.setHeader( "Content-Language", locale.getLanguage() );
            }
        }
        else
        {
            res.setContentType( contentType );
        }
    }

    public static void setNoCacheHeaders( HttpServletResponse res )
    {
        res.setHeader( "Cache-Control", "no-cache, post-check=0, pre-check=0" );
        res.setHeader( "Pragma", "no-cache" );
        res.setHeader( "Expires", "Thu, 01 Dec 1994 16:00:00 GMT" );
    }

    /**
     * Appends each name and a slash to installDir. Example: installDir "/opt/portal/" with
     * {"logs", "old"} gives "/opt/portal/logs/old/"; an empty array returns installDir itself.
     */
    public static String installDirSubDir( String[] subdirdef )
    {
        String result = installDir;
        for( int i = 0; i < subdirdef.length; i++ )
        {
            result = result + subdirdef[i] + "/";
        }
        return result;
    }

    /**
     * Same as installDirSubDir but rooted at contentDir, for example contentDir + "share/news/".
     */
    public static String contentPathSubDir( String[] subdirdef )
    {
        String result = contentDir;
        for( int i = 0; i < subdirdef.length; i++ )
        {
            result = result + subdirdef[i] + "/";
        }
        return result;
    }

    public static Scheduler getScheduler()
    {
        return scheduler;
    }

    public static void clearSystemMessage()
    {
        systemMessage = null;
    }

    /**
     * Blank or null input is ignored, so this setter cannot clear the message; use
     * clearSystemMessage for that.
     */
    public static void setSystemMessage( String msg )
    {
        if( msg != null && msg.trim().length() > 0 )
        {
            systemMessage = msg.trim();
        }
    }

    public static String getSystemMessage()
    {
        return systemMessage;
    }

    /**
     * Appends with one space. Example: "Backup at noon" plus "  Disk low " gives "Backup at noon
     * Disk low"; null or blank input changes nothing.
     */
    public static void addToSystemMessage( String msg )
    {
        if( msg != null && msg.trim().length() > 0 )
        {
            if( systemMessage == null )
            {
                systemMessage = msg.trim();
            }
            else
            {
                systemMessage = systemMessage + " " + msg.trim();
            }
        }
    }

    /**
     * Blank input is ignored, so the admin message cannot be cleared through this method.
     */
    public static void setAdminSystemMessage( String msg )
    {
        if( msg != null && msg.trim().length() > 0 )
        {
            adminSystemMessage = msg.trim();
        }
    }

    public static String getAdminSystemMessage()
    {
        return adminSystemMessage;
    }

    /**
     * Appends trimmed text with one space, like addToSystemMessage.
     */
    public static void addToAdminSystemMessage( String msg )
    {
        if( msg != null && msg.trim().length() > 0 )
        {
            if( adminSystemMessage == null )
            {
                adminSystemMessage = msg.trim();
            }
            else
            {
                adminSystemMessage = adminSystemMessage + " " + msg.trim();
            }
        }
    }

    public static String portalAddress( Server server )
    {
        return server.getServerRec().getScheme() + "://" + server.getServerRec().getName() + ":" + server.getServerRec().getPort() + "/" + server.getServerRec().getPath();
    }

    public static Properties getUserAttributeHeaderProps()
    {
        return userAttributeHeaderProps;
    }

    public static String getXMLEncoding()
    {
        // Falls back to UTF-8 when EncodingManager has no XML encoding for the licensed language.
        String defaultEncoding = "UTF-8";
        String xmlEncoding = EncodingManager.getXMLEncodingFromLocaleString( LicensedLanguageController.getLicensedServerLanguage() );
        if( xmlEncoding == null )
        {
            xmlEncoding = defaultEncoding;
        }
        return xmlEncoding;
    }

    public static String buildMessages( PortalSession session )
    {
        // Returns only the session's own message, without the system and admin text added by
        // buildSystemAndUserMessage.
        return session.getMsg();
    }

    /**
     * Rebuilds the search index, appending progress to logs/index.log under installDir and also
     * logging the start and end lines. The two flags go straight to insertSearchObjects, and the
     * engine is optimized once insertion finishes.
     */
    private static class IndexDocsTask implements Runnable
    {
        private boolean distributed = true;
        private boolean clean = false;

        public IndexDocsTask( boolean distributed, boolean clean )
        {
            this.distributed = distributed;
            this.clean = clean;
        }

        public void run()
        {
            Translator translator = TranslatorController.getInstance().getDefaultTranslator();

            PrintWriter out = null;
            File dir = new File( installDir + "logs" );
            // mkdir returns false when the folder exists, which is ignored.
            dir.mkdir();
            File f = new File( dir, "index.log" );
            try
            {
                // Opened in append mode, so each reindex run adds to the same log.
                out = new PrintWriter( new BufferedWriter( new FileWriter( f.getAbsolutePath(), true ) ) );
            }
            catch( java.io.IOException e )
            {
                Log.log( e );
            }
            out.println( translator.translate( "\nBeginning Search Insertions...\n" ) );
            Log.log( translator.translate( "\nBeginning Search Insertions...\n" ) );
            PortalDatabase.getInstance().insertSearchObjects( out, distributed, clean );
            out.println( translator.translate( "\nSearch Insertion complete\n\n" ) );
            Log.log( translator.translate( "\nSearch Insertion complete\n\n" ) );
            out.close();

            SearchModule.optimizeSearchEngine();
        }
    }

    /**
     * Builds a group hierarchy from root key 0. Each popped key's group-group relationships are
     * sorted by name and at most 100 are inserted, last first. Only key 0 is ever pushed, so just
     * the root's direct child groups are loaded. If the root lookup fails, groupTree keeps its
     * previous value.
     */
    private static void loadPartialGroupTree()
    {
        try
        {
            HierarchyTree thisGroupTree = new HierarchyTree( 0, ObjectRecDbAdapter.getObject( 0 ).getObjectName(), false );
            LongStack groupStack = new LongStack();
            groupStack.push( 0 );

            while( groupStack.getPathLength() > 0 )
            {
                try
                {
                    // 10: group items
                    LinkedList groupList = ( LinkedList ) RelationshipRecDbAdapter.loadManyChildren( groupStack.pop(), RelationshipRec.TYPE_GROUP_GROUP );
                    // Sorting ascending by name before the cut means the 100 kept children are the
                    // first 100 names.
                    RelationshipRec[] sortedRecs = sortRelationshipRecArrayList( groupList, 0 );

                    int howmany = PARTIAL_TREE_SIZE;
                    if( sortedRecs.length < howmany )
                    {
                        howmany = sortedRecs.length;
                    }

                    for( int i = howmany - 1; i > -1; i-- )
                    {
                        thisGroupTree.insertNode( sortedRecs[i].getParentKey(), sortedRecs[i].getChildKey(), sortedRecs[i].getName() );
                    }
                }
                catch( PortalException e2 )
                {
                    // A failure for one group is logged and the loop continues with the next key
                    // on the stack.
                    Log.log( e2 );
                }
            }
            // Published only after the tree is built, so readers never see a half-filled tree.
            groupTree = thisGroupTree;
        }
        catch( PortalException e1 )
        {
            Log.log( e1 );
        }
    }

    /**
     * A task that loads all templates via
     * <pre>
     * TemplateManager.getAllTemplates();
     * </pre>
     *
     * @see TemplateManager#getAllTemplates()
     */
    private static class LoadTemplatesTask implements Runnable
    {
        public LoadTemplatesTask()
        {
        }

        public void run()
        {
            try
            {
                // Loads every template so TemplateManager can cache them; failures are logged and
                // the task ends quietly.
                TemplateManager.getAllTemplates();
            }
            catch( Exception e )
            {
                Log.log( e );
            }
        }
    }

    /**
     * Polls this portal's own servlet root once a second until a connection gets any HTTP
     * response, then prints the ready banner to the console writer.
     */
    private static class PingThread implements Runnable
    {
        PrintWriter out;
        Translator translator;

        @SuppressWarnings( { "UnusedDeclaration" } )
        private PingThread()
        {
        }

        public PingThread( PrintWriter out, Translator translator )
        {
            this.out = out;
            this.translator = translator;
        }

        public void run()
        {
            // wait until the portal answers HTTP requests
            while( !pingPortal() )
            {
                try
                {
                    Thread.sleep( 1000 );
                }
                catch( Exception e )
                {
                }
            }
            systemerr.println( "\n\n" + translator.translate( "{0} {1} is ready to take requests.", new String[]{PRODUCT_NAME, "4.51"} ) + "\n\n" );
        }

        private boolean pingPortal()
        {
            try
            {
                URL ping;
                HttpURLConnection conn;

                String prot = Local.getInstance().get( "host.protocol.scheme" );
                String host = Local.getInstance().get( "host.name" );
                // A missing or non-numeric host.port throws, which pingPortal reports as no
                // answer, so the loop keeps retrying.
                int port = Integer.parseInt( Local.getInstance().get( "host.port" ) );
                String path = PathUtility.getServletRootPath();
                ping = new URL( prot, host, port, path );
                conn = ( HttpURLConnection ) ping.openConnection();
                // Reading the response code forces the request to be sent; the code itself is not
                // checked.
                conn.getResponseCode();
                conn.disconnect();
                return true;
            }
            catch( Exception e )
            {
                return false;
            }
        }
    }
}
