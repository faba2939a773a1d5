/*
 * Creates the POR_REGISTRATION table and fills it with one row per Registration property, but does
 * nothing when a query on that table already succeeds. The table's CREATE statement is built from
 * start and end fragments read from the Database properties when the object is built, with
 * defaults when those are empty. Each property is inserted on its own, so a failed insert is
 * logged and the rest still go in.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Registration;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

/** Copies the Registration properties into the POR_REGISTRATION table
 *  during a metadata migration
 */
public class RegistrationMigration implements MetadataMigration {
  private static final String LARGE=" VARCHAR(100) ";
   private static String XLARGE=" VARCHAR(254) ";  
   private String tableName;
   private String start;
   private String sqlString;
   private String createTableStart;
   private String createTableEnd;
   
   {
     // Read once per object, before migrate runs; either may be null and is then replaced in
     // createTable.
     createTableStart = Database.getInstance().get("database.create.table.start");
     createTableEnd = Database.getInstance().get("database.create.table.end");

   }

  public void migrate(Connection conn, Translator tr) throws SQLException, PortalException {
     Registration registration=null;
    // If the table already exists - we do not run this one in that case.
    if (tableExists(conn)) return;   
    
    createTable(conn);
     registration=Registration.getInstance();     
     insertProperties(conn, registration);  
    
  }
  
   
    /**
    *  Checks to see if the table exists already
    */
   private boolean tableExists(Connection conn) {
     // Existence is judged only by whether the SELECT runs without throwing; any exception gives
     // false, and an empty table counts as existing.
     boolean exists=false;
     Statement stmt=null;
     ResultSet rs=null;
     try {
       stmt=conn.createStatement();       
       rs=stmt.executeQuery("SELECT * FROM POR_REGISTRATION");
       while (rs.next()) {
			 }
       DbAdapterUtility.closeResultSet(rs);
       DbAdapterUtility.closeStatement(stmt);
       exists=true;      
       
       
     } catch (Exception ignore) {		     	
     } finally {
       DbAdapterUtility.closeStatement(stmt);
     }
     return exists;
   }

   /** This is the case of when it doesn't exist - we create it.
    * 
    */
   private void createTable(Connection conn) {
     Statement stmt=null;
     
     // The start fragment must hold %TABLENAME%, which is replaced with POR_REGISTRATION; with the
     // defaults the statement is CREATE TABLE POR_REGISTRATION ( PROPERTY_NAME VARCHAR(100)
     // ,PROPERTY_VALUE VARCHAR(254) ).
     if (createTableStart==null || createTableStart.trim().length()==0) {
     		createTableStart="CREATE TABLE %TABLENAME% ( ";     
     }
     // Unlike the start fragment, the end fragment is checked without trimming, so an all-blank
     // end is kept as it is.
     if (createTableEnd==null || createTableEnd.length()==0) createTableEnd=" ) ";
      
     try {
       stmt=conn.createStatement();
       tableName="POR_REGISTRATION";
       start=BufferedReplacer.replace(createTableStart,"%TABLENAME%",tableName);
       sqlString=start+"PROPERTY_NAME "+LARGE+","+"PROPERTY_VALUE "+XLARGE+" "+createTableEnd;      
         stmt.executeUpdate(sqlString);
       DbAdapterUtility.closeStatement(stmt);
     } catch (Exception e) {
     	// A failed create is only logged, and migrate still goes on to the inserts.
     	Log.log(e);
     } finally {
     	   DbAdapterUtility.closeStatement(stmt);
     }
   }

   private void insertProperties(Connection conn, Registration reg) {
     Statement stmt=null;
     Enumeration keys=reg.getKeys();
     String name;
     String value;

     while (keys.hasMoreElements()) {
       name=(String)keys.nextElement();
       value=reg.get(name);
       // The length test uses the trimmed value but cuts the untrimmed one, to the 254 characters
       // of the PROPERTY_VALUE column; a null value becomes empty here and a single space at
       // insert.
       if (value==null) value=""; else
       if (value.trim().length()>254) {
						value = value.substring(0, 254);            
       }

       try {
         insertRow(conn, name, value);         
       } catch (Exception e) {
         Log.log(e);
       } 
     }
     
   }

  
  // Stores a single registration property in the database.
  private static void insertRow(Connection conn, String propertyName, String propertyValue)
		throws PortalException {
  	PreparedStatement ps = null;
  	try {
	    // A SQLException becomes a PortalException that carries only its message.
	    ps = conn.prepareStatement("INSERT INTO POR_REGISTRATION (PROPERTY_NAME, PROPERTY_VALUE) VALUES (?,?)");
			ps.setString(1, preventNull(propertyName));
      ps.setString(2, LocalizationUtility.getASCIIString(preventNull(propertyValue)));
      ps.executeUpdate();
    } catch (SQLException insertFailed) {
      throw new PortalException(insertFailed.getMessage());
    } finally {
      DbAdapterUtility.closeStatement(ps);
    }   
  }

  private static String preventNull( String s ) {
		// Null or blank strings become a single space, and others are trimmed: "  abc " becomes
		// "abc".
		if ((s == null) || (s.trim().length() == 0)) {
			s = " ";
    } else {
			s = s.trim();
    }
    return s;
  }

}
