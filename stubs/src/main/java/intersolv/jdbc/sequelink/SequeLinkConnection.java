/*
 * Stand-in for the vendor extension of a SequeLink JDBC driver's connection
 * (intersolv.jdbc.sequelink). Only met behind an instanceof test in
 * com.ca.portal.base.database.SequeLinkConnectionProcessor; only the method it calls.
 */
package intersolv.jdbc.sequelink;

import java.sql.SQLException;

/**
 * A connection of the SequeLink driver.
 */
public interface SequeLinkConnection {

    /**
     * Sets the OEM id the driver is used under.
     */
    public void setOemId(String oemId) throws SQLException;
}
