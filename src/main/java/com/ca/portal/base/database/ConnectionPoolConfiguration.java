/*
 * Value holder for the settings used to build the connection pool: driver class, URL, credentials,
 * database type, pool sizes, recycle interval and whether rollback is supported. The constructor
 * stores each value as given, with no checks. There are no setters, and each value is read back
 * through its matching getter.
 */
package com.ca.portal.base.database;

/**
 * This class defines what ConnectionPool attributes
 * are necessary to use the database within Portal.
 */
public class ConnectionPoolConfiguration
{
    private String jdbcDriver;
    private String jdbcUrl;
    private String userName;
    private String password;
    private String databaseType;
    /**
     * No range check is made here; CommandUtility parses both sizes from the pool size properties
     * with Integer.parseInt.
     */
    private int initialPoolSize;
    private int maximumPoolSize;
    /**
     * CommandUtility fills this from "connection.recycle.minutes", so in that path the unit is
     * minutes.
     */
    private int connectionPoolRecycleInterval;
    /**
     * CommandUtility sets this true only when "database.supports.rollback" is exactly "1".
     */
    private boolean databaseSupportsRollback;

    public ConnectionPoolConfiguration(String jdbcDriver,
                                       String jdbcUrl,
                                       String userName,
                                       String password,
                                       String databaseType,
                                       int initialPoolSize,
                                       int maximumPoolSize,
                                       int connectionPoolRecycleInterval,
                                       boolean databaseSupportsRollback)
    {
        this.jdbcDriver = jdbcDriver;
        this.jdbcUrl = jdbcUrl;
        this.userName = userName;
        this.password = password;
        this.databaseType = databaseType;
        this.initialPoolSize = initialPoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.connectionPoolRecycleInterval = connectionPoolRecycleInterval;
        this.databaseSupportsRollback = databaseSupportsRollback;
    }

    public String getJdbcDriver() { return this.jdbcDriver; }
    public String getJdbcUrl() { return this.jdbcUrl; }
    public String getUserName() { return this.userName; }
    public String getPassword() { return this.password; }
    public String getDatabaseType() { return this.databaseType; }
    public int getInitialPoolSize() { return this.initialPoolSize; }
    public int getMaximumPoolSize() { return this.maximumPoolSize; }
    public int getConnectionPoolRecycleInterval() { return this.connectionPoolRecycleInterval; }
    public boolean getDatabaseSupportsRollback() { return this.databaseSupportsRollback; }
}
