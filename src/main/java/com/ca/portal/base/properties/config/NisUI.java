/*
 * Renders and handles the admin page for NIS import servers stored in the Nis properties. process
 * copies the request, session context and output buffer into fields, runs setPage to apply an add,
 * update or remove when the action is edit, and then always renders the current settings with
 * configPage. Servers are stored as a count under num, with url.N and user.context.N for N from 0
 * to num-1. import.order holds a comma-separated list of the indices whose import box is ticked.
 * After a change, setPage reschedules the import job if the interval or the import order differ
 * from the loaded values.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Nis;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An on the fly servlet to configure the NIS import.
 */

public class NisUI implements PortalModule {

    // translate
    private Translator translator;

    /**
     * Copied from each process call so the helpers can reach them; only the latest request's
     * values are held.
     */
    private HttpServletRequest req;
    private StringBuffer page;
    private UserContext uc;
    /**
     * Created with the module and shared by all requests; both helpers call load before reading
     * it.
     */
    private Nis instance = Nis.getInstance();

    /**
     * Process the request for the front-end user.  This should be called for
     * each transaction.
     *
     * @param req  The inbound request directed here
     * @param res  The outbound response
     * @param user The particular session requesting this chunk of
     *             processing
     * @param ctx  The servlet context
     *
     */

    public void process( final HttpServletRequest req,
                        final HttpServletResponse res,
                        final PortalSession user,
                        final ServletContext ctx )
        throws PortalException {
        this.req = req;
        uc = user.getUserContext();
        page = (StringBuffer) req.getAttribute( "buffer" );
        translator = user.getTranslator();
        final String[] commands = (String[]) req.getAttribute( "commands" );
        // Only the action edit applies submitted values; any other second command just shows the
        // page.
        final String action = commands[1];

        try {
            if ( action.equalsIgnoreCase( "edit" ) ) {
                setPage();
            }
            // Runs after setPage so the form shows the values just saved and the message just set.
            configPage();
        }
        catch ( final IOException e ) {
            // IO failures reaching here are logged, not thrown, which can leave a partly written
            // page in the buffer.
            Log.log( e );
        }
    }

    private void configPage() throws IOException {
        instance.load();

        // One flag per server records whether its import box starts ticked; every flag starts
        // false.
        int noOfServers = Integer.parseInt( instance.get( "num" ) );
        boolean checkedBoxes[] = new boolean[noOfServers];
        for ( int i = 0; i < noOfServers; i++ ) {
            checkedBoxes[i] = false;
        }

        // sets the import checkboxes in the new page.
        String value = instance.get( "import.order" );
        // Each token of import.order is a server index, e.g. 0,2 ticks servers 0 and 2, so every
        // index listed must be below num.
        if ( value != null ) {
            final StringTokenizer st = new StringTokenizer( value, "," );
            while ( st.hasMoreTokens() ) {
                checkedBoxes[Integer.parseInt( st.nextToken().trim() )] = true;
            }
        }

        page.append( "<FONT CLASS=title>" )
            .append( translator.translate( "NIS Properties" ) )
            .append( "</font><BR><FONT SIZE=-1>(" )
            .append( translator.translate( "Last modified:" ) )
            .append( " " )
            .append( DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.LONG,
                translator.getLocale() )
                     .format( new Date( instance.getLastModified() ) ) )
            .append( ")</FONT>" )
            .append( "<FORM ACTION=\"" )
            .append( PathUtility.getServletRootPath() )
            .append( "Admin/Nis/Edit\" METHOD=POST>" )
            .append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) )
            .append( "<TABLE cellspacing=0 cellpadding=4 border=0>" );

        // The stored interval is HTML-escaped because it is placed inside a quoted VALUE
        // attribute.
        page.append( "<TR><TD><B><LABEL FOR=scheduleInterval>" )
            .append( translator.translate( "Schedule Interval (minutes):" ) )
            .append( "</LABEL></B></TD><TD>" )
            .append( "<INPUT TYPE=TEXT ID=scheduleInterval NAME=\"" )
            .append( "scheduleInterval" )
            .append( "\" SIZE=" )
            .append( 5 )
            .append( " VALUE=\"" )
            .append( escapeHtml( instance.get( "schedule.interval.minutes" ) ) )
            .append( "\">" )
            .append( " &nbsp;&nbsp;&nbsp; " )
            .append( translator.translate( "(-1 to run now)" ) )
            .append( "</TD></TR>" );

        PortalHtmlHelper.textTableRow( page,
                          translator.translate( "Log File Name:" ),
                          "logFile", 10,
                          instance.get( "log.file" ) );

        for ( int i = 0; i < noOfServers; i++ ) {

            // Headings count servers from 1, while field names use the 0-based index, so SERVER0,
            // REMOVE0, url0 and usrContext0 belong to the first server, and setPage reads them
            // back by the same index. Browsers submit a checkbox only when it is ticked, and
            // setPage tests only whether SERVERn or REMOVEn is present, so their 1 or 0 values are
            // not used there.
            page.append( "<tr><td>&nbsp;</td></tr>" )
                .append( "<TR bgcolor=#eeeeee CLASS=lightwash CLASS=lightwash><TD><FONT SIZE=+1 CLASS=sectiontitle>" )
                .append( translator.translate( "SERVER" ) )
                .append( " " )
                .append( i + 1 )
                .append( "</FONT>" )
                .append( "<TD ALIGN=RIGHT VALIGN=BOTTOM>" )
                .append( "<B><LABEL FOR=SERVER" ).append( i ).append( ">" )
                .append( translator.translate( "Import" ) )
                .append( " </LABEL></B>" )
                .append( "<INPUT TYPE=CHECKBOX ID=SERVER" ).append( i ).append( " NAME=SERVER" ).append( i ).append( " VALUE=\"" ).append( ( checkedBoxes[i]?"1":"0" ) ).append( "\"" )
                .append( ( checkedBoxes[i] ) ? " CHECKED" : "" ).append( ">&nbsp;&nbsp;&nbsp;" )
                .append( "<B><LABEL FOR=REMOVE" ).append( i ).append( ">" )
                .append( translator.translate( "Remove" ) )
                .append( " </LABEL></B>" )
                .append( "<INPUT TYPE=CHECKBOX ID=REMOVE" ).append( i ).append( " NAME=REMOVE" ).append( i ).append( " VALUE=0></TD></TR>\n" );

            PortalHtmlHelper.textTableRow( page,
                              translator.translate( "URL:" ),
                              new StringBuffer().append( "url" ).append( i ).toString(), 40,
                              instance.getProperty( "url", i ) );
            PortalHtmlHelper.textTableRow( page,
                              translator.translate( "User Context:" ),
                              new StringBuffer().append( "usrContext" ).append( i ).toString(), 40,
                              instance.getProperty( "user.context", i ) );
        }

        page.append( "</TABLE>" );

        // Update and remove buttons appear only when at least one server exists; otherwise a
        // Cancel button is added after the add form instead.
        if ( noOfServers > 0 ) {
            page.append( "<P><INPUT TYPE=SUBMIT NAME=UPDATE VALUE=\"" )
                .append( translator.translate( "Update Changes" ) )
                .append( "\">" )
                .append( " <INPUT TYPE=SUBMIT NAME=REMOVE VALUE=\"" )
                .append( translator.translate( "Remove Selected" ) )
                .append( "\">" )
                .append( " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
                .append( translator.translate( "Cancel" ) )
                .append( "\" ONCLICK=\"history.back();\">\n" )
                .append( " <INPUT TYPE=RESET VALUE=\"" )
                .append( translator.translate( "Reset" ) )
                .append( "\">\n" );
        }

        page.append( "<P>" )
            .append( "<HR><BR><table bgcolor=#eeeeee CLASS=lightwash cellspacing=0 cellpadding=4 border=0><tr><td>" )
            .append( translator.translate( "To add another NIS server, fill in the fields below then click 'Add New Server'" ) )
            .append( "</td></tr></table>" )
            .append( "<P>" )
            .append( "<TABLE>" );
        // The add fields use the fixed names urlNew and usrContextNew, so they are read separately
        // from any existing server's indexed fields.
        PortalHtmlHelper.textTableRow( page, translator.translate( "URL:" ), "urlNew", 40, "" );
        PortalHtmlHelper.textTableRow( page, translator.translate( "User Context:" ), "usrContextNew", 40, "" );
        page.append( "</TABLE><P>" )
            .append( "<INPUT TYPE=SUBMIT NAME=ADDNEW VALUE=\"" )
            .append( translator.translate( "Add New Server" ) )
            .append( "\">" );

        if ( noOfServers == 0 ) {
            page.append( " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
                .append( translator.translate( "Cancel" ) )
                .append( "\" ONCLICK=\"history.back();\">\n" );
        }

        page.append( "</FORM>" );
    } // end configPage

    private void setPage() throws IOException {
        String importOrder = null;
        int index = 0;
        boolean removed = false;

        instance.load();
        int noOfServers = Integer.parseInt( instance.get( "num" ) );
        // Values loaded before any change are kept so the end of this method can decide whether
        // the job must be rescheduled.
        String oldInterval = instance.get( "schedule.interval.minutes" );
        String oldImportOrder = instance.get( "import.order" );

        // Only one branch runs, checked in the order add, update, remove; the names match the
        // submit buttons, and a browser sends only the clicked one.
        String addVal = Misc.getParameter( req, "ADDNEW" );
        String updateVal = Misc.getParameter( req, "UPDATE" );
        String removeVal = Misc.getParameter( req, "REMOVE" );

        String strOldIndex;
        String strNewIndex;

        try {
            if ( addVal != null && addVal.trim().length() > 0 ) {
                // Adding a new value.
                instance.set( "log.file",
                                   Misc.getParameter( req, "logFile" ), true );

                // The new server takes index num, e.g. with two servers it is written as url.2 and
                // user.context.2 and num becomes 3.
                strOldIndex = Integer.toString( noOfServers );
                instance.set( new StringBuffer().append( "url." ).append( strOldIndex ).toString(),
                                   Misc.getParameter( req, "urlNew" ),
                                   true );
                instance.set( new StringBuffer().append( "user.context." ).append( strOldIndex ).toString(),
                                   Misc.getParameter( req, "usrContextNew" ),
                                   true );

                // The add branch leaves the schedule interval and import order untouched, so
                // adding a server alone never triggers a reschedule.
                instance.set( "num", Integer.toString( noOfServers + 1 ), true );

                instance.save();
                uc.setMsg( translator.translate( "Additional NIS server successfully added." ) );
            } else if ( updateVal != null && updateVal.trim().length() > 0 ) {
                // Update overwrites the interval, the log file and every server's URL and user
                // context from the indexed form fields.
                instance.set( "schedule.interval.minutes",
                                   Misc.getParameter( req, "scheduleInterval" ),
                                   true );
                instance.set( "log.file",
                                   Misc.getParameter( req, "logFile" ), true );

                for ( int i = 0; i < noOfServers; i++ ) {
                    strOldIndex = Integer.toString( i );

                    instance.set( new StringBuffer().append( "url." ).append( strOldIndex ).toString(),
                                       Misc.getParameter( req, new StringBuffer().append( "url" ).append( strOldIndex ).toString() ),
                                       true );
                    instance.set( new StringBuffer().append( "user.context." ).append( strOldIndex ).toString(),
                                       Misc.getParameter( req, new StringBuffer().append( "usrContext" ).append( strOldIndex ).toString() ),
                                       true );

                    // Collecting non-null import strings.
                    if ( Misc.getParameter( req, new StringBuffer().append( "SERVER" ).append( strOldIndex ).toString() ) != null ) {
                        // The import order is rebuilt from scratch in index order, e.g. ticks on
                        // servers 0 and 2 give 0,2; with no ticks it stays null.
                        if ( importOrder == null ) {
                            importOrder = strOldIndex;
                        } else {
                            importOrder = new StringBuffer().append( importOrder ).append( "," ).append( strOldIndex ).toString();
                        }
                    }
                }
                // Set even when null, so clearing every import box is passed to set as a null
                // value.
                instance.set( "import.order", importOrder, true );
                instance.save();

                uc.setMsg( translator.translate( "NIS configuration successfully updated." ) );
            } else if ( removeVal != null && removeVal.trim().length() > 0 ) {
                instance.set( "schedule.interval.minutes",
                                   Misc.getParameter( req, "scheduleInterval" ),
                                   true );
                instance.set( "log.file",
                                   Misc.getParameter( req, "logFile" ), true );

                // Removal compacts the list in one pass: index counts the kept servers, and each
                // kept server is rewritten at that slot. With three servers and server 1 ticked
                // for removal, server 0 is rewritten at 0. Next, url.1 and user.context.1 are
                // removed and num drops to 2. Finally, server 2 is written to slot 1 and its old
                // slot 2 is removed.
                for ( int i = 0; i < noOfServers; i++ ) {
                    strOldIndex = Integer.toString( i );

                    if ( Misc.getParameter( req, new StringBuffer().append( "REMOVE" ).append( strOldIndex ).toString() ) != null ) {
                        removed = true;
                        instance.remove( new StringBuffer().append( "url." ).append( strOldIndex ).toString() );
                        instance.remove( new StringBuffer().append( "user.context." ).append( strOldIndex ).toString() );
                        // decrement the num for each removed NIS server.
                        instance.set( "num", Integer.toString( Integer.parseInt( instance.get( "num" ) ) - 1 ), true );

                    } else {
                        // If the remove checkbox is not selected, move the
                        // server entry up to fill the freed slots.

                        strNewIndex = Integer.toString( index );

                        // Kept servers take their values from the submitted form, not the stored
                        // properties, so edits made alongside a removal are saved too.
                        instance.set( new StringBuffer().append( "url." ).append( strNewIndex ).toString(),
                                           Misc.getParameter( req, new StringBuffer().append( "url" ).append( strOldIndex ).toString() ),
                                           true );
                        instance.set( new StringBuffer().append( "user.context." ).append( strNewIndex ).toString(),
                                           Misc.getParameter( req, new StringBuffer().append( "usrContext" ).append( strOldIndex ).toString() ),
                                           true );

                        // Collecting non-null import strings.
                        if ( Misc.getParameter( req, new StringBuffer().append( "SERVER" ).append( strOldIndex ).toString() ) != null ) {
                            if ( importOrder == null ) {
                                importOrder = strNewIndex;
                            } else {
                                importOrder = new StringBuffer().append( importOrder ).append( "," ).append( strNewIndex ).toString();
                            }
                        }

                        // Remove old entries from file only if the value of index
                        // is not matching i.e. we have moved upwards.
                        if ( i > index ) {
                            // The old slot is deleted only when its server moved down; a kept
                            // server whose slot did not change was just rewritten in place.
                            instance.remove( new StringBuffer().append( "url." ).append( strOldIndex ).toString() );
                            instance.remove( new StringBuffer().append( "user.context." ).append( strOldIndex ).toString() );
                        }
                        index++;
                    }
                }
                // The import order uses the new indices, so each tick follows its server to the
                // compacted slot.
                instance.set( "import.order", importOrder, true );
                instance.save();

                // removed is true only when at least one REMOVEn box was sent.
                if ( removed ) {
                    uc.setMsg( translator.translate( "Selected NIS server(s) removed." ) );
                } else {
                    uc.setMsg( translator.translate( "Nothing selected - nothing removed." ) );
                }
            }
            String newInterval = instance.get( "schedule.interval.minutes" );
            String newImportOrder = instance.get( "import.order" );
            // Compares the import orders while allowing either to be null, e.g. null before and 0
            // after counts as a change.
            boolean importOrderChanged = ( oldImportOrder == null )
                ? newImportOrder != null
                : !oldImportOrder.equals( newImportOrder );
            // schedule.interval.minutes must have held a value when loaded, since the old interval
            // is compared directly.
            if ( !oldInterval.equals( newInterval ) || importOrderChanged ) {
                // We need to schedule/reschedule the job because of a change in
                // an important feature of the job.
                instance.schedule();
            }
        }
        catch ( IOException e ) {
            // Save and schedule failures inside the try are logged and shown to the user instead
            // of reaching process.
            Log.log( e );
            uc.setMsg( translator.translate( "Error: {0}", new String[]{e.getMessage()} ) );
        }
    } // end setPage

    /**
     * Same entity replacement as the mount page: the five markup characters become entities, and
     * null is returned as null.
     */
    private static String escapeHtml( final String s ) {
        if ( s == null ) {
            return null;
        }
        final StringBuffer sb = new StringBuffer( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {
            final char c = s.charAt( i );
            switch ( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

}
