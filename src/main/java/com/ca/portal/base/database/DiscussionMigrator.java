/*
 * Probes for each discussion table with a query and creates the ones that fail, POR_DISCUSSION
 * first and then POR_DISCUSSION_NFY. The column text comes from migrate, and createTable wraps it
 * in DDL whose start and end are taken from the Database properties. Each created table is logged
 * with a translated message.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.properties.Database;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Adds the discussion tables POR_DISCUSSION and POR_DISCUSSION_NFY to a database made before
 * discussions existed. A table that is already there is left as it is.
 */
public class DiscussionMigrator implements MetadataMigration {

    /**
     * The spaces on both sides let the type sit directly between a column name and "NOT NULL".
     */
    private static final String LARGE = " VARCHAR(100) ";

    /**
     * Creates each discussion table that a query cannot read.
     */
    public void migrate(Connection conn, Translator translator) throws SQLException, PortalException {
        // This property sets the database's type for long text, used for CONTENT; when it is
        // unset, TEXT is used.
        String longText = Database.getInstance().get("database.long.format");
        if (longText == null) {
            longText = "TEXT";
        }
        if (!tableExists(conn, "POR_DISCUSSION")) {
            createTable(conn, "POR_DISCUSSION",
                "OBJECTKEY INTEGER NOT NULL, PATHID" + LARGE + "NOT NULL, CHILDCOUNTER INTEGER NOT NULL, "
                + "OWNERID INTEGER NOT NULL, SUBJECT" + LARGE + "NOT NULL, CONTENT " + longText + " NOT NULL, "
                + "DATEMODIFIED INTEGER NOT NULL, DEPTH INTEGER NOT NULL, CHANGED INTEGER NOT NULL");
            Log.log("POR_DISCUSSION " + translator.translate("Table created"));
        }
        if (!tableExists(conn, "POR_DISCUSSION_NFY")) {
            createTable(conn, "POR_DISCUSSION_NFY",
                "OBJECTKEY INTEGER NOT NULL, PATHID" + LARGE + "NOT NULL, USERID INTEGER NOT NULL");
            Log.log("POR_DISCUSSION_NFY " + translator.translate("Table created"));
        }
    }

    private boolean tableExists(Connection conn, String tableName) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // Key -1 should match no rows, so the query only tests whether the table can be read.
            // The result set is closed at once.
            DbAdapterUtility.closeResultSet(stmt.executeQuery("SELECT OBJECTKEY FROM " + tableName + " WHERE OBJECTKEY=-1"));
            return true;
        } catch (SQLException e) {
            // Any SQLException, whatever its cause, counts as a missing table.
            return false;
        } finally {
            DbAdapterUtility.closeStatement(stmt);
        }
    }

    private void createTable(Connection conn, String tableName, String columns) throws SQLException {
        String start = Database.getInstance().get("database.create.table.start");
        String end = Database.getInstance().get("database.create.table.end");
        // A blank start falls back to the default, but only an empty end does. For example, the
        // defaults give "CREATE TABLE POR_DISCUSSION_NFY ( OBJECTKEY INTEGER NOT NULL, ... ) ".
        if (start == null || start.trim().length() == 0) {
            start = "CREATE TABLE %TABLENAME% ( ";
        }
        if (end == null || end.length() == 0) {
            end = " ) ";
        }
        // This sits outside the try, so a failure here leaves no statement to close.
        Statement stmt = conn.createStatement();
        try {
            stmt.executeUpdate(BufferedReplacer.replace(start, "%TABLENAME%", tableName) + columns + end);
        } finally {
            DbAdapterUtility.closeStatement(stmt);
        }
    }
}
