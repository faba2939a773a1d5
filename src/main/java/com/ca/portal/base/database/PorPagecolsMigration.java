/*
 * Migrates the POR_PAGECOLS table from an old layout, whose key column is COMPONENT_COLUMN_ID, to
 * a layout keyed by COMPONENT_COLUMN, and leaves the table alone when it already has that layout.
 * migrate probes for the new column first, and any failure of that probe starts the rebuild. The
 * rebuild copies rows into POR_MIG_TEMP, checks the row counts, drops and re-creates POR_PAGECOLS,
 * copies the rows back, adds an index and drops the temporary table. The DDL pieces come from
 * Database properties or per-type defaults, and primaryKey supplies the key clause for each CREATE
 * TABLE.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.properties.Database;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class will take the POR_PAGECOLS table and migrate
 * it from the old schema to the new schema...
 */
public class PorPagecolsMigration implements MetadataMigration {
    /**
     * Runs every statement on the given connection and issues no commit or rollback itself, so how
     * much survives a failure midway depends on the connection's autocommit state.
     */
    public void migrate(Connection conn, Translator tr ) throws SQLException, PortalException {
        /**
         * Let's test the schema of the existing POR_PAGECOLS table
         * to see if it's old or new.
         */
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        String sqlString = null;
        try {
            // Selecting the new column acts as the schema test: success means the new layout, and
            // any exception means the old one.
            sqlString = "SELECT COMPONENT_COLUMN FROM POR_PAGECOLS";
            rs = stmt.executeQuery(sqlString);
            // The rows are only drained; the outcome of the test rests on whether the query and
            // the fetch throw.
            while ( rs.next() ) {
            }
            DbAdapterUtility.closeResultSet(rs);
            DbAdapterUtility.closeStatement(stmt);
        } catch ( Exception e ) {
            /**
             * This is the OLD schema!
             * Copy the data into a temporary table, then re-create
             * POR_PAGECOLS with the new schema and copy the data back.
             */

            PreparedStatement pstmt = null;
            // These are defaults; dbType is overwritten from the database.type property two lines
            // below.
            String NOTNULL = "NOT NULL";
            String dbType = "mssql";
            boolean sql92 = false;
            String createTableStart = Database.getInstance().get("database.create.table.start");
            String createTableEnd   = Database.getInstance().get("database.create.table.end");
            String notNullFormat    = Database.getInstance().get("database.not.null.format");
            String longFormat       = Database.getInstance().get("database.long.format");
            String isSQL92          = Database.getInstance().get("database.is.sql92");
            dbType = Database.getInstance().get("database.type");
            // Lowercasing lets the startsWith checks match type names in any case, for example
            // "Oracle" as well as "oracle".
            dbType = dbType.toLowerCase();

            // A missing or blank start falls back to a template holding the %TABLENAME%
            // placeholder that is replaced later; the end check below does not trim, so an end
            // made only of whitespace is kept.
            if ( createTableStart == null || createTableStart.trim().length() == 0 ) {
                createTableStart = "CREATE TABLE %TABLENAME% ( ";
            }
            if ( createTableEnd == null || createTableEnd.length() == 0 )  {
                createTableEnd = " ) ";
            }
            String longTextFormat;
            // Configured formats are used only when both properties are present, and sql92 is then
            // true only for the exact string "true"; otherwise the choice is made from the dbType
            // prefix.
            if ( longFormat != null && notNullFormat != null ) {
                longTextFormat = longFormat;
                NOTNULL = notNullFormat;
                sql92 = "true".equals(isSQL92);
            } else {
                if ( dbType.startsWith("db2") ) {
                    longTextFormat = "LONG VARCHAR";
                } else if ( dbType.startsWith("oracle") ) {
                    longTextFormat = "LONG";
                } else if ( dbType.startsWith("borland") ) {
                    // Borland drops NOT NULL and sets sql92, so primaryKey returns an empty string
                    // and the table gets no key clause.
                    NOTNULL = "";
                    longTextFormat = "VARCHAR(4096)";
                    sql92 = true;
                } else if ( dbType.startsWith("ingres" ) ) {
                    NOTNULL = "NOT NULL";
                    longTextFormat = "LONG VARCHAR";
                    sql92 = true;
                } else {
                    longTextFormat = "TEXT";
                }
            }
            try {
                String tableName = "POR_MIG_TEMP";
                // With the defaults and type "oracle" this builds "CREATE TABLE POR_MIG_TEMP (
                // COMPONENT_COLUMN INTEGER NOT NULL, PORTALPAGE_ID_FK INTEGER, COL_WIDTH INTEGER,
                // COL_INDEX INTEGER , PRIMARY KEY( COMPONENT_COLUMN ) ) ".
                String start = BufferedReplacer.replace(createTableStart,"%TABLENAME%",tableName);
                sqlString = start +
                        "COMPONENT_COLUMN INTEGER " + NOTNULL + ", " +
                        "PORTALPAGE_ID_FK INTEGER, " +
                        "COL_WIDTH INTEGER, " +
                        "COL_INDEX INTEGER " + primaryKey( "POR_PAGECOLS", "COMPONENT_COLUMN", dbType, sql92 ) +
                        createTableEnd;
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlString);
                DbAdapterUtility.closeStatement(stmt);

                String insert = "INSERT INTO POR_MIG_TEMP ( COMPONENT_COLUMN, PORTALPAGE_ID_FK, COL_WIDTH, COL_INDEX ) VALUES (?,?,?,?)";
                // Values of the old COMPONENT_COLUMN_ID column are written into COMPONENT_COLUMN,
                // which is how the key column is renamed.
                sqlString = "SELECT COMPONENT_COLUMN_ID, PORTALPAGE_ID_FK, COL_WIDTH, COL_INDEX FROM POR_PAGECOLS";
                pstmt = conn.prepareStatement( insert );
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlString);
                while ( rs.next() ) {
                    // JDBC getInt returns 0 for SQL NULL, so a null in a nullable column is copied
                    // as 0.
                    pstmt.setInt(1,rs.getInt(1));
                    pstmt.setInt(2,rs.getInt(2));
                    pstmt.setInt(3,rs.getInt(3));
                    pstmt.setInt(4,rs.getInt(4));
                    pstmt.executeUpdate();
                }
                DbAdapterUtility.closeResultSet(rs);
                DbAdapterUtility.closeStatement(pstmt);
                DbAdapterUtility.closeStatement(stmt);
                /**
                 * Compare the number of rows in both tables.
                 */
                int before = 0;
                int after  = 0;
                // Each COUNT query returns one row; the loop simply stores its value.
                sqlString = "SELECT COUNT(*) FROM POR_PAGECOLS";
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlString);
                while ( rs.next() ) {
                    before = rs.getInt(1);
                }
                DbAdapterUtility.closeResultSet(rs);
                DbAdapterUtility.closeStatement(stmt);
                sqlString = "SELECT COUNT(*) FROM POR_MIG_TEMP";
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlString);
                while ( rs.next() ) {
                    after = rs.getInt(1);
                }
                DbAdapterUtility.closeResultSet(rs);
                DbAdapterUtility.closeStatement(stmt);
                // A mismatch throws before anything is dropped, so POR_PAGECOLS is still intact
                // and POR_MIG_TEMP is left in place.
                if ( before != after ) {
                    throw new PortalException("Error copying data to POR_MIG_TEMP");
                }
                /**
                 * Okay they have the same number of rows...
                 * so drop the old table.
                 */
                sqlString = "DROP TABLE POR_PAGECOLS";
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlString);
                DbAdapterUtility.closeStatement(stmt);
                /**
                 * Now we've dropped the old table...
                 * so create the new table and read in the old data.
                 */
                tableName = "POR_PAGECOLS";
                // The table is re-created with the same DDL as the temporary table, so the copy
                // back matches column for column.
                start = BufferedReplacer.replace(createTableStart,"%TABLENAME%",tableName);
                sqlString = start +
                        "COMPONENT_COLUMN INTEGER " + NOTNULL + ", " +
                        "PORTALPAGE_ID_FK INTEGER, " +
                        "COL_WIDTH INTEGER, " +
                        "COL_INDEX INTEGER " + primaryKey( "POR_PAGECOLS", "COMPONENT_COLUMN", dbType, sql92 ) +
                        createTableEnd;
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlString);
                DbAdapterUtility.closeStatement(stmt);

                insert = "INSERT INTO POR_PAGECOLS ( COMPONENT_COLUMN, PORTALPAGE_ID_FK, COL_WIDTH, COL_INDEX ) VALUES (?,?,?,?)";
                // The temporary table already uses the new column names, so this copy back keeps
                // the names unchanged.
                sqlString = "SELECT COMPONENT_COLUMN, PORTALPAGE_ID_FK, COL_WIDTH, COL_INDEX FROM POR_MIG_TEMP";
                pstmt = conn.prepareStatement( insert );
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlString);
                while ( rs.next() ) {
                    pstmt.setInt(1,rs.getInt(1));
                    pstmt.setInt(2,rs.getInt(2));
                    pstmt.setInt(3,rs.getInt(3));
                    pstmt.setInt(4,rs.getInt(4));
                    pstmt.executeUpdate();
                }
                DbAdapterUtility.closeResultSet(rs);
                DbAdapterUtility.closeStatement(pstmt);
                DbAdapterUtility.closeStatement(stmt);

                /**
                 * Now we need to re-create the index on POR_PAGECOLS
                 */
                sqlString = "CREATE INDEX PAGECOL_PAGEID ON POR_PAGECOLS(PORTALPAGE_ID_FK)";
                // A failure to create the index is swallowed, so the migration still completes,
                // just without PAGECOL_PAGEID.
                stmt = conn.createStatement();
                try {
                    stmt.executeUpdate(sqlString);
                    DbAdapterUtility.closeStatement(stmt);
                } catch ( Exception indexCreationFailedWhoCares ) {
                    DbAdapterUtility.closeStatement(stmt);
                }
                /**
                 * DROP the temp table!
                 */
                sqlString = "DROP TABLE POR_MIG_TEMP";
                // The temporary table is dropped only after every row has been copied back.
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlString);
                DbAdapterUtility.closeStatement(stmt);
            } catch ( Exception e1 ) {
                Log.log(e1);
                // SQL and portal exceptions are rethrown as they are, after logging; any other
                // exception is wrapped with the table name in its message.
                if ( e1 instanceof SQLException ) {
                    throw (SQLException) e1;
                }
                if ( e1 instanceof PortalException ) {
                    throw (PortalException) e1;
                }
                throw new PortalException("Error migrating POR_PAGECOLS: " + e1);
            }
            return;
        }
    }

    /**
     * This method constructs a primary key according to the database
     * type and the degree of SQL92 adherence.
     */
    private String primaryKey(String table, String pKey, String dbType, boolean sql92) {
        // For Access the key becomes a UNIQUE constraint named by rotating the table name:
        // "POR_PAGECOLS" gives "PAGECOLSPOR_".
        if ( dbType.startsWith("access") ) {
            return ", CONSTRAINT " +
                    table.substring(4) +
                    table.substring(0,4) +
                    " UNIQUE (" +
                    pKey +
                    ")";
        } else if ( sql92 ) {
            // With sql92 set, no key clause is added.
            return "";
        }
        // Any other type gets a standard clause, for example ", PRIMARY KEY( COMPONENT_COLUMN )".
        return ", PRIMARY KEY( " +
                pKey +
                " )";
    }
}
