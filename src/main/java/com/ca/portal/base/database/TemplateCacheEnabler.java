/*
 * Migration step that sets CACHE to 1 on every row of POR_TEMPLATE, using the caller's connection.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Metadata migration to enable template caching.  
 * This migration will enable cache for all templates.
 * 
 */
public class TemplateCacheEnabler implements MetadataMigration { 

	public TemplateCacheEnabler() {
		super();
	}
		
	
	public void migrate(Connection conn, Translator translator) throws SQLException, PortalException {
		
		Log.log( translator.translate("Enabling cache for all templates.") );
		final String sql = "UPDATE POR_TEMPLATE SET CACHE = 1";	
		Statement stmt = null;
		
		try {						
			stmt = conn.createStatement();
			// A failure propagates as SQLException; no commit is issued here, so transaction
			// handling stays with the caller.
			stmt.executeUpdate( sql );
		}
		finally {
			// Only the statement is closed; the connection remains open for the caller.
			DbAdapterUtility.closeStatement(stmt);
		}	
	}

}
