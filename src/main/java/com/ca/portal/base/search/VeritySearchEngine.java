/*
 * Runs portal search against an external full-text engine: index changes go through a queue, and
 * searches are sent as form-encoded parameter strings. The query comes either from a raw query
 * parameter or from the advanced search form, which getAdvancedSearchScreen writes and
 * generateQueryFromRequest turns into the engine's query syntax. searchXML and search then add an
 * access filter for non-admin users, paging, sorting and locale settings before passing the string
 * to ProxyCommand.performSearch. performSearch runs the engine's CGI program as a child process
 * with a POST-style environment and returns its output, and clear rebuilds an empty collection
 * with another program. setLocale rewrites the engine's ini file, and for Japan also its
 * properties, so later searches and rebuilds use the new settings.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Verity;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.ProcessTerminator;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.io.FileUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends ScheduleHelper, whose setSchedule the constructor calls on the search-engine server;
 * notified is the scheduled callback and runs optimize.
 */
public class VeritySearchEngine extends ScheduleHelper implements SearchEngine
  {
    private static final boolean DEBUG = false;
    /**
     * Filled only on the search-engine server, from the properties file read in the constructor;
     * the only key read from it here picks the result template.
     */
    private Properties verityProperties = new Properties();
    /**
     * Result template sent by searchXML; the constructor replaces it when the properties file
     * defines xml.search.template. search ignores this field and uses its own RT request parameter
     * instead.
     */
    private String resultTemplate = "xml.rlt";
    /**
     * Key in the properties file whose value, when present, replaces the default result template.
     */
    private static final String XML_SEARCH_TEMPLATE = "xml.search.template";
    /**
     * System property giving the directory of the properties file; it is joined to the file name
     * with no separator.
     */
    private static final String PORTAL_PROP_DIR = "portal.prop.dir";
    private static final String VERITY_PROPERTIES = "verity.properties";

    /**
     * searchXML compares the query to this case-insensitively and sends an empty query when they
     * match.
     */
    private static String _LISTALL = "_ListAll";
    /**
     * Page size that search uses on a first query when the form sends no ResultCount; it matches
     * the option pre-selected on the advanced search screen.
     */
    private static String defaultResultCount = "20";
    /**
     * Static, so every instance shares one value; searchXML and search each overwrite it from the
     * properties just before they read it to build the Locale parameter.
     */
    private static String searchEngineLocaleCode;

                                       //instance of queue for adding items to the
                                       //search index
    private VerityQueue queue = null;
    /**
     * Default wait time given to ProcessTerminator for each child process. At class load it is
     * replaced by max.query.waittime when that property parses as an integer; otherwise the
     * exception is swallowed and 20000 stays.
     */
    private static int PROCESS_WAITTIME = 20000;
    static
      {
        try
          {
            PROCESS_WAITTIME =
              Integer.parseInt(
              Verity.getInstance().get("max.query.waittime"));
          }
        catch (Exception ignore)
          {
          }
      }
                                       //Implement SearchEngine
                                       //Init the queue for keeping the search index
                                       //up to date.  Unless this instance of the
                                       //Search Engine is not running on the portal.
                                       //Then don't.
    public VeritySearchEngine()
      {
        // Only the server whose key equals the numeric search.engine.portal setting gets a queue
        // built with true, a maintenance schedule and the properties file; every other server gets
        // a queue built with false. A missing or non-numeric setting throws NumberFormatException
        // out of the constructor.
        if( Local.getServer().getServerKey() ==
          Integer.parseInt(
          Global.getInstance().get("search.engine.portal")))
          {
            queue = new VerityQueue( true );
            // The interval comes from search.engine.maintenance.interval, and the current time
            // plus 600000 ms (10 * 60 * 1000) is passed to setSchedule as the third argument.
            long now = System.currentTimeMillis();
            long tenMinutes = 10 * 60 * 1000;
                                       //Set up maintenance
            setSchedule( Integer.parseInt(Global.getInstance().get(
              "search.engine.maintenance.interval")), true, now +
              tenMinutes);
                                       //get properties for search
            try
              {
                // Directory and file name are concatenated directly, so portal.prop.dir must end
                // with a path separator for the file to be found.
                String path = new StringBuffer().append(System.getProperty(
                    PORTAL_PROP_DIR)).append(VERITY_PROPERTIES).toString();
                // Any failure to open or read the file is ignored, leaving the properties empty
                // and the result template at its default.
                verityProperties.load(new FileInputStream( path ));
              }
            catch (Exception ignore)
              {
              }
                                       //check for user-defined result template
            if(verityProperties.getProperty(XML_SEARCH_TEMPLATE) != null)
              {
                resultTemplate = verityProperties.getProperty(XML_SEARCH_TEMPLATE);
              }
          }
        else
          {
            // The queue is created on every server, so insert, remove, search and performSearch
            // can use it wherever this engine runs.
            queue = new VerityQueue( false );
          }
      }
                                       //Implement SearchEngine
                                       //Inserts searchable fields into an XML document
                                       //and adds it to the search index.
    public void insert(SearchObject sObject, boolean isNew)
      {
        // Only hands the object to the queue; search and performSearch flush the queue before they
        // query.
        queue.insert( sObject, isNew );
      }
                                       //Implement SearchEngine
                                       //Delete an XML document from the search index.
    public void remove(String uid)
      {
        // Goes through the same queue as insert, with no check on the uid here.
        queue.remove(uid);
      }
                                       //Implement SearchEngine
                                       //Get the advanced search screen to present to
                                       //user.
    public void getAdvancedSearchScreen(HttpServletRequest request,
     HttpServletResponse response,
     PortalSession session,
     StringBuffer toUser)
      {
        // Writes the advanced search form into toUser between SearchModule.preamble and postamble.
        // The input names written here are the request parameters read later: OFINTEREST,
        // OBJECTTYPE, OWNERNAME, GROUPNAME, the CREATE_ and MODIFIED_ fields and MODIFIER by
        // generateQueryFromRequest, and ResultCount by search.
        Translator translator = null;
        Template template =  null;

        // Failures getting the translator or the Template request attribute are swallowed, and the
        // preamble is called with whatever was obtained.
        try
          {
            translator = session.getTranslator();
            template = (Template)request.getAttribute("Template");
          }
        catch (Exception ignore) {}
        SearchModule.preamble(toUser, translator, template);

        // Whatever is typed into OFINTEREST is copied into the query unchanged, so engine
        // operators typed here reach the engine as they are.
        toUser.append("<p>\n")
          .append("<font size=+2 class=title>")
          .append(translator.translate("Search For:"))
          .append("</font>\n")
          .append("<table cellspacing=0 cellpadding=4 border=0 bgcolor=#eeeeee CLASS=lightwash>\n")
          .append("<tr><td><b>")
          .append(translator.translate("Query String:"))
          .append("</b><br>&nbsp;</td><td><input type=Text ")
          .append("name=OFINTEREST size=\"35\">")
          .append("<br><FONT SIZE=-1 CLASS=subscript>")
          .append(translator.translate("Enter key words or phrases, separated by commas."))
          .append("</font></td></tr>\n");
        // Both object-type checkboxes share the name OBJECTTYPE and start checked;
        // generateQueryFromRequest splits that parameter on commas and ORs one ObType clause per
        // value.
        toUser.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        //choose object type to search for
        toUser.append("<tr valign=\"TOP\"><td><b>")
              .append(translator.translate("Object Type:"))
              .append("</b></td><td>")
              .append("<INPUT TYPE=CHECKBOX NAME=OBJECTTYPE VALUE=")
              .append(ObjectRec.TYPE_DOCUMENT)
              .append(" CHECKED> ")
              .append(translator.translate("Documents"))
              .append("<BR><INPUT TYPE=CHECKBOX NAME=OBJECTTYPE VALUE=")
              .append(ObjectRec.TYPE_FOLDER)
              .append(" CHECKED> ")
              .append(translator.translate("Folders"))
              .append("</td></tr>\n");
        toUser.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        //owner name search
        toUser.append("<tr valign=\"TOP\"><td width=150><b>")
          .append(translator.translate("Owner Name:"))
          .append("</b></td><td><input type=\"Text\" name=OWNERNAME ")
          .append("size=\"35\"></td></tr>\n");
        //group name search
        toUser.append("<tr valign=\"TOP\"><td><b>")
          .append(translator.translate("Group Name:"))
          .append("</b></td><td><input type=\"Text\" name=GROUPNAME ")
          .append("size=\"35\"></td></tr>\n");
        //date created search
        toUser.append("<tr bgcolor=#ffffff><td colspan=2>&nbsp;</td></tr>")
          .append("<tr valign=\"TOP\"><td><b>")
          .append(translator.translate("Create Date:"))
          .append("</b></td><td><FONT SIZE=-1 CLASS=subscript>")
          .append(translator.translate("(Dates = Month / Day / Year)"))
          .append("</FONT></td></tr>\n");
        // CREATE_OPT 0 adds no create-date clause, 1 uses the CREATE_FROM and CREATE_TO range, and
        // 2 uses the single CREATE_BAFT date with the operator chosen in the select below.
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=CREATE_OPT value=0 CHECKED>")
          .append("</td><td><u><b>")
          .append(translator.translate("All"))
          .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=CREATE_OPT value=1>")
          .append("</td><td><u><b>")
          .append(translator.translate("Date Range"))
          .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
          .append(translator.translate("From:")).append("\n");
        // The prefix passed to SearchUtil.date is the one parseDate reads back with the _MONTH,
        // _DAY and _YEAR suffixes.
        SearchUtil.date(toUser, "CREATE_FROM", translator);
        toUser.append("&nbsp;&nbsp;")
          .append(translator.translate("FROM_TO", "To:")).append("\n");
        SearchUtil.date(toUser, "CREATE_TO", translator);
        toUser.append("</td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=CREATE_OPT value=2>")
          .append("</td><td><u><b>")
          .append(translator.translate("Single Date"))
          .append("</b></u></td></tr>\n");
        // The select shares the name CREATE_BAFT with the date prefix: its value is the comparison
        // operator itself, >= or <=, while parseDate reads the date from the suffixed fields.
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
          .append("<SELECT NAME=\"CREATE_BAFT\">\n")
          .append("<OPTION VALUE=\">=\">")
          .append(translator.translate("After"))
          .append("<OPTION VALUE=\"<=\">")
          .append(translator.translate("Before"))
          .append("\n</SELECT>\n");
        SearchUtil.date(toUser, "CREATE_BAFT", translator);
        toUser.append("</td></tr>\n");
        //last modified search
        toUser.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n")
          .append("<tr valign=\"TOP\"><td><b>")
          .append(translator.translate("Last Modified:"))
          .append("</b></td><td><FONT SIZE=-1 CLASS=subscript>")
          .append(translator.translate("(Dates = Month / Day / Year)"))
          .append("</FONT></td></tr>\n");
        // MODIFIED_OPT uses the same 0, 1, 2 scheme as CREATE_OPT but filters on LastModDate.
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=MODIFIED_OPT value=0 CHECKED>")
          .append("</td><td><u><b>")
          .append(translator.translate("All"))
          .append("</b></u></td></tr>\n");

        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=MODIFIED_OPT value=1>")
          .append("</td><td><u><b>")
          .append(translator.translate("Date Range"))
          .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
          .append(translator.translate("From:"))
          .append("\n");
        SearchUtil.date(toUser, "MODIFIED_FROM", translator);
        toUser.append("&nbsp;&nbsp;")
          .append(translator.translate("FROM_TO", "To:"))
          .append("\n");
        SearchUtil.date(toUser, "MODIFIED_TO", translator);
        toUser.append("</td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
          .append("<input type=\"Radio\" name=MODIFIED_OPT value=2>")
          .append("</td><td><u><b>")
          .append(translator.translate("Single Date"))
          .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
          .append("<SELECT NAME=\"MODIFIED_BAFT\">\n")
          .append("<OPTION VALUE=\">=\">")
          .append(translator.translate("After"))
          .append("<OPTION VALUE=\"<=\">")
          .append(translator.translate("Before"))
          .append("\n</SELECT>\n");
        SearchUtil.date(toUser, "MODIFIED_BAFT", translator);
        toUser.append("</td></tr>\n");

        // MODIFIER takes a user name, which is turned into a user key on the server and dropped
        // when no key is found. The ResultCount choices set the first-page size in search, with 20
        // pre-selected like defaultResultCount.
        toUser.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n")
          .append("<tr valign=\"TOP\"><td><b>")
          .append(translator.translate("Last Modified By:"))
          .append("</b></td><td>")
          .append("<input type=\"Text\" name=MODIFIER ")
          .append("size=\"35\"></td></tr>\n")
          .append("<tr bgcolor=#ffffff><td COLSPAN=2>&nbsp;</td></tr>\n")
          .append("<tr valign=\"TOP\"><td><b>")
          .append(translator.translate("Results per page:"))
          .append("</b></td><td>")
          .append("<SELECT NAME=\"ResultCount\">\n")
          .append("<OPTION>10\n")
          .append("<OPTION SELECTED>20\n")
          .append("<OPTION>30\n")
          .append("<OPTION>40\n")
          .append("<OPTION>50\n")
          .append("</SELECT>\n &nbsp;&nbsp;&nbsp;<INPUT TYPE=SUBMIT VALUE=\"")
          .append(translator.translate("Search"))
          .append("\"></td></tr>\n")
          .append("</table></FORM>\n");

        SearchModule.postamble(toUser, template);
      }

                                       //Return a parameter value from the httpservletrequest,
                                       //will return a non-null value - it may return an
                                       //empty string.
    private String safeGet(HttpServletRequest request, String name)
      {
        // Never returns null: a missing parameter becomes the empty string and a present one is
        // trimmed, so callers can test length() alone.
        String value = Misc.getParameter( request, name );
        if ( value == null ) value = "";
        else value = value.trim();
        return value;
      }

                                       //Return a parameter value from the httpservletrequest,
                                       //and add the parameter to a hashmap.
                                       //If the hashmap is null the parameter will not be
                                       //added.
    private String getAndSetParameter(HttpServletRequest request, String name,
                                      HashMap params)
      {
        // Returns the same trimmed value as safeGet and, when params is non-null, also records it
        // under the parameter name.
        String value = safeGet( request, name );
        if (params != null) params.put(name, value);
        return value;
      }

                                       //Generates the URL-encoded query string for a
                                       //user's search request.
    public String generateQueryString( HttpServletRequest request )
      {
        // Picks the query in this order: the raw query parameter, which is not trimmed, then the
        // trimmed Query parameter, then a query built from the search form when both are empty.
        // For example, with query absent and Query set to "  cats ", the result is cats.
        String queryString = Misc.getParameter( request, "query" );

        if ( queryString == null )
          {
            queryString = safeGet( request, "Query" );
          }

        // A present but empty query parameter also falls through to the form, because only the
        // length is tested.
        if ( queryString == null || queryString.length() == 0 )
          queryString = generateQueryFromRequest( request );

        // A null or empty query is returned as it is, without encoding.
        if ( queryString == null || queryString.length() <= 0 ) return queryString;
        // The one-argument URLEncoder.encode uses the platform default charset, so spaces become +
        // and angle brackets become %3C and %3E. If encoding throws, the exception is logged and
        // the unencoded text is returned.
        try
          {
                                       //URI encode
            queryString = URLEncoder.encode( queryString );
          }
        catch ( Exception e ) { Log.log(e); }
        return queryString;
      }

    /**
     * Splits value on commas and compares each token exactly, with no trimming:
     * containsToken("1,2", "2") is true, but containsToken("1, 2", "2") is false because the
     * second token is " 2".
     */
    private static boolean containsToken(String value, String token)
      {
                                       //Extract all tokens in property list
        StringTokenizer work = new StringTokenizer(value, ",");

        while (work.hasMoreTokens())
          {
            String token1 = work.nextToken();
            if (token1.equals(token)) return true;
          }

        return false;
      }

                                       //read parameters from search page and
                                       //generate query string for VDK Query
    private String generateQueryFromRequest(HttpServletRequest request)
      {
        // Appends clauses in a fixed order: keywords, group keys, object types, a days-since
        // filter, owner, group names, create dates, modified dates, modifier, then excluded words.
        // Every clause after existing text is joined with <AND>, except group keys, which are ORed
        // with what came before inside parentheses. When no field is filled in, the result is the
        // empty string.
        HashMap params = new HashMap();

        StringBuffer queryString = new StringBuffer();

        String value;

        // Set once the group loop has wrapped the text built so far in an opening parenthesis; the
        // matching closing parenthesis is added after the loop and the flag is reset.
        boolean opened = false;        //turn true when an open parenthesis is used

        String ofInterest = getAndSetParameter(request, "OFINTEREST", params);

        String locale = this.locale.toString();
        // Keywords go in first and as typed, with no operator before them.
        if( ofInterest.length() > 0 )
          {
            queryString.append( ofInterest );
          }

        //criteria by group keyword
        value = getAndSetParameter( request, "GROUP", params );
        // Each numeric GROUP token adds a GroupKeys <Contains> clause; non-numeric tokens are
        // logged and skipped. When text already exists, the first such clause wraps it in an
        // opening parenthesis and each clause is preceded by <OR>. With OFINTEREST cats and GROUP
        // 5,7 the result is (cats <OR> GroupKeys <Contains> 5  <OR> GroupKeys <Contains> 7 ),
        // while GROUP 5 alone with no keywords adds no parentheses.
        if( value.length() > 0 )
          {
            StringTokenizer work = new StringTokenizer(value, ",");
            while(work.hasMoreTokens())
              {
                String token = work.nextToken();
                long groupKey = -1;
                try
                  {
                    groupKey = Long.parseLong(token);
                  }
                catch (NumberFormatException badToken)
                  {
                    Log.log(badToken);
                    continue;
                  }
                if(queryString.length() > 0)
                  {
                    if( !opened )
                      {
                        queryString = new StringBuffer( "(" ).append( queryString );
                        opened = true;
                      }
                    queryString.append( " <OR>");
                  }
                queryString.append( new StringBuffer()
                  .append( " GroupKeys <Contains> " )
                  .append( groupKey )
                  .append( " " ).toString() );
              }
          }
        if( opened )
          {
            queryString.append(")");
            opened = false;
          }

        //object type select
        String objectType = getAndSetParameter(request, "OBJECTTYPE", params);
        // Object types are added only when the comma-separated list has one to four entries; five
        // or more add nothing. For OBJECTTYPE x,y the clause is (ObType=x <OR> ObType=y), preceded
        // by <AND> when text already exists.
        if (objectType.length() > 0)
          {
            StringTokenizer tok = new StringTokenizer(objectType, ",");
            if (tok.countTokens() > 0 && tok.countTokens() < 5)
              {
                if (queryString.length() > 0)
                  {
                    queryString.append(" <AND>");
                  }
                queryString.append(" (");
                while(tok.hasMoreTokens())
                  {
                    queryString.append(new StringBuffer().append("ObType=")
                                      .append(tok.nextToken()).toString());
                    if (tok.hasMoreTokens())
                      {
                        queryString.append(" <OR> ");
                      }
                  }
                queryString.append(")");
              }
          }

        //'since xxx days ago' select and radio button options
        int days = 0;
        // SINCE is a day count; a non-numeric value becomes SearchDefs.DEFAULT_MAX_DAYS, and the
        // filter is added only when the count is below SearchDefs.EPOCH_MAX_DAYS. DEF_NEW picks
        // the fields: both gives CreateDate >= t <OR> LastModDate >= t, pub gives only CreateDate
        // and mod gives only LastModDate.
        String since = getAndSetParameter( request, "SINCE", params );
        value = getAndSetParameter( request, "DEF_NEW", params );
        if( since.length() > 0 )
          {
            try
              {
                days = Integer.parseInt( since );
              }
            catch (NumberFormatException e)
              {
                days = SearchDefs.DEFAULT_MAX_DAYS;
              }
            if( days < SearchDefs.EPOCH_MAX_DAYS )
              {
                boolean pub = false;
                boolean mod = false;
                if( value.equals( "both" ) )
                  {
                    pub = true;
                    mod = true;
                  }
                else if( value.equals( "pub" ) )
                  {
                    pub = true;
                  }
                else if( value.equals( "mod" ) )
                  {
                    mod = true;
                  }
                // The bound is the current time moved back by the day count, in whole seconds
                // since the epoch, the unit every date clause in this method uses. For SINCE 7 it
                // is about 604800 seconds before now, since the calendar subtracts days in local
                // time.
                Calendar cal = new GregorianCalendar();
                cal.add( Calendar.DATE, 0 - days );
                int lowerBound = (int)(cal.getTime().getTime() / 1000L );
                if( queryString.length() > 0 )
                  {
                    queryString.append( " <AND>" );
                  }
                queryString.append( " (" );
                if( pub )
                  {
                    queryString.append( new StringBuffer().
                      append( "CreateDate >= " ).
                      append( lowerBound ).toString() );
                  }
                if( mod )
                  {
                    if( pub )
                      {
                        queryString.append( " <OR> " );
                      }
                    queryString.append( new StringBuffer().
                      append( "LastModDate >= " ).
                      append( lowerBound ).toString() );
                  }
                queryString.append( ")" );
              }
          }

        //owner name search
        String owner = getAndSetParameter( request, "OWNERNAME", params );
        // The owner name is inserted as typed after Owner = and joined with <AND> when text
        // already exists.
        if( owner.length() > 0 )
          {
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().
              append( "Owner = " ).
              append( owner ).toString() );
          }
        //group name search
        String group = getAndSetParameter( request, "GROUPNAME", params );
        // Group names are rewritten by searchableGroupName before use; an empty GROUPNAME yields
        // an empty string and adds no clause.
        String searchableGroup = searchableGroupName( group );
        if( searchableGroup.length() > 0 )
          {
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().append( " Groups <Contains> " )
                                .append( searchableGroup ).toString() );
          }
        //create date select
        String create_opt = getAndSetParameter( request, "CREATE_OPT", params );
        if( create_opt.equals( "1" ) )
          {
            //create date range
            int create_from_date = parseDate( request, "CREATE_FROM" );
            // A range adds two CreateDate bounds. parseDate returns local midnight of the chosen
            // day in seconds, and 86400 (60 * 60 * 24) is added to the upper bound so the whole To
            // day is included: a To date at second D gives CreateDate <= D + 86400.
            int create_to_date = parseDate( request, "CREATE_TO" ) + 60 * 60 * 24;
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().
              append( "CreateDate >= " ).
              append( create_from_date ).toString() );

            queryString.append( " <AND> " );

            queryString.append( new StringBuffer().
              append( "CreateDate <= " ).
              append( create_to_date ).toString() );

          }

        if( create_opt.equals( "2" ) )
          {
            //create date after or before
            int create_baft_date = parseDate( request, "CREATE_BAFT" );
            // For a single date the operator comes straight from the CREATE_BAFT select. Before
            // (<=) moves the bound to the next midnight by adding 86400 so the chosen day itself
            // matches; After (>=) keeps midnight of that day, giving CreateDate >= D.
            String create_baft = getAndSetParameter( request, "CREATE_BAFT", params );
            if( create_baft.startsWith( "<" ) )
              {
                create_baft_date += 60 * 60 * 24;
              }
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().
              append( "CreateDate " ).
              append( create_baft ).
              append( " " ).
              append( create_baft_date ).toString() );
          }

        //modified date select
        String modified_opt = getAndSetParameter( request, "MODIFIED_OPT", params );
        if( modified_opt.equals( "1" ) )
          {
            //modified date range
            int modified_from_date = parseDate( request, "MODIFIED_FROM" );
            // Same range rule as for create dates, with the To bound moved to the next midnight,
            // applied to LastModDate.
            int modified_to_date = parseDate( request, "MODIFIED_TO" ) + 60 * 60 * 24;
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().
              append( "LastModDate >= " ).
              append( modified_from_date ).toString() );

            queryString.append( " <AND> " );

            queryString.append( new StringBuffer().
              append( "LastModDate <= " ).
              append( modified_to_date ).toString() );
          }

        if( modified_opt.equals( "2" ) )
          {
            //modified date after or before
            int modified_baft_date = parseDate( request, "MODIFIED_BAFT" );
            // Same single-date rule as for create dates, applied to LastModDate.
            String modified_baft = getAndSetParameter( request, "MODIFIED_BAFT", params );
            if( modified_baft.startsWith( "<" ) ) // Checks to see if modified date is before
              {
                modified_baft_date += 60 * 60 * 24;
              }
            if( queryString.length() > 0 )
              {
                queryString.append( " <AND> " );
              }
            queryString.append( new StringBuffer().
              append( "LastModDate " ).
              append( modified_baft ).
              append( " " ).
              append( modified_baft_date ).toString() );
          }

        //Last modified by search
        String modifier = getAndSetParameter( request, "MODIFIER", params);
        if( modifier.length() > 0 )
          {
            long modifierKey = -1;
            try
              {
                // The modifier name is resolved with UserDbAdapter.getUserKey; a PortalException
                // leaves the key at -1, and only a key of zero or more adds LastModBy = key.
                modifierKey = UserDbAdapter.getUserKey( modifier );
              }
            catch( PortalException pe ) {}
            if( modifierKey >= 0 )
              {
                if( queryString.length() > 0 )
                  {
                    queryString.append( " <AND> " );
                  }
                queryString.append( new StringBuffer().
                  append( "LastModBy = " ).
                  append( modifierKey ).toString() );
              }
          }

        // Exclude the NOT words by adding each one after <NOT>
        value = getAndSetParameter( request, "NOTOFINTEREST", params );
        // Each comma-separated NOTOFINTEREST word adds <NOT> word, preceded by <AND> when text
        // already exists. With an empty query and value a,b the result is " <NOT> a <AND> <NOT>
        // b". Tokens are not trimmed.
        if( value.length() > 0 )
          {
            StringTokenizer tok = new StringTokenizer( value, "," );
            while( tok.hasMoreTokens() )
              {
                                       // Adds 'AND' if query records exist
                if( queryString.length() > 0 )
                  {
                    queryString.append(" <AND>");
                  }
                queryString.append(" <NOT> ").append(tok.nextToken());
              }
          }
        return queryString.toString();
      }

    /**
     * Splits the comma list and, for each name whose first space is after position 0, replaces
     * every space with 000, then rejoins the names with commas. Sales Team,HR becomes
     * Sales000Team,HR, and an empty input gives an empty string.
     */
    private String searchableGroupName(String groups)
      {
                                       // replace space character with "000" string
        StringBuffer searchGroupName = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(groups, ",");
        String[] groupArray = StringUtility.tokenStringArray(tokenizer);

        for (int i = 0; i < groupArray.length; i++)
          {
            String name = groupArray[i];
            if (name.indexOf(' ') > 0)
              {
                //replace space with "000"
                name = StringUtility.replaceAll(name, " ", "000");
              }
            searchGroupName.append(name);

            if (i < groupArray.length - 1)
              {
                                       // separate the group names with commas
                searchGroupName.append(",");
              }

          }
        return searchGroupName.toString();
      }

                                       //Implement SearchEngine
                                       //Search the search index for matching XML
                                       //documents and return the document(s)'s
                                       //UID's in XML format
    public String searchXML(User user,
                            PortalSession session,
                            String refId,
                            String queryString,
                            String resultStart,
                            String resultCount,
                            String sortField,
                            String sortOrder)
      {
                                       //Return everything
        if (_LISTALL.equalsIgnoreCase(queryString))
          {
            // Takes an already built query and returns the engine's XML result. _ListAll in any
            // letter case becomes an empty query, a null sort field becomes Score and a null query
            // becomes empty before the parameter string is assembled.
            queryString = "";
          }
        if (sortField == null)
          {
            sortField = "Score";
          }

                                       //VDK doesn't like queryString==null
        if (queryString == null)
           queryString = "";

        if( GlobalData.debugMod(16) )
        {
        Log.log( new StringBuffer().
          append( "queryString=" ).
          append( queryString ).
          toString() );
        }
                                       //URI encode
        String encodedQueryText = getEncodedQueryText(queryString, session);

        // The engine parameters form a form-encoded string; values taken from the caller are
        // URL-encoded, while numeric keys, the locale code from the properties and the template
        // names are appended as they are.
        StringBuffer builtURL = new StringBuffer();
        builtURL.append("Action=FILTERSEARCH");
                                       //Me = user's object key
        builtURL.append(new StringBuffer().append("&Me=").
                                       append(user.getObjectKey()).toString());
                                       //QueryText = query string
        builtURL.append("&QueryText=")
                .append(encodedQueryText);

                                       //test for locale
        String encoding = EncodingManager.getEncodingFromLocale(this.locale);
        // The locale code is looked up under <encoding>.option, with the encoding taken from this
        // engine's locale; when that is empty the session locale string is sent URL-encoded
        // instead. search uses locale.code for the same parameter.
        searchEngineLocaleCode = Verity.getInstance().get( new StringBuffer().append(encoding).
                                                           append(".option").toString() );
        if ((null == searchEngineLocaleCode) || (searchEngineLocaleCode.length() < 1))
          {
            //Locale = lang=en channel=en_US
            builtURL.append(new StringBuffer().append("&Locale=").
                                               append(URLEncoder.encode(session.getLocaleStr())).toString());
          }
        else
          {
            //Locale = lang=en channel=en_US
            builtURL.append(new StringBuffer().append("&Locale=").
                                               append(searchEngineLocaleCode).toString());
          }

        boolean isAdmin = user.isAdmin();
                                       //SourceQueryText = query to limit results to where user has access
        StringBuffer sourceQueryText = null;
        // Admins get no SourceQueryText, so their results are not narrowed. For user key 42 in
        // groups 5 and 7 the filter is ((Priv=1)<OR>(Priv=3<AND>OwnerKey=42)<OR>((Priv=2)<AND>(
        // GroupKeys <Contains> 5 <OR> GroupKeys <Contains> 7 ))); a user with no groups gets only
        // the first two cases.
        if (!isAdmin)
          {
            if (user.getGroups().size() > 0)
              {
                                       //object is public/creator/group
                sourceQueryText = new StringBuffer("((Priv=")
                  .append(1)
                  .append(")")
                                       //object belongs to me
                  .append("<OR>")
                  .append("(Priv=")
                  .append(3)
                  .append("<AND>OwnerKey=")
                  .append(user.getObjectKey())
                  .append(")")
                                       //object is private to my group
                  .append("<OR>")
                  .append("((Priv=")
                  .append(2)
                  .append(")<AND>(");

                                       //loop through the groups of which this user is
                                       //a member
                List groups = user.getGroups();
                Iterator i = groups.iterator();
                while (i.hasNext())
                  {
                    // Each group is the parent key of a relationship record, so every element of
                    // the user's group list must be a RelationshipRec or the cast fails.
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    sourceQueryText.append(" GroupKeys <Contains> ")
                      .append(
                      new StringBuffer().append(relRec.getParentKey())
                      .append(" ").toString());
                    if (i.hasNext())
                      {
                        sourceQueryText.append("<OR>");
                      }
                  }

                sourceQueryText.append(")))");
              }
            else
              {
                sourceQueryText = new StringBuffer("((Priv=")
                  .append(1)
                  .append(")")
                                       //object belongs to me
                  .append("<OR>")
                  .append("(Priv=")
                  .append(3)
                  .append("<AND>OwnerKey=")
                  .append(user.getObjectKey())
                  .append("))");
              }

            builtURL.append(new StringBuffer().append("&SourceQueryText=")
                                              .append(URLEncoder.encode(sourceQueryText.toString())).toString());
          }
        // Paging and sort order go through encodeParameter, which passes null through unencoded;
        // sortField is never null here because of the default set above.
        builtURL.append("&ResultStart=")
          .append(encodeParameter(resultStart))
          .append("&ResultCount=")
          .append(encodeParameter(resultCount))
          .append("&SortOrder=")
          .append(encodeParameter(sortOrder))
          .append("&SortField=")
          .append(URLEncoder.encode(sortField))
          .append("&ResultTemplate=")
          .append(resultTemplate)
          .append("&ErrorTemplate=xmlErr.hts")
          .append("&RefId=")
          .append(encodeParameter(refId));

        if (GlobalData.debugModLevel( 16, 1 ))
          {
            Log.log(builtURL);
          }
        // ProxyCommand.performSearch receives the finished parameter string and returns the raw
        // result text.
        String result = ProxyCommand.performSearch(builtURL.toString());

        if ( GlobalData.debugModLevel( 16, 3 ) )
          {
            Log.log( result );
          }

        // Every <!--NEWLINE--> in the result is turned into a newline before Emacro.parse expands
        // the text for the session.
        String niceResult = StringUtil.replaceAll( result, "<!--NEWLINE-->", "\n" );


        return Emacro.parse( niceResult, session);
      }


                                       //Implement SearchEngine
                                       //Search the search index for matching XML
                                       //documents and output them as HTML.
    public void search(HttpServletRequest request,
                       HttpServletResponse response,
                       User user,
                       PortalSession session,
                       StringBuffer toUser,
                       Translator translator)
             throws PortalException
      {
                                       //fetch any parameters from the search engine
                                       //request.
        String[] params = ServletRequestUtility.getURIParameters(request);
        // Runs a search and writes the result straight to the response. The second URI parameter
        // is the action, and only continue is treated specially, for paging and re-sorting an
        // earlier result. A null result from ProxyCommand.performSearch raises a PortalException
        // instead of writing output.
        String action = null;
        if (params.length > 1)
          {
            action = params[1];        //query action
          }
        // The queue is flushed on every call, whatever the action, before the query is built.
        queue.flush();
        if (action != null)
          {
            action = action.trim();
          }
        Template template =  null;
        // Only a failing cast or lookup of the Template attribute becomes a PortalException; the
        // template is used later for the PATHBG and TOOLBARBG colors.
        try
          {
            template = (Template)request.getAttribute("Template");
          }
        catch (Exception e)
          {
            throw new PortalException(translator.translate("Template not found."));
          }

                                       //The query string: taken from the "query" or
                                       //"Query" parameter, or built from the search form
        String queryString = Misc.getParameter( request, "query" );

        // Same query selection as generateQueryString, but the text stays unencoded until
        // getEncodedQueryText so the raw text can also feed the Japanese RefineQuery below.
        if ( queryString == null ) queryString = safeGet( request, "Query" );

        if ( queryString == null || queryString.length() == 0 )
          queryString = generateQueryFromRequest( request );

        if( GlobalData.debugMod(16) )
          {
            Log.log( new StringBuffer().
              append( "queryString=" ).
              append( queryString ).
              toString() );
          }

                                       //The result format
        String resultTemplate = safeGet(request, "RT");

        // The RT parameter read just above shadows the resultTemplate field and decides both
        // whether ResultTemplate is sent and how the output is written at the end.
        String encodedQueryText = getEncodedQueryText(queryString, session);

        StringBuffer builtURL = new StringBuffer();
        builtURL.append("Action=FILTERSEARCH");

                                       //Me = user's object key
        builtURL.append(new StringBuffer().append("&Me=")
                                          .append(user.getObjectKey()).toString());

                                       //QueryText = query string
        builtURL.append("&QueryText=").append(encodedQueryText);

                                       //Locale = lang=en channel=en_US
        searchEngineLocaleCode = Verity.getInstance().get( "locale.code" );
        // Here the locale code comes from the locale.code property, which setJapaneseLocale sets
        // to ja; when it is empty the session locale string is sent URL-encoded.
        if ((null == searchEngineLocaleCode) || (searchEngineLocaleCode.length() < 1))
          builtURL.append(new StringBuffer().append("&Locale=").append(URLEncoder.encode(session.getLocaleStr())).toString());
        else
          builtURL.append(new StringBuffer().append("&Locale=").append(searchEngineLocaleCode).toString());

                                       //Query's authority
        boolean isAdmin = user.isAdmin();
                                       //QueryA = query by administrator? (1 or 0)
        builtURL.append("&QueryA=").append(isAdmin ? "1" : "0");

                                       //SourceQueryText = query to limit results to where user has access
        StringBuffer sourceQueryText = null;
        // Same access filter as in searchXML; a non-admin user with key k and no groups gets
        // ((Priv=1)<OR>(Priv=3<AND>OwnerKey=k)).
        if (!isAdmin)
          {
            if (user.getGroups().size() > 0)
              {
                                       //object is public/creator/group
                  sourceQueryText = new StringBuffer("((Priv=")
                    .append(1)
                    .append(")")
                                       //object belongs to me
                    .append("<OR>")
                    .append("(Priv=")
                    .append(3)
                    .append("<AND>OwnerKey=")
                    .append(user.getObjectKey())
                    .append(")")
                                       //object is private to my group
                    .append("<OR>")
                    .append("((Priv=")
                    .append(2)
                    .append(")<AND>(");

                                       //loop through the groups of which this user is
                                       //a member
                  List groups = user.getGroups();
                  Iterator i = groups.iterator();
                      while (i.hasNext())
                    {
                      RelationshipRec relRec = (RelationshipRec) i.next();
                      sourceQueryText.append(" GroupKeys <Contains> ")
                       .append(
                       new StringBuffer().append(relRec.getParentKey())
                       .append(" ").toString());
                             if (i.hasNext())
                              {
                          sourceQueryText.append("<OR>");
                              }
              }

                  sourceQueryText.append(")))");
              }
            else
              {
                  sourceQueryText = new StringBuffer("((Priv=")
                       .append(1)
                   .append(")")
                                       //object belongs to me
                    .append("<OR>")
                    .append("(Priv=")
                    .append(3)
                       .append("<AND>OwnerKey=")
                       .append(user.getObjectKey())
                       .append("))");
              }

            builtURL.append(new StringBuffer().append("&SourceQueryText=")
                                     .append(URLEncoder.encode(sourceQueryText.toString())).toString());


          }

                                       //QueryT = is the user a member of group 3? (1 or 0)
        builtURL.append(new StringBuffer().append("&QueryT=")
                        .append(user.isMemberOf(ObjectRec.TEMPLATE_GROUP_KEY) ? "1" : "0").toString());

                                       //PortalURL = url of this portal
        builtURL.append(new StringBuffer().append("&PortalURL=")
                        .append(URLEncoder.encode(MiscUtils.portalAddress(Local.getServer()))).toString());

                                       //HttpURL = url of server
        builtURL.append(new StringBuffer().append("&HttpURL=")
                        .append(URLEncoder.encode(MiscUtils.httpAddress(Local.getServer()))).toString());

                                       //PathBG
        builtURL.append(new StringBuffer().append("&PATHBG=")
                                   .append(URLEncoder.encode(template.getLookup(Template.PROP_PUB_TAB_COLOR))).toString());

                                       //TOOLBARBG
        builtURL.append(new StringBuffer().append("&TOOLBARBG=")
                                   .append(URLEncoder.encode(template.getLookup(Template.T_TOOLBARBG))).toString());

                                       //DATEHEAD
        builtURL.append(new StringBuffer().append("&DATEHEAD=")
                                   .append(URLEncoder.encode(translator.translate("Date"))).toString());

                                       //NAMEHEAD
        builtURL.append(new StringBuffer().append("&NAMEHEAD=")
                                   .append(URLEncoder.encode(translator.translate("Name"))).toString());

                                       //OPTIONHEAD
        builtURL.append(new StringBuffer().append("&OPTIONHEAD=")
                                   .append(URLEncoder.encode(translator.translate("Options"))).toString());

                                       //SCOREHEAD
        builtURL.append(new StringBuffer().append("&SCOREHEAD=")
                                   .append(URLEncoder.encode(translator.translate("Score"))).toString());

                                       //SESSION
        builtURL.append(new StringBuffer().append("&SESSION=")
                                   .append(URLEncoder.encode(session.getId())).toString());

                                       //PORTALAPPLETCHARSET = charset name for portal locale
        builtURL.append(new StringBuffer().append("&PORTALAPPLETCHARSET=")
          .append(EncodingManager.getCharsetFromLocale(translator.getLocale()))
          .toString());
        // These applet values, like PORTALAPPLETCHARSET above, come from the translator's locale
        // rather than this engine's locale field.
        builtURL.append(new StringBuffer().append("&PORTALAPPLETXMLENCODING=")
          .append(EncodingManager
          .getXMLEncodingFromLocale(translator.getLocale()))
          .toString());
        builtURL.append(new StringBuffer().append("&PORTALAPPLETENCODING=")
          .append(EncodingManager.getEncodingFromLocale(translator.getLocale()))
          .toString());

        // A non-empty locale.charset property is always sent as CHARSET. Otherwise the translator
        // locale's charset is sent only when it is non-null and the locale is not exactly en_US,
        // so en_US searches carry no CHARSET.
        String searchEngineCharset = Verity.getInstance().get( "locale.charset" );
        String charset = EncodingManager.getCharsetFromLocale(translator.getLocale());

                                        //locale.charset is not defined in verity property file
        if((searchEngineCharset == null) || (searchEngineCharset.length() <= 0))
          {
                                       //Check system charset when it's not en_US locale
            if(charset != null && !((translator.getLocale()).toString()).equals("en_US"))
              builtURL.append("&CHARSET=").append(charset);
          }
        else
          {
                                       //locale.charset is defined in verity property file
            builtURL.append(new StringBuffer().append("&CHARSET=").append(searchEngineCharset).toString());
          }

                                       //Hook for Japanese
        if( "ja".equals(Verity.getInstance().get("locale.code")))
          {
            // When locale.code is ja, a converted copy of the raw query is added as RefineQuery;
            // any conversion error just leaves the parameter out.
            try
              {
                String _queryString =
                  JapaneseConverter.urlEncodedIso( queryString );
                builtURL.append( "&RefineQuery=" )
                        .append( URLEncoder.encode( _queryString ) );
              }
            catch( Exception ignore ) {}
          }

                                       // Refine Query code
        String value = safeGet( request, "Refine" );
        // Refine and SaveAs are sent only when non-empty, while Summary is always sent and
        // defaults to show.
        if( value != null && value.length() > 0 )
          {
            builtURL.append( new StringBuffer().append( "&Refine=" ).
              append( URLEncoder.encode( value ) ).toString() );
          }

        value = safeGet( request, "Summary" );
        builtURL.append( "&Summary=" ).
          append( value != null && value.length() > 0 ? URLEncoder.encode( value ) : "show" );

        value = safeGet( request, "SaveAs" );
        if( value != null && value.length() > 0 )
          {
            builtURL.append( "&SaveAs=" ).append( URLEncoder.encode( value ) );
          }

                                       //ResultStart = used to set query start record (1 is default for first result)
                                       //ResultCount = used to set number of results returned
                                       //NSF = New Sort Field
                                       //SO = Sort Order
                                       //SF = Sort Field
                                       //SOR = New Sort Order
        if ("continue".equalsIgnoreCase(action))
          {
            builtURL.append(new StringBuffer().append("&ResultStart=").append(URLEncoder.encode(safeGet(request, "RS"))).toString());
            builtURL.append(new StringBuffer().append("&ResultCount=").append(URLEncoder.encode(safeGet(request, "RC"))).toString());

            // Paging on continue comes from RS and RC. An NSF that differs from SF replaces the
            // sort field and resets the order: Score and CreateDate sort Desc, any other field
            // Asc. Otherwise SOR replaces SO when they differ. SF Name with NSF CreateDate ends
            // with SortOrder=Desc and SortField=CreateDate; NSF and SF both Name with SO Asc and
            // SOR Desc ends with SortOrder=Desc.
            String newSortField = safeGet(request, "NSF");
            String sortField = safeGet(request, "SF");
            String sortOrder = safeGet(request, "SO");
            if ((null != newSortField) && (!newSortField.equals(sortField)))
              {
                sortField = newSortField;
                // always descending for score and create date.
                if ( (sortField.equalsIgnoreCase("Score")) ||
                  (sortField.equalsIgnoreCase("CreateDate")) )
                  {
                    sortOrder = "Desc";
                  }
                else
                  {
                    sortOrder = "Asc";
                  }
              }
            else
              {
                String newSortOrder = safeGet(request, "SOR");
                if ((null != newSortOrder) && (!newSortOrder.equals(sortOrder)))
                  {
                    sortOrder = newSortOrder;
                  }
              }
            // NSF is sent back unchanged alongside the chosen order and field.
            builtURL.append("&NSF=");
            builtURL.append(URLEncoder.encode(newSortField));
            builtURL.append("&SortOrder=");
            builtURL.append(URLEncoder.encode(sortOrder));
            builtURL.append("&SortField=");
            builtURL.append(URLEncoder.encode(sortField));
          }
        else
          {
            // A new search always starts at result 1, ranked by Score descending; the page size is
            // the form's ResultCount, or defaultResultCount when that is empty.
            builtURL.append("&ResultStart=1");
            builtURL.append("&ResultCount=");
            value = safeGet(request, "ResultCount");
            if (value.length() == 0)
              {
                value = defaultResultCount;
              }
            builtURL.append(URLEncoder.encode(value));
            builtURL.append("&SortField=Score");
            builtURL.append("&SortOrder=Desc");
          }

        if (resultTemplate.length() > 0)
          {
            builtURL.append("&ResultTemplate=")
              .append(URLEncoder.encode(resultTemplate));
          }
        if ( GlobalData.debugModLevel( 16,  1) )
          Log.log( builtURL );
        String result = ProxyCommand.performSearch(builtURL.toString());
        if (result != null)
          {
            toUser.append( result );
          }
        else
          {
            throw new PortalException(
              translator.translate("Unable to perform search."));
          }

        if ( GlobalData.debugModLevel( 16,  7) )
          Log.log( toUser );

        // With no RT the parsed text is written through doOutput; with RT set it is sent as
        // text/xml through doContent.
        if( resultTemplate.length() == 0 )
          GlobalData.doOutput( response, Emacro.parse( toUser.toString(), session), session );
        else
          GlobalData.doContent( response, Emacro.parse( toUser.toString(), session ), "text/xml", session );
      }

                                       //URI encode the search engine string
    private String getEncodedQueryText(String text, PortalSession session)
       {
         // The session argument is not used, and the text is encoded with the platform default
         // charset. Both callers pass a non-null query: searchXML replaces null with empty, and
         // search gets its text from the query parameter, safeGet or generateQueryFromRequest.
         return URLEncoder.encode(text);
       }

                                       //URI encode a single parameter value
    private static String encodeParameter(String value)
      {
        // Returns null for a null value instead of encoding it; any other value gets the
        // default-charset encoding.
        return value == null ? null : URLEncoder.encode(value);
      }



    /**
     * Runs the search CGI program from the bin.folder directory with -configpath and the
     * search.ini.file path, sends query as a POST body and returns the program's output without
     * its header. I/O errors are logged, and whatever was read so far is returned, possibly the
     * empty string.
     */
    public String performSearch(String query)
      {
                                       //Flush the search engine queue before performing the search
        queue.flush();

        StringBuffer result = new StringBuffer();

                                       //Get the search engine binary directory
        String searchEngineBinDir = Verity.getInstance().get( "bin.folder" );

                                       //Get the search engine admin directory
        String searchEngineAdminDir = new StringBuffer().
          append( GlobalData.installDir ).
          append( "verity/admin/" ).toString();

                                       //Command line
        ArrayList argLst = new ArrayList();
        // bin.folder is joined to the program name directly, so it must end with a path separator;
        // clear relies on the same rule.
        argLst.add( new StringBuffer().append( searchEngineBinDir ).append( "s97_cgi" ).toString() );
        argLst.add( "-configpath" );

                                       //Read search's ini file location property
        String iniFile = Verity.getInstance().get( "search.ini.file" );
        argLst.add( iniFile );

        String[] argList = makeList( argLst );

                                       //Environment
        ArrayList envLst = new ArrayList();
        // Runtime.exec with an environment array gives the child only these variables.
        // REQUEST_METHOD and CONTENT_LENGTH follow the CGI convention for a POST body, the three
        // library path variables cover the loaders of different Unix systems, and PATH adds the
        // admin directory under the install directory.
        envLst.add( "REQUEST_METHOD=POST" );
        envLst.add( new StringBuffer().append( "CONTENT_LENGTH=" ).append( query.toString().length() ).toString() );
        envLst.add( new StringBuffer().append( "LD_LIBRARY_PATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "LIBPATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "SHLIB_PATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "PATH=" ).append( searchEngineBinDir ).
          append( File.pathSeparator ).
          append( searchEngineAdminDir ).toString() );

        String[] envList = makeList( envLst );

        Process proc = null;
        BufferedOutputStream procOut = null;
        try
          {
            proc = Runtime.getRuntime().exec( argList, envList );

            // The process and PROCESS_WAITTIME go to ProcessTerminator before any data is written
            // or read.
            ProcessTerminator.terminateProcess(proc, PROCESS_WAITTIME);

                                       //write the query to the process, must send prior to
                                       //reading the process' input stream
            procOut = new BufferedOutputStream( proc.getOutputStream() );
            // The query is written with the platform default charset and flushed before the output
            // is read; the stream itself is closed only in the finally block.
            procOut.write( query.toString().getBytes() );
            procOut.flush();

            // A query counts as Japanese when &Locale=ja appears after its first character, which
            // is where search and searchXML place the Locale parameter.
            boolean isJapanese = query.toString().indexOf( "&Locale=ja" ) > 0;
            if( !isJapanese )
              {

                String encoding =
                  EncodingManager.getEncodingFromLocale(this.locale);


                // For other locales the output is read line by line in the encoding of this
                // engine's locale; every line starting with Content-Type: is dropped and each
                // other line, including the blank one after the header, is kept with a newline.
                BufferedReader procIn =
                  new BufferedReader( new InputStreamReader(
                  proc.getInputStream(), encoding ) );
                String line = null;

                while ( null != ( line = procIn.readLine () ) )
                  {
                    if( !line.startsWith("Content-Type:"))
                      {
                        result.append(  line ).append( "\n" );
                      }
                  }
              }
            else
              {
                                       //Detect the encoding of the Japanese
                                       //results and skip the response header
                String theData = JapaneseConverter.getDataAutoDetect(
                  proc.getInputStream() );
                // Japanese output is decoded by JapaneseConverter, and everything up to and
                // including the first blank line is dropped as the response header.
                int endHeader = theData.indexOf( "\n\n" );
                theData = theData.substring( endHeader + "\n\n".length(),
                                             theData.length() );
                result.append( theData );
              }
          }
        catch(IOException e)
          {
            Log.log(e);
          }
        finally
          {
                                       //Close the process's output stream
            if (procOut != null)
              {
                try
                  {
                    procOut.close();
                  }
                catch (IOException ignore)
                  {
                  }
              }
          }

        return result.toString();
      }


    /**
     * Starts as the JVM default locale and changes only through setLocale; it sets the encoding
     * used to read process output and the ini file, the option key in searchXML and the collection
     * that clear rebuilds.
     */
    private Locale locale = Locale.getDefault();

    public Locale getLocale()
      {
        return locale;
      }

    /**
     * Stores the locale, passes it to the queue, then rewrites the engine configuration. Only a
     * locale equal to Locale.JAPAN, which is ja_JP, takes the Japanese path; plain ja and every
     * other locale go through setOtherLocale. Errors on the Japanese path are ignored, those on
     * the other path are logged.
     */
    public void setLocale(Locale newlocale)
      {
        locale = newlocale;
        queue.setLocale(locale);
        String localeString = locale.toString();

        if( locale.equals( Locale.JAPAN ) )
          {
            try
              {
                setJapaneseLocale();
              }
            catch( Exception ignore)
              {
              }
          }
        else
          {
            try
              {
                setOtherLocale(locale);
              }
            catch (Exception e)
              {
                Log.log(e);
              }
          }
      }

                                       //Schedule notification method for optimize
    public void notified()
      {
        // Scheduler callback: logs the time at debug level, then runs optimize.
        if ( GlobalData.debugModLevel( 16,  1) )
          Log.log( new StringBuffer().
          append( "VeritySearchEngine.notified " ).append( new Date() ).toString() );
        optimize();
      }

                                       //Implement Search Engine method for optimize.
    public void optimize()
      {
        // Hands optimization to the queue, doing nothing when no queue exists.
        if (queue != null)
          queue.optimize();
      }

    public String describeScheduledEvent(Locale locale)
      {
        // The description is translated for the locale passed in, not for this engine's locale.
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Optimizes the search engine index");
      }

                                       //Implement
                                       //Example queries for the search preference page
    public String[] exampleQuery(Translator translator)
      {
        // Returns the same three fixed examples whatever translator is given; the operators are
        // written as &lt; and &gt; so a page shows them as literal <AND>, <OR> and <NOT>.
        String[] examples = {"Computer Associates &lt;AND&gt; eBusiness",
                             "Computer Associates &lt;OR&gt; eBusiness",
                             "Computer Associates &lt;AND&gt; &lt;NOT&gt; eBusiness"};
        return examples;
      }

                                       //Implement
                                       //Moves the current index aside and creates a
                                       //new, empty index for the current locale.
    public void clear()
      {
        // Moves the collection directory for the current locale aside to a unique backup name,
        // then runs the collection-creation program to build an empty one in its place and logs
        // the program's output. Errors are logged, not thrown, so callers get no sign of failure.
        String collectionOptionValue;
        String localeStr = "";
        String collectionFolder = "";
        Locale myLocale = getLocale();

        ArrayList argLst = new ArrayList();
        ArrayList envLst = new ArrayList();

        String[] envList = null;
        String[] argList = null;
        String localeOptionValue = "";

        String[] optionValues = null;

        if( myLocale != null )
          localeStr = myLocale.toString();

        // Index 0 of the option values is the -locale argument and index 2 the collection folder
        // name; the charmap at index 1 is not used here.
        optionValues = getCommandOptionValues(myLocale);

        localeOptionValue = optionValues[0];

        collectionOptionValue = optionValues[2];

        // The collection lives at content/share/search/<collection> under GlobalData.installDir,
        // the same suffix that modifyInetIni writes into the ini Path entry using the
        // install.directory setting.
        String collectionDir = new StringBuffer().
          append( GlobalData.installDir ).
          append( "content/share/search/" ).append( collectionOptionValue ).toString();

        String castyle = new StringBuffer()
                .append( GlobalData.installDir )
                .append("search/verity/castyle").toString();
                                       //rename the collection to a unique backup directory
        String uniqueDirectory = FileUtility.getUniqueDirectory(collectionDir);

        // The old directory is renamed rather than deleted, to the name
        // FileUtility.getUniqueDirectory returns, so its contents stay on disk.
        File searchFile = new File(collectionDir);
        File backupFile = new File(uniqueDirectory);
        searchFile.renameTo(backupFile);

        String searchEngineBinDir = Verity.getInstance().get( "bin.folder" );

                                       //Get the search engine admin directory
        String searchEngineAdminDir = new StringBuffer().
          append( GlobalData.installDir ).
          append( "verity/admin/" ).toString();

                                       //Environment
        envLst.add( new StringBuffer().append( "LD_LIBRARY_PATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "LIBPATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "SHLIB_PATH=" ).append( searchEngineBinDir ).toString() );
        envLst.add( new StringBuffer().append( "PATH=" ).append( searchEngineBinDir ).
          append( File.pathSeparator ).
          append( searchEngineAdminDir ).toString() );

        // The environment matches performSearch minus the CGI variables; the arguments ask for a
        // new collection at collectionDir with the locale option and the castyle style directory.
        envList = makeList( envLst );

        //Command line
        argLst.add( new StringBuffer().append( searchEngineBinDir ).append("mkvdk").toString() );
        argLst.add( "-locale" );
        argLst.add( localeOptionValue);
        argLst.add( "-style" );
        argLst.add( castyle);
        argLst.add( "-collection" );
        argLst.add( collectionDir);
        argLst.add( "-create" );


        argList = makeList( argLst );

        Process proc = null;
        try
          {
            proc = Runtime.getRuntime().exec( argList, envList );

            // The process output is read only to log it, one line at a time with a trailing
            // newline.
            ProcessTerminator.terminateProcess(proc, PROCESS_WAITTIME);

            String encoding =
              EncodingManager.getEncodingFromLocale(this.locale);


            BufferedReader procIn =
              new BufferedReader( new InputStreamReader(
              proc.getInputStream(), encoding ) );
            String line = null;

            while ( null != ( line = procIn.readLine () ) )
            {
              Log.log( new StringBuffer().append( line ).append( "\n" ).toString() );
            }
          }
        catch (Exception e)
          {
            Log.log(e);
          }
      }

    /**
     * Reads <desc>_MONTH, _DAY and _YEAR, builds local midnight of that day with the 1-based month
     * moved to GregorianCalendar's 0-based field, and returns seconds since the epoch. Any missing
     * or non-numeric field gives -1. The calendar is lenient by default, so month 13 rolls into
     * the next year rather than failing.
     */
    private int parseDate(HttpServletRequest request, String desc)
      {
        int date = -1;
        try
          {
                                       //consistent with GregorianCalendar
            int month = Integer.parseInt(safeGet(request, desc + "_MONTH"));
            int day = Integer.parseInt(safeGet(request, desc + "_DAY"));
            int year = Integer.parseInt(safeGet(request, desc + "_YEAR"));
            date = (int) (new GregorianCalendar(year, month - 1, day).
              getTime().getTime() / 1000L );
          }
        catch(NumberFormatException e) {}
        return date;
      }

    /**
     * Copies the list into a String array in iteration order and logs each entry at debug level;
     * every element must be a String.
     */
    private static String[] makeList( ArrayList lst )
      {
        String[] list = new String[lst.size()];
        int cnt = 0;
        for( Iterator i = lst.iterator(); i.hasNext(); )
          {
            String str = (String)i.next();
            list[cnt++] = str;
            if( GlobalData.debugModLevel( 16,  3) )
              {
                Log.log( str );
              }
          }
        return list;
      }

                                       //set 'charmap' & collection path in the ini file
    private void setOtherLocale(Locale newlocale) throws Exception
      {
        // Looks up the option values for the locale and writes them into the ini file;
        // modifyInetIni takes charmap, locale, collection while the array holds locale, charmap,
        // collection, hence the reordering.
        String charmapOptionValue, collectionOptionValue;

        String[] optionValues = getCommandOptionValues(newlocale);
        String localeOptionValue = optionValues[0];
        charmapOptionValue = optionValues[1];
        collectionOptionValue = optionValues[2];

        modifyInetIni(charmapOptionValue,localeOptionValue,collectionOptionValue);
      }

                                       //Returns the locale option, charmap and collection
                                       //for a locale, falling back to its language
                                       //and then to defaults
    private String[] getCommandOptionValues(Locale newLocale)
      {
        // Returns {locale option, charmap, collection}. Keys are tried under <locale>.option,
        // .charset and .collection first; when the option is empty, all three are re-read under
        // the bare language, so a full-locale charset or collection is dropped in that case. Each
        // value still empty gets a fixed default. For fr_CA with only fr.option set, the option
        // comes from fr.option and the other two take their defaults.
        String localeString = newLocale.toString();
        String optionName = null;
        String charsetName = null;
        String collectionName = null;
        String optionValue = "";
        String charsetValue = "";
        String collectionValue = "";
        String language = newLocale.getLanguage(); //like en
        optionName = localeString + ".option";
        charsetName = localeString + ".charset";
        collectionName = localeString + ".collection";

        optionValue = Verity.getInstance().get(optionName);
        charsetValue = Verity.getInstance().get(charsetName);
        collectionValue = Verity.getInstance().get(collectionName);
        if ( (optionValue == null) || (optionValue.length() == 0))
          {
            optionName = language + ".option";
            optionValue = Verity.getInstance().get(optionName);
            charsetName = language + ".charset";
            charsetValue = Verity.getInstance().get(charsetName);
            collectionName = language + ".collection";
            collectionValue = Verity.getInstance().get(collectionName);
          }

        if ( (optionValue == null) || (optionValue.length() == 0))
          optionValue = "englishx";

        if ( (charsetValue == null) || (charsetValue.length() == 0))
          charsetValue = "8859";

        if ( (collectionValue == null) || (collectionValue.length() == 0))
          collectionValue = "portal";

        String[] result = {optionValue, charsetValue, collectionValue};
        return result;

      }
                                       //set 'charmap', 'locale' & collection path for Japanese
    private void setJapaneseLocale() throws Exception
      {
        // Writes fixed Japanese charmap, locale and collection values into the ini file, then
        // stores matching properties with the third set argument true and saves them. locale.code
        // becomes ja, which search checks before adding RefineQuery and sends as its Locale
        // parameter.
        modifyInetIni("sjis","jpeuc","cs_ja");
        Verity v = Verity.getInstance();
                                       //Set the option for Japanese text
        v.set( "locale.option", "-locale jpeuc", true );

                                       //Set the locale code for Japanese text
        v.set( "locale.code", "ja", true );

                                       //Set the charset for Japanese text
        v.set( "locale.charset", "ISO2022JP", true );

                                       //Set the collection holder folder for Japanese text
        v.set( "collection.folder", "cs_ja", true );

                                       //Set the conversion program for Japanese text
        boolean isNT =
          System.getProperty( "os.name" ).toLowerCase().startsWith( "win" );
        // The conversion program is set only when os.name starts with win in any letter case;
        // elsewhere it is stored as empty.
        if( isNT )
          v.set( "euc.conversion.program", "sj2euc.exe", true );
        else
          v.set( "euc.conversion.program", "", true );

        v.save();
      }

    /**
     * Rewrites the search ini file in place: every line starting with charmap= or locale= gets the
     * new value, and the first Path= line after the Collections(1) header is replaced by the
     * collection directory. Other lines are copied unchanged, and every line is written with CRLF
     * endings.
     */
    public void modifyInetIni(String chmap,String localeString,String collection)
      {
        Local l = Local.getInstance();
        Verity v = Verity.getInstance();
        String binDir = v.get( "bin.folder" );
        String iniFile = Verity.getInstance().get( "search.ini.file" );
        // The file is read and written in the encoding of this engine's locale, which setLocale
        // updates before it calls here.
        String encoding =
          EncodingManager.getEncodingFromLocale(this.locale);
        // Any exception, including a missing ini file, is swallowed without logging, so the file
        // may be left unchanged.
        try
          {
            BufferedReader in = new BufferedReader(
              new InputStreamReader (new FileInputStream(iniFile),
                                     encoding));
            String oneLine = new String();
            String nl = "\r\n"; //newline is required for ini file.
            StringBuffer tmpData = new StringBuffer();

            // Becomes true on the Collections(1) header and false after the next Path= line, so
            // only that section's Path is replaced.
            boolean needCollectionPath = false;
            while ((oneLine = in.readLine()) != null)
              {
                if (oneLine.startsWith( "charmap="))
                  {
                    tmpData.append("charmap="+chmap+nl);
                  }
                else if (oneLine.startsWith( "locale="))
                  {
                    tmpData.append("locale="+localeString+nl);
                  }
                else if (oneLine.startsWith( "[S97IS\\Primary\\CollectionList\\Collections(1)]"))
                  {
                    needCollectionPath = true;
                    tmpData.append(oneLine+nl);
                  }
                else if (needCollectionPath)
                  {
                    if (oneLine.startsWith("Path="))
                      {
                        needCollectionPath = false;
                        String installDir = l.get("install.directory");
                        // A trailing slash is added when missing; with install.directory /srv/app
                        // and collection cs_ja the line becomes
                        // Path=/srv/app/content/share/search/cs_ja.
                        if (!installDir.endsWith("/"))
                          {
                            installDir += "/";
                          }
                        tmpData.append("Path="+installDir+"content/share/search/"+collection+nl );
                      }
                    else
                      {
                        tmpData.append(oneLine+nl);
                      }
                  }
                else
                  {
                    tmpData.append(oneLine+nl);
                  }
              }
            in.close();
            // The whole file was read into memory before this reopens it for writing, and the text
            // goes back to bytes in the same encoding it was read with.
            BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(iniFile) );
            ByteArrayInputStream input = new ByteArrayInputStream( tmpData.toString().getBytes( encoding ) );
            DataPump.pump( input, out );
            input.close();
            out.close();
          }
        catch(Exception e) {}
      }
  }
