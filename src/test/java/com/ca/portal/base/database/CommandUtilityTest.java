/*
 * Creates the portal database by running the Importer in a fresh home, then counts its POR_
 * tables. It runs CommandUtility dropalltables with the portal and properties folders set, and
 * expects the count to drop to zero.
 */
package com.ca.portal.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;
import com.ca.portal.base.importer.Importer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * dropalltables, run as its README command does, drops every table the portal makes.
 */
public class CommandUtilityTest {

    @Test
    public void dropAllTablesLeavesNoPortalTable() throws Exception {
        File home = Tools.home("drop-tables");
        // the Importer's first run makes the database; without an argument it shows its usage
        String out = Tools.run(home, "-Dportal.dir=" + home + "/", Importer.class.getName());
        assertTrue(out, out.contains("Importer Usage:"));
        // A first run is expected to create at least 30 POR_ tables.
        assertTrue(tables(home) >= 30);
        Tools.run(home, "-Dportal.dir=" + home + "/", "-Dportal.prop.dir=" + home + "/properties/",
            CommandUtility.class.getName(), "dropalltables");
        assertEquals(0, tables(home));
    }

    private static int tables(File home) throws Exception {
        // Opens the H2 file database that the portal keeps under the home's db/portal.
        Connection c = DriverManager.getConnection("jdbc:h2:file:" + home + "/db/portal", "sa", "");
        try {
            ResultSet rs = c.createStatement().executeQuery(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'POR\\_%'");
            rs.next();
            return rs.getInt(1);
        } finally {
            // Closing in finally releases the database file even when the query fails.
            c.close();
        }
    }
}
