package com.ca.portal.base.database;

import com.ca.portal.base.properties.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class provides a utility class to do JDBC operations. Some databases
 * may need a Long type in order to exceed 2,147,483,647. This class provides
 * static methods that allow the application to use a Long regardless of the
 * database. If Long is supported by the database, then it will be used, if not,
 * then Int will be used that will be cast to a Long.
 */
public class JdbcUtility
{

    /**
     * When longs are not supported the value is cast to int, so anything outside the int range
     * wraps; 2,147,483,648 becomes -2,147,483,648.
     */
    public static void setLong(PreparedStatement ps, int parameterIndex, long x) throws SQLException
    {
        if (Database.isLongSupported())
        {
            ps.setLong(parameterIndex,x);
        }
        else
        {
           ps.setInt(parameterIndex,(int)x);
        }
    }

    /**
     * Without long support the column is read as int and widened, so values above the int range
     * cannot be read back.
     */
    public static long getLong(ResultSet rs, int columnIndex)  throws SQLException
    {
        if (Database.isLongSupported())
        {
            return rs.getLong(columnIndex);
        }
        else
        {
            return rs.getInt(columnIndex);
        }
    }
}
