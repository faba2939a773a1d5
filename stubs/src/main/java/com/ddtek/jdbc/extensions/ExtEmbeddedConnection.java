/*
 * Stand-in for the vendor extension of an embedded DataDirect JDBC driver's connection
 * (com.ddtek.jdbc.extensions). Only met behind an instanceof test in
 * com.ca.portal.base.database.SequeLinkConnectionProcessor; only the method it calls.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

/**
 * A connection of an embedded DataDirect driver.
 */
public interface ExtEmbeddedConnection {

    /**
     * Unlocks the connection with the OEM's code.
     */
    public void unlock(String code) throws SQLException;
}
