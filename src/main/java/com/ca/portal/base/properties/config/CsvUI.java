/*
 * Shows and saves the four CSV import settings held by the Csv singleton, and can start an import
 * from the same form. process stores the request, page buffer and translator. For an "edit"
 * command it calls setPage, passing whether the hidden runCSV field was "true", then always calls
 * configPage to render the form again. The Import button runs a script that sets runCSV before
 * submitting, so an import always saves the current field values first.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Csv;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CsvUI implements PortalModule
{
	private Translator translator;
	private HttpServletRequest req;
	private StringBuffer page;
	private UserContext uc;
	/**
	 * Singleton with the CSV settings; configPage calls load on it again before rendering the
	 * form.
	 */
	private Csv instance = Csv.getInstance();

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
			{
				boolean runCSV = false;
				// Only the exact string "true" triggers an import; the Commit button leaves the
				// hidden field at its rendered value "false".
				if("true".equals(Misc.getParameter(req, "runCSV")))
				{
					runCSV = true;
				}
   		        setPage(runCSV);
			}
			configPage();
		}
		catch( IOException e )
		{
			Log.log(e);
		}
	}

	private void configPage() throws IOException
	{
		instance.load();

		// doImport addresses document.forms[0], so it relies on this form being the first form in
		// the page.
		page.append( "<SCRIPT LANGUAGE=\"JAVASCRIPT\">\n" ).
			append( "function doImport()\n" ).
			append( "{\n" ).
				append( "    document.forms[0].runCSV.value = \"true\";\n" ).
				append( "    document.forms[0].submit();\n" ).
			append( "}\n" ).
			append( "</SCRIPT>\n" );

		page.append( "<FONT CLASS=title>" ).append( translator.translate( "CSV Properties" ) ).append( "</FONT>" ).append( "<BR><FONT SIZE=-1>(" ).append( translator.translate( "Last modified:" ) ).append( " " ).
				append( DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, translator.getLocale() ).format( new Date( instance.getLastModified() ) ) ).append( ")</FONT>" ).
				append( new StringBuffer().append( "<FORM ACTION=\"" ).append( PathUtility.getServletRootPath() ).append( "Admin/CSV/Edit\" METHOD=\"POST\">\n" ).toString() ).
				append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) ).append( "<TABLE>\n" );

		PortalHtmlHelper.textTableRow( page, translator.translate( "CSV User Filename:" ), "csvUserFilename", 40, instance.get( "user.filename" ) );
		PortalHtmlHelper.textTableRow( page, translator.translate( "CSV User Fields:" ), "csvUserFields", 40, instance.get( "user.fields" ) );
		PortalHtmlHelper.textTableRow( page, translator.translate( "CSV Group Filename:" ), "csvGroupFilename", 40, instance.get( "group.filename" ) );
		PortalHtmlHelper.textTableRow( page, translator.translate( "CSV Group Fields:" ), "csvGroupFields", 40, instance.get( "group.fields" ) );

		page.append( "</TABLE><P>" ).
				append( "<INPUT TYPE=SUBMIT NAME=\"Commit\" Value=\"" ).append( translator.translate( "Update Changes" ) ).append( "\"> <INPUT TYPE=BUTTON NAME=\"Import\" VALUE=\"" ).
						append( translator.translate( "Import" ) ).append( "\" ONCLICK=\"doImport();\">\n" ).
				append( " <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).append( translator.translate( "Cancel" ) ).append( "\" ONCLICK=\"history.back();\">\n" ).
				append( " <INPUT TYPE=RESET VALUE=\"" ).append( translator.translate( "Reset" ) ).append( "\">\n" ).
				append( "<INPUT TYPE=\"hidden\" NAME=\"runCSV\" VALUE=\"false\" " ).
			append( ">\n" ).append( "</FORM>" );
	}

	/**
	 * The four values are copied from the request as submitted and then saved; the import runs
	 * only after save returns, with isFromGUI set to true.
	 */
	private void setPage( boolean run ) throws IOException
	{
		instance.load();

		instance.set( "user.filename", Misc.getParameter( req, "csvUserFilename" ), true );
		instance.set( "user.fields", Misc.getParameter( req, "csvUserFields" ), true );
		instance.set( "group.filename", Misc.getParameter( req, "csvGroupFilename" ), true );
		instance.set( "group.fields", Misc.getParameter( req, "csvGroupFields" ), true );


		try
		{
			instance.save();
			// The success message is set before the import, so an IOException from importData
			// replaces it with the error text.
			uc.setMsg( translator.translate( "CSV configuration successfully updated." ) );

			if( run )
			{
				boolean isFromGUI = true;
				instance.importData(isFromGUI);
			}
		}
		catch( IOException e )
		{
			Log.log(e);
			uc.setMsg( translator.translate( "Error: {0}", new String[] { e.getMessage() } ) );
		}
	}
}
