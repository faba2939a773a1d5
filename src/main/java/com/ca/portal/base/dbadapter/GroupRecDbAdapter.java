/*
 * Reads and writes POR_GROUP rows, which pair a group's object key with a template key.
 * getConnectionPreparer registers the SQL on a PreparedConnection under the public name constants,
 * so it must have run on a connection before load or save use it, since both look statements up by
 * those names. save probes with load to choose between insert and update. delete removes the group
 * row and reassigns objects the group owned in POR_OBJECTREPOS.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.record.GroupRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** 
 * The DbAdapter that interacts with the POR_GROUP table.
 * @see GroupRec
 */
public class GroupRecDbAdapter
{
  /**
   * Each constant is the key that later lookups pass to getPreparedStatement; it must match the
   * name used when registering in the preparer.
   */
  public static final String GROUP_SELECT_STATEMENT = "GROUP_SELECT_STATEMENT";
  public static final String GROUP_INSERT_STATEMENT = "GROUP_INSERT_STATEMENT";
  public static final String GROUP_UPDATE_STATEMENT = "GROUP_UPDATE_STATEMENT";
  public static final String GROUP_BROWSE_STATEMENT = "GROUP_BROWSE_STATEMENT";
  public static final String LDAP_GROUP_SELECT_STATEMENT = "LDAP_GROUP_SELECT_STATEMENT";

  private static final String sqlSelect = 
    "SELECT OBJECTKEY, TEMPLATEKEY " +
    "FROM POR_GROUP " +
    "WHERE OBJECTKEY = (?)";

  private static final String sqlInsert = 
    "INSERT INTO POR_GROUP (OBJECTKEY, TEMPLATEKEY) " +
    "VALUES (?,?)";

  private static final String sqlUpdate = 
    "UPDATE POR_GROUP " +
    "SET TEMPLATEKEY = (?) " +
    "WHERE OBJECTKEY = (?)";
    
  /**
   * Lists every POR_OBJECTREPOS row of object type 1 as key and name pairs, sorted by name.
   */
  private static final String sqlBrowse = 
    "SELECT OBJECTKEY,OBJECTNAME " +
    "FROM POR_OBJECTREPOS " +
    "WHERE OBJECTTYPEKEY=1 " +
    "ORDER BY OBJECTNAME";

  private static final String LDAP_GROUP_SELECT = 
      "SELECT OBJECTKEY, OBJECTNAME " +
      "FROM POR_OBJECTREPOS " +
      "WHERE OBJECTTYPEKEY = 1 " +
      "AND PASSWORD LIKE '?LDAP%'";
  
  /**
   * All members are static, so instances are never created.
   */
  private GroupRecDbAdapter()
  {
  }

  public static ConnectionPreparer getConnectionPreparer()
  {
    // Registers all five statements under their names on the given connection; load and save fail
    // to find their statements on a connection that skipped this step.
    return new ConnectionPreparer()
    {
      public void prepareConnection(PreparedConnection iaConn) throws SQLException
      {
        iaConn.addPreparedStatement( GROUP_SELECT_STATEMENT,sqlSelect );
        iaConn.addPreparedStatement( GROUP_INSERT_STATEMENT,sqlInsert);
        iaConn.addPreparedStatement( GROUP_UPDATE_STATEMENT,sqlUpdate);
        iaConn.addPreparedStatement( GROUP_BROWSE_STATEMENT,sqlBrowse);
        iaConn.addPreparedStatement( LDAP_GROUP_SELECT_STATEMENT,LDAP_GROUP_SELECT);
      }
    };
  }

  /**
   * Fills obj from POR_GROUP by its object key. Returns true if a row was found, false if none. A
   * SQLException while querying is logged and rethrown to the caller.
   */
  public static boolean load(PreparedConnection conn,GroupRec obj) throws SQLException,PortalException
  {
    ResultSet rs = null;
    try
    {
      PreparedStatement ps = conn.getPreparedStatement( GROUP_SELECT_STATEMENT );

      JdbcUtility.setLong(ps,1,obj.getObjectKey());

      rs = ps.executeQuery();

      if ( rs.next() )
      {
        // Column positions follow the SELECT list: 1 is OBJECTKEY, 2 is TEMPLATEKEY.
        int i = 1;
        obj.setObjectKey(JdbcUtility.getLong(rs,i));i++;
        obj.setTemplateKey(rs.getInt(i));i++;

        return true;
      }
      return false;
    }
    catch ( SQLException se )
    {
       Log.log(se);
       // A failed query is passed on rather than reported as a found row.
       throw se;
    }
    finally
    {
        // Runs on every exit, including both returns and the rethrow, so the result set is closed
        // in each case.
        DbAdapterUtility.closeResultSet(rs);
    }
  }
   
  public static void save(PreparedConnection conn,GroupRec obj) throws SQLException,PortalException
  {
    // An unchanged record causes no database work and keeps its state.
    if ( !obj.isChanged() ) return;
    // A negative key is rejected before any statement runs; a key of 0 is accepted.
    if ( obj.getObjectKey() < 0)
      throw new PortalException(TranslatorController.getInstance().getDefaultTranslator().translate("Internal error {0}", new String[] { "10021" }));
            
    // The probe uses a scratch record, so load does not overwrite the caller's pending template
    // key with the stored value.
    GroupRec testObj = new GroupRec();
    testObj.setObjectKey(obj.getObjectKey());

    boolean update = load(conn,testObj);                  
    if ( !update )
    {
      int pos = 1;          
      PreparedStatement ps = conn.getPreparedStatement( GROUP_INSERT_STATEMENT );

      // set primary key
      JdbcUtility.setLong(ps,pos++,obj.getObjectKey());
    
      // set values, falling back to 0 if setting the value fails
      try {
        JdbcUtility.setLong(ps,pos++,obj.getTemplateKey());
      } catch (Exception e) { JdbcUtility.setLong(ps,pos++,0);}

      ps.executeUpdate();
    }
    else
    {
      int pos = 1;
      // Parameters follow sqlUpdate: position 1 is the new TEMPLATEKEY, position 2 the OBJECTKEY
      // in the WHERE clause.
      PreparedStatement ps = conn.getPreparedStatement( GROUP_UPDATE_STATEMENT );          
        
      // set values
      JdbcUtility.setLong(ps,pos++,obj.getTemplateKey());

      // where clause, falling back to 0 if setting the value fails
      try {
        JdbcUtility.setLong(ps,pos++,obj.getObjectKey());
      } catch (Exception e) { JdbcUtility.setLong(ps,pos++,0);}

      ps.executeUpdate();
    }
    // Reached only when the insert or update ran without throwing; after an exception the record
    // stays marked as changed.
    obj.clearChanged();      
  }

  public static void delete(PreparedConnection conn, long objectKey) throws SQLException
  {
    Statement stmt = null;

    try
    {
      stmt = conn.getConnection().createStatement(); 
      
      // The group row is removed first; the next statement then hands every object owned by this
      // group to group owner 1, both on the same Statement.
      int resultCode = stmt.executeUpdate( "DELETE FROM POR_GROUP "
                                    + "WHERE OBJECTKEY=" + objectKey );

      resultCode = stmt.executeUpdate( "UPDATE POR_OBJECTREPOS "
                                + "SET GROUPOWNER=1 "
                                + "WHERE GROUPOWNER=" + objectKey );
    }
    finally
    {
      // stmt is still null when createStatement itself threw, so there is nothing to close.
      if ( stmt != null )
      {
        stmt.close();
      }
    }
  }
}
