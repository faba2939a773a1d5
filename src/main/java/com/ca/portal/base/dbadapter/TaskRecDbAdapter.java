/*
 * Maps TaskRec objects to rows of the POR_TASK table through named prepared statements kept on a
 * PreparedConnection. The preparer from getConnectionPreparer registers those statements, so it
 * has to run on a connection before load, loadExisting or save can look them up by name. load
 * fills a record from the row whose TASKKEY matches, and loadExisting only checks that such a row
 * exists. save inserts when the key is -1 and updates otherwise. delete removes a row by key with
 * a plain statement.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.record.TaskRec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TaskRecDbAdapter {

    /**
     * Column order here must match the binding order in save; TASKKEY is slot 1 of 11.
     */
    private static final String sqlInsert = "INSERT INTO POR_TASK " +
    "(TASKKEY,SERVERKEY,COMMAND,PARAM1,PARAM2,PARAM3,PARAM4,PARAM5,PARAM6,PARAM7,FIREDATETIME) " +
    "VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    private static final String sqlUpdate = "UPDATE POR_TASK SET " +
    "SERVERKEY=?,COMMAND=?,PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=?,PARAM6=?,PARAM7=?,FIREDATETIME=? " +
        "WHERE TASKKEY=?";

    private static final String sqlSelect = "SELECT " +
        "TASKKEY,SERVERKEY,COMMAND,PARAM1,PARAM2,PARAM3,PARAM4,PARAM5,PARAM6,PARAM7,FIREDATETIME " +
        "FROM POR_TASK WHERE TASKKEY=?";

    /**
     * Reads only the key, so loadExisting can test whether a row exists without fetching the other
     * columns.
     */
    private static final String sqlSelectFull = "SELECT TASKKEY " +
        "FROM POR_TASK WHERE TASKKEY=?";

    /**
     * The names under which the statements are registered; the other methods fetch statements only
     * through these names.
     */
    public static final String TASK_INSERT_STATEMENT = "TASK_INSERT_STATEMENT";
    public static final String TASK_UPDATE_STATEMENT = "TASK_UPDATE_STATEMENT";
    public static final String TASK_SELECT_STATEMENT = "TASK_SELECT_STATEMENT";
    public static final String TASK_SELECT_FULL_STATEMENT = "TASK_SELECT_FULL_STATEMENT";

    private TaskRecDbAdapter() {}

    /**
     * Each call returns a new preparer that adds all four statements to whatever connection it is
     * given.
     */
    public static ConnectionPreparer getConnectionPreparer() {
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection connection) throws SQLException {
                connection.addPreparedStatement(TASK_INSERT_STATEMENT, sqlInsert);
                connection.addPreparedStatement(TASK_UPDATE_STATEMENT, sqlUpdate);
                connection.addPreparedStatement(TASK_SELECT_STATEMENT, sqlSelect);
                connection.addPreparedStatement(TASK_SELECT_FULL_STATEMENT, sqlSelectFull);
            }
        };
    }

    public static boolean load(PreparedConnection conn, TaskRec obj) throws SQLException, PortalException {
        PreparedStatement ps = null;
        ResultSet resultSet = null;

        try {
            ps = conn.getPreparedStatement(TASK_SELECT_STATEMENT);

            // The key already held in obj chooses the row, and the key is then read back along
            // with the other columns.
            JdbcUtility.setLong(ps, 1, obj.getTaskKey());

            resultSet = ps.executeQuery();
            // When no row matches, the method returns false and leaves obj unchanged.
            if (!resultSet.next()) {
                return false;
            }
            // pos walks the columns in sqlSelect order: TASKKEY is 1, SERVERKEY is 2, and so on up
            // to FIREDATETIME at 11. Reordering the select list means reordering these reads.
            int pos = 1;

            obj.setTaskKey(JdbcUtility.getLong(resultSet, pos++));

            obj.setServerKey(resultSet.getInt(pos++));

            obj.setCommand(resultSet.getInt(pos++));

            obj.setParam1(JdbcUtility.getLong(resultSet, pos++));

            obj.setParam2(JdbcUtility.getLong(resultSet, pos++));

            obj.setParam3(JdbcUtility.getLong(resultSet, pos++));

            obj.setParam4(JdbcUtility.getLong(resultSet, pos++));

            // The three string parameters are read back through getLocalizedString, the partner of
            // the getASCIIString conversion that save applies before writing.
            obj.setParam5(LocalizationUtility.getLocalizedString(resultSet.getString(pos++)));

            obj.setParam6(LocalizationUtility.getLocalizedString(resultSet.getString(pos++)));

            obj.setParam7(LocalizationUtility.getLocalizedString(resultSet.getString(pos++)));

            obj.setFireDateTime(JdbcUtility.getLong(resultSet, pos++));
        } finally {
            // Only the result set is closed here, because the prepared statement belongs to the
            // connection.
            DbAdapterUtility.closeResultSet(resultSet);
        }
        return true;
    }

    public static boolean loadExisting(PreparedConnection conn, TaskRec obj) throws SQLException, PortalException {
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            int pos = 1;
            ps = conn.getPreparedStatement(TASK_SELECT_FULL_STATEMENT);

            JdbcUtility.setLong(ps, pos++, obj.getTaskKey());

            resultSet = ps.executeQuery();
            if (!resultSet.next()) {
                return false;
            }

        } finally {
            DbAdapterUtility.closeResultSet(resultSet);
        }
        return true;
    }

    public static void save(PreparedConnection conn, TaskRec obj) throws SQLException, PortalException {
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        // A key of -1 marks a new record. The choice is made once before the loop, so a retry
        // still inserts after a key has been assigned.
        boolean isInserting = obj.getTaskKey() == -1;

        final int maxRetries = 3;
        int retryCount = maxRetries;

        while (true) {
            try {
                // A key is drawn from the task counter only while it is still -1. If a key of 42
                // is assigned and the insert then fails, the retry inserts 42 again instead of
                // drawing a new key.
                if (obj.getTaskKey() == -1) {
                    obj.setTaskKey(CounterRecDbAdapter.getNextKey(conn, CounterRecDbAdapter.TASKCOUNTER));
                }
                int pos = 1;

                String statementName =
                    isInserting ? TASK_INSERT_STATEMENT : TASK_UPDATE_STATEMENT;
                ps = conn.getPreparedStatement(statementName);
                // Insert and update use the same values in different slots. Insert binds TASKKEY first
                // (11 parameters), while update binds it last for the WHERE clause. Keep
                // both in step with sqlInsert and sqlUpdate.
                if (isInserting) {
                    JdbcUtility.setLong(ps, pos++, obj.getTaskKey());
                }
                ps.setInt(pos++, obj.getServerKey());

                ps.setInt(pos++, obj.getCommand());

                JdbcUtility.setLong(ps, pos++, obj.getParam1());

                JdbcUtility.setLong(ps, pos++, obj.getParam2());

                JdbcUtility.setLong(ps, pos++, obj.getParam3());

                JdbcUtility.setLong(ps, pos++, obj.getParam4());

                ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getParam5()));

                ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getParam6()));

                ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getParam7()));

                JdbcUtility.setLong(ps, pos++, obj.getFireDateTime());

                if (!isInserting) {
                    JdbcUtility.setLong(ps, pos++, obj.getTaskKey());
                }
                ps.executeUpdate();
                return;
            } catch (SQLException e) {
                // A failed insert is counted and tried again, up to maxRetries times in all. Update
                // failures are always rethrown.
                if (isInserting && --retryCount > 0) {
                    PreparedConnectionPool.incrementDatabaseErrorCount();
                } else {
                    throw e;
                }
            } finally {
                DbAdapterUtility.closeResultSet(resultSet);
            }
        }
    }

    public static void delete(PreparedConnection conn, long taskKey) throws SQLException {
    	Statement stmt = null;

        try {
        	stmt = conn.getConnection().createStatement();
            // This statement is built on the raw connection instead of a registered one, so delete
            // does not need the preparer. The numeric key is concatenated into the SQL, and the
            // statement is closed in the finally block.
            String sqlStmt = "DELETE FROM POR_TASK WHERE TASKKEY=" + taskKey;
            stmt.executeUpdate(sqlStmt);
        } finally {
        	if (stmt != null) {
        		stmt.close();
        	}
        }
    }

}
