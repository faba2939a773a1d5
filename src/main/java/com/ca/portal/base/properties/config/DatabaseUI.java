/*
 * Shows and saves the JDBC connection and pool settings kept by the Database singleton. process
 * stores the request, the shared page buffer and the translator. For an "edit" command setPage
 * writes every posted field into the properties and saves them, and configPage then reloads and
 * renders the form again. Boolean settings travel as "true" radio values in the form and are
 * stored as "1" or "0".
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.admin.Relations;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.util.MiscUtils;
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

public class DatabaseUI implements PortalModule
{
	private Translator translator;
	private HttpServletRequest req;
	private StringBuffer page;
	private UserContext uc;
	public static boolean snoop = false;

	/**
	 * Option values for the Database Type select, in display order; only "other" gets a translated
	 * label.
	 */
	private String[] DbTypes =
	{
		"oracle", "db2", "mssql", "sybase", "informix", "ingres", "other"
	};

	private Database instance = Database.getInstance();

	/**
	 * commands[1] picks the action, and anything other than "edit", in any case, only renders the
	 * form. An IOException is logged rather than passed on.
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
			Log.log( e );
		}
	}

	private void configPage() throws IOException
	{
		instance.load();
		page.append( "<TR><TD COLSPAN=2>" ).
				append( "<FONT CLASS=title>" ).append( translator.translate( "Database Properties" ) ).append( "</FONT>" ).
				append( "<BR><FONT SIZE=-1>(" ).append( translator.translate( "Last modified:" ) ).append( " " ).
				append( DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, translator.getLocale() ).format( new Date( instance.getLastModified() ) ) ).append( ")</FONT>" ).
				append( new StringBuffer().append( "<FORM ACTION=\"" ).append( PathUtility.getServletRootPath() ).append( "Admin/Database/Edit\" METHOD=\"POST\">\n" ).toString() ).
				append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) ).append( "<TABLE>\n" );

		PortalHtmlHelper.textTableRow( page, translator.translate( "JDBC Driver:" ), "jdbcDriver", 40, instance.get( "jdbc.driver" ) );

		PortalHtmlHelper.textTableRow( page, translator.translate( "JDBC URL:" ), "dbUrl", 40, instance.get( "jdbc.url" ) );

		// Radio rows are preset from the stored flags through MiscUtils.propertySetTrue, the
		// reading side of the "1"/"0" values that setPage writes.
		PortalHtmlHelper.radioTableRow( page, translator, translator.translate( "Encode JDBC URL:" ), "dbUrlEncoded", MiscUtils.propertySetTrue( instance.get( "jdbc.url.encoded" ) ) );

		PortalHtmlHelper.radioTableRow( page, translator, translator.translate( "Database Supports Rollback:" ), "dbSupportsRollback", MiscUtils.propertySetTrue( instance.get( "database.supports.rollback" ) ) );

		PortalHtmlHelper.textTableRow( page, translator.translate( "Database Username:" ), "dbUserName", 20, instance.get( "database.username" ) );

		PortalHtmlHelper.passwordTableRow( page, translator.translate( "Database Password:" ), "dbPassword", 20, instance.get( "database.password" ) );

		PortalHtmlHelper.radioTableRow( page, translator, translator.translate( "Encode Database Password:" ), "dbPasswordEncoded", MiscUtils.propertySetTrue( instance.get( "database.password.encoded" ) ) );


		// The type select is rendered only when a type is already stored, and
		// Relations.selectOption receives the stored value to compare each option against.
		String value = instance.get( "database.type" );
		if( value != null )
		{
			page.append( "<TR><TD><B><LABEL FOR=DB>" ).append( translator.translate( "Database Type:" ) ).append( "</LABEL></B></TD><TD>" ).
					append( "<SELECT ID=DB NAME=DB>" );

			for( int i = 0; i < DbTypes.length; i++ )
			{
				String display = DbTypes[i];

				if( display.equalsIgnoreCase( "other" ) )
					display = translator.translate( "2299", "other" );
				page.append( Relations.selectOption( DbTypes[i], display, value ) );
			}

			page.append( "</SELECT></TD></TR>" );
		}

		// Pool sizes, error threshold and recycle time are shown and stored as plain strings;
		// nothing in this class parses or range-checks them.
		PortalHtmlHelper.textTableRow( page, translator.translate( "Connection Pool Initial Size:" ), "dbConnectionCount", 5, instance.get( "connection.pool.initial.size" ) );

		PortalHtmlHelper.textTableRow( page, translator.translate( "Connection Pool Maximum Size:" ), "dbConnectionMax", 5, instance.get( "connection.pool.maximum.size" ) );

		PortalHtmlHelper.textTableRow( page, translator.translate( "Error Threshold Until Reset:" ), "dbResetThreshold", 5, instance.get( "error.threshold.until.reset" ) );

		PortalHtmlHelper.textTableRow( page, translator.translate( "Connection Recycle Time (minutes):" ), "dbRecycleTime", 5, instance.get( "connection.recycle.minutes" ) );

		page.append( "</TABLE><P>" ).
				append( "<INPUT TYPE=SUBMIT NAME=\"Commit\" Value=\"" ).append( translator.translate( "Update Changes" ) ).append( "\"> <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).
						append( translator.translate( "Cancel" ) ).append( "\" ONCLICK=\"history.back();\">\n" ).
				append( " <INPUT TYPE=RESET VALUE=\"" ).append( translator.translate( "Reset" ) ).append( "\">\n" ).
				append( "</FORM>" );
	}

	/**
	 * Every setting is overwritten from the request on each edit, whether or not it changed, and a
	 * single save follows.
	 */
	private void setPage() throws IOException
	{
		instance.load();
		instance.set( "jdbc.driver", Misc.getParameter( req, "jdbcDriver" ), true );

		instance.set( "jdbc.url", Misc.getParameter( req, "dbUrl" ), true );
		// Any value other than "true", including a missing parameter, is stored as "0"; for
		// example, dbUrlEncoded=true gives jdbc.url.encoded=1.
		instance.set( "jdbc.url.encoded", ( "true".equals( Misc.getParameter( req, "dbUrlEncoded" ) ) ? "1" : "0" ), true );

		instance.set( "database.username", Misc.getParameter( req, "dbUserName" ), true );
		instance.set( "database.password", Misc.getParameter( req, "dbPassword" ), true );
		instance.set( "database.type", Misc.getParameter( req, "DB" ), true );
		instance.set( "connection.pool.initial.size", Misc.getParameter( req, "dbConnectionCount" ), true );
		instance.set( "connection.pool.maximum.size", Misc.getParameter( req, "dbConnectionMax" ), true );
		instance.set( "error.threshold.until.reset", Misc.getParameter( req, "dbResetThreshold" ), true );
		instance.set( "connection.recycle.minutes", Misc.getParameter( req, "dbRecycleTime" ), true );
		instance.set( "database.supports.rollback", ( "true".equals( Misc.getParameter( req, "dbSupportsRollback" ) ) ? "1" : "0" ), true );
		instance.set( "database.password.encoded", ( "true".equals( Misc.getParameter( req, "dbPasswordEncoded" ) ) ? "1" : "0" ), true );

		try
		{
			// A failed save is logged and its message replaces the success text; process still
			// renders the form afterwards.
			instance.save();
			String message = translator.translate( "Database configuration successfully updated." );
			uc.setMsg( message );
		}
		catch( IOException ie )
		{
			Log.log( ie );
			String message = translator.translate( "Error: {0}", new String[]
			{
				ie.getMessage()
			} );
			uc.setMsg( message );
		}
	}
}
