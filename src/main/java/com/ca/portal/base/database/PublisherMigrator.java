/*
 * Adds a Web Services Publisher to POR_PUBLISHER only when no row with that content type exists,
 * links it in POR_RELATIONSHIPS and moves POR_PUBCOUNTER up to the new ID, so a second run inserts
 * nothing. Any error is printed to standard error and not rethrown.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PublisherMigrator implements com.ca.portal.base.database.MetadataMigration {
  public void migrate(Connection conn, Translator tr) throws SQLException, PortalException {	  
    Statement stmt = conn.createStatement();
    ResultSet rs=null;
    // Stays 0 when POR_PUBCOUNTER has no row, so the new publisher then gets ID 1.
    int nextPubs=0;
    String sqlString = "";

    try {
        // The next publisher ID is taken as the current publisher counter plus one.
        rs=stmt.executeQuery("SELECT CNTER FROM POR_PUBCOUNTER");
        if (rs.next()) {
            nextPubs=rs.getInt(1);
        }
      	rs = stmt.executeQuery("SELECT * FROM POR_PUBLISHER WHERE CONTENTTYPE = 'webservicespublisher'");
			if (!rs.next()) {
                sqlString="INSERT INTO POR_PUBLISHER VALUES ("+(++nextPubs)+",'Web Services Publisher', 'ssss', 'webservicespublisher', 0 )";
                stmt.executeUpdate(sqlString);
                sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES(1,"+nextPubs+",0,"+3+")";
                stmt.executeUpdate(sqlString);
                // Writing back nextPubs keeps the counter at the highest ID handed out: with CNTER
                // 7, the publisher gets 8 and CNTER becomes 8.
                stmt.executeUpdate("UPDATE POR_PUBCOUNTER SET CNTER="+nextPubs);
              }
                
      } catch(Exception e) {
      e.printStackTrace(System.err);
    }  
     DbAdapterUtility.closeResultSet(rs);
    DbAdapterUtility.closeStatement(stmt);


    
  }
}
