/*
 * Reads and writes portal templates: one row per template in POR_TEMPLATE, plus numbered lookup
 * strings in POR_TEMPLATELOOKUP, using connections borrowed from the shared
 * PreparedConnectionPool. The SQL is registered on each connection through the ConnectionPreparer
 * under string names, and the methods later fetch statements by those names. Reads go through
 * getTemplateFromRS, which maps one row and then loads the lookups twice: once parsed through
 * Emacro and once raw. The public saveTemplate chooses or builds an ObjectRec, and the private
 * overload runs the save in one transaction. That save writes the object record, draws a template
 * key from the counter when the key is -1, writes the template row, then writes lookup indexes 0
 * to 58.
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
import com.ca.portal.base.object.Template;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Only static members; the private constructor keeps instances from being created.
 */
public class TemplateDbAdapter {
    private TemplateDbAdapter() {}
    
    /**
     * Column order matters: getTemplateFromRS reads by position in exactly this order, and the ad
     * hoc queries in getTemplates repeat the same column list.
     */
    private static final String TEMPLATE_SELECT_SQL = "SELECT TEMPLATEKEY," +
                                                      "NAME," +
                                                      "FRAMES," +
                                                      "CACHE," +
                                                      "LOCALE," +
                                                      "DEFPTR," +
                                                      "DESCRIPTION," +
                                                      "OBJECTKEY " +
                                                      "FROM POR_TEMPLATE " +
                                                      "WHERE TEMPLATEKEY=?";
    
    /**
     * Placeholder order is key, name, frames, cache, locale, defptr, description, object key; the
     * insert branch of save binds values in this order.
     */
    private static final String TEMPLATE_INSERT_SQL = "INSERT INTO POR_TEMPLATE (TEMPLATEKEY," +
                                                                                 "NAME," +
                                                                                 "FRAMES," +
                                                                                 "CACHE," +
                                                                                 "LOCALE," +
                                                                                 "DEFPTR," +
                                                                                 "DESCRIPTION," +
                                                                                 "OBJECTKEY" +                      
                                                                                 ") VALUES (?,?,?,?,?,?,?,?)";

    /**
     * TEMPLATEKEY is the last placeholder, so the update branch of save binds the same fields as
     * the insert but moves the key to the end.
     */
    private static final String TEMPLATE_UPDATE_SQL = "UPDATE POR_TEMPLATE " +
                                                      "SET NAME=?," +
                                                           "FRAMES=?," +
                                                           "CACHE=?," +
                                                           "LOCALE=?," +
                                                           "DEFPTR=?," +
                                                           "DESCRIPTION=?," +
                                                           "OBJECTKEY=? " +
                                                      "WHERE TEMPLATEKEY=?";

    /**
     * Returns every lookup row for one template in ascending index order; getLookups puts them
     * into a map keyed by index.
     */
    private static final String TEMPLATE_SELECT_LOOKUP_SQL = "SELECT IDX,CONTENT " +
                                                             "FROM POR_TEMPLATELOOKUP " +
                                                             "WHERE TEMPLATEKEY=? ORDER BY IDX";

    /**
     * Parameter order is content, index, key, the reverse of the insert statement's key, index,
     * content; the lookup loop in save binds by whichever statement was chosen.
     */
    private static final String TEMPLATE_UPDATE_LOOKUP_SQL = "UPDATE POR_TEMPLATELOOKUP " +
                                                             "SET CONTENT=? " +
                                                             "WHERE IDX=? AND TEMPLATEKEY=?";

    private static final String TEMPLATE_INSERT_LOOKUP_SQL = "INSERT INTO POR_TEMPLATELOOKUP (TEMPLATEKEY," +
                                                                                             "IDX," +
                                                                                             "CONTENT" +
                                                                                             ") VALUES (?,?,?)";
    
    /**
     * These names are the keys under which getConnectionPreparer registers the SQL; each
     * getPreparedStatement call must use one of them.
     */
    private static final String TEMPLATE_SELECT_STATEMENT = "TEMPLATE_SELECT_STATEMENT";
    private static final String TEMPLATE_INSERT_STATEMENT = "TEMPLATE_INSERT_STATEMENT";
    private static final String TEMPLATE_UPDATE_STATEMENT = "TEMPLATE_UPDATE_STATEMENT";
    private static final String TEMPLATE_SELECT_LOOKUP_STATEMENT = "TEMPLATE_SELECT_LOOKUP_STATEMENT";
    private static final String TEMPLATE_INSERT_LOOKUP_STATEMENT = "TEMPLATE_INSERT_LOOKUP_STATEMENT";
    private static final String TEMPLATE_UPDATE_LOOKUP_STATEMENT = "TEMPLATE_UPDATE_LOOKUP_STATEMENT";
    
    /**
     * The returned preparer registers all six statements on a connection. Each
     * getPreparedStatement call in this class relies on the borrowed connection having been
     * prepared with it.
     */
    public static ConnectionPreparer getConnectionPreparer() {
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection connection) throws SQLException {
                connection.addPreparedStatement(TEMPLATE_SELECT_STATEMENT, TEMPLATE_SELECT_SQL);
                connection.addPreparedStatement(TEMPLATE_INSERT_STATEMENT, TEMPLATE_INSERT_SQL);
                connection.addPreparedStatement(TEMPLATE_UPDATE_STATEMENT, TEMPLATE_UPDATE_SQL);
                connection.addPreparedStatement(TEMPLATE_SELECT_LOOKUP_STATEMENT, TEMPLATE_SELECT_LOOKUP_SQL);
                connection.addPreparedStatement(TEMPLATE_INSERT_LOOKUP_STATEMENT, TEMPLATE_INSERT_LOOKUP_SQL);
                connection.addPreparedStatement(TEMPLATE_UPDATE_LOOKUP_STATEMENT, TEMPLATE_UPDATE_LOOKUP_SQL);
            }
        };
    }


    /**
     * Will get a template object based on the key passed in.
     *
     * @param templateKey an <code>int</code> value
     * @return the template, or <code>null</code> if no template has this key
     * @exception PortalException if an error occurs
     */
    public static Template getTemplate(int templateKey) throws PortalException {
        // The key is set on a fresh object only so it can be read back for binding; the object is
        // then replaced by the fully mapped template, or by null when no row matches.
        Template template = new Template();
        template.setTemplateKey(templateKey);

        //  First we get the normal data
        PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        try 
        {
            conn = pool.borrowPreparedConnection();
            ResultSet rs = null;
            try 
            {
                PreparedStatement ps = conn.getPreparedStatement(TEMPLATE_SELECT_STATEMENT);
                // The int key is bound through JdbcUtility.setLong.
                JdbcUtility.setLong(ps, 1, template.getTemplateKey());
                rs = ps.executeQuery();

                // Only the first row is read, since the lookup is by a single key.
                if (rs.next()) {
                    // getTemplateFromRS calls getLookups, which borrows further pool connections
                    // while this one is still held.
                    template = getTemplateFromRS(rs);
                } else {
                    template = null;
                }
            }
            finally 
            {
                // The result set is closed here, inside the outer try, before the connection is
                // checked back in by the outer finally.
                DbAdapterUtility.closeResultSet(rs);
            }

        } 
        catch (Exception ex) 
        {
            // Any exception, including one from loading the lookups, is logged and then wrapped,
            // so callers see only PortalException.
            Log.log(ex);
            throw new PortalException(ex);
        }
        finally 
        {
            pool.checkIn(conn);
        }
        // The path is set only on a found template; for example, key 12 gives the templates root
        // path followed by "12/".
        if (template != null) {
            template.setTemplatePath(PathUtility.getTemplatesRootPath() + template.getTemplateKey() + "/");
        }

        return template;
    }
    /**
     * will save, update, or insert the <code>Template</code> object to the
     * database.
     *
     * @param template a <code>Template</code> value
     * @exception PortalException if an error occurs
     */
    public static void saveTemplate(Template template) throws PortalException {
        ObjectRec objectRec;
        //  determine if update
        //  if yes (meaning we have a template key already) and the object rec is -1
        //          locate the template in the db with the same template key.  then
        //          use the objectkey from that template as the CURRENT key for this
        //          template if an object exists, otherwise use a -1 to create a new
        //          object rec.
        //  else if no template key is assigned, assume that we are inserting an entirely new
        //          object so the object rec should be -1 and create a new objectrec too.
        //  else only update the data in the objectrec.
        boolean templateKeyIsAssigned = (template.getTemplateKey() != -1);
        // A value of -1 is the unassigned marker for both keys.
        boolean objectKeyIsAssigned = (template.getObjectKey() != -1);
        // A template that has a key but no object key takes over the object record of the stored
        // template with the same key. getTemplate returns null when no such row exists, and then
        // no object record is taken over.
        boolean overwriteExistingTemplate = (templateKeyIsAssigned && !objectKeyIsAssigned);
        if (overwriteExistingTemplate) 
        {
            Template templateToOverwrite = getTemplate(template.getTemplateKey());
            // getTemplate runs on its own connection, outside the transaction that the save opens
            // later.
            objectRec = (templateToOverwrite != null) ? ObjectRecDbAdapter.getObject(templateToOverwrite.getObjectKey()) : null;
            if (objectRec != null) 
            {
                template.setObjectKey(objectRec.getObjectKey());
                objectKeyIsAssigned = true;
            }
        }
        // A template with no key always gets a new object record, even if it carries an object
        // key. A keyed template gets one only when no existing object key was given or found.
        // Example: key 5, object key -1, and no stored row for 5, so a new record is built.
        boolean needNewObjectRec = (!templateKeyIsAssigned || !objectKeyIsAssigned);
        if (needNewObjectRec) 
        {
            objectRec = new ObjectRec();
            // The object key -1 marks the record as unsaved; after ObjectRecDbAdapter.save, the
            // resulting key is copied onto the template in save.
            objectRec.setObjectKey(-1L);
            objectRec.setObjectTypeKey(ObjectRec.TYPE_TEMPLATE);
            objectRec.setGroupOwner(ObjectRec.TEMPLATE_GROUP_KEY);
            objectRec.setCreator(ObjectRec.ADMIN_USER_KEY);
            objectRec.setOwnerKey(ObjectRec.ADMIN_USER_KEY);
            objectRec.setPermissions(ObjectRec.PUBVIEW_GROUPMODIFY);
            objectRec.setDescription(template.getDescription());
            objectRec.setObjectName(template.getName());
            // The create date is stored in whole seconds; for example, 12,345 ms becomes 12.
            objectRec.setCreateDate(System.currentTimeMillis() / 1000L);
        } 
        else 
        {
            // The record comes from the template itself; only its description and name are
            // refreshed from the template, and its other fields are kept.
            objectRec = template.getObjectRec();
            objectRec.setDescription(template.getDescription());
            objectRec.setObjectName(template.getName());
        }
        saveTemplate(template, objectRec);
    }

    /**
     * Wraps the whole write in one transaction, so the object record, the template row and the
     * lookups commit together. With a connection, a failure goes to rollbackTransaction. Only when
     * borrowing fails is it wrapped in PortalException here.
     */
    private static void saveTemplate(Template template, ObjectRec objectRec) throws PortalException {
        PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        try 
        {
            conn = pool.borrowPreparedConnection();
            // The transaction must be open before save, because save writes through the same
            // connection several times.
            conn.startTransaction();
            save(conn, template, objectRec);
            conn.commitTransaction();
        } 
        catch(Exception e) 
        {
            if(conn != null) 
            {
                conn.rollbackTransaction(e);
            } 
            else 
            {
                throw new PortalException(e);
            }
        }
        finally 
        {
            pool.checkIn(conn);
        }
    }

    /**
     * Expects an open transaction on conn. The insert or update choice is made from the key as it
     * comes in, before a new key is assigned below.
     */
    private static void save(PreparedConnection conn, Template template, ObjectRec objectRec) throws SQLException, PortalException   {
        boolean isUpdate = true;
        // The raw, unparsed lookups are the values written back, not the Emacro-parsed ones.
        Map lookups = template.getOriginalLookups();

        if (template.getTemplateKey() == -1) 
        {
            isUpdate = false;
        }

        // The object record is saved first, so that its key exists before the template row stores
        // it in OBJECTKEY.
        ObjectRecDbAdapter.save(conn, objectRec);
        // This keeps the template pointing at the object record that was just saved, for example
        // one newly created with key -1.
        if (objectRec.getObjectKey() != template.getObjectKey()) 
        {
            template.setObjectKey(objectRec.getObjectKey());
        }

        ResultSet rs = null;
        PreparedStatement ps = null;

        try 
        {
            // get unique keys
            if (template.getTemplateKey() == -1) 
            {
                // The new key is drawn from the template counter on the same connection, so it
                // belongs to the transaction. It is narrowed to int because the key is bound with
                // setInt.
                template.setTemplateKey((int) CounterRecDbAdapter.getNextKey(conn, CounterRecDbAdapter.TEMPLATECOUNTER));
            }

            Template testObj = new Template();
            testObj.setTemplateKey(template.getTemplateKey());

            // pos is the 1-based JDBC parameter index, advanced after each bind.
            int pos = 1;
            String type = isUpdate ? TEMPLATE_UPDATE_STATEMENT: TEMPLATE_INSERT_STATEMENT;

            ps = conn.getPreparedStatement(type);

            //  insert or update based on value of isUpdate
            if (!isUpdate) 
            {
                // Insert order: the key comes first, matching TEMPLATE_INSERT_SQL.
                ps.setInt(pos++, template.getTemplateKey());
                ps.setString(pos++, LocalizationUtility.getASCIIString(template.getName()));
                // The boolean frameset flag is stored as 1 or 0; getTemplateFromRS reads only 1 as
                // true.
                ps.setInt(pos++, (template.isFrameset() ? 1 : 0));
                ps.setInt(pos++, template.getCache());
                ps.setString(pos++, LocalizationUtility.getASCIIString(template.getLocale()));
                ps.setInt(pos++, template.getDefPtr());
                ps.setString(pos++, LocalizationUtility.getASCIIString(template.getDescription()));                          
                JdbcUtility.setLong(ps, pos++, template.getObjectKey());
            } 
            else 
            {          
                   // Update order: the same fields as the insert, but without the leading key.
                   ps.setString(pos++, LocalizationUtility.getASCIIString(template.getName()));
                   ps.setInt(pos++, (template.isFrameset() ? 1 : 0));
                   ps.setInt(pos++, template.getCache());
                   ps.setString(pos++, LocalizationUtility.getASCIIString(template.getLocale()));
                   ps.setInt(pos++, template.getDefPtr());
                   ps.setString(pos++, LocalizationUtility.getASCIIString(template.getDescription()));
                   JdbcUtility.setLong(ps, pos++, template.getObjectKey());
                   // The key binds the WHERE clause, which is the last placeholder.
                   ps.setInt(pos++, template.getTemplateKey());
            }
            // Writes the single POR_TEMPLATE row for this key.
            ps.executeUpdate();
        } 
        finally 
        {
            DbAdapterUtility.closeResultSet(rs);
        }

        int pos = 0;
        String value = null;
        // The lookup statement follows the same insert or update choice as the template row, so a
        // new template gets inserted lookup rows.
        String type = isUpdate ? TEMPLATE_UPDATE_LOOKUP_STATEMENT : TEMPLATE_INSERT_LOOKUP_STATEMENT;
        ps = conn.getPreparedStatement(type);
        int stat = 0;
        // A fixed 59 slots, indexes 0 to 58, are written on every save, whatever the map holds;
        // indexes missing from the map are still written.
        for (int i = 0; i < 59; i++) 
        {
            // pos is reset for each slot because the statement object is reused.
            pos = 1;
            value = null;
            //  insert or update based on value of isUpdate
            if (!isUpdate) 
            {
                ps.setInt(pos++, template.getTemplateKey());
            } 
            else 
            {
                // Null or blank values are stored as a single space; for example, "  hi " becomes
                // "hi", "   " becomes " ", and null becomes " ".
                value = (String) lookups.get(new Integer(i));
                value = (value != null && value.trim().length()!=0) ? value.trim() : " ";
                // Content is bound as LONGVARCHAR, after conversion through
                // LocalizationUtility.getASCIIString.
                ps.setObject(pos++, LocalizationUtility.getASCIIString(value), Types.LONGVARCHAR);
            }
            ps.setInt(pos++, i);
            if (isUpdate) 
            {
                ps.setInt(pos++, template.getTemplateKey());
            } 
            else 
            {
                // Insert order puts the content last, after the key and the index.
                value = (String) lookups.get(new Integer(i));
                value = (value != null && value.trim().length()!=0) ? value.trim() : " ";
                ps.setObject(pos++, LocalizationUtility.getASCIIString(value), Types.LONGVARCHAR);
            }
			// A failure on one slot is logged and the loop moves on to the next index. The
			// exception does not reach the rollback in the private saveTemplate.
			try
			{
				stat = ps.executeUpdate();
			}
			catch(Exception e)
			{
				Log.log(e);
			}
        }
    }

    /**
     * Removes the POR_TEMPLATE row for the key with a plain statement; the int key is appended
     * directly to the SQL.
     */
    public static void delete(int templateKey) throws PortalException {
 		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        try 
        {
            conn = pool.borrowPreparedConnection();
            Statement stmt = null;
            try 
            {
                stmt = conn.getConnection().createStatement();
                stmt.executeUpdate("DELETE FROM POR_TEMPLATE WHERE TEMPLATEKEY=" + templateKey);
            }
            finally 
            {
                // The statement is closed before the outer finally checks the connection back in.
                // Any failure, including a failed borrow, is wrapped in PortalException.
                if (stmt != null) 
                {
                    stmt.close();
                }
            }
        } 
        catch (Exception e) 
        {
            throw new PortalException(e);
        }
        finally 
        {
            pool.checkIn(conn);
        }
    }

    /**
     * Example: true gives "...FROM POR_TEMPLATE WHERE DEFPTR=-1 ORDER BY TEMPLATEKEY,DEFPTR", and
     * false gives "...FROM POR_TEMPLATE  ORDER BY TEMPLATEKEY", so all rows are returned.
     */
    public static Template[] getTemplates(boolean defaultsOnly) throws PortalException {
        String sqlString = "SELECT TEMPLATEKEY," +
                                  "NAME," +
                                  "FRAMES," +
                                  "CACHE," +
                                  "LOCALE," +
                                  "DEFPTR," +
                                  "DESCRIPTION," +
                                  "OBJECTKEY " +
                                  "FROM POR_TEMPLATE ";
        if (defaultsOnly) 
        {
            sqlString += "WHERE DEFPTR=-1";
        }
        sqlString += " ORDER BY TEMPLATEKEY";
        if (defaultsOnly) 
        {
            sqlString += ",DEFPTR";
        }

        return getList(sqlString);
    }

    /**
     * Uses the same filter and ordering as getTemplates(boolean), but reads only the keys, in
     * ascending order. If rollbackTransaction returns instead of throwing, control falls through
     * to the empty array set at the start.
     */
    public static int[] getTemplateKeys(boolean defaultsOnly) throws PortalException {
 		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        int[] keys = new int[0];
        String sqlString = "SELECT TEMPLATEKEY,DEFPTR FROM POR_TEMPLATE ";
        if (defaultsOnly) 
        {
            sqlString += "WHERE DEFPTR=-1";
        }
        sqlString += " ORDER BY TEMPLATEKEY";
        if (defaultsOnly) 
        {
            sqlString += ",DEFPTR";
        }
        try 
        {
            conn = pool.borrowPreparedConnection();
            stmt = conn.getConnection().createStatement();
            rs = stmt.executeQuery(sqlString);
            // The row count is not known in advance, so keys are collected first and then copied
            // into an int array of exact size.
            Vector v = new Vector(10);
            while (rs.next()) 
            {
                v.add(new Integer(rs.getInt(1)));
            }
            keys = new int[v.size()];
            for (int i = 0; i < v.size(); i++) 
            {
                keys[i] = ((Integer) v.elementAt(i)).intValue();
            }
            return keys;
        } 
        catch(Exception e)
        {
            if(conn != null) 
            {
                conn.rollbackTransaction(e);
            } 
            else 
            {
                throw new PortalException(e);
            }
        }
        finally 
        {
            try 
            {
                DbAdapterUtility.closeResultSet(rs);
                DbAdapterUtility.closeStatement(stmt);
            }
            finally 
            {
                pool.checkIn(conn);
            }
        }
        return keys;
    }

    /**
     * Runs any SQL whose columns follow TEMPLATE_SELECT_SQL's order, because getTemplateFromRS
     * reads by position. Each row also triggers two lookup queries.
     */
    private static Template[] getList(String sqlString) throws PortalException {
 		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
		List templist = new LinkedList();
		ResultSet rs = null;
        PreparedConnection conn = null;
        Statement stmt = null;
        try 
        {
			conn = pool.borrowPreparedConnection();
            stmt = conn.getConnection().createStatement();
			rs = stmt.executeQuery(sqlString);
			// An empty result gives a zero-length array, not null.
			while (rs.next()) 
            {
				templist.add(getTemplateFromRS(rs));
			}
			Template[] temparray = new Template[templist.size()];
			templist.toArray(temparray);
			return temparray;
        }
        catch(SQLException e)
        {
            // On SQLException the pool's database error count is incremented, and only the message
            // is carried into PortalException. A PortalException from getTemplateFromRS passes
            // through unchanged.
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        }
		finally 
		{
			// The result set and statement are closed first; the nested finally still checks the
			// connection in if closing throws.
			try 
			{
				DbAdapterUtility.closeResultSet(rs);
				DbAdapterUtility.closeStatement(stmt);
			}
			finally 
			{
				pool.checkIn(conn);
			}
		}
    }

    /**
     * Returns templates whose DEFPTR equals the given int, which is appended to the SQL. There is
     * no ORDER BY, so the database decides the order.
     */
    public static Template[] getTemplates(int defPtr) throws PortalException {
        return getList("SELECT TEMPLATEKEY," +
                       "NAME," +
                       "FRAMES," +
                       "CACHE," +
                       "LOCALE," +
                       "DEFPTR," +
                       "DESCRIPTION," +
                       "OBJECTKEY " +
                       "FROM POR_TEMPLATE WHERE DEFPTR=" +
                       defPtr);
    }

    /**
     * Builds a map from lookup index to string. With parse true, each non-null value goes through
     * Emacro.parseTemplate with the template key. A null CONTENT becomes "" and is never parsed.
     */
    private static Map getLookups(int templateKey, boolean parse) throws SQLException {
        Map lookups = new HashMap();
 		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try 
        {
			conn = pool.borrowPreparedConnection();
			PreparedStatement ps = conn.getPreparedStatement(TEMPLATE_SELECT_LOOKUP_STATEMENT);
			ps.setInt(1, templateKey);
			rs = ps.executeQuery();
			int key;
			String value;
			while (rs.next()) 
            {
				key = rs.getInt(1);
				// The stored string is converted back with LocalizationUtility.getLocalizedString,
				// pairing with the getASCIIString conversion used when saving.
				value = LocalizationUtility.getLocalizedString(rs.getString(2));
				if (value == null) 
                {
					value = "";
				} 
                else if (parse) 
                {
					value = Emacro.parseTemplate(value, templateKey);
				}
				lookups.put(new Integer(key), value);
			}

        } 
        catch(Exception e) 
        {
            // A PortalException from the rollback is only logged, so the original error is still
            // the one thrown. A non-SQL exception is turned into an SQLException carrying its
            // toString.
            try 
            {
                if (conn != null) 
                {
                    conn.rollbackTransaction(e);
                }
            } 
            catch (PortalException ee) 
            {
                Log.log(ee);
            }
            if (e instanceof SQLException) 
            {
                throw (SQLException) e;
            }
            throw new SQLException(e.toString());
        }
		finally 
		{
			// A failure while closing is logged rather than thrown, so it cannot replace the map
			// being returned; the connection is still checked in.
			try 
			{
				DbAdapterUtility.closeResultSet(rs);
				DbAdapterUtility.closeStatement(stmt);
			}
			catch (Exception e) 
			{
				Log.log(e);
			}
			finally 
			{
				pool.checkIn(conn);
			}
		} 
        return lookups;
    }

    /**
     * Reads the columns by position, in TEMPLATE_SELECT_SQL's order. FRAMES equal to 1 becomes
     * true, and any other value false.
     */
    private static Template getTemplateFromRS(ResultSet rs) throws SQLException, PortalException {
        int pos = 1;
        Template template = new Template();
        int templateKey = rs.getInt(pos++);
        template.setTemplateKey(templateKey);
        template.setName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        template.setFrames(rs.getInt(pos++) == 1);
        template.setCache(rs.getInt(pos++));
        template.setLocale(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        template.setDefPtr(rs.getInt(pos++));
        template.setDescription(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        template.setObjectKey(JdbcUtility.getLong(rs, pos++));
        String filename = GlobalData.contentDir + "templates/" + templateKey + "/main.acs";
        // The lookups are loaded twice, each on its own borrowed connection: parsed ones for use,
        // and raw ones kept as originals, which save writes back.
        template.setLookups(getLookups(templateKey, true));
        template.setOriginalLookups(getLookups(templateKey, false));

        return template;
    }
    /**
     * Returns the file's text after Emacro.parseTemplate with the template key. On IOException it
     * logs and returns a fallback HTML page: the title is the exception message, plus a navigation
     * bar linking under the servlet root path.
     */
    private static String loadTemplateFile(String filename, int templateKey) {
        String data = "";
        try
		{
            data = Emacro.parseTemplate(MiscIO.loadFileAsString(new File(filename)), templateKey);
        } 
        catch (IOException e) 
        {
            Log.log(e);
            data = new StringBuffer().append("<HTML><HEAD><TITLE>").append(e.getMessage())
                                     .append("</TITLE></HEAD>\n").append("<BODY BGCOLOR=WHITE> \n")
                                     .append("<TABLE WIDTH=100% BGCOLOR=#eeeeee CLASS=lightwash CELLPADDING=5 CELLSPACING=0><TR><TD>\n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("workplaces\">&nbsp;Workplaces&nbsp;</a>| \n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("knowledge\">&nbsp;Knowledge&nbsp;</a>| \n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("profile\">&nbsp;My Profile&nbsp;</a>| \n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("logout\">&nbsp; Logout&nbsp;</a>| \n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("search\">&nbsp;Search&nbsp;</a>| \n")
                                     .append("<a href=\"").append(PathUtility.getServletRootPath()).append("help\">&nbsp;Help&nbsp;</a> \n")
                                     .append("</TD></TR></TABLE><BR>")
                                     .append("<!-- BEGIN CONTENT --></BODY></HTML>").toString();
        }
        return data;
    }
}
