/*
 * Reads and writes rows of POR_RELATIONSHIPS, each linking a parent key to a child key under a
 * numeric relationship type with a sort order. It also reads due tasks from POR_TASK. The preparer
 * from getConnectionPreparer registers named SQL statements on a pooled connection, and every
 * method that takes a PreparedConnection and looks a statement up by name needs that preparer to
 * have run on it first. Methods without a connection argument borrow one from the PortalDatabase
 * pool, mostly inside a transaction, delegate to the overload that takes a connection, wrap
 * SQLException in PortalException and check the connection back in. Single saves probe with a load
 * to choose UPDATE or INSERT, while bulk saves hard-delete the existing set for a key and type
 * before inserting the new list.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.Task;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.TaskRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * RelationshipRec database adapter
 */
public class RelationshipRecDbAdapter {
	
	/**
	 * The only relationship type loadMany accepts; it selects tasks of the local server, and any
	 * other value makes loadMany throw.
	 */
	public static final int REL_SERVER_TASK = 4;
	
	/**
	 * Nine privilege columns, read, write and execute for each of the OWNER, GROUP and ENT
	 * prefixes, joined as one comma-separated string.
	 */
	public static final String PERM_COLUMNS = "OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,"
											+ "GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,"
											+ "ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV";

    /**
     * Parameter order is parent, child, sort order, type; insertReplaced and the insert branch of
     * the save methods bind in exactly this order.
     */
    private static final String SQL_INSERT =
        "INSERT INTO POR_RELATIONSHIPS "
            + "(PARENTKEY,CHILDKEY,SORTORDER,RELATIONSHIPTYPE) "
            + "VALUES (?,?,?,?)";
    
    /**
     * Sort order is the first parameter and the key triple follows in the WHERE clause, which is
     * why the save methods bind sort order between their insert-only and update-only key blocks.
     */
    private static final String SQL_UPDATE =
        "UPDATE POR_RELATIONSHIPS SET "
            + "SORTORDER=? "
            + "WHERE PARENTKEY=? AND CHILDKEY=? AND RELATIONSHIPTYPE=?";
            
    /**
     * Matches on the key triple only, so load finds a row whatever its stored sort order.
     */
    private static final String SQL_SELECT =
		"SELECT SORTORDER FROM POR_RELATIONSHIPS "
            + "WHERE PARENTKEY=? AND CHILDKEY=? AND RELATIONSHIPTYPE=?";
    
    /**
     * Adds sort order to the match, so a row with the same keys but a different sort order is not
     * found by loadFull.
     */
    private static final String SQL_SELECT_FULL =
		"SELECT SORTORDER FROM POR_RELATIONSHIPS "
            + "WHERE PARENTKEY=? AND CHILDKEY=? AND SORTORDER=? AND RELATIONSHIPTYPE=?";
   
    /**
     * The inner join with POR_OBJECTREPOS supplies the child's OBJECTNAME, so children with no
     * repository row are left out of the result.
     */
    private static final String SQL_SELECT_CHILD_OBJECTS =
        "SELECT CHILDKEY,SORTORDER,OBJECTNAME FROM POR_RELATIONSHIPS R,POR_OBJECTREPOS C "
            + "WHERE PARENTKEY=? AND RELATIONSHIPTYPE=? AND R.CHILDKEY=C.OBJECTKEY ORDER BY SORTORDER";
            
    /**
     * Has no ORDER BY, so parents come back in whatever order the database returns them.
     */
    private static final String SQL_SELECT_PARENT_OBJECTS =
        "SELECT PARENTKEY,SORTORDER,OBJECTNAME FROM POR_RELATIONSHIPS R,POR_OBJECTREPOS C "
            + "WHERE CHILDKEY=? AND RELATIONSHIPTYPE=? AND R.PARENTKEY=C.OBJECTKEY";

    /**
     * Ordered by SORTORDER, so loadOneDoc, which reads only the first row, gets the parent with
     * the lowest sort order.
     */
    private static final String SQL_SELECT_PARENT_KEYS =
		"SELECT PARENTKEY, SORTORDER FROM POR_RELATIONSHIPS "
            + "WHERE CHILDKEY=? AND RELATIONSHIPTYPE=? ORDER BY SORTORDER";
            
    /**
     * Unlike the child-object query this has no join, so every child key for the parent and type
     * is returned, with or without a repository row.
     */
    private static final String SQL_SELECT_CHILD_KEYS =
		"SELECT CHILDKEY, SORTORDER FROM POR_RELATIONSHIPS "
            + "WHERE PARENTKEY=? AND RELATIONSHIPTYPE=? ORDER BY SORTORDER";

            
     /**
      * Selects tasks of one server whose FIREDATETIME is strictly below the bound value, oldest
      * first.
      */
     private static final String SQL_SELECT_NEW_TASKS =
		"SELECT TASKKEY,SERVERKEY,COMMAND,PARAM1,PARAM2,"
            + "PARAM3,PARAM4,PARAM5,PARAM6,PARAM7,FIREDATETIME "
            + "FROM POR_TASK "
            + "WHERE SERVERKEY=? AND FIREDATETIME < ? ORDER BY FIREDATETIME";
            
     /**
      * Removes every child link of a parent for one type; saveManyChildren runs it before
      * re-inserting.
      */
     private static final String SQL_DELETE_CHILDREN =
        "DELETE FROM POR_RELATIONSHIPS WHERE PARENTKEY=? AND RELATIONSHIPTYPE=?";
        
     /**
      * Removes every parent link of a child for one type; saveManyParents runs it before
      * re-inserting.
      */
     private static final String SQL_DELETE_PARENTS =
        "DELETE FROM POR_RELATIONSHIPS WHERE CHILDKEY=? AND RELATIONSHIPTYPE=?";
        

    /**
     * These names are the keys under which the preparer stores each statement; a caller's
     * getPreparedStatement name must match the name registered here.
     */
    public static final String RELATIONSHIP_INSERT_STATEMENT = "RELATIONSHIP_INSERT_STATEMENT";
    public static final String RELATIONSHIP_UPDATE_STATEMENT = "RELATIONSHIP_UPDATE_STATEMENT";
    public static final String RELATIONSHIP_SELECT_STATEMENT = "RELATIONSHIP_SELECT_STATEMENT";
    public static final String RELATIONSHIP_SELECT_FULL_STATEMENT = "RELATIONSHIP_SELECT_FULL_STATEMENT";
    public static final String RELATIONSHIP_SELECT_SERVER_TASKS_STATEMENT = 
        "RELATIONSHIP_SELECT_SERVER_TASKS_STATEMENT";
    public static final String RELATIONSHIP_SELECT_CHILD_OBJECTS = "RELATIONSHIP_SELECT_CHILD_OBJECTS";
    public static final String RELATIONSHIP_SELECT_PARENT_OBJECTS = "RELATIONSHIP_SELECT_PARENT_OBJECTS";
    public static final String RELATIONSHIP_SELECT_CHILD_KEYS = "RELATIONSHIP_SELECT_CHILD_KEYS";
    public static final String RELATIONSHIP_SELECT_PARENT_KEYS = "RELATIONSHIP_SELECT_PARENT_KEYS";
    public static final String RELATIONSHIP_DELETE_CHILDREN = "RELATIONSHIP_DELETE_CHILDREN";
    public static final String RELATIONSHIP_DELETE_PARENTS = "RELATIONSHIP_DELETE_PARENTS";
    /**
     * Set once in the static initializer; saveManyParents reads it to choose between per-row
     * prepared inserts and a batched Statement.
     */
    private static boolean DB_SUPPORTS_JDBC_20;

    // static initializers
    static {

        Database db = Database.getInstance();
        // Reads the property once, when the class is loaded; a later change to the property is not
        // seen.
        String jdbc20support = db.get("supports.jdbc.20");
        // Only the word "false", in any case, turns batching off; a missing property (null) or any
        // other value leaves it true.
        if ("false".equalsIgnoreCase(jdbc20support))
        {
            DB_SUPPORTS_JDBC_20 = false;
        }
        else
        {
            DB_SUPPORTS_JDBC_20 = true;
        }
    }

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private RelationshipRecDbAdapter() {
	}
    
    /**
    * Returns a preparer that registers the relationship statements on a connection.
    */
    public static ConnectionPreparer getConnectionPreparer() {
        // Registers all eleven statements; any later getPreparedStatement by one of the names
        // above depends on this having run on that connection.
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection conn)
                throws SQLException {
                conn.addPreparedStatement(RELATIONSHIP_INSERT_STATEMENT, SQL_INSERT);
                conn.addPreparedStatement(RELATIONSHIP_UPDATE_STATEMENT, SQL_UPDATE);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_STATEMENT, SQL_SELECT);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_FULL_STATEMENT, SQL_SELECT_FULL);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_SERVER_TASKS_STATEMENT, SQL_SELECT_NEW_TASKS);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_CHILD_OBJECTS, SQL_SELECT_CHILD_OBJECTS);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_PARENT_OBJECTS, SQL_SELECT_PARENT_OBJECTS);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_CHILD_KEYS, SQL_SELECT_CHILD_KEYS);
                conn.addPreparedStatement(RELATIONSHIP_SELECT_PARENT_KEYS, SQL_SELECT_PARENT_KEYS);
                conn.addPreparedStatement(RELATIONSHIP_DELETE_CHILDREN, SQL_DELETE_CHILDREN);
                conn.addPreparedStatement(RELATIONSHIP_DELETE_PARENTS, SQL_DELETE_PARENTS);
            
            }
        };
    }

    
    /**
     * Fills obj with the document-folder parent of its child key and returns true whether or not a
     * parent exists, so callers must check the parent key rather than the return value.
     */
    public static boolean loadOneDoc(PreparedConnection conn, RelationshipRec obj)
        throws SQLException, PortalException {
        ResultSet rs = null;
        try {
            // Looks up the first parent of the child for relationship type 1. If there is
            // none, the parent key is set to -1 and the sort order to 0.
            int pos = 1;
            PreparedStatement ps = null;
            ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_PARENT_KEYS);            
            JdbcUtility.setLong(ps, pos++, obj.getChildKey());
			JdbcUtility.setLong(ps, pos++, RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only the first row is used; with several parents, the one with the lowest sort
                // order wins.
                obj.setParentKey(JdbcUtility.getLong(rs, 1));
                obj.setSortOrder(rs.getInt(2));
            }
            else {
                // A parent key of -1 marks "no parent"; every save method skips records whose
                // parent key is negative, so saving this obj unchanged writes nothing.
                obj.setParentKey(-1);
                obj.setSortOrder(0);
            }
            // Clearing the changed flag makes a following save a no-op until obj is modified
            // again.
            obj.clearChanged();
            return true;
        }
        finally {
            DbAdapterUtility.closeResultSet(rs);
        }
    }
    
	
    /**
    * Load the object from the Db (if it exists there).
    * @param conn The connection to read from.
    * @return true if the record was found
    */
    public static boolean load(PreparedConnection conn, RelationshipRec obj)
        throws SQLException, PortalException {
        ResultSet rs = null;
        try {
            // Parent, child and type must already be set on obj, since they are bound as the
            // query's three parameters.
            PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_STATEMENT);
            int pos = 1;
            JdbcUtility.setLong(ps, pos++, obj.getParentKey());
            JdbcUtility.setLong(ps, pos++, obj.getChildKey());
            ps.setInt(pos++, obj.getRelationshipType());
            rs = ps.executeQuery();
            // Only the sort order is copied back; on a miss obj is left as it was, changed flag
            // included.
            if (rs.next()) {
                obj.setSortOrder(rs.getInt(1));
                obj.clearChanged();
                return true;
            }
            else {
                return false;
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }
    }

    /**
     * Serves as the existence probe of saveFull; because the sort order is part of the match, a
     * hit returns the same sort order that was bound.
     */
    public static boolean loadFull(PreparedConnection conn, RelationshipRec obj)
        throws SQLException, PortalException {
        ResultSet rs = null;
        try {
            // Same as load, but the sort order must also match.
            PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_FULL_STATEMENT);
            int pos = 1;
            JdbcUtility.setLong(ps, pos++, obj.getParentKey());
            JdbcUtility.setLong(ps, pos++, obj.getChildKey());
            ps.setInt(pos++, obj.getSortOrder());
            ps.setInt(pos++, obj.getRelationshipType());            
            rs = ps.executeQuery();
            if (rs.next()) {
                obj.setSortOrder(rs.getInt(1));
                obj.clearChanged();
                return true;
            }
            else {
                return false;
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }
    }

    /**
    * Save the object to the Db.
    * @throws PortalException
    */
    public static void save(RelationshipRec obj) throws PortalException {

        PortalDatabase db = PortalDatabase.getInstance();
        PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        try {
            // The commit is reached only if the inner save returns normally; an SQLException
            // becomes a PortalException, and the connection is checked in on every path.
            pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            save(pc, obj);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
    }

    /**
     * Transaction wrapper around saveFull(PreparedConnection, RelationshipRec), with the same
     * borrow, commit, wrap and check-in pattern as save.
     */
    public static void saveFull(RelationshipRec obj) throws PortalException {

        PortalDatabase db = PortalDatabase.getInstance();
        PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        try {
            pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            saveFull(pc, obj);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }

    }

    
    /**
    * Save the object to the Db.
    * @throws PortalException
    */
    public static void saveFull(PreparedConnection conn, RelationshipRec obj) throws SQLException, PortalException {
        
        if (!obj.isChanged())
            // If nothing has changed, do nothing!
            return;

        // Parent key must always be greater than -1.
        // The child key is not checked since some relationships (i.e. user group)
        // are not "connected" to the actual objects.
        if (obj.getParentKey() >= 0 && obj.getRelationshipType() >= 0)  {
            // A separate probe record is used so that loadFull cannot overwrite fields or the
            // changed flag of the caller's obj.
            RelationshipRec testObj = new RelationshipRec();
            testObj.setParentKey(obj.getParentKey());
            testObj.setChildKey(obj.getChildKey());
            testObj.setSortOrder(obj.getSortOrder());
            testObj.setRelationshipType(obj.getRelationshipType());            
            // True only when a row with the same parent, child, type and sort order exists.
            // Example: with row (5,9,sort 2,type 3) stored, saving (5,9,sort 7,type 3) misses and
            // issues an INSERT instead of updating sort order 2 to 7.
            boolean isUpdate = loadFull(conn, testObj);
            int pos = 1;
            
            String type = (isUpdate) ? RELATIONSHIP_UPDATE_STATEMENT : RELATIONSHIP_INSERT_STATEMENT;
            PreparedStatement ps = conn.getPreparedStatement(type);
            
			if (!isUpdate) { // the insert statement takes the parent/child keys first
				JdbcUtility.setLong(ps, pos++, obj.getParentKey());
				JdbcUtility.setLong(ps, pos++, obj.getChildKey());
			}
            ps.setInt(pos++, obj.getSortOrder());
			
			// the update statement takes the parent/child keys in its WHERE clause
			if (isUpdate) {
				JdbcUtility.setLong(ps, pos++, obj.getParentKey());
				JdbcUtility.setLong(ps, pos++, obj.getChildKey());
			}
            // Type is the last parameter in both the INSERT and the UPDATE, so it is bound outside
            // the branches.
            ps.setInt(pos++, obj.getRelationshipType());            
            ps.executeUpdate();
            obj.clearChanged();
        }
    }

    /**
     * Saves a changed record inside the caller's transaction, updating the sort order of an
     * existing link or inserting a new one.
     */
    public static void save( PreparedConnection pc, RelationshipRec obj) throws SQLException, PortalException {

        if (!obj.isChanged())
            // If nothing has changed, do nothing!
            return;

        // Parent key must always be greater than -1.
        // The child key is not checked since some relationships (i.e. user group)
        // are not "connected" to the actual objects.
        if (obj.getParentKey() >= 0 && obj.getRelationshipType() >= 0)  {
            RelationshipRec testObj = new RelationshipRec();
            testObj.setParentKey(obj.getParentKey());
            testObj.setChildKey(obj.getChildKey());
            testObj.setRelationshipType(obj.getRelationshipType());            
            // The probe matches on parent, child and type only. Example: with row (5,9,sort 2,type
            // 3) stored, saving (5,9,sort 7,type 3) finds it, and the UPDATE sets its sort order
            // to 7.
            boolean isUpdate = load(pc, testObj);
            int pos = 1;
            
            String type = (isUpdate) ? RELATIONSHIP_UPDATE_STATEMENT : RELATIONSHIP_INSERT_STATEMENT;
            PreparedStatement ps = pc.getPreparedStatement(type);           
            
			if (!isUpdate) { // the insert statement takes the parent/child keys first
				JdbcUtility.setLong(ps, pos++, obj.getParentKey());
				JdbcUtility.setLong(ps, pos++, obj.getChildKey());
			}
            ps.setInt(pos++, obj.getSortOrder());
			
			// the update statement takes the parent/child keys in its WHERE clause
			if (isUpdate) {
				JdbcUtility.setLong(ps, pos++, obj.getParentKey());
				JdbcUtility.setLong(ps, pos++, obj.getChildKey());
			}
            ps.setInt(pos++, obj.getRelationshipType());            
            ps.executeUpdate();
            obj.clearChanged();
        }

    }

    /**
     * The caller states whether the row is new, so no probe query is run; a wrong isNew gives an
     * INSERT of an existing link or an UPDATE that matches no row.
     */
    public static void save( PreparedConnection pc, RelationshipRec obj, boolean isNew) throws SQLException, PortalException {

        if (!obj.isChanged())
            // If nothing has changed, do nothing!
            return;

        // Parent key must always be greater than -1.
        // The child key is not checked since some relationships (i.e. user group)
        // are not "connected" to the actual objects.
        if (obj.getParentKey() >= 0 && obj.getRelationshipType() >= 0)  {
            if (isNew) {
                insertReplaced(pc, obj);
            } else {
                // Binds in the order of SQL_UPDATE: sort order, then parent, child and type for
                // the WHERE clause.
                int pos = 1;
				// if update, then the where must also be set
				PreparedStatement update_statement = 
                    pc.getPreparedStatement(RELATIONSHIP_UPDATE_STATEMENT);
                    
	            update_statement.setInt(pos++, obj.getSortOrder());
				JdbcUtility.setLong(update_statement, pos++, obj.getParentKey());
				JdbcUtility.setLong(update_statement, pos++, obj.getChildKey());
            	update_statement.setInt(pos++, obj.getRelationshipType());            

				update_statement.executeUpdate();
			}
               
            
        }

    }

    /**
     * Inserts without probing and without checking the changed flag; the repeated key check means
     * callers such as saveManyChildren silently skip records with a negative parent key or type.
     */
    private static void insertReplaced(PreparedConnection pc, RelationshipRec obj) throws SQLException, PortalException {
        if (obj.getParentKey() >= 0 && obj.getRelationshipType() >= 0)  {
            int pos = 1;
            PreparedStatement insert_statement = 
                pc.getPreparedStatement(RELATIONSHIP_INSERT_STATEMENT);
            JdbcUtility.setLong(insert_statement, pos++, obj.getParentKey());
            JdbcUtility.setLong(insert_statement, pos++, obj.getChildKey());
            insert_statement.setInt(pos++, obj.getSortOrder());
            insert_statement.setInt(pos++, obj.getRelationshipType());
            insert_statement.executeUpdate();
            obj.clearChanged();
        }
    }

    /**
     * Borrows a connection without starting a transaction, reads, and checks the connection back
     * in on every path.
     */
    public static List loadManyParents(long childKey, int relationshipType) throws PortalException {

        PortalDatabase db = PortalDatabase.getInstance();
        PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        List retList = null;
        try {
            pc = pool.borrowPreparedConnection();
            retList = RelationshipRecDbAdapter.loadManyParents(pc, childKey, relationshipType);
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
        return retList;
    }

    /**
     * Returns a new list, empty when nothing matches; each record carries the given child key and
     * type plus the parent's key, sort order and localized object name.
     */
    public static List loadManyParents(PreparedConnection conn, long childKey, 
        int relationshipType) throws SQLException, PortalException {

        List relationships = new LinkedList();
        ResultSet rs = null;

        try {
            int pos = 1;
            PreparedStatement ps = null;
            ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_PARENT_OBJECTS);
            JdbcUtility.setLong(ps, pos++, childKey);
            JdbcUtility.setLong(ps, pos++, relationshipType);
            rs = ps.executeQuery();

            RelationshipRec relationship = null;

            while (rs.next()) {
                relationship = new RelationshipRec();
                relationship.setChildKey(childKey);
                relationship.setRelationshipType(relationshipType);
				pos = 1;
                relationship.setParentKey(JdbcUtility.getLong(rs, pos++));
                relationship.setSortOrder(rs.getInt(pos++));
                // The stored OBJECTNAME passes through LocalizationUtility before it becomes the
                // record's name.
                relationship.setName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                // Loaded records start unchanged, so saving them without edits does nothing.
                relationship.clearChanged();
                relationships.add(relationship);
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }
        return relationships;
    }

    /**
     * Replaces the full parent set of a child for one type; because the delete runs first, an
     * empty list leaves the child with no parents of that type.
     */
    public static void saveManyParents(PreparedConnection conn, long childKey, 
        int relationshipType, List objs) throws SQLException, PortalException {

        // The following delete statement performs a *HARD* delete of the records from the database.
        PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_DELETE_PARENTS);
        JdbcUtility.setLong(ps, 1, childKey); 
        ps.setInt(2, relationshipType);
        ps.executeUpdate();

        // Without batching, each record is inserted by the prepared INSERT; a child key of -1 is
        // replaced by childKey, and records with a negative parent key or type are skipped by
        // insertReplaced.
        if (!DB_SUPPORTS_JDBC_20) {
        
        Iterator i = objs.iterator();
        while (i.hasNext()) {
            RelationshipRec relationship = (RelationshipRec) i.next();
            if (relationship.getChildKey() == -1) 
                relationship.setChildKey(childKey);
            insertReplaced(conn, relationship);
        }
        } else {
        
        // With batching, an empty list creates no Statement; otherwise one INSERT per record is
        // queued and all are sent together by executeBatch.
        if (objs.size() > 0) {
        Statement st = conn.getConnection().createStatement();
        Iterator i = objs.iterator();
        while(i.hasNext()) {
            RelationshipRec relationship = (RelationshipRec) i.next();
            StringBuffer sqlText = new StringBuffer();
            // No column list is given, so the four values fill the table's columns in declared
            // order as parent, child, sort order and type. Child key and type come from the
            // method's arguments, not from each record.
            sqlText.append("INSERT INTO POR_RELATIONSHIPS VALUES(");
			sqlText.append(relationship.getParentKey());
            sqlText.append(",");
			sqlText.append(childKey);
            sqlText.append(",");
			sqlText.append(relationship.getSortOrder());
            sqlText.append(",");
			sqlText.append(relationshipType);
			sqlText.append(")");
			st.addBatch(sqlText.toString());
        }
        st.executeBatch();
        st.close();
        }
        }
    }
    
    /**
     * Transaction wrapper that removes all child links of parentKey for the given type.
     */
    public static void deleteParentRel(long parentKey, int relationshipType)
        throws PortalException {
        PortalDatabase db = PortalDatabase.getInstance();
        PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        try {
            pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            deleteParentRel(pc, parentKey, relationshipType);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
    }
        
    /**
     * Deletes every row where parentKey is the parent for the type; the numeric values are written
     * into the SQL text, and the statement is closed in finally even when the update throws.
     */
    public static void deleteParentRel(PreparedConnection conn, long parentKey, long relType) throws SQLException, PortalException {

		Statement stmt = null;
        
        String deleteStr = null;
        
        try {
        	stmt = conn.getConnection().createStatement();
            deleteStr = 
            	"DELETE FROM POR_RELATIONSHIPS WHERE PARENTKEY=" + parentKey + " AND RELATIONSHIPTYPE=" + relType;
			stmt.executeUpdate(deleteStr);
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
        }
    }
    
    /**
     * Transaction wrapper around delete(PreparedConnection, RelationshipRec).
     */
    public static void delete(RelationshipRec relRec)
        throws PortalException {
        PortalDatabase db = PortalDatabase.getInstance();
        PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        try {
            pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            delete(pc, relRec);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
    }
    /**
     * Matches parent, child and type but not sort order, so every row for that triple is removed,
     * whatever its sort order.
     */
    public static void delete(PreparedConnection conn, RelationshipRec relRec) throws SQLException, PortalException {
        
        Statement stmt = null;       
        String deleteStr = null;
        
        try {
            stmt = conn.getConnection().createStatement();           
            deleteStr = "DELETE FROM POR_RELATIONSHIPS WHERE PARENTKEY=" +
                relRec.getParentKey() + " AND CHILDKEY=" + relRec.getChildKey() +
                " AND RELATIONSHIPTYPE=" + relRec.getRelationshipType();
            stmt.executeUpdate(deleteStr);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
    
    /**
     * Deletes every row where childKey is the child for the type, whichever parents it has.
     */
    public static void deleteChildRel(PreparedConnection conn, long childKey, long relType) throws SQLException, PortalException {

        Statement stmt = null;

        String deleteStr = null;

        try {
            stmt = conn.getConnection().createStatement();
            deleteStr =
                "DELETE FROM POR_RELATIONSHIPS WHERE CHILDKEY=" + childKey + " AND RELATIONSHIPTYPE=" + relType;
            stmt.executeUpdate(deleteStr);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }    
    /**
     * Issues one DELETE for all given child keys; the parent keys of the records are not used, so
     * those children lose links of this type under every parent.
     */
    public static void deleteChildRel(PreparedConnection conn, List children, 
        long relType) throws SQLException, PortalException {

        Statement stmt = null;

        try {
            // A null or empty list runs nothing, and stmt stays null, so the finally block closes
            // nothing.
            if (children != null && children.size() > 0) {
                StringBuffer childrenKeys = new StringBuffer();
                childrenKeys.append("DELETE FROM POR_RELATIONSHIPS WHERE CHILDKEY IN (");
                Iterator i = children.iterator();
                while (i.hasNext()) {
                    RelationshipRec rel = (RelationshipRec)i.next();
                    childrenKeys.append(rel.getChildKey());
                    // A comma is added only when another key follows. Example: child keys 4, 7 and
                    // 9 with type 3 give CHILDKEY IN (4,7,9) AND RELATIONSHIPTYPE=3.
                    if (i.hasNext())
                        childrenKeys.append(",");
                }
                childrenKeys.append(") AND RELATIONSHIPTYPE=");
                childrenKeys.append(relType);
                stmt = conn.getConnection().createStatement();
                stmt.executeUpdate(childrenKeys.toString());
            }
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }    
    /**
     * Runs the read inside a transaction on a borrowed connection and returns the list built by
     * loadManyChildren(PreparedConnection, long, int).
     */
    public static List loadManyChildren(long parentKey, int relationshipType) throws PortalException {

		PortalDatabase db = PortalDatabase.getInstance();
	    PreparedConnectionPool pool = db.getPool();
	
        PreparedConnection pc = null;
        List relationships = null;
        try {
			pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            relationships = loadManyChildren(pc, parentKey, relationshipType);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
        return relationships;
    } 
    /**
     * Same wrapper pattern for loadManyChildKeys, which returns keys and sort orders without
     * names.
     */
    public static List loadManyChildKeys(long parentKey, int relationshipType) throws PortalException {

		PortalDatabase db = PortalDatabase.getInstance();
	    PreparedConnectionPool pool = db.getPool();
	
        PreparedConnection pc = null;
        List relationships = null;
        try {
			pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            relationships = loadManyChildKeys(pc, parentKey, relationshipType);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }
        return relationships;
    }
        
    /**
     * Returns records ordered by sort order, each carrying the given parent and type plus the
     * child's key, sort order and localized name; children without a repository row are not
     * included.
     */
    public static List loadManyChildren(PreparedConnection conn, long parentKey, int relationshipType) throws SQLException, PortalException {
		
        List relationships = new LinkedList();
		ResultSet rs = null;

        try {
			int pos = 1;
            PreparedStatement ps = null;
            ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_CHILD_OBJECTS);
            JdbcUtility.setLong(ps, pos++, parentKey);
            ps.setInt(pos++, relationshipType);
            rs = ps.executeQuery();
            
            RelationshipRec relationship = null;
            
            while(rs.next()) {
                relationship = new RelationshipRec();
                relationship.setParentKey(parentKey);
                relationship.setRelationshipType(relationshipType);
				pos = 1;
                relationship.setChildKey(JdbcUtility.getLong(rs, pos++));
				
				// relationship type 0 ignores the stored sort order
				switch (relationshipType) {
					case RelationshipRec.TYPE_GROUP_USER:
						// The value is discarded, but pos still advances, so column 3 is read as
						// the name below.
						rs.getInt(pos++);
						relationship.setSortOrder(0);
						break;
					default:
						relationship.setSortOrder(rs.getInt(pos++));
						break;
				}

                relationship.setName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                relationship.clearChanged();
                relationships.add(relationship);
            }
        }
		finally {
			DbAdapterUtility.closeResultSet(rs);
		}
        return relationships;
    }
    /**
     * Returns every child link with its key and sort order; names are left unset because the query
     * has no join.
     */
    public static List loadManyChildKeys(PreparedConnection conn, long parentKey, int relationshipType) 
    	throws SQLException, PortalException {
		
        List relationships = new LinkedList();
		ResultSet rs = null;

        try {
			int pos = 1;
            PreparedStatement ps = null;
            ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_CHILD_KEYS);
            JdbcUtility.setLong(ps, pos++, parentKey);
            ps.setInt(pos++, relationshipType);
            rs = ps.executeQuery();
            
            RelationshipRec relationship = null;
            
            while(rs.next()) {
                relationship = new RelationshipRec();
                relationship.setParentKey(parentKey);
                relationship.setRelationshipType(relationshipType);
				pos = 1;
                relationship.setChildKey(JdbcUtility.getLong(rs, pos++));
				
                relationship.setSortOrder(rs.getInt(pos++));


                relationship.clearChanged();
                relationships.add(relationship);
            }
        }
		finally {
			DbAdapterUtility.closeResultSet(rs);
		}
        return relationships;
    }    
    public static List getEmailAccounts(PreparedConnection conn, long parentKey) throws SQLException, PortalException {
		
        List relationships = new LinkedList();

        return relationships;
    }
    /**
     * Replaces the full child set of a parent for one type by hard delete followed by insert. Each
     * insert uses the record's own child key and relationship type, so the relationshipType
     * argument governs only the delete and the group check.
     */
    public static void saveManyChildren(PreparedConnection conn, long parentKey, 
        int relationshipType, List objs) throws SQLException, PortalException {

        // The following delete statement performs a *HARD* delete of the records from the database.
        PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_DELETE_CHILDREN);
        JdbcUtility.setLong(ps, 1, parentKey);
        ps.setInt(2, relationshipType);
        ps.executeUpdate();

        Iterator i = objs.iterator();
        while (i.hasNext()) {
            RelationshipRec relationship = (RelationshipRec) i.next();
            // A parent key of -1 is taken to mean "this parent", so callers may build records
            // without setting it.
            if (relationship.getParentKey() == -1) 
                relationship.setParentKey(parentKey);
            // For group-to-group links, each record ends up stored with sort order 0.
            if (relationshipType == RelationshipRec.TYPE_GROUP_GROUP) {
                relationship.setSortOrder(1);
                relationship.setSortOrder(0);
            }
            // Each record passes through the key check of insertReplaced, so records with a
            // negative type are dropped after the old set was already deleted.
            insertReplaced(conn, relationship);
        }
    }

    /**
     * Transaction wrapper; the delete and all inserts commit together or the commit is never
     * reached.
     */
    public static void saveManyChildren(long parentKey, int relationshipType, List objs) throws PortalException {

        PortalDatabase db = PortalDatabase.getInstance();
    	PreparedConnectionPool pool = db.getPool();

        PreparedConnection pc = null;
        try {
			pc = pool.borrowPreparedConnection();
            pc.startTransaction();
            saveManyChildren( pc, parentKey, relationshipType, objs);
            pc.commitTransaction();
        } catch (SQLException e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(pc);
        }


    }

    /**
     * The key argument is not a relationship key: it is bound as the exclusive upper bound on
     * FIREDATETIME, in the same units as that column. The server key comes from Local.getServer().
     */
    public static List loadMany(int relationshipType, PreparedConnection conn, long key) throws SQLException, PortalException {
        List objects = new LinkedList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            int ipos = 1;
            switch (relationshipType) {

                // Builds one Task per row and fills the TaskRec it owns column by column, in the
                // SELECT's order.
                case REL_SERVER_TASK :

                    ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_SERVER_TASKS_STATEMENT);
                    JdbcUtility.setLong(ps, ipos++, Local.getServer().getServerKey());
                    JdbcUtility.setLong(ps, ipos++, key);
					rs = ps.executeQuery();

                    Task task = null;
					TaskRec taskRec = null;
                    while (rs.next()) {
                        task = new Task();

						int pos = 1;
                        taskRec = task.getTaskRec();
						taskRec.setTaskKey( JdbcUtility.getLong(rs, pos++) );
						taskRec.setServerKey( rs.getInt( pos++ ) );
						taskRec.setCommand( rs.getInt( pos++ ) );
						taskRec.setParam1( JdbcUtility.getLong( rs, pos++ ) );
						taskRec.setParam2( JdbcUtility.getLong( rs, pos++ ) );
						taskRec.setParam3( JdbcUtility.getLong( rs, pos++ ) );
						taskRec.setParam4( JdbcUtility.getLong( rs, pos++ ) );
						// The three string parameters pass through LocalizationUtility; the
						// numeric ones are read as longs.
						taskRec.setParam5( LocalizationUtility.getLocalizedString(rs.getString( pos++ )) );
						taskRec.setParam6( LocalizationUtility.getLocalizedString(rs.getString( pos++ )) );
						taskRec.setParam7( LocalizationUtility.getLocalizedString(rs.getString( pos++ )) );
						taskRec.setFireDateTime( JdbcUtility.getLong( rs, pos++ ) );

						// Logging runs only when debug flag 16384 is set. The stored minutes are
						// converted to milliseconds for Date, e.g. 1,000 minutes becomes
						// 60,000,000 ms.
						if (GlobalData.debugMod(16384)) {
									Log.log(
										"ModTask: Got taskKey " + taskRec.getParam1() +
										", fire time: "
									);
									// fire date/time is stored in minutes
									Log.log(
										DateFormat.getDateTimeInstance(
											DateFormat.LONG, DateFormat.LONG).format( new Date( taskRec.getFireDateTime() * 1000L * 60L ) )
									);
						}


                        objects.add(task);
                    }

                    break;

                // Any type other than REL_SERVER_TASK throws before a statement is run, so an
                // empty result means no due tasks, not an unsupported type.
                default :
                    throw new PortalException(TranslatorController.getInstance().getDefaultTranslator()
                        .translate("Unknown relationship type."));
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }

        return objects;
    }

	/**
	 * Builds the query by hand since it works like a db view.
	 *	param 1) String parentKeys.  Must be a comma separated list of object keys.
	 *	param 2) @see com.ca.portal.base.record.RelationshipRec's relationship types.
	 *	param 3/4) currently unused.
	 *  returns a list of records relative to the parentKeys based on the relationship type.
	 */

	public static LinkedList getRelatives(String parentKeys, int relType, String option1, String option2) throws PortalException {
		// The pool is looked up before the type check, but a connection is borrowed only inside
		// the supported case.
		PortalDatabase db = PortalDatabase.getInstance();
		PreparedConnectionPool pool = db.getPool();
	
		PreparedConnection pc = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LinkedList resultList = new LinkedList();

		// these select strings are put together in small chunks.
		String select = "SELECT DISTINCT CHILDKEY,";		
		// Publisher names come from POR_PUBLISHER, joined on the child key.
		String fromClause = " FROM POR_RELATIONSHIPS, POR_PUBLISHER";
		String whereClause = " WHERE PARENTKEY IN (";
		String sortString = " ORDER BY SORTORDER";
		String sQL = null;
		// Only TYPE_USERGROUP_PUBLISHER is handled; other types throw PortalException before any
		// connection is borrowed.
		switch (relType) {
			case RelationshipRec.TYPE_USERGROUP_PUBLISHER:
				// one bind parameter per parent key
				String[] keys = (parentKeys == null) ? new String[0] : parentKeys.split(",");
				StringBuffer placeholders = new StringBuffer();
				// One placeholder per key. Example: "12, 40" splits into "12" and " 40", giving IN
				// (?,?); the trim below binds them as 12 and 40.
				for (int k = 0; k < keys.length; k++) {
					if (k > 0) placeholders.append(",");
					placeholders.append("?");
				}
				// select string
				select += "OBJECTNAME,SORTORDER";	
				// DISTINCT covers child key, name and sort order, so a publisher linked to two of
				// the given groups with the same sort order appears once, but twice if the sort
				// orders differ.
				sQL = select + fromClause + whereClause + placeholders + ") AND RELATIONSHIPTYPE=";
				sQL += relType + " AND CHILDKEY=POR_PUBLISHER.OBJECTKEY" + sortString;
				
				try {
					pc = pool.borrowPreparedConnection();
					pc.startTransaction();
					stmt = pc.getConnection().prepareStatement( sQL );
					for (int k = 0; k < keys.length; k++) {
						// A key that is not a number throws NumberFormatException, which the catch
						// below handles like a database error.
						stmt.setLong(k + 1, Long.parseLong(keys[k].trim()));
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						int pos = 1;
						switch (relType) {
							case RelationshipRec.TYPE_USERGROUP_PUBLISHER:
								RelationshipRec rel = new RelationshipRec();
								rel.setChildKey( JdbcUtility.getLong(rs, pos++) );
								rel.setName(LocalizationUtility.getLocalizedString(rs.getString( pos++ )));
								rel.setSortOrder( rs.getInt(pos++) );
								resultList.addLast( rel );
								break;
							default:
								break;
						}
					}
					pc.commitTransaction();
				} catch (Exception e) {
					Log.log(e);
					if (pc != null) {
						pc.rollbackTransaction(e);
					} else {
						throw new PortalException(e);
					}
				} finally {
					// The nested finally makes sure the connection is checked in even if closing
					// the result set or statement throws.
					try {
						DbAdapterUtility.closeResultSet(rs);
						DbAdapterUtility.closeStatement(stmt);
					} finally {
						pool.checkIn(pc);
					}
				}

				break;
			default:
				throw new PortalException(TranslatorController.getInstance().getDefaultTranslator()
					.translate("Unknown relationship type."));
		}
		
		return resultList;
	}
}
