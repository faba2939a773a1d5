/*
 * Persists portal object records in the POR_OBJECTREPOS table through named prepared statements
 * that getConnectionPreparer registers on a pooled connection. The public static entry points
 * borrow a PreparedConnection from PortalDatabase's pool, run one of the connection-level routines
 * (load, loadLW, save, delete, updateDescAndPasswordOnly) and check the connection back in from a
 * finally block. Reads and writes map the nine privilege columns to and from a nine-bit permission
 * mask, with OWNERREADPRIV as the highest bit. save chooses between insert and update from the
 * record's new flag, assigns keys and default owners to new records, and retries failed inserts.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ObjectRecDbAdapter {


	
// Object MT SQL
    private final static String objResFields =  " " 
	+ "(OBJECTKEY,"			//1  
	+ "OBJECTTYPEKEY,"			//2
	+ "OBJECTNAME,"				//3
	+ "OWNERID,"					//4
        + "GROUPOWNER,"				//5
        + "OWNERREADPRIV,"			//6
        + "OWNERWRITEPRIV,"			//7
        + "OWNEREXECUTEPRIV,"		//8
        + "GROUPREADPRIV,"			//9
        + "GROUPWRITEPRIV,"			//10
        + "GROUPEXECUTEPRIV,"		//11
        + "ENTREADPRIV," 				//12
        + "ENTWRITEPRIV,"				//13
        + "ENTEXECUTEPRIV,"			//14
        + "CREATOR,"					//15
        + "CREATEDATE,"				//16
        + "LASTMODIFIEDBY,"		//17
        + "VALIDATIONCODE,"		//18
        + "VALIDATIONDATETIME,"		//19
        + "VALIDATEDBY,"			//20
        + "MESSAGECOUNT,"			//21
        + "DESCRIPTION,"				//22
        + "LASTMODDATETIME,"			//23
	+ "PASSWORD) ";				//24
	
	
    /**
     * Twenty-four placeholders bound by position in save, in the column order of objResFields,
     * starting with OBJECTKEY.
     */
    private final static String sqlInsert  =
     "INSERT INTO POR_OBJECTREPOS "
      + objResFields
      + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      
	  
    /**
     * Binds the same 23 non-key columns as the insert in the same order, with OBJECTKEY last as
     * parameter 24, so save can share one binding sequence and append the key only for updates.
     */
    private final static String sqlUpdate =
    "UPDATE POR_OBJECTREPOS SET "
        + "OBJECTTYPEKEY=?,OBJECTNAME=?,OWNERID=?,"
        + "GROUPOWNER=?,OWNERREADPRIV=?,OWNERWRITEPRIV=?,OWNEREXECUTEPRIV=?,GROUPREADPRIV=?,GROUPWRITEPRIV=?,"
        + "GROUPEXECUTEPRIV=?,ENTREADPRIV=?,ENTWRITEPRIV=?,ENTEXECUTEPRIV=?,CREATOR=?,CREATEDATE=?,"
        + "LASTMODIFIEDBY=?,VALIDATIONCODE=?,VALIDATIONDATETIME=?,VALIDATEDBY=?,"
        + "MESSAGECOUNT=?,DESCRIPTION=?,LASTMODDATETIME=?,PASSWORD=? "
    + "WHERE OBJECTKEY=?";
	
	
    /**
     * Parameters are description, password and key, bound in that order by
     * updateDescAndPasswordOnly.
     */
    private final static String sqlUpdateDescAndPassword =
    "UPDATE POR_OBJECTREPOS SET DESCRIPTION=?, PASSWORD=? WHERE OBJECTKEY=?";
    

    /**
     * Returns the 23 non-key columns in the order load reads them; load's column counter must
     * advance in step with this list.
     */
    private final static String sqlSelect = 
     "SELECT OBJECTTYPEKEY,OBJECTNAME,OWNERID,GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,"
    + "OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,CREATOR,CREATEDATE,"
    + "LASTMODIFIEDBY,VALIDATIONCODE,VALIDATIONDATETIME,VALIDATEDBY,MESSAGECOUNT,DESCRIPTION,LASTMODDATETIME,PASSWORD "
    + "FROM POR_OBJECTREPOS WHERE OBJECTKEY=?";


    /**
     * Seventeen columns read in order by the by-name path of loadLW; description, last-modified
     * and validation date and validated-by columns are not selected, so those fields keep whatever
     * the record already held.
     */
    private final static String sqlSelectByName = 
     "SELECT OBJECTKEY,OWNERID,GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,"
    + "OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,CREATOR,CREATEDATE,"
    + "VALIDATIONCODE,MESSAGECOUNT,PASSWORD "
    + "FROM POR_OBJECTREPOS WHERE OBJECTNAME=? AND OBJECTTYPEKEY=?";

    /**
     * Takes name then type, the reverse of the parameter order in selectObjectkeyOnly.
     */
    private final static String sqlQueryKey = 
    "SELECT OBJECTKEY FROM POR_OBJECTREPOS WHERE OBJECTNAME=? AND OBJECTTYPEKEY=?";

    /** partial select: object name and key for given type */
    private final static String select_all_objectnames = "SELECT " 
     + "O.OBJECTNAME, " 
     + "O.OBJECTKEY "
     + " FROM POR_OBJECTREPOS O WHERE O.OBJECTTYPEKEY = ?";


 /**
  * Type is the first parameter and name the second, as getObjectKey binds them.
  */
 private final static String selectObjectkeyOnly =
      "SELECT " 
     + "O.OBJECTKEY " 
     + " FROM POR_OBJECTREPOS O WHERE O.OBJECTTYPEKEY = ? AND O.OBJECTNAME = ?";

// Statement for PreparedStatements
    public final static String OBJECT_INSERT_STATEMENT                      = "OBJECT_INSERT_STATEMENT";
    /**
     * These names, with the insert name above, are the keys under which getConnectionPreparer
     * registers each SQL string; every getPreparedStatement call in this class looks a statement
     * up by one of them.
     */
    public final static String OBJECT_UPDATE_STATEMENT                      = "OBJECT_UPDATE_STATEMENT";
    public final static String OBJECT_SELECT_STATEMENT                      = "OBJECT_SELECT_STATEMENT";
    public final static String OBJECT_SELECT_ALL_OBJECTNAMES_STATEMENT      = "OBJECT_SELECT_ALL_OBJECTNAMES_STATEMENT";
    public final static String OBJECT_SELECT_BY_NAME_STATEMENT_LW           = "OBJECT_SELECT_BY_NAME_STATEMENT_LW";
	public final static String OBJECT_FIND_OBJECTKEY						= "OBJECT_FIND_OBJECTKEY";
	public final static String OBJECT_UPDATE_DESC_STATEMENT					= "OBJECT_UPDATE_DESC_STATEMENT";
	public final static String OBJECT_SELECT_OBJECTKEY_ONLY                 = "OBJECT_SELECT_OBJECTKEY_ONLY";

	private ObjectRecDbAdapter () {
	}
	
    /**
     * Builds a preparer that registers all eight SQL strings on a connection under their public
     * names; these registrations must be on a connection before any method here uses it.
     */
    public static com.ca.portal.base.database.ConnectionPreparer getConnectionPreparer() {
        return new ConnectionPreparer()	{
		    public void prepareConnection(PreparedConnection iaConn) throws SQLException {
			    iaConn.addPreparedStatement (OBJECT_INSERT_STATEMENT,  sqlInsert);
			    iaConn.addPreparedStatement (OBJECT_UPDATE_STATEMENT,  sqlUpdate);
			    iaConn.addPreparedStatement (OBJECT_SELECT_STATEMENT,  sqlSelect);
			    iaConn.addPreparedStatement (OBJECT_SELECT_ALL_OBJECTNAMES_STATEMENT,   select_all_objectnames);
			    iaConn.addPreparedStatement (OBJECT_SELECT_BY_NAME_STATEMENT_LW, sqlSelectByName);
			    iaConn.addPreparedStatement (OBJECT_FIND_OBJECTKEY, sqlQueryKey);
			    iaConn.addPreparedStatement (OBJECT_UPDATE_DESC_STATEMENT, sqlUpdateDescAndPassword);
				iaConn.addPreparedStatement (OBJECT_SELECT_OBJECTKEY_ONLY, selectObjectkeyOnly);
			}
        };
    }


	/**
	 * Fills audit fields before a save: a record whose key is -1 is treated as new and gets the
	 * user as creator and owner, a creation time in whole seconds since the epoch, and the user's
	 * own group owner; every record, new or not, gets the user as last modifier.
	 */
	public static void stampObject (long lrUserObjectKey, ObjectRec iaObject) throws PortalException {
		if (iaObject.getObjectKey() == -1)
		{
			iaObject.setCreator(lrUserObjectKey);
			iaObject.setCreateDate(System.currentTimeMillis() / 1000);
			iaObject.setOwnerKey(lrUserObjectKey);
			// Stays -1 when the user record is not found; save later replaces a -1 group owner on
			// type 0 and type 1 records with its defaults.
			long nGroupOwner = -1;
			// Reads the stamping user through a separately borrowed pooled connection, not any
			// connection the caller holds.
			ObjectRec user = getObject(lrUserObjectKey);
			if (user != null)
				nGroupOwner = user.getGroupOwner();
		    iaObject.setGroupOwner(nGroupOwner);
		}
		iaObject.setLastModifiedBy(lrUserObjectKey);
	}

	/**
	 * Looks a record up by name and type on its own pooled connection; returns null when no row
	 * matches and wraps any failure, SQLException included, in a PortalException.
	 */
	public static ObjectRec getObject(String iaName, int nType) throws PortalException {
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		PreparedConnection aaIAConnection = null;
		try {
			aaIAConnection = aaCP.borrowPreparedConnection();
			ObjectRec aaObject = new ObjectRec();

			aaObject.setObjectName(iaName);
			// loadLW takes the by-name path only when this new record's key is -1; otherwise it
			// loads by key.
			aaObject.setObjectTypeKey(nType);

			if (ObjectRecDbAdapter.loadLW(aaIAConnection,aaObject))
				return aaObject;
			else
				return null;
		} catch (Exception Oops) {
			throw new PortalException(Oops);
		} finally {
			// Runs on every exit, including the return inside the try, so the connection goes back
			// to the pool.
			aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
		}
	}

	/**
	 * Loads the record by key, lets the caller's DbUpdate change it and saves it, all in one
	 * transaction so the read and write commit together. Returns true when the row existed and was
	 * saved, false when no row matched or any step failed.
	 */
	public static boolean updateObject(long lrUserObjectKey, DbUpdate iaUpdater) throws PortalException {
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		PreparedConnection      aaIAConnection = null;
		try {
			aaIAConnection = aaCP.borrowPreparedConnection();
			aaIAConnection.startTransaction();

			ObjectRec aaObject = new ObjectRec();
			aaObject.setObjectKey(lrUserObjectKey);

			if (ObjectRecDbAdapter.load(aaIAConnection,aaObject)) {
				iaUpdater.update(aaObject);
				// save writes nothing unless the updater changed a field, because load clears the
				// changed flags.
				ObjectRecDbAdapter.save(aaIAConnection,aaObject);
				aaIAConnection.commitTransaction();
				return true;
			} else {
				// Ends the transaction even though nothing was written, before the connection goes
				// back to the pool.
				aaIAConnection.commitTransaction();
				return false;
			}
		} catch (Exception Oops) {
			// With a borrowed connection the failure goes to rollbackTransaction and the method
			// reports false; only a failure to borrow is rethrown as a PortalException.
			if (aaIAConnection != null) {
				aaIAConnection.rollbackTransaction(Oops);
                return false;
			} else {
				throw new PortalException(Oops);
			}
		} finally {
			aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
		}
	}

	/**
	 * Looks a record up by key; because loadLW hands key lookups to load, this returns the full
	 * record with all columns, or null when no row has the key.
	 */
	public static ObjectRec getObject(long lrUserObjectKey) throws PortalException {
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		PreparedConnection      aaIAConnection=null;
		try {
			aaIAConnection = aaCP.borrowPreparedConnection();

			ObjectRec aaObject = new ObjectRec();
			aaObject.setObjectKey(lrUserObjectKey);
			if(ObjectRecDbAdapter.loadLW(aaIAConnection,aaObject))
				return aaObject;
			else
				return null;
		} catch (Exception Oops) {
			Log.log(Oops);
			// Logged here before wrapping, unlike the by-name lookup.
			throw new PortalException(Oops);
		} finally {
			aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
		}
	}


    /*
     * Method gets a map of object name to object key for all objects of the given type,
     * with the names optionally lower-cased
     */
    public static HashMap getAllObjectNames(int nType, boolean iaQueryList) throws PortalException{
        PortalDatabase aaDatabase = PortalDatabase.getInstance();
	PreparedConnectionPool aaCP = PortalDatabase.getPool();
        PreparedConnection aaIAConnection = null;
        ResultSet aaResultSet = null;
        HashMap namesList = new HashMap();

        try {
        	aaIAConnection=aaCP.borrowPreparedConnection(true);
			PreparedStatement ps = aaIAConnection.getPreparedStatement(OBJECT_SELECT_ALL_OBJECTNAMES_STATEMENT);

        	//load all Objects names and key for given type
            ps.setInt (1, nType);

            aaResultSet = ps.executeQuery();

            while(aaResultSet.next()) {
            	// Names go through getLocalizedString here, matching the getASCIIString conversion
            	// save applies to names on write.
            	String aName = LocalizationUtility.getLocalizedString(aaResultSet.getString(1));
                long ObjectKey=JdbcUtility.getLong(aaResultSet,2);
                // With iaQueryList true, names differing only in case collapse to one key and the
                // later row wins; the query has no ORDER BY, so which row is later is not fixed.
                // Rows "Admin"->5 and "admin"->9 give one entry "admin" mapped to 5 or 9.
                if(iaQueryList)
                    aName = aName.toLowerCase();

                // A repeated name overwrites the earlier entry the same way even without
                // lowercasing.
                namesList.put(aName, new Long(ObjectKey));
            }
            return namesList;
        } catch(Exception aaEx) {
            Log.log(aaEx);
            throw new PortalException(aaEx);
        }finally {
            DbAdapterUtility.closeResultSet(aaResultSet);
			aaCP.checkIn(aaIAConnection);
            aaIAConnection=null;
        }
    }



	/** return the objectkey given the objectname and objecttype
	Returns -1 if the name is not found. */
	public static long getObjectKey (int typeId, String objectName) throws PortalException
	{
		// Returned unchanged when no row matches; when several rows match, only the first one
		// returned is used.
		long objectkey = -1;
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		 PreparedConnection		aaIAConnection=null;
 		 ResultSet aaResultSet = null;
        try {
        	aaIAConnection=aaCP.borrowPreparedConnection(true);

	        PreparedStatement ps = aaIAConnection.getPreparedStatement (OBJECT_SELECT_OBJECTKEY_ONLY);
            // Binds type then name, matching the placeholder order of selectObjectkeyOnly.
            ps.setInt (1, typeId);
            ps.setString (2, objectName);

            // results
	        aaResultSet = ps.executeQuery();
            if (aaResultSet.next()) {
		    	objectkey = JdbcUtility.getLong(aaResultSet, 1);
           	}

        } catch(Exception aaEx) {
            Log.log(aaEx);
            throw new PortalException(aaEx);
        }finally {
        	DbAdapterUtility.closeResultSet(aaResultSet);
			aaCP.checkIn(aaIAConnection);
            aaIAConnection=null;
        }

		return objectkey;
	}


	/** Set a single object into the database. It creates a connection, transaction and saves the data. */
	public static void setObject (ObjectRec iaObject) throws PortalException
	{
		// Saves one record in its own transaction; if save finds nothing changed the transaction
		// commits without writing. After a connection is borrowed, a failure is passed to
		// rollbackTransaction and not rethrown by this method; a failure to borrow is rethrown as
		// a PortalException.
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
        PreparedConnection aaIAConnection=null;
		try {
				aaIAConnection = aaCP.borrowPreparedConnection();
				aaIAConnection.startTransaction();

				ObjectRecDbAdapter.save(aaIAConnection,iaObject);

				aaIAConnection.commitTransaction();
		}
		catch (Exception oops)
		{
            if (aaIAConnection != null){
				aaIAConnection.rollbackTransaction(oops);
            }else{
                throw new PortalException(oops);
            }
		}
		finally
		{
		    aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
		}
	}

	// Lightweight load of the object from the database.
	// It is looked up by its key or, when the key is -1, by its name and type.
	// It returns false if this object was not found
	private static boolean loadLW (PreparedConnection aaIAConnection,ObjectRec iaObject) throws SQLException, PortalException
	{
			ResultSet aaResultSet = null;
			try
			{
				PreparedStatement ps;
                // A key of -1 selects the lookup by name and type; any other key is handed to
                // load, which reads the full column set and clears the changed flags.
                if(iaObject.getObjectKey()==-1){
                    ps = aaIAConnection.getPreparedStatement(OBJECT_SELECT_BY_NAME_STATEMENT_LW);
		            // The name goes through getASCIIString, the same conversion save applies to
		            // the name when writing it.
		            ps.setString(1,LocalizationUtility.getASCIIString(iaObject.getObjectName()));
		            ps.setInt(2,iaObject.getObjectTypeKey());
                }else{
                    // the select by key returns every column, so it is read the way load reads it
                    return load(aaIAConnection, iaObject);
                }

				aaResultSet = ps.executeQuery();


				if (aaResultSet.next())
				{
					int nCol = 1;

                    if(iaObject.getObjectKey()==-1){
                        // The by-name select starts with OBJECTKEY, supplying the key the caller
                        // did not have.
                        iaObject.setObjectKey(JdbcUtility.getLong(aaResultSet, nCol++));
                    }else{
                        iaObject.setObjectTypeKey(aaResultSet.getInt(nCol++));
                        iaObject.setObjectName(LocalizationUtility.getLocalizedString(aaResultSet.getString(nCol++)));
                    }

                    iaObject.setOwnerKey(JdbcUtility.getLong(aaResultSet, nCol++));
                    iaObject.setGroupOwner(JdbcUtility.getLong(aaResultSet, nCol++));

					int nPrivs = 0;

				 	// Reads the nine privilege columns from OWNERREADPRIV to ENTEXECUTEPRIV with
				 	// masks 256, 128, down to 1; each nonzero column sets its bit. Owner read and
				 	// owner write set with all others zero gives 256|128 = 384.
				 	for (int mask = 256; mask != 0; mask >>= 1)
					   nPrivs |= aaResultSet.getInt(nCol++)!=0 ? mask : 0;

					iaObject.setPermissions(nPrivs);

					iaObject.setCreator(JdbcUtility.getLong(aaResultSet, nCol++));
					iaObject.setCreateDate(JdbcUtility.getLong(aaResultSet, nCol++));
					
					iaObject.setValidationCode(JdbcUtility.getLong(aaResultSet, nCol++));
					iaObject.setMessageCount(aaResultSet.getInt(nCol++));
                    // The stored password goes through getLocalizedString and then
                    // MiscUtils.decode, the reverse order of the steps save uses to write it.
                    iaObject.setPassword (MiscUtils.decode(LocalizationUtility.getLocalizedString(aaResultSet.getString(nCol++))));

					return true;
				}
			}
			finally
			{
				DbAdapterUtility.closeResultSet (aaResultSet);
			}
			// Reached when no row matches; the record keeps the name and type it was given.
			return false;
	}

	// Load in the MObject from the database.
	// It is loaded into the object given; it must have its key specified.
	// It returns false if this object was not found
	public static boolean load (PreparedConnection aaIAConnection, ObjectRec iaObject) throws SQLException, PortalException
	{
			ResultSet aaResultSet = null;
			try
			{
				PreparedStatement ps;

				// Requires the record's key to be set; it is bound as the only parameter.
				ps = aaIAConnection.getPreparedStatement(OBJECT_SELECT_STATEMENT);

				JdbcUtility.setLong(ps, 1, iaObject.getObjectKey());
				aaResultSet = ps.executeQuery();

				if (aaResultSet.next())
				{
					int nCol = 1;

                    // Columns are read strictly in sqlSelect order, so nCol advances once per
                    // column: 1 type, 2 name, 3 owner, 4 group owner, 5 to 13 privileges, 14
                    // creator, through 23 password.
                    iaObject.setObjectTypeKey(aaResultSet.getInt(nCol++));
                    iaObject.setObjectName(LocalizationUtility.getLocalizedString(aaResultSet.getString(nCol++)));

                    iaObject.setOwnerKey(JdbcUtility.getLong(aaResultSet, nCol++));
                    iaObject.setGroupOwner(JdbcUtility.getLong(aaResultSet, nCol++));

					int nPrivs = 0;

				 	for (int mask = 256; mask != 0; mask >>= 1)
					   nPrivs |= aaResultSet.getInt(nCol++)!=0 ? mask : 0;

					iaObject.setPermissions(nPrivs);

					iaObject.setCreator(JdbcUtility.getLong(aaResultSet, nCol++));
					iaObject.setCreateDate(JdbcUtility.getLong(aaResultSet, nCol++));
					
                    iaObject.setLastModifiedBy(JdbcUtility.getLong(aaResultSet, nCol++));
					
                    iaObject.setValidationCode(JdbcUtility.getLong(aaResultSet, nCol++));
                    iaObject.setValidationDateTime(JdbcUtility.getLong(aaResultSet, nCol++));                   

                    iaObject.setValidatedBy(JdbcUtility.getLong(aaResultSet, nCol++));
                    
					iaObject.setMessageCount(aaResultSet.getInt(nCol++));
					
                    iaObject.setDescription(LocalizationUtility.getLocalizedString(aaResultSet.getString(nCol++)));
                    
                    iaObject.setLastModifiedDateTime(JdbcUtility.getLong(aaResultSet, nCol++));
					
                    iaObject.setPassword (MiscUtils.decode(LocalizationUtility.getLocalizedString(aaResultSet.getString(nCol++))));					

					// Marks the freshly loaded values unchanged, so a save right after load writes
					// nothing until a field is modified.
					iaObject.clearChanged();

					return true;
				}
			} catch(SQLException ex)
            {
                // Logged and rethrown as is; PortalExceptions from the helpers pass through
                // without being logged here.
                Log.log(ex);
                throw ex;
            }finally
			{
				DbAdapterUtility.closeResultSet (aaResultSet);
			}
			return false;
	}


	/**
	 * Writes bits 256 down to 1 of nPrivs as nine 0/1 parameters starting at nCol and returns the
	 * next free index: 6 in gives 15 for an insert, 5 in gives 14 for an update. A mask of 384
	 * writes 1,1,0,0,0,0,0,0,0.
	 */
	private static int setPermissions(PreparedStatement ps, int nCol, int nPrivs)
	throws SQLException
	{

	 	for (int mask = 256; mask != 0; mask >>= 1)
		   ps.setInt(nCol++, (nPrivs&mask) != 0 ? 1 : 0);

		return nCol;
	}

	/**
	 * Inserts or updates one record on the caller's connection and transaction, doing nothing if
	 * no field is marked changed. Parameters are bound by position, so their order must follow
	 * sqlInsert or sqlUpdate.
	 */
	public static void save (PreparedConnection aaIAConnection,ObjectRec iaObject) throws SQLException, PortalException
	{
		if (!iaObject.isChanged())
			return;

		ResultSet aaResultSet = null;
		boolean bInsert = iaObject.isNew();
		// Counts insert attempts: a failed insert is retried while the decremented counter stays
		// above zero, giving at most three attempts; updates are never retried.
		int nTryAgain = 3;

        while (true) {
            try {
                PreparedStatement ps;

                if (bInsert) {
                    // Type 0 inserts first check the license against the current user count plus
                    // one, and a validator status of 3 aborts with the validator's message in the
                    // default translation.
                    if (iaObject.getObjectTypeKey() == 0) {
                        LicenseValidator aaValidator = LicenseManager.getInstance().getLicenseValidator();
                        int nStatus = aaValidator.checkMaximumNumberOfUsers(UserRecDbAdapter.loadUserCount(aaIAConnection) + 1);
                        if (nStatus == 3) {
                            throw new PortalException(aaValidator.getMessage(TranslatorController.getInstance().getDefaultTranslator()));
                        }
						// Reserves a block of two object keys and uses one less than the value
						// returned. This runs on every attempt, so a retried type 0 insert gets a
						// new key each time.
						iaObject.setObjectKey(CounterRecDbAdapter.getBlockOfObjectKeys(aaIAConnection, 2)-1L);
                    }

                    // Other types get a single key only when none is set; a key assigned on a
                    // failed attempt is kept, so retries reuse it.
                    if (iaObject.getObjectKey() == -1)
                        iaObject.setObjectKey(CounterRecDbAdapter.getNextObjectKey(aaIAConnection));                        
                    // Defaults for new records whose owner or group owner is -1: type 0 owns
                    // itself with group owner 1, type 1 becomes its own group owner with owner 2,
                    // and other types keep the -1 values.
                    if (iaObject.getObjectTypeKey() == 0 && (iaObject.getOwnerKey() == -1 || iaObject.getGroupOwner() == -1)){
                        iaObject.setOwnerKey(iaObject.getObjectKey());
                        iaObject.setGroupOwner(1L);
                    }
                    else if (iaObject.getObjectTypeKey() == 1 && (iaObject.getOwnerKey() == -1 || iaObject.getGroupOwner() == -1)){
                        iaObject.setGroupOwner(iaObject.getObjectKey());
                        iaObject.setOwnerKey(2L);
                    }
                }

                int nCol = 1;

                String aStatement = (bInsert ? OBJECT_INSERT_STATEMENT : OBJECT_UPDATE_STATEMENT);

                ps = aaIAConnection.getPreparedStatement(aStatement);

                // The update binds the key last, so only inserts bind it first; after this both
                // statements share the same sequence of binds.
                if (bInsert)
                    JdbcUtility.setLong(ps, nCol++, iaObject.getObjectKey());

                ps.setInt(nCol++, iaObject.getObjectTypeKey());
                ps.setString(nCol++, LocalizationUtility.getASCIIString(iaObject.getObjectName()));
                JdbcUtility.setLong(ps, nCol++, iaObject.getOwnerKey());
                JdbcUtility.setLong(ps, nCol++, iaObject.getGroupOwner());

                nCol = setPermissions(ps, nCol, iaObject.getPermissions());

                JdbcUtility.setLong(ps, nCol++, iaObject.getCreator());
                JdbcUtility.setLong(ps, nCol++, iaObject.getCreateDate());

                JdbcUtility.setLong(ps, nCol++, iaObject.getLastModifiedBy());
                JdbcUtility.setLong(ps, nCol++, iaObject.getValidationCode());
                JdbcUtility.setLong(ps, nCol++, iaObject.getValidationDateTime());
                
                JdbcUtility.setLong(ps, nCol++, iaObject.getValidatedBy());
                ps.setInt(nCol++, iaObject.getMessageCount());
                
                ps.setString(nCol++, LocalizationUtility.getASCIIString(iaObject.getDescription()));
                JdbcUtility.setLong(ps, nCol++, iaObject.getLastModifiedDateTime());
                
                // A disabled password is stored as the literal prefix "?DISABLED" followed by the
                // encoded password; load and loadLW pass the whole column, prefix included, to
                // MiscUtils.decode.
                if (iaObject.isPasswordDisabled())
                	ps.setString(nCol++, LocalizationUtility.getASCIIString("?DISABLED" + MiscUtils.encode(iaObject.getPassword())));
                else
                	ps.setString(nCol++, LocalizationUtility.getASCIIString(MiscUtils.encode(iaObject.getPassword())));

                if (!bInsert)
                    JdbcUtility.setLong(ps, nCol++, iaObject.getObjectKey());

                ps.executeUpdate();

                // Reached only after executeUpdate succeeds; a failed write leaves the changed
                // flags set, so a later save writes the record again.
                iaObject.clearChanged();

                return;
            } catch (SQLException Oops) {
                Log.log(Oops);
                if (bInsert && --nTryAgain > 0) {
                    // Calls PreparedConnectionPool.incrementDatabaseErrorCount before looping back
                    // for another insert attempt.
                    PreparedConnectionPool.incrementDatabaseErrorCount();
                } else {
                    throw Oops;
                }
            } catch (PortalException AppExeption) {
                // inserts are retried a limited number of times
                if (!bInsert || --nTryAgain <= 0) {
                    throw AppExeption;
                }
            } finally {
                DbAdapterUtility.closeResultSet(aaResultSet);
            }
        }
	}

	// Delete this MObject from the database
	public static void delete(PreparedConnection aaIAConnection,long lObjectKey) throws SQLException{
		// Deletes by key with a plain Statement on the caller's connection and transaction,
		// closing the statement even if the delete fails; a key with no row deletes nothing and
		// raises no error.
		Statement stmt=null;
		try{
			stmt = aaIAConnection.getConnection().createStatement();	
			stmt.executeUpdate("DELETE FROM POR_OBJECTREPOS WHERE OBJECTKEY="+lObjectKey);	
		}finally{
			if(stmt!=null)
				stmt.close();
		}
	}

	/**
	 * Deletes one record in its own transaction; failures are handled as in setObject, passed to
	 * rollbackTransaction once a connection is borrowed.
	 */
	public static void delete(long lUserObject) throws PortalException {
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		PreparedConnection      aaIAConnection = null;
		try {
			aaIAConnection = aaCP.borrowPreparedConnection();
			aaIAConnection.startTransaction();

			
		    ObjectRecDbAdapter.delete(aaIAConnection, lUserObject);

			aaIAConnection.commitTransaction();
		} catch (Exception Oops) {
            if (aaIAConnection != null){
				aaIAConnection.rollbackTransaction(Oops);
            }else{
                throw new PortalException(Oops);
            }
		} finally {
			aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
        }
	}

	/**
	 * Borrows a connection and runs the connection-level overload without starting a transaction
	 * here; any failure, SQLException included, reaches the caller as a PortalException.
	 */
	public static void updateDescAndPasswordOnly (long lrUserObject, String iaDesc, String iaPassword) throws SQLException, PortalException
	{
		PortalDatabase aaDatabase = PortalDatabase.getInstance();
		PreparedConnectionPool aaCP = PortalDatabase.getPool();
		PreparedConnection		aaIAConnection=null;
		try {
			aaIAConnection=aaCP.borrowPreparedConnection();
		    updateDescAndPasswordOnly(aaIAConnection, lrUserObject, iaDesc, iaPassword);
		} catch (Exception Oops) {
				throw new PortalException(Oops);
		} finally {
			aaCP.checkIn(aaIAConnection);
			aaIAConnection=null;
		}
	}



	/**
	 * Overwrites only DESCRIPTION and PASSWORD of the row with the given key, leaving every other
	 * column untouched; both strings pass through getASCIIString, and a key with no row updates
	 * nothing.
	 */
	public static void updateDescAndPasswordOnly (PreparedConnection aaIAConnection, long lrUserObject, String iaDesc, String iaPassword) throws SQLException, PortalException
	{
			try
			{
				PreparedStatement ps = aaIAConnection.getPreparedStatement(OBJECT_UPDATE_DESC_STATEMENT);

				ps.setString (1, LocalizationUtility.getASCIIString(iaDesc));
				ps.setString (2, LocalizationUtility.getASCIIString(iaPassword));
				JdbcUtility.setLong (ps, 3, lrUserObject);

				ps.executeUpdate();
			} catch (Exception Oops) {
				throw new PortalException(Oops);
			}
	}


}
