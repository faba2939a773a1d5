package com.ca.portal.base.dbadapter;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.Task;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Object adapter class for Task.
 */
public class TaskDbAdapter
{
	/**
	 * Constructs a object adapter.
	 * 
	 */
	private TaskDbAdapter()
	{
	}
/**
 * Returns new instance of a default 
 * Task object with default values.
 * 
 * @exception PortalException if the object cannot be created
 */
	public static Task getNewDefaultedTask() throws PortalException
	{
		// No fields are set here, so any defaults come from the Task constructor alone.
		Task task = new Task();
		return task;
	}
/**
 * Returns a list of Tasks loaded for the current time; the list is empty
 * if there are no tasks or the database access fails.
 * 
 * @exception PortalException declared for callers
 */
	public static List getNewTasks() throws PortalException
	{
		// Starts empty so callers get an empty list when the table is empty or any step fails.
		List taskList= new ArrayList();
		
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		ResultSet rs = null;
		PreparedStatement ps=null;
		
		try
		{
			conn = pool.borrowPreparedConnection();
			// This statement is prepared per call, not registered on the connection, so it is
			// closed in the finally block.
			ps= conn.getConnection().prepareStatement("SELECT COUNT(*) FROM POR_TASK");
			rs=ps.executeQuery();
			
			if(rs.next())
			{
				int numTasks=rs.getInt(1);
				
				// 16384 selects task module debugging
				if (GlobalData.debugMod(16384))
				{
					Log.log("ModTask: numTasks=" + numTasks);
				}
				
				// The count only gates the load; when POR_TASK is empty the relationship query is
				// skipped.
				if(numTasks > 0)
				{
					// Time is taken once so the logged time and the query time agree.
					long  time=System.currentTimeMillis();
					
					if (GlobalData.debugMod(16384))
					{
						Log.log("ModTask: Looking for tasks that are earlier than: ");
						Log.log( DateFormat.getDateTimeInstance(
						DateFormat.LONG, 
						DateFormat.LONG).format(new Date(time)));
					}
					
					// time passed in minutes
					taskList=RelationshipRecDbAdapter.loadMany(RelationshipRecDbAdapter.REL_SERVER_TASK, conn,time/1000/60);
				}
			}	
		}
		catch(Exception e)
		{
			// Failures are counted, not thrown, so this method does not raise PortalException even
			// on database errors.
			PreparedConnectionPool.incrementDatabaseErrorCount();
		}
		finally 
		{
			// Close errors are only logged, and the connection is always checked in afterwards.
			try
			{
				DbAdapterUtility.closeResultSet(rs);
				if(ps!=null)
				{
					ps.close();
				}
			}
			catch(SQLException e)
			{
				Log.log(e);
			}
			finally 
			{
				pool.checkIn(conn);
			}
		}
		return(taskList);
	}
/**
 * Returns object for specified task key or null if no row with specified
 * task key exists.
 * 
 * @exception PortalException if the database access fails
 */
	public static Task getTask(long taskKey) throws PortalException 
	{
		// Only the key is set before loading; if no row matches, this object is discarded and null
		// is returned.
		Task task = new Task();
		task.setTaskKey(taskKey);
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			if (load(conn, task))
				return(task);
			else
				return(null);
		}
		catch (Exception e)
		{
			throw new PortalException(e);
		}
		finally
		{
			pool.checkIn(conn);
		}
	}
/**
 * Updates Task object.
 * 
 * @exception PortalException if no connection could be obtained
 */
	public static void setTask(Task task) throws PortalException 
	{
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			// Save runs in one transaction committed here; a failure after a connection was
			// obtained is rolled back and not rethrown.
			conn.startTransaction();
			save(conn, task);
			conn.commitTransaction();
		}
		catch (Exception e)
		{
			if (conn != null)
			{
				conn.rollbackTransaction(e);
			}
			else
			{
				throw new PortalException(e);
			}
		}
		finally
		{
			pool.checkIn(conn);
		}
	}
/**
 * Returns true if the corresponding table has a row for the specified 
 * task.taskKey
 * and populates the object from the corresponding row, 
 * otherwise returns false.
 * 
 * @param task a object whose key has been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the record cannot be loaded
 */
        public static boolean load(PreparedConnection conn, Task task)
		throws SQLException, PortalException
	{
		// A Task is loaded entirely from its TaskRec; false means no row for the key.
		if (!TaskRecDbAdapter.load(conn, task.getTaskRec()))
			return(false);
		return(true);
	}
/**
 * Inserts or updates rows in the corresponding table for the specified 
 * object.
 * 
 * @param task Insert or update its row
 * @exception SQLException throws SQLException if objects executeUpdate 
 *			method for the corresponding tables throws SQLException
 * @exception PortalException if the record cannot be saved
 */
	public static void save(PreparedConnection conn, Task task) 
		throws SQLException, PortalException
	{
		TaskRecDbAdapter.save(conn, task.getTaskRec());
	}
/**
 * Deletes the rows from the corresponding table
 * for the specified task.taskKey.
 * 
 * @param taskKey
 * @exception SQLException throws SQLException if executeUpdate 
 *			for the corresponding table throws SQLException
 * 
 * @exception PortalException if the record cannot be deleted
 */
	public static void delete(PreparedConnection conn, long taskKey) 
		throws SQLException, PortalException
	{
		TaskRecDbAdapter.delete(conn, taskKey);
	}
/**
 * Deletes the rows from the 
 * corresponding tables for the specified task.taskKey. This method
 * commits connection.
 * 
 * @param taskKey
 * @exception PortalException if no connection could be obtained
 */
	public static void delete(long taskKey) throws PortalException 
	{
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			// The delete is committed here; use delete(conn, taskKey) to take part in a larger
			// transaction.
			conn.startTransaction();
			delete(conn, taskKey);
			conn.commitTransaction();
		}
		catch (Exception e)
		{
			if (conn != null)
			{
				conn.rollbackTransaction(e);
			}
			else
			{
				throw new PortalException(e);
			}
		}
		finally
		{
			pool.checkIn(conn);
		}
	}
}
