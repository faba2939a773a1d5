/*
 * Stand-in for the vendor extension of a later SequeLink JDBC driver's connection (com.merant).
 * Only met behind an instanceof test in com.ca.portal.base.database.SequeLinkConnectionProcessor;
 * only the method it calls.
 */
package com.merant;

import java.sql.SQLException;

/**
 * The extension interface of a SequeLink driver's connection.
 */
public interface SlExtensionInterface {

    /**
     * Sets the OEM id the driver is used under.
     */
    public void setOemId(String oemId) throws SQLException;
}
