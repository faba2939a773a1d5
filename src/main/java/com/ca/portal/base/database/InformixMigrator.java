/*
 * Migration step that acts only when the configured database type starts with "informix", in any
 * capitalisation. It rebuilds tables whose long-text column is reported as type "text" so that the
 * column uses LVARCHAR. migrate checks three tables in a fixed order: preferences, then
 * discussion, then template lookup. It stops at the first table whose column type is not "text",
 * so a later table is reached only when every earlier table still had a "text" column in this run.
 * Each migrate*Table method copies all rows into memory as string arrays, drops the table,
 * recreates it with the new schema and reinserts the rows. An empty table is simply dropped and
 * recreated.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.properties.Database;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Migrates Informix tables that still use TEXT columns to LVARCHAR columns.
 */
public class InformixMigrator implements MetadataMigration
{
  public void migrate(Connection conn, Translator translator) throws SQLException, PortalException
  {
      // Lowercasing lets values such as "INFORMIX" or "Informix9" match the prefix test below.
      String dbType = Database.getInstance().get("database.type").toLowerCase();

      if (dbType.startsWith("informix"))
      {  
          //check if PortalPreferences table contains a TEXT column
          String columntype = checkColumn(conn,"POR_PREFERENCES",4);
          
          // Column 4 is AVALUE in the rebuilt schema. A null type (missing table or failed query)
          // ends the whole migration, as does any other type name, and the comparison is exact, so
          // only the lower-case "text" triggers a rebuild.
          if ((columntype != null) && (columntype.equals("text")))
          {
              migratePreferencesTable(conn);
          }
          else
          {
              //no TEXT columns left, exit
              return;
          }
          
          //check if PortalDiscussion table contains a TEXT column
          columntype = checkColumn(conn,"POR_DISCUSSION",6);
          
          // Column 6 is CONTENT; this check is reached only after the preferences table was
          // rebuilt in this same run.
          if ((columntype != null) && (columntype.equals("text")))
          {
              migrateDiscussionTable(conn);
          }
          else
          {
              //no TEXT columns left, exit
              return;
          }
          
          //check if PortalTemplateLookup table contains a TEXT column
          columntype = checkColumn(conn,"POR_TEMPLATELOOKUP",3);
          
          // Column 3 is CONTENT; as this is the last table, nothing follows whatever the result.
          if ((columntype != null) && (columntype.equals("text")))
          {
              migrateTemplateLookUpTable(conn);
          }
      }
  }
  
  /**
   * Migrate data and the schema of Portal template lookup table.
   * The table is deleted and then recreated using the new schema. Then the data
   * temporarily stored in memory is inserted back into the table.
   * 
   * @param conn The Connection object to the database
   * @throws SQLException 
   */
  private void migrateTemplateLookUpTable(Connection conn) throws SQLException
  {
      // One Statement serves the count, the full select, the drop and the create, and under JDBC
      // rules each new execution on it closes the result set it returned before.
      Statement stmt = conn.createStatement();
      
      try
      {
          ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM POR_TEMPLATELOOKUP");
          
          if (rs.next())
          {
              // The count taken here, not the number of rows actually read, drives the reinsert
              // loop below.
              int count = rs.getInt(1);
              
              if (count != 0)
              {
                  ArrayList table = new ArrayList();
                  
                  ResultSet rset = stmt.executeQuery("SELECT * FROM POR_TEMPLATELOOKUP");
                  
                  while (rset.next())
                  {
                      // Integers are kept as decimal strings and parsed back on insert; for
                      // example, key 42 becomes "42" and then 42 again. getInt returns 0 for SQL
                      // NULL, so a NULL would be written back as 0.
                      String row[] = new String[3];
                      
                      row[0] = String.valueOf(rset.getInt(1));
                      row[1] = String.valueOf(rset.getInt(2));
                      row[2] = rset.getString(3);

                      table.add(row);
                  }
                  
                  // The drop comes only after every row is held in the list; from here until the
                  // inserts finish, the data exists only in memory.
                  stmt.executeUpdate("DROP TABLE POR_TEMPLATELOOKUP");
                  
                  // Both integer columns are NOT NULL, while CONTENT becomes LVARCHAR and still
                  // accepts NULL.
                  stmt.executeUpdate("CREATE TABLE POR_TEMPLATELOOKUP ( " +
                                     "TEMPLATEKEY INTEGER NOT NULL, " +
                                     "IDX INTEGER NOT NULL, " +
                                     "CONTENT LVARCHAR)");
                  
                  // The list is read by position up to count, so this relies on the select having
                  // returned exactly count rows; fewer rows would make get throw
                  // IndexOutOfBoundsException.
                  for (int i=0;i<count;i++)
                  {
                      String row[] = (String[])table.get(i);
                      
                      // A new PreparedStatement is made and closed for each row.
                      PreparedStatement ps = conn.prepareStatement("INSERT INTO POR_TEMPLATELOOKUP " +
                                                                   "(TEMPLATEKEY, IDX, CONTENT)" +
                                                                   " VALUES (?,?,?)");
                      
                      ps.setInt(1,Integer.parseInt(row[0]));
                      ps.setInt(2,Integer.parseInt(row[1]));
                      ps.setString(3,row[2]);
                      
                      ps.executeUpdate();
                      ps.close();
                  }
              }
              else
              {
                  // An empty table is rebuilt with the same schema, and nothing is copied.
                  stmt.executeUpdate("DROP TABLE POR_TEMPLATELOOKUP");
                  
                  stmt.executeUpdate("CREATE TABLE POR_TEMPLATELOOKUP ( " +
                                     "TEMPLATEKEY INTEGER NOT NULL, " +
                                     "IDX INTEGER NOT NULL, " +
                                     "CONTENT LVARCHAR)");                  
              }
          }
      }
      catch (Exception e)
      {
          // Every failure is logged and surfaced as SQLException; other exceptions, such as
          // NumberFormatException from parsing, are wrapped using their toString text.
          Log.log(e);
          if (e instanceof SQLException) throw (SQLException) e;
          throw new SQLException(e.toString());
      }
  }
  
  /**
   * Migrate data and the schema of Portal preferences table.
   * The table is deleted and then recreated using the new schema. Then the data
   * temporarily stored in memory is inserted back into the table.
   * 
   * @param conn The Connection object to the database
   * @throws SQLException 
   */
  private void migratePreferencesTable(Connection conn) throws SQLException
  {
      // The Statement is closed on normal exit and before an SQLException is rethrown; other
      // exceptions pass out without logging.
      Statement stmt = conn.createStatement();
      
      ResultSet rs = null;
      
      try
      {
          rs = stmt.executeQuery("SELECT COUNT(*) FROM POR_PREFERENCES");
          
          if (rs.next())
          {
              int count = rs.getInt(1);
              
              if (count != 0)
              {
                  ArrayList table = new ArrayList();
                  
                  ResultSet rset = stmt.executeQuery("SELECT * FROM POR_PREFERENCES");
                  
                  while (rset.next())
                  {
                      String row[] = new String[4];
                      
                      // NULL OBJECTKEY or USERKEY values are kept as null and reinserted as NULL,
                      // since the new columns allow NULL.
                      row[0] = String.valueOf(rset.getInt(1));
                      // wasNull reports on the most recent getter, so it must follow getInt(1)
                      // before any other column is read; the same holds for column 2 below.
                      if (rset.wasNull()) row[0] = null;
                      row[1] = String.valueOf(rset.getInt(2));
                      if (rset.wasNull()) row[1] = null;
                      row[2] = rset.getString(3);
                      row[3] = rset.getString(4);

                      table.add(row);
                  }
                  
                  // By this point all rows are in the list, so dropping the table loses nothing
                  // that is not held in memory.
                  stmt.executeUpdate("DROP TABLE POR_PREFERENCES");
                  
                  // OBJECTKEY and USERKEY become nullable, NAME stays NOT NULL at 100 characters,
                  // and AVALUE becomes LVARCHAR.
                  stmt.executeUpdate( "CREATE TABLE POR_PREFERENCES" +
                                      "(" +
                                      "OBJECTKEY INTEGER," +
                                      "USERKEY INTEGER," +
                                      "NAME VARCHAR(100) NOT NULL," +
                                      "AVALUE LVARCHAR" +
                                      ")");                 
                  
                  for (int i=0;i<count;i++)
                  {
                      // Example: the row {null, "7", "theme", "blue"} is inserted with setNull for
                      // OBJECTKEY and the value 7 for USERKEY.
                      String row[] = (String[])table.get(i);
                      
                      PreparedStatement ps = conn.prepareStatement("INSERT INTO POR_PREFERENCES " +
                                                                   "(OBJECTKEY, USERKEY, NAME, AVALUE ) VALUES (?,?,?,?)");
                      
                      //(objectkey, userkey, name, value)
                      
                      if (row[0] == null) ps.setNull(1,Types.INTEGER);
                      else ps.setInt(1,Integer.parseInt(row[0]));
                      if (row[1] == null) ps.setNull(2,Types.INTEGER);
                      else ps.setInt(2,Integer.parseInt(row[1]));
                      ps.setString(3,row[2]);
                      ps.setString(4,row[3]);
                      
                      ps.executeUpdate();
                      ps.close();
                  }
              }
              else
              {
                  // An empty table is only rebuilt with the new schema.
                  stmt.executeUpdate("DROP TABLE POR_PREFERENCES");
                  
                  stmt.executeUpdate( "CREATE TABLE POR_PREFERENCES" +
                                      "(" +
                                      "OBJECTKEY INTEGER," +
                                      "USERKEY INTEGER," +
                                      "NAME VARCHAR(100) NOT NULL," +
                                      "AVALUE LVARCHAR" +
                                      ")");                 
              }
          }
      }
      catch (SQLException se)
      {
          // The SQLException is logged and the Statement closed before the same exception is
          // rethrown to migrate.
          Log.log(se);
          
          DbAdapterUtility.closeStatement(stmt);
          
          throw se;
      }
      
      DbAdapterUtility.closeStatement(stmt);
  }
  
  /**
   * Migrate data and the schema of Portal discussion table.
   * The table is deleted and then recreated using the new schema. Then the data
   * temporarily stored in memory is inserted back into the table.
   * 
   * @param conn The Connection object to the database
   * @throws SQLException 
   */
  private void migrateDiscussionTable(Connection conn) throws SQLException
  {
      // Same copy, drop, recreate and reinsert flow as the preferences table, with nine columns.
      Statement stmt = conn.createStatement();
      
      ResultSet rs = null;
      
      try
      {
          rs = stmt.executeQuery("SELECT COUNT(*) FROM POR_DISCUSSION");
          
          if (rs.next())
          {
              int count = rs.getInt(1);
              
              if (count != 0)
              {
                  ArrayList table = new ArrayList();
                  
                  ResultSet rset = stmt.executeQuery("SELECT * FROM POR_DISCUSSION");
                  
                  while (rset.next())
                  {
                      // Columns are read by position, so the old table must list them in the order
                      // of the new schema: OBJECTKEY, PATHID, CHILDCOUNTER, OWNERID, SUBJECT,
                      // CONTENT, DATEMODIFIED, DEPTH, CHANGED.
                      String row[] = new String[9];
                      
                      // Integer columns become decimal strings and read SQL NULL as 0, while NULL
                      // text in columns 2, 5 and 6 stays null and is passed to setString as is.
                      row[0] = String.valueOf(rset.getInt(1));
                      row[1] = rset.getString(2);
                      row[2] = String.valueOf(rset.getInt(3));
                      row[3] = String.valueOf(rset.getInt(4));
                      row[4] = rset.getString(5);
                      row[5] = rset.getString(6);
                      row[6] = String.valueOf(rset.getInt(7));
                      row[7] = String.valueOf(rset.getInt(8));
                      row[8] = String.valueOf(rset.getInt(9));

                      table.add(row);
                  }
                  
                  // The drop comes only after all rows are held in memory.
                  stmt.executeUpdate("DROP TABLE POR_DISCUSSION");
                  
                  // Every column is NOT NULL in the new schema; CONTENT becomes LVARCHAR, and
                  // PATHID and SUBJECT are limited to 100 characters.
                  stmt.executeUpdate( "CREATE TABLE POR_DISCUSSION " +
                                      "( " +
                                      "OBJECTKEY INTEGER  NOT NULL, "+
                                      "PATHID VARCHAR(100) NOT NULL, " +
                                      "CHILDCOUNTER INTEGER NOT NULL, " +
                                      "OWNERID INTEGER NOT NULL, "+
                                      "SUBJECT VARCHAR(100) NOT NULL, " +
                                      "CONTENT LVARCHAR NOT NULL, " +
                                      "DATEMODIFIED INTEGER NOT NULL, "+
                                      "DEPTH INTEGER NOT NULL, " +
                                      "CHANGED INTEGER NOT NULL)");                 
                  
                  // As in the other tables, this loops count times over the list, relying on the
                  // select having returned exactly count rows.
                  for (int i=0;i<count;i++)
                  {
                      String row[] = (String[])table.get(i);
                      
                      PreparedStatement ps = conn.prepareStatement("INSERT INTO POR_DISCUSSION " +
                                                                   "(OBJECTKEY, PATHID, CHILDCOUNTER, " +
                                                                   "OWNERID, SUBJECT, CONTENT, " +
                                                                   "DATEMODIFIED, DEPTH, CHANGED ) " +
                                                                   "VALUES (?,?,?,?,?,?,?,?,?)");
                      
                      ps.setInt(   1, Integer.parseInt(row[0]));
                      ps.setString(2, row[1]);
                      ps.setInt(   3, Integer.parseInt(row[2]));
                      ps.setInt(   4, Integer.parseInt(row[3]));
                      ps.setString(5, row[4]);
                      ps.setString(6, row[5]);
                      ps.setInt(   7, Integer.parseInt(row[6]));
                      ps.setInt(   8, Integer.parseInt(row[7]));
                      ps.setInt(   9, Integer.parseInt(row[8]));
                      ps.executeUpdate();
                      ps.close();
                  }
              }
              else
              {
                  // An empty table is only rebuilt with the new schema.
                  stmt.executeUpdate("DROP TABLE POR_DISCUSSION ");
                  
                  stmt.executeUpdate("CREATE TABLE POR_DISCUSSION " +
                                      "( OBJECTKEY INTEGER  NOT NULL, " +
                                      "PATHID VARCHAR(100) NOT NULL, " +
                                      "CHILDCOUNTER INTEGER NOT NULL, " +
                                      "OWNERID INTEGER NOT NULL, " +
                                      "SUBJECT VARCHAR(100) NOT NULL, " +
                                      "CONTENT LVARCHAR NOT NULL, " +
                                      "DATEMODIFIED INTEGER NOT NULL, " +
                                      "DEPTH INTEGER NOT NULL, " +
                                      "CHANGED INTEGER NOT NULL)");                 
              }
          }
      }
      catch (SQLException se)
      {
          // The SQLException is logged and the Statement closed before it is rethrown.
          Log.log(se);
          
          DbAdapterUtility.closeStatement(stmt);
          
          throw se;
      }

      DbAdapterUtility.closeStatement(stmt);
  }

  /**
   * Returns the data type of the specified column in a given table.
   * Null is returned if the table does not exist.
   */
 private String checkColumn(Connection conn, String tablename, int columnnumber)throws SQLException
 {
     Statement stmt = conn.createStatement();
     
     try
     {
         // All rows are selected only to obtain metadata; the result set is never advanced.
         ResultSet rs = stmt.executeQuery("SELECT * FROM " + tablename);
         ResultSetMetaData metadata = rs.getMetaData();
         // The column number is 1-based, so 4 names the fourth column, which is AVALUE in
         // POR_PREFERENCES.
         return metadata.getColumnTypeName(columnnumber);
     }
     catch (Exception ignore)
     {
         // Any exception, including a column number beyond the column count, gives null, and
         // migrate treats null like any type other than "text".
         return null;
     }
     finally
     {
         // closeStatement is called on every path, whether a type name or null is returned.
         DbAdapterUtility.closeStatement(stmt);
     }
 }

}
