/*
 * Starts a crawl of a web URL or a file location by rewriting an external crawler configuration
 * file and then running the shell or batch script kept in that file's directory. Each constructor
 * call loads both configuration paths from the Autonomy properties into static fields that
 * doSpider and the rewrite methods read, so an instance must exist before any file is touched. Web
 * URLs go through the httpfetch file and spider script, everything else through the fileindexer
 * file and crawler script. A static listener separately rewrites the httpfetch proxy lines when a
 * proxy-update event reaches the search engine portal server.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.properties.Autonomy;
import com.ca.portal.base.properties.Environment;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.io.Base64;
import com.ca.portal.util.io.DataPump;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class AutonomySpider
    implements SpiderService
{

    /**
     * Path of the fileindexer configuration file; its directory part also locates the crawler
     * script.
     */
    private static String fileindexerCfg = null;

    /**
     * Path of the httpfetch configuration file, static so updateSpiderProxy can reach it; it stays
     * null until an AutonomySpider is constructed, and a proxy update before then fails opening
     * the file and is only logged.
     */
    private static String httpfetchCfg = null;

    private final static String NT_SPIDER_COMMAND = "spider.bat";

    private final static String UNIX_SPIDER_COMMAND = "spider.sh";

    private final static String NT_CRAWLER_COMMAND = "crawler.bat";

    private final static String UNIX_CRAWLER_COMMAND = "crawler.sh";

    // Registers itself with the event broker when the class is loaded
    private static ListenerHelper listenerHelper = new ListenerHelper();


    /**
     * Every new instance re-reads both paths into the static fields, so the latest construction
     * sets them for the whole class.
     */
    public AutonomySpider()
    {
        fileindexerCfg = Autonomy.getInstance().get( "fileindexer.cfg" );
        httpfetchCfg = Autonomy.getInstance().get( "httpfetch.cfg" );
    }


    /**
     * The script path is the configuration path cut just after its last separator plus the script
     * name, e.g. "C:\idx\httpfetch.cfg" on Windows gives "C:\idx\spider.bat"; with no separator
     * lastIndexOf yields -1 and only the bare script name is run.
     */
    public void doSpider( String initialURL, String depth )
    {
        String command = "";

        if ( initialURL.toLowerCase().startsWith( "http" ) )
        {
            updateHTTPFetchCfg( initialURL, depth );
            // An os.name starting with "win" selects backslash as separator and the .bat script;
            // any other system uses slash and the .sh script.
            if ( System.getProperty( "os.name" ).toLowerCase().startsWith( "win" ) )
            {
                command =
                    httpfetchCfg.substring( 0, httpfetchCfg.lastIndexOf( "\\" ) + 1 ) + NT_SPIDER_COMMAND;
            }
            else
            {
                command =
                    httpfetchCfg.substring( 0, httpfetchCfg.lastIndexOf( "/" ) + 1 ) + UNIX_SPIDER_COMMAND;
            }
        }
        else
        {
            updateFileIndexerCfg( initialURL, depth );

            if ( System.getProperty( "os.name" ).toLowerCase().startsWith( "win" ) )
            {
                command =
                    fileindexerCfg.substring( 0, fileindexerCfg.lastIndexOf( "\\" ) + 1 ) + NT_CRAWLER_COMMAND;
            }
            else
            {
                command =
                    fileindexerCfg.substring( 0, fileindexerCfg.lastIndexOf( "/" ) + 1 ) + UNIX_CRAWLER_COMMAND;
            }
        }

        // The configuration is rewritten before the script starts, so the script reads the new
        // start location and depth.
        runBatch( command );

    }


    /**
     * Copies the file line by line, replacing only URL= and DEPTH= lines found at or after the
     * first [AUTONOMY] header; validStart is never reset, so matching lines in later sections are
     * replaced too, and everything before the header is kept as is.
     */
    private void updateHTTPFetchCfg( String initialURL, String depth )
    {
        try
        {
            DataInputStream dis = new DataInputStream( new FileInputStream( httpfetchCfg ) );
            String line = null;
            StringBuffer sb = new StringBuffer();
            boolean validStart = false;

            // readLine strips the line terminator, which is why "\n" is appended back to every
            // line, whatever ending the file had.
            while ( ( line = dis.readLine() ) != null )
            {
                if ( line.startsWith( "[AUTONOMY]" ) )
                {
                    validStart = true;
                }

                if ( validStart == true )
                {
                    if ( line.startsWith( "URL=" ) )
                    {
                        // Passing values through singleLine keeps each one on this single
                        // configuration line; a null depth would be written as "DEPTH=null" by
                        // string concatenation.
                        line = "URL=" + singleLine( initialURL );
                    }
                    else if ( line.startsWith( "DEPTH=" ) )
                    {
                        line = "DEPTH=" + singleLine( depth );
                    }
                }
                sb.append( line ).append( "\n" );
            }
            // The input is closed before FileOutputStream opens the same path, because opening it
            // truncates the file.
            dis.close();
            FileOutputStream fos = new FileOutputStream( httpfetchCfg );
            fos.write( sb.toString().getBytes() );
            fos.flush();
            fos.close();
        }
        catch ( Exception e )
        {
            Log.log( e );
        }
    }


    /**
     * Same copy-and-replace pass as updateHTTPFetchCfg, anchored at the first [Job0] header, but
     * the location is turned into a local path and depth into an on/off recurse flag.
     */
    private void updateFileIndexerCfg( String initialURL, String depth )
    {
        boolean validStart = false;
        try
        {
            DataInputStream dis =
                new DataInputStream( new FileInputStream( fileindexerCfg ) );
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ( ( line = dis.readLine() ) != null )
            {
                if ( line.startsWith( "[Job0]" ) )
                {
                    validStart = true;
                }

                if ( validStart == true )
                {
                    if ( line.startsWith( "directoryPathCSVs=" ) )
                    {
                        if ( initialURL.startsWith( "file:////" ) )
                        {
                            initialURL =
                                initialURL.substring( "file:////".length() );
                            if ( System.getProperty( "os.name" ).toLowerCase().startsWith(
                                "win" ) )
                            {
                                initialURL =
                                    "\\\\"
                                        + StringUtility.replaceAll(
                                            initialURL, "/", "\\" );
                            }
                        }
                        else if ( initialURL.startsWith( "file:///" ) )
                        {
                            initialURL =
                                initialURL.substring( "file://".length() );
                            if ( System.getProperty( "os.name" ).toLowerCase().startsWith(
                                "win" ) )
                            {
                                initialURL =
                                    StringUtility.replaceAll(
                                        initialURL.substring( 1 ), "/", "\\" );
                            }
                        }
                        // Input without a file: prefix is written as given; because initialURL
                        // itself is reassigned, a later directoryPathCSVs line receives the
                        // already converted path.
                        line = "directoryPathCSVs=" + singleLine( initialURL );
                    }
                    else if ( line.startsWith( "directoryRecurse=" ) )
                    {
                        try
                        {
                            // Depth "2" or "1" turns recursion on, "0" or "-1" turns it off; a
                            // null or non-numeric depth throws and falls to off.
                            if ( Integer.parseInt( depth.trim() ) >= 1 )
                            {
                                line = "directoryRecurse=on";
                            }
                            else
                            {
                                line = "directoryRecurse=off";
                            }

                        }
                        catch ( Exception e )
                        {
                            line = "directoryRecurse=off";
                        }
                    }
                }
                sb.append( line ).append( "\n" );
            }
            dis.close();
            FileOutputStream fos = new FileOutputStream( fileindexerCfg );
            fos.write( sb.toString().getBytes() );
            fos.flush();
            fos.close();
        }
        catch ( Exception e )
        {
            Log.log( e );
        }
    }


    /**
     * Removes every carriage return and line feed so a value cannot spill onto extra configuration
     * lines, e.g. "a\r\nb" becomes "ab"; null is returned as null.
     */
    private static String singleLine( String value )
    {
        if ( value == null )
        {
            return null;
        }
        StringBuffer sb = new StringBuffer( value.length() );
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            if ( c != '\r' && c != '\n' )
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }


    /**
     * Static so the event listener can call it without an instance; takes proxy host and port from
     * Environment and credentials from the proxy authorization header, then rewrites the httpfetch
     * file.
     */
    private static void updateSpiderProxy()
    {
        try
        {
            Environment instance = Environment.getInstance();
            String proxyHost = instance.get( "http.proxyHost" );
            String proxyPort = instance.get( "http.proxyPort" );

            HttpHeaders.getInstance();
            String proxyAuthorizationHeader = HttpHeaders.getProxyAuthorizationHeader();

            String userName = "";
            String password = "";
            // Credentials come only from a header containing "Basic ": the text after it is
            // Base64-decoded and split at the first colon, e.g. decoded "user:pw" gives user
            // "user" and password "pw"; without such a header both stay empty.
            if ( proxyAuthorizationHeader != null )
            {
                String lookfor = "Basic ";
                int basic = proxyAuthorizationHeader.indexOf( lookfor );
                if ( basic != -1 )
                {
                    String encodedString =
                        proxyAuthorizationHeader.substring( basic
                            + lookfor.length() );
                    String decodedString =
                        new String( new Base64().decode( encodedString ) );
                    if ( decodedString != null )
                    {
                        int colon = decodedString.indexOf( ":" );
                        userName = decodedString.substring( 0, colon );
                        password = decodedString.substring( colon + 1 );
                    }
                }
            }

            DataInputStream dis =
                new DataInputStream( new FileInputStream( httpfetchCfg ) );
            String line = null;
            StringBuffer sb = new StringBuffer();

            while ( ( line = dis.readLine() ) != null )
            {
                // Keys are found with indexOf anywhere in the line, so a line already turned into
                // "//PROXYHOST=" still matches and can be restored; a line containing several keys
                // is handled only by the first branch that matches.
                if ( line.indexOf( "PROXYHOST" ) >= 0 )
                {
                    // The host alone decides whether the proxy is used: a null host comments out
                    // all four keys, port and credentials included.
                    if ( proxyHost == null )
                    {
                        line = "//PROXYHOST=";
                    }
                    else
                    {
                        line = "PROXYHOST=" + proxyHost;
                    }
                }
                else if ( line.indexOf( "PROXYPORT" ) >= 0 )
                {
                    if ( proxyHost == null )
                    {
                        line = "//PROXYPORT=";
                    }
                    else
                    {
                        line = "PROXYPORT=" + proxyPort;
                    }
                }
                else if ( line.indexOf( "PROXYUSERNAME" ) >= 0 )
                {
                    if ( proxyHost == null )
                    {
                        line = "//PROXYUSERNAME=";
                    }
                    else
                    {
                        line = "PROXYUSERNAME=" + userName;
                    }
                }
                else if ( line.indexOf( "PROXYPASSWORD" ) >= 0 )
                {
                    if ( proxyHost == null )
                    {
                        line = "//PROXYPASSWORD=";
                    }
                    else
                    {
                        line = "PROXYPASSWORD=" + password;
                    }
                }

                // Unlike the other rewrites, no section header is needed here; every matching line
                // in the whole file is replaced.
                sb.append( line ).append( "\n" );
            }
            dis.close();

            FileOutputStream fos = new FileOutputStream( httpfetchCfg );
            fos.write( sb.toString().getBytes() );
            fos.flush();
            fos.close();
        }
        catch ( Exception e )
        {
            Log.log( e );
        }
    }


    /**
     * Reading standard output until end of stream makes this call wait until the script closes its
     * output, and keeps the child from blocking on a full output pipe.
     */
    private void runBatch( String command )
    {
        try
        {
            // exec with a single string splits the command at whitespace, so a script directory
            // containing spaces would be broken into separate arguments.
            Process p = Runtime.getRuntime().exec( command );
            DataPump.drain( p.getErrorStream() );
            InputStreamReader isr = new InputStreamReader( p.getInputStream() );

            StringBuffer commandOutput = new StringBuffer();
            try
            {
                int read;
                while ( ( read = isr.read() ) != -1 )
                {
                    commandOutput.append( (char) read );
                }
            }
            catch ( Exception e )
            {
                Log.log( e );
            }
            isr.close();
            // The process is destroyed once its output ends, so a script that closes its output
            // but keeps running is stopped at that point.
            p.destroy();
        }
        catch ( Exception e )
        {
            Log.log( e );
        }
    }

    /**
     * Created once by the static field initializer, so it can receive events before any
     * AutonomySpider is constructed.
     */
    private static class ListenerHelper
        implements PortalEventListener
    {

        ListenerHelper()
        {
            EventBroker eb = EventBroker.getInstance();
            eb.addListener( this );
        }


        /**
         * The server check parses search.engine.portal from Global on every event before the event
         * type is tested, so a missing or non-numeric value makes parseInt throw out of notify.
         */
        public void notify( PortalEvent portalEvent )
        {
            // Only the server configured as the search engine portal rewrites the spider proxy settings
            if ( Local.getServer().getServerKey() == Integer.parseInt(
                Global.getInstance().get( "search.engine.portal" ) )
                && portalEvent.getType() == PortalEvent.TYPE_UPDATE_PROXY )
            {
                AutonomySpider.updateSpiderProxy();
            }
        }
    }
}
