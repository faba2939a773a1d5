package com.ca.portal.base.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implement this interface in order to process new connections as they are
 * allocated in the Connection cache. The implementation will be passed the
 * name and Connection object that was created in the cache.
 */
public interface ConnectionProcessor
{
    /**
     * Called with the name and the new Connection each time the cache allocates a connection;
     * SQLException may be thrown.
     */
    public void processNewConnection(String name,Connection conn) throws SQLException;

}
