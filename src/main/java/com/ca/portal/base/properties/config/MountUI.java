/*
 * Renders and handles the admin page for file system mount points stored in the Mount properties.
 * process copies the request, session context and shared output buffer into fields. When the
 * action is edit it applies any submitted change through setPage, and it always renders the
 * current state through configPage afterwards. Both helpers call load before reading, so the
 * listing shown after an edit reflects what setPage just saved. Mounts are kept as a count under
 * num, with paths under mount.0 to mount.(num-1), and the default is stored as a mount number.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An on the fly class to configure the File System Mounts Configuration.
 */

public class MountUI implements PortalModule {

    // translate messages...
    private Translator translator;

    /**
     * Request, output buffer and user context are copied into fields by process so the private
     * helpers can use them without parameters; they hold the values of the latest call only.
     */
    private HttpServletRequest req;
    private StringBuffer page;
    private UserContext uc;
    /**
     * Obtained once when the module is created and reused for every request; each helper calls
     * load before reading from it.
     */
    private Mount instance = Mount.getInstance();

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
        // Nothing is written to the response here; all markup is appended to the buffer passed in
        // as the request attribute buffer.
        page = (StringBuffer) req.getAttribute( "buffer" );
        translator = user.getTranslator();
        final String[] commands = (String[]) req.getAttribute( "commands" );
        // The second command element selects the action, so the array must have at least two
        // entries; only edit applies form changes, and any other value just renders the page.
        final String action = commands[1];

        try {
            if ( action.equalsIgnoreCase( "edit" ) ) {
                setPage();
            }
            // Rendered after setPage so the listing and the user message show the result of the
            // change.
            configPage();
        }
        catch ( final IOException e ) {
            // IO failures are logged rather than thrown, so the buffer may hold a partly written
            // page.
            Log.log( e );
        }
    }

    private void configPage() throws IOException {
        instance.load();

        page.append( "<FONT CLASS=title>" )
            .append( translator.translate( "File System Mounts Properties" ) )
            .append( "</FONT>" )
            .append( "<BR><FONT SIZE=-1>(" )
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
            .append( "Admin/Mount/Edit\" " +
                     "NAME=\"FORM\" " +
                     "METHOD=\"POST\" " +
                     "OnSubmit=\"makeValid();\">\n" )
            .append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) )
            .append( "<TABLE cellpadding=4 cellspacing=1 border=0>\n" )
            .append( "<TR bgcolor=#eeeeee CLASS=lightwash CLASS=lightwash><TD><B>" )
            .append( translator.translate( "Mount Number" ) )
            .append( "</B></TD><TD><B>" )
            .append( translator.translate( "Mount Point" ) )
            .append( "</B></TD><TD><B>" )
            .append( translator.translate( "Select" ) )
            .append( "</B></TD></TR>" );

        // num must hold an integer and sets how many mount keys are listed, e.g. num=3 lists
        // mount.0, mount.1 and mount.2.
        int noOfMounts = Integer.parseInt( instance.get( "num" ) );

        for ( int i = 0; i < noOfMounts; i++ ) {
            String strIndex = Integer.toString( i );
            String mount = instance.get( new StringBuffer()
                .append( "mount." )
                .append( strIndex )
                .toString() );

            // Each row gets a radio button whose value is the mount number, which setPage reads
            // back from the MOUNT parameter; the row equal to the current mount pointer is
            // pre-checked.
            page.append( "<TR><TD><LABEL FOR=MOUNT" ).append( i ).append( ">" )
                .append( strIndex ).append( "</LABEL></TD><TD>" )
                .append( escapeHtml( mount ) ).append( "</TD><TD>" )
                .append( "<INPUT TYPE=RADIO ID=MOUNT" ).append( i ).append( " NAME=MOUNT VALUE=\"" ).append( i ).append( "\"" )
                .append( ( Mount.getMountPointer() == i ) ? " CHECKED" : "" )
                .append( "></TD></TR>" );
        }

        page.append( "</TABLE><P>" )
            .append( "<INPUT TYPE=SUBMIT NAME=\"SETMOUNT\" Value=\"" )
            .append( translator.translate( "Set Default Mount" ) )
            .append( "\"> <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
            .append( translator.translate( "Cancel" ) )
            .append( "\" ONCLICK=\"history.back();\">\n" )
            .append( " <INPUT TYPE=RESET VALUE=\"" )
            .append( translator.translate( "Reset" ) )
            .append( "\">\n" )
            .append( "<P>" );

        // this is to take care of the windows platform.
        final char sep = File.separatorChar;
        String sepString = null;
        // The separator is inserted inside a single-quoted JavaScript string, so a backslash is
        // doubled to survive as one character; any other separator is used as is.
        if ( sep == '\\' ) {
            sepString = "\\\\";
        } else {
            sepString = "" + sep;
        }

        // On submit, the script appends the platform separator to the typed directory unless it
        // already ends in that separator or a forward slash, e.g. /data becomes /data/ where the
        // separator is a slash.
        page.append( "<HR><BR><table bgcolor=#eeeeee CLASS=lightwash CLASS=lightwash cellspacing=0 cellpadding=4 border=0><tr><td>" )
            .append( "<LABEL FOR=NEWMOUNTVAL>" )
            .append( translator.translate( "To add another mount point, enter the directory then click 'New Mount'" ) )
            .append( "</LABEL></td></tr></table>" )
            .append( "<P><INPUT TYPE=TEXT ID=NEWMOUNTVAL NAME=NEWMOUNTVAL SIZE=40 MAXLENGH=50> " )
            .append( "<INPUT TYPE=SUBMIT NAME=\"NEWMOUNT\" Value=\"" )
            .append( translator.translate( "New Mount" ) )
            .append( "\"></FORM>\n" )
            .append( "<SCRIPT LANGUAGE=\"JavaScript\">\n" +
                     " function makeValid() {\n" +
                     "   var name = document.FORM.NEWMOUNTVAL.value;\n" +
                     "   if ( name != null && " +
                     "name.length != 0 ) {\n" +
                     "     if (( name.charAt( name.length -1 ) != '" )
            .append( sepString )
            .append( "' ) && ( name.charAt( name.length -1 ) != '/' )){\n" +
                     "       name +=  '" )
            .append( sepString )
            .append( "';\n" +
                     "       document.FORM.NEWMOUNTVAL.value = name;" +
                     "\n     }\n   }\n }\n</SCRIPT>\n" );
    } // end configPage

    private void setPage() throws IOException {
        // Reloaded so the count and paths used below are the stored ones.
        instance.load();
        String newVal = Misc.getParameter( req, "NEWMOUNTVAL" );
        String setDef = Misc.getParameter( req, "SETMOUNT" );

        // A non-blank new directory takes priority; the set-default branch runs only when no new
        // mount was entered.
        if ( newVal != null && newVal.trim().length() > 0 ) {
            File mount = new File( newVal );
            // The path is checked on the server's file system, and nothing is stored if it does
            // not exist.
            if ( !mount.exists() ) {
                uc.setMsg( translator.translate( "{0} does not exist.", new String[]{newVal} ) );
            } else {
                // The new path takes the slot equal to the old count: with num=2 the count becomes
                // 3 and the path is stored as mount.2.
                int num = Integer.parseInt( instance.get( "num" ) );
                num++;
                instance.set( "num", Integer.toString( num ), true );
                instance.set( new StringBuffer()
                    .append( "mount." )
                    .append( Integer.toString( num - 1 ) )
                    .toString(),
                              newVal, true );
                try {
                    instance.save();
                    uc.setMsg( translator.translate( "New mount point successfully created." ) );
                } catch ( final IOException e ) {
                    // A failed save only replaces the success message with the error text; the
                    // values already set are not undone here.
                    uc.setMsg( e.getMessage() );
                }
            }

        } else if ( setDef != null && setDef.trim().length() > 0 ) {
            String mountNum = Misc.getParameter( req, "MOUNT" );
            String newMount = instance.get( new StringBuffer()
                .append( "mount." )
                .append( mountNum )
                .toString() );
            // Covers a request with no radio selected or a number with no stored path; nothing is
            // changed in that case.
            if ( newMount == null ) {
                uc.setMsg( translator.translate( "Please select a mount point." ) );
                return;
            }
            if ( !( new File( newMount ) ).exists() ) {
                uc.setMsg( translator.translate( "Directory {0} does not exist yet.", new String[]{newMount} ) );
                return;
            }

            // mountNum must parse as an integer, as the radio values rendered by configPage do; a
            // save failure here is not caught locally and reaches process, which only logs it.
            instance.set( "default", mountNum, true );
            instance.setDefaultMountPointer( Integer.parseInt( mountNum ) );
            instance.save();
            uc.setMsg( translator.translate( "New default mount set." ) );
        }
    } // end setPage

    /**
     * Replaces the five HTML-special characters with entities so a mount path is shown as text
     * inside its table cell; null is returned as null.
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
