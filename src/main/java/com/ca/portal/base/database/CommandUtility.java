/*
 * Command-line tool whose constructor runs one named operation against the database. The only
 * operator accepted is the drop-all-tables command, and any other throws IllegalArgumentException.
 * main passes the first argument to the constructor, but first shows usage if there is no argument
 * and does nothing if the argument is blank. The drop path runs in stages: it reads statements
 * from the drop SQL file, then makes sure a connection pool exists via pingDatabase, and finally
 * runs the statements with SqlRunner. Each stage reports its own failure on standard error and
 * stops before any later stage runs.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.properties.Database;
import com.ca.portal.base.util.SqlFileReader;

/**
 * Use this utility to perform command operations on the database. The
 * operators are passed in as parameters.
 */
public class CommandUtility
{

    /** Drop all database tables */
    private final String DROP_ALL_TABLES = "dropalltables";
    
    public CommandUtility(String operator)
    {
        // The comparison is exact and case-sensitive, so "DropAllTables" falls through to the
        // exception.
        if (DROP_ALL_TABLES.equals(operator))
        {
            String[] statements = null;
            try
            {
                statements = SqlFileReader.getStatements(SqlFileReader.DROP_ALL_TABLES_SQL);
            }
            catch (Throwable t)
            {
                // Throwable, not only Exception, is caught, so errors raised while reading also
                // end here before any database work.
                System.err.println("Failed to read SQL. Ensure environment is configured.");
                return;
            }
            
            try
            {
                // Runs before the statements so that a pool is configured first; a failure such as
                // "Database unavailable" is printed and the drop is skipped.
                pingDatabase();
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
                return;
            }
            
            try
            {
                SqlRunner runner = new SqlRunner(statements);
                runner.run();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            throw new IllegalArgumentException(operator); 
        }
    }
    
    /**
     * Configures the shared pool only when getInstance returns null, then asks for the instance
     * again. A second null is reported as "Database unavailable". A missing or non-numeric size
     * property makes Integer.parseInt throw NumberFormatException, which passes to the caller.
     */
    private void pingDatabase() throws Exception
    {
        PreparedConnectionPool pool = PreparedConnectionPool.getInstance();

        // See if the connection pool has already been configured.
        if(pool == null)
        {
            Database.getInstance().load();

            // Rollback support is on only when the property is exactly "1", so "true" or an absent
            // value turns it off.
            boolean supportsRollBack = "1".equals(Database.getInstance().get("database.supports.rollback"));

            // Attempt to load this database driver into this classloader.
            PreparedConnectionPool.loadDriver(Database.getInstance().get("jdbc.driver"));

            PreparedConnectionPool.registerConnectionProcessor(new SequeLinkConnectionProcessor());

            ConnectionPoolConfiguration configuration =
                     new ConnectionPoolConfiguration(Database.getInstance().get("jdbc.driver"),
                     Database.getInstance().get("jdbc.url"),
                     Database.getInstance().get("database.username"),
                     Database.getInstance().get("database.password"),
                     Database.getInstance().get("database.type"),
                     Integer.parseInt(Database.getInstance().get("connection.pool.initial.size")),
                     Integer.parseInt(Database.getInstance().get("connection.pool.maximum.size")),
                     Integer.parseInt(Database.getInstance().get("connection.recycle.minutes")), supportsRollBack);

            PreparedConnectionPool.setConnectionPoolConfiguration(configuration);
        }

        //verify connection can be retrieved
        pool = PreparedConnectionPool.getInstance();
        if (pool == null) throw new Exception("Database unavailable");
    }

    public static void main(String[] args)
    {
        // With no argument only the usage line is printed.
        if (args.length < 1)
        {
            showHelp();
            return;
        }
        
        String operator = args[0];
                
        // A whitespace-only argument does nothing at all, without printing the usage line.
        if (operator != null && operator.trim().length() > 0)
        {
            new CommandUtility(operator);
        }
    }

    private static void showHelp()
    {
        System.out.println("\nUsage: java CommandUtility <argument>");
    }
}
