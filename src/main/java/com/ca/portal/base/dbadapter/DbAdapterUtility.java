package com.ca.portal.base.dbadapter;

import com.ca.portal.util.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet close helpers for the database adapters. They accept null and log
 * failures instead of throwing, so they can be called from finally blocks.
 */
public class DbAdapterUtility {

    private DbAdapterUtility() {
    }

    /**
     * Closes a result set; null is ignored and errors are logged.
     * @param rs the result set to close
     */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                Log.log(e);
            }
        }
    }

    /**
     * Closes a statement (or prepared statement); null is ignored and errors
     * are logged.
     * @param stmt the statement to close
     */
    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                Log.log(e);
            }
        }
    }
}
