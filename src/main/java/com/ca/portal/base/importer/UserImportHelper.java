package com.ca.portal.base.importer;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper class for the User import function.  It keeps track of all the
 * object id's based on object type, so we don't have to re-load the information.
 * We do user keys, and group keys and names.  This class also caches the groups
 * if defined with LDAP is defined.
 */
public class UserImportHelper
{
	private HashMap userNames = null;
    private HashMap groupKeys = new HashMap();
	private Map ldapGroups = null;
    
    public UserImportHelper()
    {
    	loadUserObjectnames();
		loadGroupObjectnames();
        
        /**
         * A little prestep to ensure we load the ldapGroups
         */
        try { ldapGroups = GroupDbAdapter.getLdapGroupsIDNameMap(); }
        catch (Exception e) { }
        
    }
    
    public void preprocess()
	{
	}

	public void postprocess()
	{
    	try
        {
			// Runs once after an import; a failure here is silently dropped.
			DocumentDbAdapter.fixDuplicateObjectNames(ObjectRec.USERS_FOLDER_KEY, ObjectRec.ADMIN_USER_KEY);
        }
        catch (PortalException pe) { }
	}
    
	/**
	 * A function to see if the given group object id is ldap group or not.
	 */
	public boolean isLdapGroup(long groupKey)
	{
		try
		{
			// If the LDAP group map failed to load it stays null, the call throws, and every group
			// is reported as not LDAP.
			return (ldapGroups.containsKey(new Long(groupKey)));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns the known user with this name, or a new defaulted user if there is none.
	 */
    public User getUser(String name)
    {
       long objectkey = -1;
       User user = null;
       
       // Throws if the user name load failed and userNames stayed null. Matching depends on the
       // match.user.case setting used when the names were loaded.
       Long key = (Long)userNames.get(name);
	   objectkey = (key != null)?key.longValue():-1;
       
       if (objectkey != -1)
       {
           try { user = UserDbAdapter.getUser(objectkey); }
           catch (Exception e) { Log.log(e); }
       }
       else
       {
			try 
			{ 
				user = UserDbAdapter.getNewDefaultedUser(); 
				user.setObjectName(name);
				// A new user gets a placeholder password that callers can set later. If creating
				// the default user fails, null is returned.
				user.getObjectRec().setPassword("?INVALID");
			} 
			catch (PortalException pe) {}     
       }
       
       return user;
    }
    
    public void updateUserList(String name, long objectKey) 
    {
		// Callers must record newly saved users here, otherwise a later getUser call for the same
		// name builds another new user.
		userNames.put(name,new Long(objectKey));
    }
    
    
	/**
	 * Returns -1 if the user name is not known.
	 */
    public long getUserObjectKey(String name)
    {
       Long key = (Long)userNames.get(name);
	   return (key != null)?key.longValue():-1;
    }
    
	private void loadUserObjectnames()
	{
		try 
		{ 
			boolean matchcase = "true".equals(Ldap.getInstance().get("match.user.case"));
			userNames = ObjectRecDbAdapter.getAllObjectNames(ObjectRec.TYPE_USER,matchcase); 
		} 
		catch (PortalException pe) { }
	}

	private void loadGroupObjectnames()
	{
		try 
		{ 
			groupKeys = ObjectRecDbAdapter.getAllObjectNames(ObjectRec.TYPE_GROUP,false); 
        } 
        catch (PortalException e) 
        {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * This function tries and resolves the given group from the name into an object id.
	 */
	public long getGroupKey(String groupName)
	{
		long aGroupKey = -1;
		
		if (groupKeys.containsKey(groupName))
		{
			Long l = (Long)groupKeys.get(groupName);
			aGroupKey = l.longValue();
		}
		else
		{
			try
			{
				aGroupKey = GroupDbAdapter.getGroupKey(groupName);
	            // The result is cached even when it is -1, so a group created later in the same
	            // run is still seen as missing.
	            groupKeys.put(groupName,new Long(aGroupKey));
			}
			catch (PortalException e)
			{
				Log.log(e);
			}
		}
			
		return aGroupKey;
	}
}
