package com.ca.portal.base.importer;

import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.properties.LdapServer;
import com.ca.portal.resources.security.jndi.LdapEntry;
import com.ca.portal.resources.security.jndi.LdapUtil;
import com.ca.portal.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class LdapImporter
{
    
    /**
     * Default constructor.
     */
    public LdapImporter ()
    {
    }
   
    /**
     * Collects the groups of all the given LDAP servers, skipping duplicate DNs.
     */
	public static LdapEntry[] getGroups(LdapServer[] servers)
    {
		// Keys are group DNs already taken; values stay null because only membership is tested.
		// The first server listing a DN wins, so server order decides which entry is kept.
		HashMap lookup = new HashMap();
		LinkedList list = new LinkedList();
		for (int i=0; i<servers.length; i++)
		{
			LdapEntry[] tempgroups = LdapImporter.getGroups(servers[i]);
			
			// A server that is null or set to ignore groups yields null and simply adds nothing.
			if (tempgroups != null)
			{
				for (int j=0; j<tempgroups.length; j++)
				{
					if (!lookup.containsKey(tempgroups[j].getDn()))
					{
						list.add(tempgroups[j]);
						lookup.put(tempgroups[j].getDn(), null);
					}
				}
			}
		}
		
		LdapEntry[] groups = new LdapEntry[list.size()];
		list.toArray(groups);
		
		lookup = null;
		list = null;
		
		return (groups);
		
	}
	
	/**
	 * This function retrieves all the ldap user/group relationships.
	 */
	public static HashMap getUserGroupsRelationships(LdapEntry[] groups)
	{
    	// The group DNs, so that members which are groups themselves are skipped
    	HashMap minusgroups = new HashMap();
		for (int j=0; j<groups.length; j++)
		{
			String groupDn = groups[j].getDn();
			
			// A set of group DNs; any member whose DN appears here is treated as a nested group
			// and left out of the user map.
			if (!minusgroups.containsKey(groupDn))
			{
				minusgroups.put(groupDn, null);
			}
		}
		
    	// Maps each member DN to the groups it belongs to
		HashMap groupMembers = new HashMap();
		
		// For all the groups that was previously loaded
		for (int i=0; i<groups.length; i++)
		{
			String groupDN = groups[i].getDn();   // Grab the current group from the list
			
			// A failure reading one group's members is logged and only that group is skipped;
			// users already mapped from earlier groups stay.
			try
			{	
				// For this ldap group entry, lookup the member name
				String[] members = groups[i].getMembers(groups[i].getLdapServer().getGroupMemberName());
				
				// if no members found, don't attempt to populate
				if (members != null)
				{
					// Go through all the members 
					for (int j=0; j<members.length; j++)
					{
						// Grab the current member
						String userDn = members[j];
							
						// Skip the members that are groups
						if (!minusgroups.containsKey(userDn))
						{
							// If the user was already seen, add this group to its list
							if (groupMembers.containsKey(userDn))
							{
								// Grab the structure
								LdapUserGroups list = (LdapUserGroups)groupMembers.get(userDn);
								
								// if doesn't already contain this group, add it
								if (!list.getList().contains(groupDN))
									list.getList().add(groupDN);
							}
							else
							{
								// Doesn't exist, add this usergroup
								LdapUserGroups list = new LdapUserGroups(groups[i].getLdapServer());
								// The LdapUserGroups keeps the server of the first group this
								// member was seen in; later groups from other servers are added to
								// its list without changing that server.
								list.getList().add(groupDN);
								groupMembers.put(userDn,list);
							}
						}
					}
				}	
			}
			catch (Exception e) 
			{
				Log.log(e);
				continue;
			}
		}
		
		// Clean up some memory
		minusgroups = null;
		
        // Maps member DN to LdapUserGroups holding that member's group DNs without repeats, e.g. a
        // user in groups A and B maps to a list [A, B].
        return groupMembers;
	}
	
	
  	/**
     * Gets the groups from the ldapserver that was configured for importing.
     */
	public static LdapEntry[] getGroups (LdapServer ldapserver)
    {
    	/**
    	 * If there is no server or we are to ignore ldap groups, return right away.
    	 */
    	if (ldapserver == null || ldapserver.ignoreLdapGroups()) 
    		return null;
    	
        LdapEntry[] groups = null;
		
		
		/**
		 * Check wheather or not we need to import everything from the ldap server.
		 */
		if (!ldapserver.isImportAllUsersAndGroups())
		{
			// Only the listed group names and, through populate, their nested groups are loaded; a
			// group reached twice can appear twice in the result.
			String[] groupNames = ldapserver.getGroupImportListAsArray();
			
			/**
			 * Go through each group in list and check whether or not they exists, and then
			 * ensure it is of a group and not a user.
			 */
			LinkedList tempgroups = new LinkedList();
			for (int i=0; i<groupNames.length; i++)
			{
			  /**
			   * populate the list!
			   */
				populate(ldapserver, groupNames[i], tempgroups, null);
			}
			
			groups = new LdapEntry[tempgroups.size()];
			tempgroups.toArray(groups);
		}
		else
		{
			try
			{
				groups = LdapUtil.loadLdapGroups(ldapserver.getDirContext(),ldapserver.getGroupFilter(),ldapserver.getGroupContext());
			}
			catch (Exception e)
			{
			 	// On failure groups stays null, so callers get null just as for an ignored server.
			 	Log.log(e);
			}
		}
			
		/**
		 * Make sure we set the the LDAP repository in the group object.
		 */
		if (groups != null)
		{
			// Each entry must carry its server, because getUserGroupsRelationships reads the
			// member attribute name from it.
			for (int i=0; i<groups.length; i++)
				groups[i].setLdapServer(ldapserver);

			return groups;
		}
		else
		{
			return groups;
		}
    }

	/**
	 * A utility function to parse the ldap group import order.
	 */
	public static String[] getImportOrderAsArray(String order, String demiliter)
	{
	    /**
	     * Wrap a try catch because the import order string could be null if it was not
	     * configured.
	     */
	    try
	    {
	        /**
	         * Now parser the ldap server import order..
	         */
	        StringTokenizer st = new StringTokenizer (order, demiliter);
			
			/**
			 * Now iterator through all the keys, and create a string array!
			 */
	        ArrayList list = new ArrayList();
	        while (st.hasMoreTokens())
	        {
	            String ldapServerNumber = st.nextToken();
	            // Tokens that are blank after trimming are dropped, so "1, ,2" gives {"1","2"}.
	            if (ldapServerNumber == null || ldapServerNumber.trim().length() == 0)
	                continue;
	            
	            list.add(ldapServerNumber.trim());
	        }
	        
	        String[] serverNumbers = new String[list.size()];
			list.toArray(serverNumbers);
			return serverNumbers;
	    }
	    catch (NullPointerException npe)
	    {
	        // A null order string makes StringTokenizer throw, which is turned into a null result
	        // here.
	        return null;
	    }
	}	

	/**
	 * A simple public function that will convert an array of DNs to an array of groups keys
	 * for us in the profile population.
	 */
	public static Long[] getGroupKeys(String[] groupdns)
	{
		/**
		 * Check to see if this is a valid array
		 */
		if (groupdns == null || groupdns.length == 0) 
			return null;
			
		/**
		 * Load all the LDAP servers names
		 */
        String[] groupimportorder = LdapImporter.getImportOrderAsArray(Ldap.getInstance().get("import.order"),",");
		// If getImportOrderAsArray returned null this line throws, so the import order setting
		// must be present.
		LdapServer[] servers = new LdapServer[groupimportorder.length];
		
		for (int i=0; i<groupimportorder.length; i++ )
		{
			int ldapServerKey = -1;
            try
			{
				// A token that is not a number is logged and the server is built with key -1.
				ldapServerKey = Integer.parseInt(groupimportorder[i]);
            }
            catch (Exception e)
			{
				Log.log(e);
			}
			
			servers[i] = new LdapServer(ldapServerKey);
		}
				
		/**
		 * Go through each group and add to our arraylist
		 */
		List list = new LinkedList();
		for (int i=0; i<groupdns.length; i++)
		{
			/**
			 * Grab the group key from the ldap servers
			 */
			long groupKey = getGroupKey(servers,groupdns[i]);
			// Group DNs that match no portal group are dropped, so the result can be shorter than
			// the input.
			if (groupKey != -1)
			{
				list.add(new Long(groupKey));
			}
		}
		
		/**
		 * Convert the ArrayList into a array
		 */
		Long[] keys = new Long[list.size()];
		list.toArray(keys);
		return (keys);
					
	}

	/**
	 * A simple public function that will convert an array of DNs to an array of groups keys
	 * for use in the profile population.  This function will lookup keys from the temporary
	 * hashlist that would have preloaded a list of group names to keys
	 */
	public static Long[] getGroupKeysImport(String[] groupdns, HashMap importedGroupDnEntries)
	{
		/**
		 * Check to see if this is a valid array
		 */
		if (groupdns == null || groupdns.length == 0) 
			return null;
	
		/**
		 * Go through each group and add to our arraylist
		 */
		List list = new LinkedList();
		for (int i=0; i<groupdns.length; i++)
		{
			/**
			 * Grab the group key from the preloaded entries
			 */
			Long groupKey = (Long)importedGroupDnEntries.get(groupdns[i]);
			// Both a missing DN and a stored -1 mean no portal group and are skipped.
			if (groupKey != null && groupKey.longValue() != -1)
			{
				list.add(groupKey);
			}
		}
		
		/**
		 * Convert the ArrayList into a array
		 */
		Long[] keys = new Long[list.size()];
		list.toArray(keys);
		return (keys);
					
	}
	
	
	/**
	 * This function tries and resolves the given group dn to a key by loading the entry
	 * from each ldap server and looking up its group name in the portal db.  If the key
	 * is -1, then it means that no matching group was found.
	 */
	private static long getGroupKey(LdapServer[] servers, String groupdn)
	{
		/**
		 * Check to see if this is a valid array
		 */
		if (servers == null || servers.length == 0 || groupdn == null || groupdn.trim().length() == 0 ) 
			return -1;
	
		/**
		 * The default group key, this value indicates no group mapping found
		 */
		long groupKey = -1;
		
		/**
		 * Go through list of servers, looking for a group that matches the name
		 */
		for (int i = 0; i < servers.length; i++) 
		{
			// An error on one server is logged and the next server is tried, so one unreachable
			// directory does not stop the lookup.
			try
			{
				/**
				 * On this directory, load the entry using the group dn.
				 */
				LdapEntry entry = new LdapEntry(servers[i].getDirContext(), groupdn);
                if (entry != null)
                {
					/**
					 * Pull the group name from the entry.
					 */
            		String groupName = entry.getValue(servers[i].getGroupAttributeName());
            		if (groupName != null)
            		{
            			groupKey = GroupDbAdapter.getGroupKey(groupName.trim());
            			// The first server whose group name maps to a portal key wins; later
            			// servers are not asked.
            			if (groupKey != -1)
            				return groupKey;
            		}
            	}
				
        	}
        	catch (Exception e)
        	{
				Log.log(e);
        		continue;
        	}				                   
		}
		
		/**
		 * return the ObjectKey
		 */
		return groupKey;   
					
	}

	/**
	 * Recursive function that will populate the specified entries into the grouplist.
	 */
	private static void populate(LdapServer ldapserver, String groupName, LinkedList groupList, String[] pathSofar)
	{
		/**
		 * Load the group entry for the group name
		 */
		LdapEntry loaded = null;
		try
		{
			LdapEntry[] groups = LdapUtil.loadLdapGroups(ldapserver.getDirContext(), ldapserver.getGroupContext(), ldapserver.getGroupFilter(), ldapserver.getGroupAttributeName(), groupName);
			// An empty result throws here, which the catch handles like an unresolved name by
			// returning without adding anything.
			loaded = groups[0];
			groupList.add(loaded);
			
		}
		catch (Exception e)
		{
			/**
			 * Probably means its a user or the name didn't resolve to a LdapEntry, or a problem.
			 */
			Log.log(e);
			return;
		}
		
		/**
		 * Load the members of the group.
		 */
			String[] members = null;
		try
		{
			members = loaded.getMembers(ldapserver.getGroupMemberName());
		}
		catch(Exception e)
		{
			Log.log(e);
		}

		/**************************************************************************************************************************************
		 * Make sure that this is a new group.
		 *
		 * Check to see if we are already processing this group.
		 **************************************************************************************************************************************/
		if (pathSofar != null)
		{
			// pathSofar holds the names of the groups above this one; meeting a name again,
			// ignoring case, means a cycle and ends this branch. The group itself was already
			// added above.
			for (int k=0;k<pathSofar.length; k++)
			{
				if (pathSofar[k] != null && pathSofar[k].equalsIgnoreCase(groupName))
				{
					return;
				}		
			}
		}
		
		/**
		 * If there is no main groupname and no members, return right away.
		 */
		if (groupName == null || members == null || members.length <= 0)
		{
			return;
		}
		
		for (int i=0; i<members.length; i++)
		{
			/**
			 * Setup the variables.
			 */
			boolean true_user = false;
			boolean true_member = false;
			
			try
			{
				/**
				 * For each of the member, lookup in the ldap server, make sure they do exists.
				 */
				LdapEntry entry = new LdapEntry(ldapserver.getDirContext(), members[i]);
				
				/**
				 * Ensure this is a group entry, if so, add to list, and do the same thing for this guy.
				 */
				true_member = entry.isGroupEntry(ldapserver.getGroupIdentifierName(),ldapserver.getGroupIdentifierValue());
				if (true_member)
				{	
					/**
					 * Add the group entry to our list
					 */
					groupList.add(entry);
					
					/**
					 * This is a group, we must traverse down the tree, recursive
					 */
					String[] newPath = buildNewPath(pathSofar,groupName);
					// The nested group is recursed by its name attribute, and populate adds it
					// again, so a nested group shows up twice in groupList.
					LdapImporter.populate(ldapserver,entry.getValue(ldapserver.getGroupAttributeName()),groupList,newPath);
				}
			}
			catch (Exception e)
			{
				Log.log(e);
			}
		}
	}
	
	/**
	 * A quick utilty function to build a unique path with the specified group name.
	 */
	private static String[] buildNewPath(String[] pathSofar, String groupName)
	{
		String[] newPath = null;
		
		if (pathSofar != null)
		{
			// A fresh array is built each time so that sibling branches never share or change one
			// another's path.
			newPath = new String[pathSofar.length + 1];
			for (int j=0; j<pathSofar.length; j++)
				newPath[j] = pathSofar[j];
				
			newPath[newPath.length-1] = groupName;
		}
		else
		{
			newPath = new String[] { groupName };
		}
		
		return (newPath);
	}
}
