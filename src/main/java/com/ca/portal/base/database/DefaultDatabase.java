/*
 * Builds a fresh portal schema in the configured database when constructed. It loads the JDBC
 * driver named in the database properties, takes a connection from PreparedConnectionPool, creates
 * every POR_ table and seeds them with default objects, users, documents, publishers and counters.
 * It then either applies the Ingres storage script or runs the index script, and closes the
 * connection in every case. createTables sets the static dbType, NOTNULL, sql92 and XLARGE that
 * primaryKey and the constructor read afterwards, so it must run first. insertDefaults uses
 * positional VALUES lists, so their order must match the CREATE statements column for column.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.properties.PostInstall;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.SqlFileReader;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TimeZone;

/**
 * Instances are single-use: the constructor does all the work and leaves conn null, so a later
 * call to insertDefaults on the same object fails with No database connection.
 */
public class DefaultDatabase {
   public static final boolean  DEBUG                 = false;
   /**
    * Placeholder that BufferedReplacer swaps for each table name inside the create-table prefix,
    * whether that prefix comes from database.create.table.start or the built-in default.
    */
   public static final String   TABLE_NAME_VARIABLE = "%TABLENAME%";

   /**
    * NOTNULL, sql92 and dbType are static and rewritten by createTables, so they hold the values
    * from the latest schema build in this JVM; a branch there that does not assign one of them
    * keeps its previous value.
    */
   private static String       NOTNULL = "NOT NULL";
   private static boolean      sql92   = false;
   private static String       dbType  = "mssql";

   /**
    * The single connection shared by all schema steps; it is only usable during the constructor,
    * whose finally block closes it and resets it to null.
    */
   private Connection          conn = null;

   /**
    * Progress and error stream; each step prints table names and translated status messages here.
    */
   private PrintStream         systemerr = System.err;

   /**
    * Column type fragments carry a leading and trailing space so they can be concatenated straight
    * between a column name and NOTNULL or a comma.
    */
   private static final String SMALL          = " VARCHAR(10) ";
   private static final String MEDIUM         = " VARCHAR(40) ";
   private static final String LARGE          = " VARCHAR(100) ";
   private static final String PASSWORD_FIELD = " VARCHAR(254) ";
   /**
    * Not final because createTables replaces it with a VARCHAR sized by
    * PortalDatabase.getDatabaseMaxTextLength(); 254 holds only until then, and being static the
    * new size carries over to other instances.
    */
   private static String       XLARGE         = " VARCHAR(254) ";

   /**
    * Runs the install in order: driver, connection, tables, defaults at schema version 3.0, then
    * indexes or Ingres changes. SQLException escapes when no connection can be obtained or when a
    * create or insert step fails; single index and Ingres statements that fail are swallowed
    * inside their helpers.
    */
   public DefaultDatabase() throws SQLException {

      try {
         // A missing driver is only reported; construction goes on and still attempts the
         // connection.
         Class.forName(Database.getInstance().get("jdbc.driver"));
      } catch (Exception exc) {
         systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("Driver not found: {0}", new String[]{Database.getInstance().get("jdbc.driver")}));
      }

      try {
         // In a new instance conn is always null here, so the pool is always asked for a
         // connection.
         if (this.conn == null) {
            conn = PreparedConnectionPool.getConnection ( Database.getInstance().get("jdbc.url"),
            		                                       Database.getInstance().get("database.username"),
            		                                       Database.getInstance().get("database.password") );

         }
      } catch (Exception e) {
         // The message is built before cleanup so the printed line and the thrown exception carry
         // the same translated text naming the JDBC URL.
         String errorMessage = TranslatorController.getInstance().getDefaultTranslator().translate("Connection to database cannot be established: {0}", new String[] { Database.getInstance().get("jdbc.url") });
         // Closing is best effort; any exception here, including when conn was never assigned, is
         // ignored so the SQLException below is what the caller sees.
         try {
            conn.close();
         } catch (Exception ee) { }
         conn = null;
         systemerr.println(errorMessage);
         throw new SQLException(errorMessage);
      }

      try {
    	 // createTables must run before the dbType test below, because it is what reads
    	 // database.type into the static dbType; before that, dbType holds mssql or the value from
    	 // an earlier build.
    	 createTables();
         // The version string lands in POR_GLOBAL.SCHEMAVERSION, a SMALL column of ten characters.
         insertDefaults("3.0");

         // Ingres tables get a B-tree storage structure;
         // any other database gets its indexes created.
         if (dbType.startsWith("ingres")) {
            modifyIngresTables();
         } else {
            createIndexes();
         }

      } finally {
         // The connection is closed even when a create or insert step throws, and conn is cleared
         // so nothing else on this instance can reuse it.
         try {
            conn.close();
         } catch (Exception ignore) {
         } ;
         conn = null;
      }

   }

   /**
    * Seeds a just-created schema with fixed rows: eight repository objects keyed 0 to 7, their
    * group, user and document rows, the relationships linking them, six publishers, the global
    * settings and the id counters. It needs an open conn; the first SQL failure propagates, and
    * nothing here rolls back rows already inserted.
    */
   public void insertDefaults(String schemaVersion) throws SQLException
   {
      String sqlString;
      Translator tr = TranslatorController.getInstance().getDefaultTranslator();

      Statement stmt = null;

      try {
         if (conn == null) {
            throw new SQLException("No database connection");
         }

         // One Statement serves every insert below. The SELECT that follows is never read; it only
         // makes the method throw before any insert when POR_GLOBAL is absent, so createTables
         // must have run first.
         stmt = conn.createStatement();

         // Fails if the POR_GLOBAL table is missing
            stmt.executeQuery("SELECT SCHEMAVERSION FROM POR_GLOBAL");

            // insert defaults

            int  numObjects = -1,
                 numTasks = -1,
                 numTemplates = -1,
                 numPubs = 0;

            // Local.getServer() is given server key 1 before the inserts; the POR_DOCUMENT rows
            // below also write 1 into SERVERKEY.
            Local.getServer().setServerKey(1);

            systemerr.println();
            systemerr.print("  POR_OBJECTREPOS...");

            // Dividing by 1000 turns milliseconds into seconds so the value fits the INTEGER date
            // columns it is written to.
            long currentTime = System.currentTimeMillis() / 1000;

            // Insert the Group Root object in the OBJECTRESPOS
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(0,1,'Group Root',2,0,1,1,1,1,1,1,0,0,0,1," +
                        currentTime + ",1,0," + currentTime + ",1,0,'',0,'')";
            // numObjects starts at -1 and is bumped once per POR_OBJECTREPOS row, so after the
            // eight rows with keys 0 to 7 it equals 7, the highest key used, which is the value
            // stored in POR_OBCOUNTER.
            numObjects++;
            // VALUES lists are positional and follow the 24 POR_OBJECTREPOS columns in
            // createTables order: key, type key, name, owner, group owner, nine privilege flags,
            // creator, create date and so on, ending with PASSWORD.
            stmt.executeUpdate(sqlString);

             // Insert the Admin object in the OBJECTRESPOS
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(1,1,'Admin',2,0,1,1,1,1,1,1,0,0,0,1," +
                        currentTime + ",1,0," + currentTime + ",1,0,'',0,'')";
            numObjects++;
            stmt.executeUpdate(sqlString);

             // Insert the admin user object in the OBJECTRESPOS
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(2,0,'admin',2,0,1,1,1,1,1,1,0,0,0,1," +
                        currentTime + ",1,1," + currentTime + ",1,0,'',0,'" + getAdminPassword() + "')";
            numObjects++;
            // The post-install password is removed only when the admin row is actually inserted;
            // getAdminPassword supplies the final PASSWORD value.
            int numRowsInserted = stmt.executeUpdate(sqlString);
            if (numRowsInserted == 1)
                deleteAdminPassword();

            // Insert the Top Level Template Editor object in the OBJECTRESPOS
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(3,1,'Template Editors',2,0,1,1,1,1,1,1,0,0,0,1," +
                        currentTime + ",1,0," + currentTime + ",1,0,'',0,'')";
            numObjects++;
            stmt.executeUpdate(sqlString);

            // Insert the top level Library in the OBJECTRESPOS
            sqlString ="INSERT INTO POR_OBJECTREPOS " +
                       "VALUES(" + ( 4 ) + "," + (2) +
                       ",'" + tr.translate("Library") +   "'," + ( 2l ) + ","
                       + ( 1 ) + ",1,1,1,1,0,1,1,0,1," +
                       (2l) + "," + currentTime + "," + (2l) + ",0,0,-1,0,'',"
                       + currentTime + ",'')";

            numObjects++;
            // From key 4 on, rows use owner 2 and group owner 1, and the second timestamp moves to
            // LASTMODDATETIME near the end; the 2l literals concatenate as plain 2. The name is
            // translated, so it is stored in the default translator's language.
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(" + ( 5 ) + "," + (2) +
                        ",'" + tr.translate("Channels") + "'," + ( 2l ) + "," +
                        ( 1 ) + ",1,1,1,1,1,1,1,1,1," +
                        (2l) + "," + currentTime + "," + (2l) +
                        ",0,0,-1,0,''," + currentTime + ",'')";
            numObjects++;
            // Channels gets every privilege flag set to 1, where Library and the users folder
            // clear the group and enterprise write flags.
            stmt.executeUpdate(sqlString);

            // create a users folder
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(" + ( 6 ) + "," + (2) + ",'" +
                        tr.translate("users") + "'," + (2l) + "," + (1) +
                        ",1,1,1,1,0,1,1,0,1," +
                        (2l) + "," + currentTime + "," + (2l) +
                        ",0,0,-1,0,''," + currentTime + ",'')";

            numObjects++;
            stmt.executeUpdate(sqlString);

            // create a user folder beneath "users" for "admin"
            sqlString = "INSERT INTO POR_OBJECTREPOS " +
                        "VALUES(" + ( 7 ) + "," + (2) +
                        ",'admin'," + ( 2l ) + "," + (1) +
                        ",1,1,1,0,0,0,0,0,0,2," +
                        currentTime + "," + (2l) +
                        ",0,0,-1,0,''," + currentTime + ",'')";

            numObjects++;
            // Folder 7 grants only owner privileges and names creator 2, the admin user; its place
            // under the users folder comes from the LOCATION value and relationship rows below.
            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_GROUP...");
            // POR_GROUP gets rows for objects 0, 1 and 3, each with template key 0; the user and
            // folder objects get none.
            sqlString = "INSERT INTO POR_GROUP VALUES(0,0)";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_GROUP VALUES(1,0)";
            stmt.executeUpdate(sqlString);

            sqlString= "INSERT INTO POR_GROUP VALUES(3,0)";
            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_USER...");

            // Admin user row in POR_USER column order: object 2, empty names, default group 1,
            // home folder 7, fifteen empty contact fields, then template pointer 2, template key
            // 0, the three news values and RESETWRKPLC 'false', 26 values in all.
            sqlString =  "INSERT INTO POR_USER VALUES(2,'',''," 
            + ( 1 ) + ", 7, '','','','','','','','','','','','','','','',"
            + ( 2 ) + ",0,1,-1,0,'false')";

            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_DOCUMENT...");

            // Default locale
            String defLocale = "en_US";

            // Each POR_DOCUMENT row has 19 positional values: key, locale, empty file name,
            // LOCATION, doc type, Mount.getMountPointer(), version 0, empty headline, expires -1,
            // size 0, server key 1, then proxy, target, shortcut, relative URI, schedule and three
            // empty flags. LOCATION is -1 for top-level rows.
            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + (0) + ",'" + defLocale + "','',-1,'portal/folder',"  + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 1 ) + ",'" + defLocale + "','',-1,'portal/folder'," + Mount.getMountPointer() + ","
            + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);

           // Template Editors
            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 3 ) + ",'" + defLocale + "','',-1,'portal/folder',"  + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);


            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 2 ) + ",'" + defLocale + "','',-1,'portal/folder'," + Mount.getMountPointer() + ","
            + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 4 ) + ",'" + defLocale + "','',-1,'portal/folder'," + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);


            // Only object 5 is typed portal/channel; every other seeded document is portal/folder.
            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 5 ) + ",'" + defLocale + "','',-1,'portal/channel',"  + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);

            // LOCATION holds the parent: users folder 6 sits in Library 4, and the next insert
            // puts folder 7 in folder 6, matching the 4 to 6 and 6 to 7 relationship rows.
            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 6 ) + ",'" + defLocale + "','',"
                        + ( 4 ) + ",'portal/folder',"  + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENT VALUES(" + ( 7 ) + ",'" + defLocale + "','',"
                     + ( 6 ) + ",'portal/folder',"  + Mount.getMountPointer() + ","
               + ( 0 ) + ",'',-1," + ( 0 ) + ",1," + ( 0 ) + ",'',-1,'',0,'','','')";

            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_RELATIONSHIPS...");

            // Relationship values are parent, child, sort order, type. Library 4 and Channels 5
            // hang off parent -1 with type 1, the same type used for the folder chain 4 to 6 to 7.
            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES(-1,4,0," +
                        1  + ")";

            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES(-1,5,0,"  +
                        1 + ")";

            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_RELATIONSHIPS " +
                         "VALUES(4,6,0," + 1 + ")";

            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_RELATIONSHIPS " +
                         "VALUES(6,7,0," + 1  + ")";

            stmt.executeUpdate(sqlString);

            // Type 0 links group 1 to the admin user 2; a later type 0 row links group 3 to the
            // same user.
            sqlString = "INSERT INTO POR_RELATIONSHIPS " +
                        "VALUES(" + ( 1 ) + ","
                        + ( 2 ) + ","
                        + ( 0 ) + ","
                        + ( 0 ) + ")";
            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_DOCUMENTGROUPS...");

            // Document Groups
            sqlString = "INSERT INTO POR_DOCUMENTGROUPS VALUES(" +
            (5) + "," +
            (1) + ")";
            // Channels, Library, the users folder and the admin folder (5, 4, 6, 7) are each
            // granted to group 1; when createTables managed to add the composite key, a repeated
            // pair would be rejected.
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENTGROUPS VALUES(" +
            (4) + "," +
            (1) + ")";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENTGROUPS VALUES(" +
            (6) + "," +
            (1) + ")";
            stmt.executeUpdate(sqlString);

            sqlString = "INSERT INTO POR_DOCUMENTGROUPS VALUES(" +
            (7) + "," +
            (1) + ")";
            stmt.executeUpdate(sqlString);

            // Relationships
            sqlString = "INSERT INTO POR_RELATIONSHIPS " +
                        "VALUES(" + ( 3 ) + ","
                        + ( 2 ) + ","
                        + ( 0 ) + ","
                        + ( 0 ) + ")";
            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_GLOBAL...");

            // Twenty values in POR_GLOBAL column order. Numeric Global settings are spliced in
            // unquoted and string settings quoted, so each property must already hold text its
            // column accepts; on databases where NOTNULL is non-empty, the numeric ones must be
            // present.
            sqlString = "INSERT INTO POR_GLOBAL VALUES(" +
                        Global.getInstance().get("zip.remote.files") + ",'" +
                        TimeZone.getDefault().getID() + "','" + schemaVersion + "','" +
                        Global.getInstance().get("support.email") + "'," +
                        Global.getInstance().get("enable.messages") + "," +
                        Global.getInstance().get("user.set.password") + ","  +
                        Global.getInstance().get("user.timeout") + ","       +
                        Global.getInstance().get("post.session.key") + ","   +
                        Global.getInstance().get("new.full.lib") + ","       +
                        Global.getInstance().get("new.full.chan") + ","      +
                        Global.getInstance().get("new.full.mess") + ",'"     +
                        Global.getInstance().get("plugin.url") + "','"       +
                        Global.getInstance().get("plugin.classid") + "','"   +
                        Global.getInstance().get("plugin.html.codebase") + "'," +
                        Global.getInstance().get("expire.content") + "," +
                        Global.getInstance().get("search.engine.portal") + ",'" +
                        Global.getInstance().get("search.engine") + "',"    +
                        Global.getInstance().get("search.engine.maintenance.interval") + ",'" +
                        Global.getInstance().get("session.cookie.name") + "','" +
                        Global.getInstance().get("session.cookie.domain") + "'" +
                        ")";
            stmt.executeUpdate(sqlString);

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            // numPubs goes from 0 to 1 here, then each ++numPubs gives the next key: Archive
            // Extractor 1, Dynamic Content 2, RSS URL 3, Preparsed URL 4, Discussion 5, Web
            // Services Publisher 6.
            numPubs++;

            // Add archive extractor publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (numPubs)
                        + ",'Archive Extractor', 'arch', ' ', "
                        + (1)
                        + " )";
            // Publisher values are key, name, extension, content type and enterprise flag; Archive
            // Extractor uses a single space for content type.
            stmt.executeUpdate(sqlString);

            // Add dynamic content publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (++numPubs)
                        + ",'Dynamic Content', 'ssss', 'elem', "
                        + (0)
                        + " )";
            stmt.executeUpdate(sqlString);

            // The dynamic content channel template
            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES(" +
                        ( 1 ) + ","
                        + (numPubs) + ","
                        + ( 0 ) + ","
                        + ( 3 ) + ")";
            // The child key is numPubs read right after the Dynamic Content insert, giving (1, 2,
            // 0, 3), so this row must stay directly after that insert.
            stmt.executeUpdate(sqlString);

            // Add RSS url publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (++numPubs)
                        + ",'RSS URL', 'rurl', '', "
                        + (1)
                        + " )";
            stmt.executeUpdate(sqlString);

            // Add preparsed url publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (++numPubs)
                        + ",'Preparsed URL', 'purl', '', "
                        + (1)
                        + " )";
            stmt.executeUpdate(sqlString);

            // add discussion publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (++numPubs)
                        + ",'Discussion', 'disc', '', "
                        + (1)
                        + " )";
            stmt.executeUpdate(sqlString);

            // Add web services publisher
            sqlString = "INSERT INTO POR_PUBLISHER VALUES ("
                        + (++numPubs)
                        + ",'Web Services Publisher', 'ssss', 'webservicespublisher', "
                        + (0)
                        + " )";
            stmt.executeUpdate(sqlString);

            // The web services channel template
            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES(" +
                        ( 1 ) + ","
                        + (numPubs) + ","
                        + ( 0 ) + ","
                        + ( 3 ) + ")";
            // numPubs is 6 here, so this row is (1, 6, 0, 3) and links the web services publisher
            // the same way as Dynamic Content.
            stmt.executeUpdate(sqlString);

            // Type 10 rows from object 0 to objects 1 and 3.
            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES (0,1,0,10)";
            stmt.executeUpdate(sqlString);
            sqlString = "INSERT INTO POR_RELATIONSHIPS VALUES (0,3,0,10)";
            stmt.executeUpdate(sqlString);

            systemerr.print("  POR_OBCOUNTER...");


            // Stores 7, the highest object key inserted above.
            stmt.executeUpdate ( "INSERT INTO POR_OBCOUNTER VALUES(" +
                                 ( numObjects ) + ")");

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));


            systemerr.print("  POR_TASKCOUNTER...");

            // numTasks was never incremented, so -1 is stored; numTemplates below likewise stores
            // -1.
            stmt.executeUpdate ( "INSERT INTO POR_TASKCOUNTER VALUES(" +
                                 ( numTasks ) + ")");

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));


            systemerr.print("  POR_TPLCOUNTER...");

            stmt.executeUpdate ( "INSERT INTO POR_TPLCOUNTER VALUES(" +
                                 ( numTemplates ) + ")");

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));


            systemerr.print("  POR_SVRCOUNTER...");

            // The server counter starts at a fixed 0, not derived from any count above.
            stmt.executeUpdate ( "INSERT INTO POR_SVRCOUNTER VALUES( 0 )"  );

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_PUBCOUNTER...");

            // Stores 6, the last publisher key handed out.
            stmt.executeUpdate ( "INSERT INTO POR_PUBCOUNTER VALUES(" +
                                 ( numPubs ) + ")");

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

            systemerr.print("  POR_PAGECOUNTER...");

            // The page counter starts at 1.
            stmt.executeUpdate ("INSERT INTO POR_PAGECOUNTER VALUES(1)");

            systemerr.println(TranslatorController.getInstance().getDefaultTranslator().translate("defaults inserted"));

      } finally {
         // Releases the statement even when an insert fails; the connection stays open for the
         // caller to close.
         if ( stmt != null ) {
            stmt.close();
         }
      }
      systemerr.println();
  }

  public void migrate(String lastSchemaVersion)
      throws SQLException
      {
  }

  /**
   * Picks column formats for the configured database type, sets the shared statics, then issues
   * one CREATE per table through a single Statement. The first failing CREATE stops the method,
   * except for POR_DOCUMENTGROUPS, which is retried without its key.
   */
  private void createTables()
     throws SQLException
  {
    String sqlString;

    Statement stmt = null;

    if (conn == null){
       throw new SQLException("No database connection");
    }

    // Lower-casing lets the startsWith checks here, in primaryKey and in the constructor match
    // whatever case the property uses.
    dbType = Database.getInstance().get("database.type").toLowerCase();

    /* Get format information from the properties file */
    String longTextFormat = "";
    String longFormat = Database.getInstance().get("database.long.format");
    String notNullFormat = Database.getInstance().get("database.not.null.format");
    String isSQL92 = Database.getInstance().get("database.is.sql92");

    // Explicit formats win only when both database.long.format and database.not.null.format are
    // set; then sql92 is true only for the exact string true. Otherwise the type prefix decides:
    // oracle, for example, gets LONG and keeps NOTNULL, while borland drops NOT NULL entirely and
    // uses VARCHAR(4096).
    if ( longFormat != null && notNullFormat != null )
    {
       longTextFormat = longFormat;
       NOTNULL = notNullFormat;
       sql92 = "true".equals(isSQL92);
    }
    else if ( dbType.startsWith ("db2") )
    {
       longTextFormat = "LONG VARCHAR";
    }
    else if ( dbType.startsWith ("oracle") )
    {
       longTextFormat = "LONG";
    }
    else if ( dbType.startsWith ("borland") )
    {
       NOTNULL = "";
       sql92 = true;
       longTextFormat = "VARCHAR(4096)";
    }
    else if ( dbType.startsWith ("ingres") )
    {
       NOTNULL = "NOT NULL";
       sql92 = true;
       longTextFormat = "LONG VARCHAR";
    }
    else if ( dbType.startsWith ("informix") )
    {
       NOTNULL = "NOT NULL";
       longTextFormat = "LVARCHAR";
    }
    else
    {
       // Types with no matching prefix, the initial mssql included, use TEXT for long text.
       longTextFormat = "TEXT";
    }

    // Either may be absent; the checks inside the try fall back to a plain CREATE TABLE name ( ...
    // ) wrapper.
    String createTableStart = Database.getInstance().get("database.create.table.start");
    String createTableEnd = Database.getInstance().get("database.create.table.end");


    // Size the extra large text columns to the database maximum
    XLARGE = " VARCHAR(" + PortalDatabase.getDatabaseMaxTextLength() + ") ";

    try {

      stmt = conn.createStatement();

      // A blank start counts as missing because of trim; with the default, the first table becomes
      // CREATE TABLE POR_OBCOUNTER (  CNTER INTEGER NOT NULL ) on a database that keeps NOT NULL.
      if (createTableStart == null || createTableStart.trim().length() == 0) {
        createTableStart = "CREATE TABLE " + TABLE_NAME_VARIABLE + " ( ";
      }

      // Unlike the start, an end made only of spaces is kept as given.
      if (createTableEnd == null || createTableEnd.length() == 0) {
        createTableEnd = " ) ";
      }

      // The five counter tables each hold one integer column and no key; insertDefaults writes one
      // starting row into each.
      String tableName = "POR_OBCOUNTER";
      String start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      //create
      stmt.executeUpdate(start +
                          " CNTER INTEGER " + NOTNULL
                          + createTableEnd);
      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TASKCOUNTER";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      stmt.executeUpdate(start +
                          " CNTER INTEGER " + NOTNULL
                          + createTableEnd);
      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TPLCOUNTER";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      stmt.executeUpdate(start +
                          " CNTER INTEGER " + NOTNULL
                          + createTableEnd);
      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_SVRCOUNTER";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      stmt.executeUpdate(start +
                          " CNTER INTEGER " + NOTNULL
                          + createTableEnd);
      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PUBCOUNTER";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      stmt.executeUpdate(start +
                          " CNTER INTEGER " + NOTNULL
                          + createTableEnd);
      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_OBJECTREPOS";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      // primaryKey returns an empty string or a fragment beginning with a comma, so it attaches
      // straight after the last column; with sql92 set, the table gets no key at all.
      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "OBJECTTYPEKEY INTEGER, " +
                     "OBJECTNAME " + LARGE + ", " +
                     "OWNERID INTEGER, " +
                     "GROUPOWNER INTEGER, " +
                     "OWNERREADPRIV INTEGER, " +
                     "OWNERWRITEPRIV INTEGER, " +
                     "OWNEREXECUTEPRIV INTEGER, " +
                     "GROUPREADPRIV INTEGER, " +
                     "GROUPWRITEPRIV INTEGER, " +
                     "GROUPEXECUTEPRIV INTEGER, " +
                     "ENTREADPRIV INTEGER, " +
                     "ENTWRITEPRIV INTEGER, " +
                     "ENTEXECUTEPRIV INTEGER, " +
                     "CREATOR INTEGER, " +
                     "CREATEDATE INTEGER, " +
                     "LASTMODIFIEDBY INTEGER, " +
                     "VALIDATIONCODE INTEGER, " +
                     "VALIDATIONDATETIME INTEGER, " +
                     "VALIDATEDBY INTEGER, " +
                     "MESSAGECOUNT INTEGER, " +
                     "DESCRIPTION " + XLARGE + ", " +
                     "LASTMODDATETIME INTEGER, " +
                     "PASSWORD " + PASSWORD_FIELD + " " +
                     primaryKey("POR_OBJECTREPOS", "OBJECTKEY")    +
                     createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_DISCUSSION";


      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // POR_DISCUSSION and its notification table get no primary key; CONTENT uses the
      // type-specific longTextFormat.
      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "PATHID "+ LARGE + " " + NOTNULL + ", " +
                     "CHILDCOUNTER INTEGER " + NOTNULL + ", " +
                     "OWNERID INTEGER " + NOTNULL + ", " +
                     "SUBJECT "+ LARGE + " " + NOTNULL + ", " +
                     "CONTENT " + longTextFormat + " " + NOTNULL  + ", " +
                     "DATEMODIFIED INTEGER " + NOTNULL + ", " +
                     "DEPTH INTEGER " + NOTNULL + ", " +
                     "CHANGED INTEGER " + NOTNULL + " " +
                     createTableEnd;

      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_DISCUSSION_NFY";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "PATHID " + LARGE + " " + NOTNULL + ", " +
                     "USERID INTEGER " + NOTNULL + " " +
                     createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_DFTPAGE";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      sqlString = start +
                     "GROUP_OBJECTKEY INTEGER " + NOTNULL + "," +
                     "USER_OBJECTKEY INTEGER " + NOTNULL
                     + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_DOCUMENT";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // Column order here fixes the positional VALUES lists in insertDefaults, so adding or moving
      // a column means updating every POR_DOCUMENT insert.
      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "LOCALE "            + SMALL   + ", " +
                     "FILENAME "          + XLARGE  + ", " +
                     "LOCATION INTEGER, " +
                     "DOCTYPE "           + LARGE   + ", " +
                     "MOUNTPTR INTEGER, " +
                     "VERSION INTEGER, " +
                     "HEADLINE " + LARGE + ", " +
                     "EXPIRES INTEGER, " +
                     "DOCSIZE INTEGER, " +
                     "SERVERKEY INTEGER, " +

                     "PROXY INTEGER, " +
                     "TARGET " + MEDIUM + ", " +
                     "SHORTCUT INTEGER, " +
                     "RELATIVEURI " + XLARGE + ", " +
                     "SCHEDULE INTEGER, " +

                     "ISREQUIRED " + SMALL + ", " +
                     "ISCONFIGURABLE " + SMALL + ", " +
                     "ISMINIMIZABLE " + SMALL + " " +
                     primaryKey("POR_DOCUMENT", "OBJECTKEY")  +
                     createTableEnd;

      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_GROUP";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // The key fragment follows TEMPLATEKEY INTEGER directly, producing for example TEMPLATEKEY
      // INTEGER , PRIMARY KEY( OBJECTKEY ).
      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + "," +
                     "TEMPLATEKEY INTEGER " +
                     primaryKey("POR_GROUP", "OBJECTKEY")  +

                     createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_GLOBAL";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // Twenty columns, matched one for one by the POR_GLOBAL insert in insertDefaults.
      sqlString = start +
                     "ZIPREMOTE INTEGER " + NOTNULL + "," +
                     "MAINTIMEZONE "      + LARGE   + " " + NOTNULL + "," +
                     "SCHEMAVERSION "     + SMALL   + " " + NOTNULL + "," +
                     "SUPPORTEMAIL "      + LARGE   + "," +
                     "ENABLEMESSAGES INTEGER " + NOTNULL + "," +
                     "USERSETPASSWORD INTEGER " + NOTNULL + "," +
                     "USERTIMEOUT INTEGER " + NOTNULL + "," +
                     "POSTSESSIONKEY INTEGER " + NOTNULL + "," +
                     "NEWFULLLIB INTEGER " + NOTNULL + "," +
                     "NEWFULLCHAN INTEGER " + NOTNULL + "," +
                     "NEWFULLMESS INTEGER " + NOTNULL + "," +
                     "PLUGINURL "         + XLARGE + "," +
                     "PLUGINCLASSID "     + LARGE  + "," +
                     "PLUGINHTMLCODEBASE " + XLARGE + "," +
                     "EXPIRECONTENT INTEGER " + NOTNULL + ","    +
                                  "SEARCHENGINECS INTEGER,"   +
                                  "SEARCHENGINE "    + MEDIUM + "," +
                                  "SEARCHENGINEMAINT INTEGER, " +
                                  "SESSIONCOOKIENAME " + MEDIUM + "," +
                                  "SESSIONCOOKIEDOM " + LARGE + " " +
                     createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PUBLISHER";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + "," +
                     "OBJECTNAME "        + MEDIUM  + "," +
                     "EXTENSION "         + SMALL   + "," +
                     "CONTENTTYPE "       + MEDIUM  + "," +
                     "ENTERPRISE INTEGER "
                     + primaryKey("POR_PUBLISHER", "OBJECTKEY") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_RELATIONSHIPS";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "PARENTKEY INTEGER " + NOTNULL + ", " +
                     "CHILDKEY INTEGER "  + NOTNULL + ", " +
                     "SORTORDER INTEGER " + NOTNULL + ", " +
                     "RELATIONSHIPTYPE INTEGER " + NOTNULL
                     + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_SERVER";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "SERVERKEY INTEGER " + NOTNULL +    ", " +
                     "NAME "              + LARGE  + " " + NOTNULL + ", " +
                     "SCHEME "            + SMALL   +    ", " +
                     "PORT INTEGER, " +
                     "RPCPORT INTEGER, " +
                     "TIMEZONE "          + MEDIUM  +    ", " +
                     "PATH "              + LARGE   + " "
                     + primaryKey("POR_SERVER", "SERVERKEY") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TASK";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // FIREDATETIME ends with NOTNULL and no separator because the primaryKey fragment brings its
      // own leading comma.
      sqlString = start +
                     "TASKKEY INTEGER " + NOTNULL + ", " +
                     "SERVERKEY INTEGER " + NOTNULL + ", " +
                     "COMMAND INTEGER " + NOTNULL + ", " +
                     "PARAM1 INTEGER, " +
                     "PARAM2 INTEGER, " +
                     "PARAM3 INTEGER, " +
                     "PARAM4 INTEGER, " +
                     "PARAM5 " + LARGE + ", " +
                     "PARAM6 " + LARGE + ", " +
                     "PARAM7 " + LARGE + ", " +
                     "FIREDATETIME INTEGER " + NOTNULL
                     + primaryKey("POR_TASK", "TASKKEY") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TEMPLATE";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "TEMPLATEKEY INTEGER " + NOTNULL + ", " +
                     "NAME "              + MEDIUM  + " " + NOTNULL + ", " +
                     "FRAMES INTEGER " + NOTNULL + ", " +
                     "CACHE INTEGER " + NOTNULL + ", " +
                     "LOCALE "            + SMALL   + " " + NOTNULL + ", " +
                     "DEFPTR INTEGER " + NOTNULL + ", " +
                     "DESCRIPTION "       + XLARGE  + " "
                     + primaryKey("POR_TEMPLATE", "TEMPLATEKEY") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TEMPLATELOOKUP";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // POR_TEMPLATELOOKUP stores CONTENT in the long text type and has no primary key.
      sqlString = start +
                     "TEMPLATEKEY INTEGER " + NOTNULL + ", " +
                     "IDX INTEGER "         + NOTNULL + ", " +
                     "CONTENT "     + longTextFormat + createTableEnd;

      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_TRANSLOG";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      sqlString = start +
                     "CREATEDATETIME INTEGER, " +
                     "ACTION INTEGER, " +
                     "ERRATA "          + XLARGE + ", " +
                     "USERKEY INTEGER, " +
                     "OBJECTKEY INTEGER," +
                     "OBJECTDESC "      + XLARGE + " " +
                     createTableEnd;
                     stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_USER";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "FNAME "           + MEDIUM + ", " +
                     "LNAME "           + MEDIUM + ", " +
                     "DEFAULTGROUP INTEGER, " +
                     "HOMEFOLDERKEY INTEGER, " +
                     "EMAIL "           + LARGE + ", " +
                     "ADDRESS1 "        + LARGE + ", " +
                     "ADDRESS2 "        + LARGE + ", " +
                     "CITY "            + MEDIUM + ", " +
                     "STATE "           + MEDIUM + ", " +
                     "COUNTRY "         + MEDIUM + ", " +
                     "ZIP "             + MEDIUM + ", " +
                     "HOMEPHONE "       + MEDIUM + ", " +
                     "COMPANY "         + LARGE + ", " +
                     "TITLE "           + MEDIUM + ", " +
                     "BUSPHONE "        + MEDIUM + ", " +
                     "FAX "             + MEDIUM + ", " +
                     "DEPARTMENT "      + MEDIUM + ", " +
                     "PAGER "           + MEDIUM + ", " +
                     "CELLPHONE "       + MEDIUM + ", " +
                     "TEMPLATEPTR INTEGER, " +
                     "TEMPLATEKEY INTEGER, " +
                     "PUBLICNEWS INTEGER, " +
                     "GROUPNEWS INTEGER, " +
                     "PRIVATENEWS INTEGER, " +
                     "RESETWRKPLC "     + SMALL + " "
                     + primaryKey("POR_USER", "OBJECTKEY") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PAGES";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "PORTALPAGE_ID INTEGER " + NOTNULL + ", " +
                     "USER_OBJECTKEY_FK INTEGER, " +
                     "PORTALPAGE_TITLE " + XLARGE + ", " +
                     "PAGE_INDEX INTEGER, " +
                     "ISREQUIRED " + SMALL + " "
                     + primaryKey("POR_PAGES", "PORTALPAGE_ID") + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PAGECOLS";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "COMPONENT_COLUMN INTEGER " + NOTNULL + ", " +
                     "PORTALPAGE_ID_FK INTEGER, " +
                     "COL_WIDTH INTEGER, " +
                     "COL_INDEX INTEGER "
                     + primaryKey("POR_PAGECOLS", "COMPONENT_COLUMN" ) + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PAGECOMPS";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // Uses the same maximum text length as XLARGE but writes the VARCHAR inline.
      sqlString = start +
                     "COMPONENT_TITLE VARCHAR(" + PortalDatabase.getDatabaseMaxTextLength() + "), " +
                     "COMPCOLUMNID INTEGER, " +
                     "DOCUMENT_ID_FK INTEGER, " +
                     "IS_MINIMIZED " + SMALL + ", " +
                     "HEIGHT INTEGER, " +
                     "ROW_INDEX INTEGER"
                     + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PAGECOUNTER";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "PAGE_UID INTEGER "
                     + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PREFERENCES";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                     "OBJECTKEY INTEGER, " +
                     "USERKEY INTEGER, " +
                     "NAME "   + LARGE  + " " + NOTNULL + ", " +
                     "AVALUE " + longTextFormat
                     + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_DOCUMENTGROUPS";
      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);
      // The composite primary key is written inline whatever sql92 or the type is; if the database
      // rejects the statement for any reason, the catch creates the table without it.
      sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "GROUPOWNER INTEGER " + NOTNULL + ", PRIMARY KEY(OBJECTKEY, GROUPOWNER )"
                     + createTableEnd;
      try {
         stmt.executeUpdate(sqlString);
      } catch (SQLException se) {
         // Retry without the composite primary key
         sqlString = start +
                     "OBJECTKEY INTEGER " + NOTNULL + ", " +
                     "GROUPOWNER INTEGER " + NOTNULL
                     + createTableEnd;

         // A second failure propagates and ends createTables.
         stmt.executeUpdate(sqlString);
      }


      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_PREFSCONFIG";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                   "GROUP_OBJECTKEY INTEGER, " +
                   "NAME "             + LARGE + " " + NOTNULL
                   + createTableEnd;
      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_SESSION";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      sqlString = start +
                    "SID "         + LARGE  + " , " +
                    "ENTEREDPW "   + LARGE  + ", " +
                    "IPADDR "      + MEDIUM + ", " +
                    "LOCALE "      + MEDIUM  + ", " +
                    "USERAGENT INTEGER, " +
                    "TEMPLATEKEY INTEGER, " +
                    "USERMSG "     + XLARGE + ", " +
                    "USERNAME "    + LARGE  + ", " +
                    "USERKEY INTEGER, " +
                    "LASTACCESSTIME INTEGER"
                    + createTableEnd;

      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

      tableName = "POR_SESSOBJPW";

      start = BufferedReplacer.replace(createTableStart,TABLE_NAME_VARIABLE, tableName);

      // SID is sized to the database maximum text length, wider than the LARGE SID column in
      // POR_SESSION.
      sqlString = start +
      					"SID VARCHAR(" + PortalDatabase.getDatabaseMaxTextLength() + ") , "          +
                        "AUTHORIZEDOBJKEY INTEGER "
                        + createTableEnd;

      stmt.executeUpdate(sqlString);

      systemerr.println(tableName + " " + TranslatorController.getInstance().getDefaultTranslator().translate("Table created"));

    } finally {
      // Closes the shared Statement on success and failure alike; the connection stays open for
      // the next step.
      if ( stmt != null ) {
         stmt.close();
      }
    }
  }

  /**
   * Runs each statement from the CREATE_INDEXES_SQL script in its own Statement. A failing
   * statement is skipped silently so the rest still run; only createStatement itself can make the
   * method throw.
   */
  private void createIndexes()
     throws SQLException
  {

     String [] indexes = SqlFileReader.getStatements(SqlFileReader.CREATE_INDEXES_SQL);
     for (int i=0; i<indexes.length; i++) {
        Statement stmt = conn.createStatement();
        try {
           stmt.executeUpdate(indexes[i]);
        } catch (Exception e) {
        } finally {
           DbAdapterUtility.closeStatement(stmt);
        }
     }
  }

  /**
   * Same loop over the INGRES_BTREES_SQL script, run instead of createIndexes when dbType starts
   * with ingres. Failures print to standard output when debug.level is 5 or more and are otherwise
   * silent; the loop continues either way.
   */
  private void modifyIngresTables()
     throws SQLException
  {

     String [] indexes = SqlFileReader.getStatements(SqlFileReader.INGRES_BTREES_SQL);
     for (int i=0; i<indexes.length; i++) {
        Statement stmt = conn.createStatement();
        try {
           stmt.executeUpdate(indexes[i]);
        } catch (Exception e) {
           int debugLevel = Integer.parseInt(Local.getInstance().get("debug.level"));
           if (debugLevel >= 5) {
              System.out.println("Failed to alter tables: " + indexes[i]);
              System.out.println("               Message: " + e.getMessage());
           }
           // Failures are only reported, never rethrown
        } finally {
           DbAdapterUtility.closeStatement(stmt);
        }
     }

  }

  /**
   * Returns the admin.password value from PostInstall as stored when it is non-blank, otherwise
   * the result of MiscUtils.encode on the word admin. A missing or blank value and any exception
   * while reading both give that encoded default, the exception also logging a translated message.
   */
  private String getAdminPassword()
  {
     String password = MiscUtils.encode("admin");
     try {
        String value = PostInstall.getInstance().get("admin.password");
        if ((value != null) && (value.trim().length() > 0)) {
           password = value;
        }
     } catch (Exception ignore) {
         Log.log(TranslatorController.getInstance().getDefaultTranslator().translate("Error reading password. Using default instead."));
         password = MiscUtils.encode("admin");
     }
     return password;
  }

  /**
   * Removes admin.password from PostInstall and saves, so a later getAdminPassword finds no value
   * and falls back to the encoded default. Errors are logged and swallowed, so a failed save does
   * not abort the inserts in progress.
   */
  static void deleteAdminPassword()
  {
    try {
       PostInstall.getInstance().remove("admin.password");
       PostInstall.getInstance().save();
    } catch (Exception ignore ) {
       Log.log(ignore);
    }
  }

  /**
   * Returns the key clause appended after a table's last column, or an empty string. For access
   * types it builds a UNIQUE constraint named by moving the four-character prefix to the end:
   * POR_OBJECTREPOS with OBJECTKEY gives , CONSTRAINT OBJECTREPOSPOR_ UNIQUE (OBJECTKEY). Table
   * names shorter than four characters make substring throw.
   */
  private String primaryKey(String table, String pKey)
  {
   String primaryKey = "";
   if (dbType.startsWith("access")) {
      primaryKey = ", CONSTRAINT " + table.substring(4) +
                   	table.substring(0,4) +
                   	" UNIQUE (" + pKey + ")";
   } else {
      if (sql92) {
         // No inline primary key for SQL92 databases
         primaryKey = "";
      } else {
         // Non-SQL92 types get an inline key, for example , PRIMARY KEY( TASKKEY ) for POR_TASK.
         primaryKey = ", PRIMARY KEY( " + pKey + " )";
      }
   }
   return primaryKey;
  }

}
