/*
 * Applies three one-off SQL data updates to the portal database, all on one connection borrowed
 * from the shared pool. The statements run in a fixed order: rescale messenger modify times, add
 * missing group rows, then link groups under parent key 0. Each statement has its own try block,
 * so a failure is logged and the next statement still runs.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.util.Log;

import java.sql.Connection;
import java.sql.Statement;

public class Patch11_20
{
   /**
    * Only rows above 100000000 are divided by 60, so a rerun does not shrink them again. For
    * example, 6000000000 becomes 100000000, which no longer passes the > test.
    */
   private final String sqlUpdateMessenger = "UPDATE SSEPMESSENGER \n" +
                                             "SET DOCMODIFYDATETIME = DOCMODIFYDATETIME/60 \n" +
                                             "WHERE DOCMODIFYDATETIME > 100000000";
   /**
    * Copies the key of every repository object with type key 1 into SSEPGROUP. The NOT IN subquery
    * skips keys already present, so reruns add no duplicates.
    */
   private final String sqlUpdateGroups = "INSERT INTO SSEPGROUP (OBJECTKEY) \n" +
                                          "SELECT OBJECTKEY \n" +
                                          "FROM SSEPOBJECTREPOS \n" +
                                          "WHERE OBJECTTYPEKEY = 1 AND OBJECTKEY NOT IN (SELECT OBJECTKEY FROM SSEPGROUP)";
   /**
    * Makes each type-1 object a child of parent 0, with relationship type 10 and sort order 0,
    * unless that link already exists. Key 0 itself is excluded so it never becomes its own child.
    */
   private final String sqlUpdateGroupRelationships = "INSERT INTO SSEPRELATIONSHIPS (PARENTKEY, CHILDKEY, SORTORDER, RELATIONSHIPTYPE) \n" +
                                                      "SELECT 0, OBJECTKEY, 0, 10 \n" +
                                                      "FROM SSEPOBJECTREPOS \n" +
                                                      "WHERE OBJECTTYPEKEY = 1 AND OBJECTKEY <> 0 AND OBJECTKEY NOT IN \n" +
                                                      "(SELECT CHILDKEY FROM SSEPRELATIONSHIPS WHERE RELATIONSHIPTYPE = 10 AND PARENTKEY = 0)";
   public void execute()
   {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection ssconn = pool.borrowPreparedConnection();
      Connection conn = ssconn.getConnection();
      Statement stmt = null;
      try
      {
         stmt = conn.createStatement();
         stmt.execute(sqlUpdateMessenger);
         stmt.close();
      }
      catch ( Exception e )
      {
         Log.log(e);
      }
      try
      {
         stmt = conn.createStatement();
         stmt.execute(sqlUpdateGroups);
         stmt.close();
      }
      catch ( Exception e )
      {
         Log.log(e);
      }
      try
      {
         stmt = conn.createStatement();
         stmt.execute(sqlUpdateGroupRelationships);
      }
      catch ( Exception e )
      {
         Log.log(e);
      }
      // Every try catches Exception, so this check-in is reached even when a statement fails.
      pool.checkIn(ssconn);
   }
}
