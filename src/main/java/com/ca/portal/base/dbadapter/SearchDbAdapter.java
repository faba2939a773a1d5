/*
 * Runs a caller-supplied SQL string and folds the returned rows into search objects, each carrying
 * an object key, a name, permission bits, an owner key and its list of group keys, then wraps them
 * in a search result with paging details copied from the query. Grouping only compares each row's
 * key with the previous row's key, so the query must return rows ordered by object key;
 * non-adjacent rows with the same key become separate objects. search logs any failure inside
 * runSearch and returns null, and it wraps only failures to get the connection.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.search.apidefault.SearchObject;
import com.ca.portal.search.apidefault.SearchQuery;
import com.ca.portal.search.apidefault.SearchResult;
import com.ca.portal.search.portaldefault.SearchObjectDefaultImpl;
import com.ca.portal.search.portaldefault.SearchResultDefaultImpl;
import com.ca.portal.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Purpose : This class provides methods for searching the portal database  
 * 
 */
 
 public class SearchDbAdapter
{
	public final static boolean DEBUG = false;

	public static com.ca.portal.search.apidefault.SearchResult search(
        com.ca.portal.search.apidefault.SearchQuery queryObject) throws PortalException
	{
		// Stays null when runSearch throws, so the caller receives null rather than an exception.
		SearchResult result=null;		
		
		PreparedConnection conn = null;
		try
		{
			conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
			Connection c = conn.getConnection();
			try
			{
				result = runSearch(c, queryObject);
			}
			catch (Exception e)
			{
				Log.log(e);
			}
					
		}
		catch (Exception e)
		{
			throw new PortalException(e);
		}
		finally
		{
			PreparedConnectionPool.getInstance().checkIn(conn);
		}

		return result;
	}
	
	private static SearchResult runSearch(Connection conn, SearchQuery queryObject) 
			throws SQLException, PortalException
	{
		String query = queryObject.getQueryString();
		// The query text is converted with getASCIIString before it is executed as plain SQL.
		query = LocalizationUtility.getASCIIString(query);
		Vector searchObjectList = new Vector();
	
		SearchObjectDefaultImpl[] searchObjects = null;
		SearchObject searchObject = null;
		OneToMany docGroups = null;
		ResultSet rs = null;
		Statement statement = conn.createStatement();
		// -1 means no row has been read yet, so the first row triggers no flush.
		long prevObjectKey = -1;
		long groupKey;
		long saveOwnerKey = -1;
		int savePriv = 0;
		String saveObjectName = null;
		Vector vGroupKeys = new Vector();
		try 
		{
			rs = statement.executeQuery(query);
			while (rs.next())
			{
				int pos = 1;
				long objectKey = JdbcUtility.getLong(rs, pos++);		
				// A new key means the previous object's rows are complete, so its accumulated data
				// is built into a search object before the saved state is reset.
				if (objectKey != prevObjectKey)
				{
					if (prevObjectKey != -1)
					{		
						searchObject = new SearchObjectDefaultImpl();
						searchObject.setObjectKey(prevObjectKey);
						searchObject.setObjectName(saveObjectName);
						docGroups = new OneToMany();
						docGroups.setObjectKey(prevObjectKey);
						// The Vector holds Long values, which are unboxed into the long[] that
						// setRelationshipKeys takes.
						Long[] LGroupKeys = (Long[])vGroupKeys.toArray(new Long[vGroupKeys.size()]);
						long[] aGroupKeys = new long[vGroupKeys.size()];
						for (int z=0; z<LGroupKeys.length; z++)
						{
							aGroupKeys[z] = LGroupKeys[z].longValue();
						}
						docGroups.setRelationshipKeys(aGroupKeys);
						searchObject.setDocumentGroups(docGroups);
						ObjectRec objRec = new ObjectRec();
						objRec.setPermissions(savePriv);
						objRec.setOwnerKey(saveOwnerKey);
						searchObject.setDocumentPrivs(objRec);
						searchObjectList.add(searchObject);
					}
					// reset for next object
					vGroupKeys = new Vector();
					saveObjectName = LocalizationUtility.getLocalizedString(
						rs.getString(pos++));
					// one column per privilege bit, highest bit first
					int memPriv = 0;
					// The mask runs 256, 128, …, 1, which reads nine columns (3 through 11) and
					// makes column 3 the highest bit; nonzero values in columns 3 and 11 only, for
					// example, give 256|1 = 257.
					for (int mask=256; mask!=0; mask=mask>>1)
					{
						memPriv |= (rs.getInt(pos++)!=0) ? mask : 0;
					}
					savePriv = memPriv;
					// After the nine privilege columns, column 12 holds the owner key and column
					// 13 the first group key.
					saveOwnerKey = JdbcUtility.getLong(rs, pos++);
					groupKey = JdbcUtility.getLong(rs, pos++);
					vGroupKeys.add(new Long(groupKey));
				}
				else
				{
					// Follow-on rows for the same object add only their group key from column 13;
					// their name, privilege and owner columns are ignored.
					groupKey = JdbcUtility.getLong(rs, 13);
					vGroupKeys.add(new Long(groupKey));
				}
				prevObjectKey = objectKey;
			}
			// Flushes the last object, which the loop never reaches; an empty result set skips
			// this and yields an empty array.
			if (prevObjectKey != -1)
			{		
				searchObject = new SearchObjectDefaultImpl();
				searchObject.setObjectKey(prevObjectKey);
				searchObject.setObjectName(saveObjectName);
				docGroups = new OneToMany();
				docGroups.setObjectKey(prevObjectKey);
				Long[] LGroupKeys = (Long[])vGroupKeys.toArray(new Long[vGroupKeys.size()]);
				long[] aGroupKeys = new long[vGroupKeys.size()];
				for (int z=0; z<LGroupKeys.length; z++)
				{
					aGroupKeys[z] = LGroupKeys[z].longValue();
				}
				docGroups.setRelationshipKeys(aGroupKeys);
				searchObject.setDocumentGroups(docGroups);
				ObjectRec objRec = new ObjectRec();
				objRec.setPermissions(savePriv);
				objRec.setOwnerKey(saveOwnerKey);
				searchObject.setDocumentPrivs(objRec);
				searchObjectList.add(searchObject);
			}			
			// Objects appear in the order their keys first appeared in the rows.
			searchObjects = (SearchObjectDefaultImpl[])searchObjectList.toArray(new SearchObjectDefaultImpl[searchObjectList.size()]);		
			SearchResult results = new SearchResultDefaultImpl(searchObjects);			
			
			//set the search result information 
			results.setResultPageSize(queryObject.getResultPageSize());				
			results.setRequestedPage(queryObject.getRequestedPage());				
			results.setPortalUserKey(queryObject.getPortalUserKey());
			return results;
		}
		catch (Exception e)
		{
			// Any failure is logged and wrapped, and the finally block still closes the result set
			// and the statement, although search then discards this exception.
			Log.log(e);
			throw new PortalException(e);
		}
		finally
		{		
			DbAdapterUtility.closeResultSet(rs);					
			DbAdapterUtility.closeStatement(statement);
		}					
	}
}
