/*
 * Renders and applies the admin form for the list of content handlers kept in the
 * ContentHandlerManager singleton. process takes the shared page buffer and the command array from
 * request attributes. For an "edit" command setPage first applies the posted form, and configPage
 * then always rebuilds the form from freshly loaded properties. Handlers are stored as indexed
 * keys handler.class.N and handler.isdefault.N, with their count under "num". Form fields carry
 * the same zero-based index (handlerClassN, REMOVEN, DEFAULTN), so both methods must agree on that
 * numbering. Outcomes reach the user through the user context message rather than as exceptions.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.api.handler.content.ContentHandler;
import com.ca.portal.base.handler.content.ContentHandlerInfo;
import com.ca.portal.base.properties.ContentHandlerManager;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentHandlerUI implements PortalModule
{
    private Translator translator;
    private HttpServletRequest req;
    /**
     * Output buffer shared through the "buffer" request attribute; every rendering step appends to
     * it, and nothing here resets earlier content.
     */
    private StringBuffer page;
    private UserContext uc;
    /**
     * Singleton holding the handler properties; both configPage and setPage call load on it before
     * reading "num".
     */
    private ContentHandlerManager instance = ContentHandlerManager.getInstance();

    /**
     * commands[1] selects the action: only "edit", in any case, applies posted changes, and any
     * other value just shows the form. An IOException from loading or saving is logged, and the
     * page keeps whatever was appended before it.
     */
    public void process( HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context ) throws PortalException
    {
        this.req = req;
        uc = session.getUserContext();
        page = (StringBuffer)req.getAttribute( "buffer" );
        translator = session.getTranslator();
        String[] commands = (String[])req.getAttribute( "commands" );
        String action = commands[1];

        try
        {
            if ( action.equalsIgnoreCase( "edit" ) )
                setPage();
            configPage();
        }
        catch( IOException e )
        {
            Log.log(e);
        }
    }

    /**
     * Handler rows are numbered for the user from 1 (strUsr), while field names keep the
     * zero-based index that setPage reads back.
     */
    private void configPage() throws IOException
    {
        instance.load();
        // A missing or non-numeric "num" makes parseInt throw NumberFormatException, which process
        // does not catch.
        int noOfHandlers = Integer.parseInt( instance.get( "num" ) );

        page.append( "<FONT CLASS=title>" ).append( translator.translate( "Content Handlers Properties" ) ).append( "</FONT>" ).append( "<BR><FONT SIZE=-1>(" ).append( translator.translate( "Last modified:" ) ).append( " " ).
                append( DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, translator.getLocale() ).format( new Date( instance.getLastModified() ) ) ).append( ")</FONT>" ).
                append( new StringBuffer().append( "<FORM ACTION=\"" ).append( PathUtility.getServletRootPath() ).append( "Admin/ContentHandler/Edit\" METHOD=\"POST\">\n" ).toString() ).
                append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) ).append( "<TABLE>\n" );

        for( int i = 0; i < noOfHandlers; i++ )
        {
            String strIndex = Integer.toString( i );
            String strUsr = Integer.toString( i + 1 );
            String className = instance.getProperty("handler.class", i);
            ContentHandlerInfo handlerInfo = instance.lookupContentHandlerInfo(className);
            // The DEFAULT checkbox is pre-checked when the manager reports this handler as the
            // default; setPage compares the posted box with handler.isdefault.N.
            String checked = instance.isDefaultHandler(handlerInfo) ? " CHECKED " : "";
            // Entries whose class has no handler info are skipped entirely, so no REMOVE, DEFAULT
            // or handlerClass field is rendered for that index.
            if(handlerInfo != null) {
	            String display = "<FONT SIZE=-1>";

	            page.append( "<TR><TD><BR><FONT SIZE=+1 CLASS=sectiontitle>" ).append( translator.translate("HANDLER") ).append( " " ).append( strUsr ).
		                append( "</FONT></TD><TD ALIGN=RIGHT VALIGN=BOTTOM><B><LABEL FOR=REMOVE" ).append( strIndex ).append( ">" ).append( translator.translate( "Remove" ) ).
		                append( "</LABEL></B><INPUT TYPE=CHECKBOX ID=REMOVE" ).append( strIndex ).append( " NAME=REMOVE" ).append( strIndex ).
		                append( " VALUE=\"0\">&nbsp;&nbsp;<B><LABEL FOR=DEFAULT" ).append( strIndex ).append( ">" ).append( translator.translate( "Default" ) ).
		                append( "</B><INPUT TYPE=CHECKBOX ID=DEFAULT" ).append( strIndex ).append( " NAME=DEFAULT" ).append( strIndex ).
		                append( checked ).append( " VALUE=\"1\"></TD></TR>" );
	
		        PortalHtmlHelper.textTableRow( page, translator.translate( "Handler Class:" ), new StringBuffer().append( "handlerClass" ).append(i).toString(), 40, className );
		
		        ContentHandleType[] handleTypes = handlerInfo.getHandleTypes();
		        for(int j = 0; j < handleTypes.length; j++) {
		        	String mimeType = handleTypes[j].getMimeType();
		        	String extName  = handleTypes[j].getExtension();
		        	String name     = handleTypes[j].getName();
		
		        	// A missing name is derived from which of the other two fields are null,
		        	// testing the extension first. With both null the type is MIME_CATCH_ALL; with
		        	// only the MIME type null it is EXT_CATCH_ALL. For example, name null,
		        	// extension "pdf" and MIME type null give "EXT_CATCH_ALL, ** All Mime-Types**,
		        	// pdf".
		        	if(name == null) {
		        		if(extName == null) {
		        			name = "MIME_CATCH_ALL";
		        		} else if(mimeType == null) {
		        			name = "EXT_CATCH_ALL";
		        		} else {
		        			name = translator.translate("** Unknown **");
		        		}
		        	}
		
		        	if(extName == null) {
		        		extName = translator.translate("** All Extensions **");
		        	}
		
		        	if(mimeType == null) {
		        		mimeType = translator.translate("** All Mime-Types**");
		        	}
		
		        	// Each type becomes one "name, mime, extension" line, and a <BR> is added only
		        	// between lines, so the last line has none before the closing FONT tag.
		        	display = new StringBuffer().append( display ).append( name ).append(", ").append(mimeType).append(", ").append(extName).toString();
		
		        	if(j+1 < handleTypes.length) {
		        		display = new StringBuffer().append( display ).append( "<BR>" ).toString();
		        	}
		        }
		
		        PortalHtmlHelper.labelTableRow( page, translator.translate( "Handle Types:" ), new StringBuffer().append( display ).append( "</FONT>" ).toString() );
            }
        }
        page.append( "</TABLE>" );

        // Update, Remove and Cancel appear only when at least one handler is stored. With none,
        // Cancel is placed after Add New Handler below instead, so exactly one Cancel button
        // appears either way.
        if( noOfHandlers > 0 )
        {
            page.append( "<P><INPUT TYPE=SUBMIT NAME=\"UPDATE\" Value=\"" ).append( translator.translate( "Update Changes" ) ).append( "\">" ).
                    append( " <INPUT TYPE=SUBMIT NAME=\"REMOVE\" Value=\"" ).append( translator.translate( "Remove Selected" ) ).append( "\">" ).
                    append( " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).append( translator.translate( "Cancel" ) ).append( "\" ONCLICK=\"history.back();\">\n" ).
                    append( " <INPUT TYPE=RESET>" );
        }
        page.append( "<HR><BR><table bgcolor=#eeeeee CLASS=lightwash cellspacing=0 cellpadding=4 border=0><tr><td>" ).append( translator.translate( "To add a new content handler, fill in the fields below then click 'Add New Handler'" ) ).append( "</td></tr></table><p>" ).
                append( "<TABLE>" );
        // The add field is named plain handlerClass, without an index, which is the name the
        // ADDNEW branch of setPage reads.
        PortalHtmlHelper.textTableRow( page, translator.translate( "Handler Class:" ), "handlerClass", 40, "" );


        page.append( "</TABLE><P>" ).
                append( "<INPUT TYPE=SUBMIT NAME=\"ADDNEW\" Value=\"" ).append( translator.translate( "Add New Handler" ) ).append( "\">" );
        if( noOfHandlers == 0 )
            page.append( " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).append( translator.translate( "Cancel" ) ).append( "\" ONCLICK=\"history.back();\">\n" );
        page.append( "</FORM>" );
    }

    /**
     * Only one action runs per request, chosen in the order ADDNEW, UPDATE, REMOVE by the first
     * submit value that is non-blank. With none of them set, nothing is changed or saved.
     */
    private void setPage() throws IOException
    {
        // During removal, index counts the kept handlers and gives the new, compacted position for
        // the next kept one.
        int index=0;
        boolean removed=false;

        instance.load();
        int noOfHandlers = Integer.parseInt( instance.get("num") );
        String addVal = Misc.getParameter( req, "ADDNEW" );
        String updateVal = Misc.getParameter( req, "UPDATE" );
        String removeVal = Misc.getParameter( req, "REMOVE" );

        try
        {
            // The class is instantiated and registered before any property is written, so a class
            // that cannot be loaded or cast leaves the stored list unchanged. The new entry goes
            // at the current count: with num=3 it is stored as handler.class.3, and num becomes 4.
            if(addVal!=null && addVal.trim().length()>0) {
                String strOldIndex = Integer.toString( noOfHandlers );
	                String newClass = Misc.getParameter(req, "handlerClass");

                try {
                    ContentHandler contentHandler = (ContentHandler)ClassLoaderManager.loadClass(newClass).newInstance();
                    instance.registerContentHandler( contentHandler, newClass, false );

	                instance.set(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString(), newClass, true );
					instance.set("num", Integer.toString( noOfHandlers + 1 ), true );
					instance.save();
					uc.setMsg(translator.translate("Additional content handler successfully added."));
                } catch(Exception e) {
                    String[] args = { newClass, e.getMessage() };
                    uc.setMsg( translator.translate( "Content Handler class {0} not found.  Error: {1}", args ) );
                    return;
                }
            } else if(updateVal!=null && updateVal.trim().length()>0) {
                for( int i = 0; i < noOfHandlers; i++ )
                {
                    String strOldIndex = Integer.toString( i );
	                	String oldClass = instance.get(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString());
		                String newClass = Misc.getParameter(req, new StringBuffer().append( "handlerClass" ).append( strOldIndex ).toString());
					boolean hasChangedDefaults = false;
					boolean isDefaultValue = false;
		                String oldDefault = instance.get(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString());
		                String newDefault = "0";
		                // Checkbox presence alone means default: a ticked DEFAULTi yields "1", and
		                // an absent one yields "0".
		                if(Misc.getParameter(req, new StringBuffer().append( "DEFAULT" ).append( strOldIndex ).toString())!=null) {
			                newDefault = "1";
							isDefaultValue = true;
		                }
		
		                // An absent stored flag reads as null and never equals "1" or "0", so such
		                // an entry always counts as changed and is re-registered.
		                if(!newDefault.equals(oldDefault))
					{
		                	hasChangedDefaults = true;
					}

		                // Only changed entries are touched, and the new class is instantiated
		                // before this entry's properties are set, so a bad name stops the loop
		                // first.
		                if(!oldClass.equals(newClass) || hasChangedDefaults)
					{
		                	try {
		                        ContentHandler contentHandler = (ContentHandler)ClassLoaderManager.loadClass(newClass).newInstance();
	                        	instance.set(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString(), newClass, true );
		                        instance.set(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString(), newDefault, true );

		                        try {
		                        	// The old class is unregistered before the new one is
		                        	// registered; a failure here sets the message and returns
		                        	// before save is reached.
		                        	instance.unregisterContentHandler( oldClass );
		                        } catch(Exception e) {
	                            Log.log(e);
	                            String[] args = { oldClass, e.getMessage() };
	                            uc.setMsg(translator.translate("Unable to change Content Handler class {0}.  Error: {1}", args));
	                            return;
		                        }

		                        instance.registerContentHandler( contentHandler, newClass, isDefaultValue );
		                    } catch(Exception e) {
	                        String[] args = { newClass, e.getMessage() };
	                        uc.setMsg(translator.translate("Content Handler class {0} not found.  Error: {1}", args));
	                        Log.log(e);
	                        return;
		                    }
		                }
           }

            // Reached only when every changed entry succeeded, because each failure above returns
            // early.
            instance.save();
            uc.setMsg( translator.translate( "Content handler configuration successfully updated." ) );
           return;

        } else if(removeVal!=null && removeVal.trim().length()>0) {
            // Walks the old indexes in order and packs kept entries downward. Example with three
            // handlers and REMOVE1 ticked: index 0 is rewritten in place; index 1 is unregistered,
            // its keys are removed and num drops to 2; index 2 is written to handler.class.1 and
            // its isdefault flag moves from 2 to 1.
            for( int i = 0; i < noOfHandlers; i++ )
            {
				String strOldIndex = Integer.toString( i );
				if(Misc.getParameter(req, new StringBuffer().append( "REMOVE" ).append( strOldIndex ).toString())!=null) {
					removed=true;
					String oldClass = instance.get(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString());

					try {
						instance.unregisterContentHandler( oldClass );
				} catch(Exception e) {
						Log.log(e);
						String[] args = { oldClass, e.getMessage() };
						uc.setMsg(translator.translate("Unable to remove Content Handler class {0}.  Remove it manually from the contenthandler.properties file and re-start. Error: {1}", args));
						return;
					}

					instance.remove(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString());
					if( instance.get(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString()) != null )
						instance.remove(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString());
					// num is decremented from its current stored value once per removed entry, so
					// each ticked box lowers it by one.
					instance.set("num", Integer.toString(Integer.parseInt( instance.get("num") )-1), true);
				} else {
					// Kept handlers move down to close the gaps left by removed ones
					String strNewIndex = Integer.toString( index );
					// Kept entries take their class name from the submitted handlerClass field for
					// the old index, not from the stored value, so names edited in the form are
					// written too.
					instance.set( new StringBuffer().append( "handler.class." ).append( strNewIndex ).toString(), Misc.getParameter( req, new StringBuffer().append( "handlerClass" ).append( strOldIndex ).toString() ), true );

					// Old keys are cleared only when the entry actually moved; while nothing
					// earlier was removed, i equals index and the key was just rewritten in place.
					if( i>index) {
						instance.remove(new StringBuffer().append( "handler.class." ).append( strOldIndex ).toString());
						String oldDefault = instance.get(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString());
						if( oldDefault != null ) {
							instance.set( new StringBuffer().append( "handler.isdefault." ).append( strNewIndex ).toString(), oldDefault, true );
							instance.remove(new StringBuffer().append( "handler.isdefault." ).append( strOldIndex ).toString());
						}
					}
					index++;
				}
			}
			// The save runs even when nothing was ticked, and the message then reports that
			// nothing was removed.
			instance.save();

			if(removed)
				uc.setMsg( translator.translate( "Selected content handler(s) removed." ) );
			else
				uc.setMsg( translator.translate( "Nothing selected - nothing removed." ) );
			return;
		}
	}
	catch(Exception e)
	{
		// Any other exception, such as one from save, ends here, and its raw message is shown to
		// the user.
		uc.setMsg(e.getMessage());
	}
}
}
