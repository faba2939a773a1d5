/*
 * Declares one callback that prepares a PreparedConnection and may throw SQLException.
 */
package com.ca.portal.base.database;

import java.sql.SQLException;

public interface ConnectionPreparer
 {
    public void prepareConnection(PreparedConnection connection) throws SQLException; 
}
