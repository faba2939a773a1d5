/*
 * Migration step that runs each statement from the index-creation SQL file on the given
 * connection, using one Statement per SQL statement. A failure of any single statement is
 * swallowed so the remaining statements still run, and the Statement is closed after each attempt.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.util.SqlFileReader;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Create necessary indexes in the Portal database.
 */
public class IndexMigrator implements MetadataMigration {

    public void migrate(Connection conn, Translator translator) throws SQLException, PortalException
    {
        String[] statements = SqlFileReader.getStatements(SqlFileReader.CREATE_INDEXES_SQL);

        //ignore exceptions because the commands may fail if the indexes already exists
        for (int i=0;i<statements.length;i++)
        {
            // createStatement sits outside the try, so a failure here ends the loop with
            // SQLException.
            Statement stmt =conn.createStatement();
            try
            {
                stmt.executeUpdate(statements[i]);
            }
            catch (Exception ignore)
            {

            }
            finally
            {
                DbAdapterUtility.closeStatement(stmt);
            }
        }

    }

}
