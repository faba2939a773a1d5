package com.ca.portal.base.object;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.security.DefaultSecurityManager;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.sort.DateComparable;
import com.ca.portal.util.sort.NameComparable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a user.  This class stores information about a 
 * user, such as the user name, the users groups, and
 * whether they have administration privileges.
 */
public class User implements DateComparable, MutableObject, NameComparable, Serializable {

    // List of relationship records
    private List groups;

    // True if Guest user, Otherwise false (normal user).
    private boolean isGuest = false;
    
    // True if the group list changed.  Otherwise false.
    private boolean groupsChanged;

    // Object record for the user.
    private ObjectRec objectRec; 

    // Object record customised for the user. 
    private UserRec userRec;
    // This is the distiguished name in LDAP
    private String distinguishedName = null;

	/**
	 * Create a user object.  Sets <code>objectTypeKey</code>
	 * of <code>objectRec</code> to the user type (0).
	 */
	public User() {
        // Group changes are tracked with this flag plus each record's own change state. The flag
        // starts false, so a new user reports no group change until the list is edited.
        groupsChanged = false;
        objectRec = new ObjectRec();
		userRec = new UserRec();
        groups = new ArrayList();
		// A new user starts with object type key 0. Other object kinds use other type keys.
		objectRec.setObjectTypeKey( ObjectRec.TYPE_USER );
	}

    /**
     *  Determines if the group list has changed.  Returns <code>true</code>.
     *  if <code>groupsChanged</code> is <code>true<code> or if the group list
     *  has changed.
     *  @return True if group list has changed.  Otherwise false.
     */
    public boolean isGroupsChanged() {
        // Adding, removing or replacing list entries sets only this flag. Edits made inside an
        // existing record are found by the loop below.
        if( groupsChanged ) {
            return true;
        }
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            // Each element must be a MutableObject, or the cast throws ClassCastException. An
            // empty list falls through to false.
            if( ((MutableObject)i.next()).isChanged() ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Altes the state so that group list changes are no longer
     *  observed.  This method sets <code>groupsChanged</code> to
     *  <code>false</code>, and calls <code>clearChanged<code>
     *  on each <code>RelationshipRec</code> in the group list.
     */
    public void clearGroupsChanged() {
        // The flag and each record's own state are both cleared. Otherwise isGroupsChanged would
        // still report edits made inside a record.
        groupsChanged = false;
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            ((MutableObject)i.next() ).clearChanged();
        }
    }

    /**
     * Determines if any data in this <code>User</code>  object 
     * has changed.  Returns <code>true</code>.
     * if <code>isChanged</code> is <code>true<code> for any of the
     * component <code>ObjectRec</code>, <code>UserRec</code>,
     * or <code>RelationshipRec</code> objects. 
     * Otherwise false.
     *
     * @return True if data in User object has changed.  Otherwise false.
     */
    public boolean isChanged() {
        // The checks short-circuit in order. If the object record has changed, the user record and
        // the group list are not checked.
        return getObjectRec().isChanged() || 
            getUserRec().isChanged() ||
            isGroupsChanged();
    }

    /**
     * Resets the change flags on all fields.  Calls
     * <code>clearChanged</code> for the User object,
     * and each of its component objects.  This includes
     * <code>getObjectRec</code>, <code>getUserRec</code>,
     * and every <code>RelationshipRec</code> in 
     * <code>groups</code>.
     */
	public void clearChanged() {
		getObjectRec().clearChanged();
		getUserRec().clearChanged();
        clearGroupsChanged();
	}

    /**  
     * Returns the numeric identifier for this object.  Returns 
     * the <code>objectKey</code> for the object.
     * @return The identifier (key) for this object.
     */
	public long getObjectKey() {
		return objectRec.getObjectKey();
	}

    /**
     * Sets the identifier of this object.  Sets the <code>objectKey</code>
     * to <code>newObjectKey</code>.  Also  sets all <code>
     * childKey</code> values in the <code>RelationshipRec</code>
     * within <code>groups</code> to the same value.
     * @param newObjectKey Sets the value for <code>objectKey</code>. 
     */
	public void setObjectKey( long newObjectKey ) {
        // Keys are copied to both records and to every group link, so all of them name the same
        // user. Every relationship record in the list gets the new key as its child key.
        getObjectRec().setObjectKey( newObjectKey );
		getUserRec().setObjectKey( newObjectKey );
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            RelationshipRec relRec = (RelationshipRec)i.next();
            relRec.setChildKey( newObjectKey );
        }
    }

    /**
     * Makes a greeting.  The greeting takes the form of "Good <greeting>, 
     * <firstname>.  Here, <code>greeting</code> is a phrase such as 
     * "morning", "afternoon", or "evening".  <code>firstname</code>. is the 
     * user's first name; if none is specified, only the greeting is returned.
     * @param locale The locale to translate into, or null for the default.
     * @return String containing a Greeting.
     */
	public String greet( String locale ) {
		Translator translator = null;
		if( locale != null ) {
			// The locale string is parsed before lookup. A null locale always falls back to the
			// default translator.
			translator = TranslatorController.getInstance().getTranslatorForLocale(
					LocaleUtility.parseLocaleStr( locale ) );			
		} else {
			translator = TranslatorController.getInstance().getDefaultTranslator();
		}

		String greeting = null;
		// The time of day comes from the JVM default time zone. Hours 0-11 give morning, 12-17
		// afternoon, and 18-23 evening. For example, 17:59 reads as afternoon.
		int hour = new GregorianCalendar().get( GregorianCalendar.HOUR_OF_DAY );
		if( hour < 12 ) {
			greeting = translator.translate( "Good morning" );
		} else if( hour < 18 ) {
			greeting = translator.translate( "Good afternoon" );
		} else {
			greeting = translator.translate( "Good evening" );
		}
		String value = userRec.getFirstName();
		// A null or empty first name returns only the translated greeting, with no name and no
		// trailing period.
		if( value != null && value.length() > 0 ) {
			String[] args = { greeting, value };
			// The "GREETING" pattern combines the greeting and the name. With no translation,
			// "{0}, {1}." gives, for example, "Good morning, Ann."
			return translator.translate( "GREETING", "{0}, {1}.", args );
		}
		return greeting;
	}

    /**
     * Returns the username.  Returns the value of 
     * <code>objectName</code> for the user.
     * @return The username for the user.
     */
	public String getObjectName() {
		return objectRec.getObjectName();
	}

    /**
     * Sets the username.  Sets the value of 
     * <code>objectName</code> for the user to <code>objectName</code>
     * @param objectName Sets the name of the user. 
     */
	public void setObjectName( String objectName ) {
		getObjectRec().setObjectName( objectName );
	}

    /**
     * Returns the date for the creation of this object.  Returns the value of
     * <code>createDate</code> for the component <code>ObjectRec</code> object. 
     * @return The date the user was created.
     */
	public long getCreateDate() {
		return getObjectRec().getCreateDate();
	}

    /**
     * Returns the <code>ObjectRec</code> record for the user.
     * @return The <code>ObjectRec</code> for the user.
     */
	public ObjectRec getObjectRec() {
		return objectRec;
	}

    /**
     * Returns the <code>UserRec</code> record for the user.
     * @return The <code>UserRec</code> for the user.
     */
	public UserRec getUserRec() {
		return userRec;
	}

    /**
     * Returns the object type key.  Returns the value of
     * <code>objectTypeKey</code> for the <code>ObjectRec</code>.
     * @return The object type key.
     */
	public int getObjectType() {
		return objectRec.getObjectTypeKey();
	}

    /**
     * Validates the user object.  Determines if the data in 
     * the user object is valid.  Returns <code>null</code> if
     * the data is valid.  Otherwise, returns a message indicating
     * the problem. 
     * @return null if the object is valid.  Otherwise, Returns a 
     * <code>String</code> indicating the problem.
     */
	public String validate() {
		return validate(getObjectName());
	}

    /**
     *  Validates the user for the specified field.  Determined if the user
     *  is a member of the administration group.  If so, returns 
     *  <code>true</code>.  Otherwise, determines if the data in 
     *  the user object is valid for the field specified by <code>val</code>.  
     *  Returns <code>true<code> if <code>val</code> is valid. 
     *  Otherwise returns <code>false</code>.
     *  @param val The field to be validated.
     *  @return True if the object is valid for the field.   Otherwise, Returns 
     *  <code>false.</code>.
     */
    public boolean validate( int val ) {
       
        // Members of group 1, or of a group that has 1 as an ancestor, pass every check. Everyone
        // else must have all bits of val set in the validation code. For example, code 5 passes
        // val 4 but fails val 6.
        if(  !isMemberOf( ObjectRec.ADMIN_GROUP_KEY ) && 
             (objectRec.getValidationCode() & val) != val ) {
            return false;
        }    
        return true;
    }
    
    /**
     * Validates the user with the specified username.  Determines if the data 
     * in the user object is valid.  Returns <code>null</code> if the data 
     * is valid.  Otherwise, returns a message indicating the problem.
     * @param objectName The name of the user.
     * @return null if the object is valid.  Otherwise, returns a 
     * <code>String</code> indicating the problem.
     */
	public String validate( String objectName ) {
		String msg = null;
		// The object record is checked first. A user-record message is returned only when the
		// object record reports no problem.
		if(  ( msg = getObjectRec().validate( objectName ) ) == null &&
			 ( msg = getUserRec().validate( objectName ) ) == null ) {
			return null;
		} 
		return msg;
	}

    /**
     * Returns the list of branch groups to which the user belongs.
     * @return List of groups.
     */
	public List getGroups() {
		return groups;
	}

    /**
     * Determines if the user has permission to create a library.  Returns
     * true if the library bit (1) is set in the user's
     * <code>ValidationCode</code> bit mask.
     * @return True if the user has permission to create a library.
     */
	public boolean isLibraryGranted() {		
		// Only the low bit is tested. For example, a validation code of 3 grants library creation,
		// and 2 does not.
		return ( objectRec.getValidationCode() & ObjectRec.VAL_LIBRARY ) == ObjectRec.VAL_LIBRARY;
	}	

    /**
     * Coverts the group list to an array.
     * @return An <code>Array</code> of <code>RelationshipRec</code> objects
     * for each group in the user's group list.
     */
	public RelationshipRec[] getGroupsAsArray() {

		int length = groups.size();
		RelationshipRec[] recarray = new RelationshipRec[length];
		// Every element must be a RelationshipRec, or the cast below throws ClassCastException.
		Object[] groupArray = groups.toArray();
		
		for( int i = 0; i < length; i++) {
			recarray[i] = (RelationshipRec)groupArray[i];
		}

		return recarray;
	}

    /**
     * Return the relationship record which joins the user with the
     * parent group associated with the specified branch group object key.
     * @param parentKey The object key for the branch group.
     * @return The <code>RelationshipRec</code> which links the 
     * user with the branch group.  If not found, returns <code>null</code>.
     */
	public RelationshipRec getGroup( long parentKey ) {
		Iterator i = groups.iterator();
		while( i.hasNext() ) {
			RelationshipRec group = (RelationshipRec)i.next();
			if( group.getParentKey() == parentKey ) {
				return group;
			}
		}
		return null;
	}

    /**
     * Return the relationship record which joins the user with the
     * parent group associated with the specified branch group name.
     * @param groupName The name of the branch group.
     * @return The <code>RelationshipRec</code> which links the 
     * user with the branch group.  If not found, returns <code>null</code>.
     */
	public RelationshipRec getGroup( String groupName ) {

		Iterator i  = groups.iterator();
		while( i.hasNext() ) {
			RelationshipRec group = (RelationshipRec)i.next();
			// A record whose name is null throws NullPointerException here. A null groupName
			// matches nothing.
			if( group.getName().equals( groupName ) ) {
				return group;
			}
		}

		return null;
	}

    /**
     * Adds the specified <code>RelationshipRec</code> object to the
     * group list.  Iterates through the list to verify the 
     * <code>parentKey</code> is not already in the list.
     * If it is, reset the <code>SortOrder</code> to that value. If not,
     * adds the <code>RelationshipRec</code> object to the list.  In both
     * cases sets <code>groupsChanged</code> to <code>true</code>.
     * @param newGroup The join record for the user and the specified
     * branch group.
     */
	public void addGroup( RelationshipRec newGroup ) {
		Iterator i = groups.iterator();
		while( i.hasNext() ) {
			RelationshipRec group = ( RelationshipRec )i.next();
			// Parent keys stay unique in the list. A repeated parent key only copies the new sort
			// order onto the existing record. The passed record is then not added, so the caller's
			// reference is not the one stored.
			if( group.getParentKey() == newGroup.getParentKey() ) {
				group.setSortOrder( newGroup.getSortOrder() );
				groupsChanged = true;
				return;
			}
		}
		groupsChanged = true;
		groups.add( newGroup );
	}

    /**
     * Removes a branch group from the group list.  Removes the first
     * entry whose <code>parentKey</code> equals <code>objectKey</code>.
     * @param objectKey The object key for the branch group.
     */
	public void removeGroup( long objectKey ) {
		Iterator i = groups.iterator();
		while( i.hasNext() ) {
			RelationshipRec group = ( RelationshipRec )i.next();
			if( group.getParentKey() == objectKey  ) {
				// Only the first match is removed. The iterator's remove avoids
				// ConcurrentModificationException.
				i.remove();
				groupsChanged = true;
				return;
			}
		}
	}
	
    /**
     * Sets the <code>groups</code> property and sets the 
     * <code>groupsChanged</code> flag.
     * @param newGroups  A <code>List</code> containing 
     * <code>RelationshipRec</code> objects that link the user
     * with each of their groups.
     */
	public void setGroups( List newGroups ) {
		// The caller's list is stored as given, not copied. Later edits the caller makes to it are
		// seen here but do not set the flag.
		groups = newGroups;
		groupsChanged = true;
	}

    /**
     * Determines the membership of the user in the specified group.
     * Iterates through the <code>groups</code> list to search for
     * the group specified by the <code>aGroup</code> parameter.  If the
     * the group is found, returns <code>true<code>.  Also  iterates 
     * through the <code>groups</code> list and checks whether 
     * <code>aGroup</code> is an ancestor of the group. In this case, also
     * returns <code>true<code>.  If no match is found, returns <code>false</code>.
     * @param aGroup The object key for the branch group.
     * @return True if the user is a member of group <code>aGroup</code>, 
     * or a member of a descendant of <code>aGroup</code>. Otherwise, false
     */
    public boolean isMemberOf( long aGroup ) {
        
        // A direct match is checked first because it needs no tree lookup. The second pass then
        // asks the shared group tree whether any joined group lies below aGroup.
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            RelationshipRec group = (RelationshipRec)i.next();
            long groupKey = group.getParentKey();
            if( groupKey == aGroup ) {
                return true;
            }        
        }
        i = groups.iterator();
        while( i.hasNext() ) {
            RelationshipRec group = (RelationshipRec)i.next();
            long groupKey = group.getParentKey();
            if( GlobalData.groupTree.nodeHasAncestor( groupKey, aGroup ) ) {
                return true;
        }
    }
        
        return false;
    }
    
    /** 
     * Returns true if the user has a role corresponding to the 
     * specified role bitmask in the specified group or in an 
     * ancestor of that group.
     * @param groupKey The group key for the group.
     * @param role The role flag, checked against the 
     * <code>sortOrder</code> field of the relationship record.
     * @return True if the user has the specified role.  Otherwise
     * false.
     */
    public boolean hasRoleForGroup(long groupKey, int role ) {
        

        // -1 marks the top of the group hierarchy.
        while( groupKey != -1L ) {
        // The walk climbs from groupKey to the top of the hierarchy, checking the user's links at
        // each level. The role mask must be fully present in the sort order. For example,
        // sortOrder 6 satisfies role 2, but sortOrder 4 does not.
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            RelationshipRec group = (RelationshipRec)i.next();
            long parentKey = group.getParentKey();
                // Admin group trumps all.
                if( parentKey == ObjectRec.ADMIN_GROUP_KEY ) return true;
                if( (groupKey == parentKey) && ((group.getSortOrder() & role) == role) ) {
                return true;
            }
        }
            // If the parent chain never reaches -1, this loop never ends.
            groupKey = Group.getParentGroup( groupKey );
        }
        return false;
    }

    /** 
     * Returns true if the user has a role corresponding to the 
     * specified role bitmask in the specified group or in an 
     * ancestor of that group for any of the groups in the specified
     * group list.
     * @param otherGroups The list of groups to check.
     * @param role The role flag, checked against the 
     * <code>sortOrder</code> field of the relationship record.
     * @return True if the user has the specified role.  Otherwise
     * false.
     */
    public boolean hasRoleForGroups( List otherGroups, int role ) {

        Iterator i = otherGroups.iterator();
        while( i.hasNext() ) {
            RelationshipRec otherGroup = (RelationshipRec)i.next();
            // Each list entry supplies its parent key as the group to test.
            long otherGroupKey = otherGroup.getParentKey();
            if( hasRoleForGroup( otherGroupKey, role ) ) { 
                return true;
            }
        }
        return false;
    }

    /**
    * Determines if the user has administrative privileges.  
    * Returns <code>true<code> if <code>objectType</code> is 1,
    * and any of the user's groups have a role of 1, 2, or 3.
    * For other values of <code>objectType</code>, returns 
    * <code>false</code>.
    * @param objectType The object type of the groups to check. 
    * @return True if the user has an administrative role for the
    * type specified by <code>objectType</code>.
    */
	public boolean hasAdminRole( int objectType ) {
		switch (objectType) {
			case ObjectRec.TYPE_GROUP:
				Iterator i = groups.iterator();
				while( i.hasNext() ) {
					RelationshipRec group = (RelationshipRec)i.next();
					int roleValue = group.getSortOrder();
					// Only the exact values 1, 2 and 3 count. A combined value such as 7 does not.
					if( roleValue == 1 || 
							roleValue == 2 ||
							roleValue == 3 ) {
						return true;
					}
				}
				break;
			default:
		}
		return false;
	}

    /** 
     * Returns true if any of the user's groups has a non-zero role that
     * either contains all bits of the specified role bitmask or is
     * contained within it.
     * @param roleValue The role flag, checked against the 
     * <code>sortOrder</code> field of the relationship record.
     * @return True if the user has the specified role.  Otherwise
     * false.
     */
    public boolean hasRole( int roleValue ) {
    	int role = 0;
    	// A zero mask would match every role, so it is rejected up front. Links with role 0 are
    	// skipped for the same reason.
    	if( roleValue == 0 ) {
    		return false;
    	}
        Iterator i = groups.iterator();
        while( i.hasNext() ) {
            RelationshipRec group = (RelationshipRec)i.next();
            int sortOrder = group.getSortOrder();
            if( sortOrder == 0 ) {
            	continue;
        	}
            // The role matches if it holds every requested bit, or if every bit it has is among
            // the requested ones. For example, with mask 3, sortOrder 7 and sortOrder 1 both
            // match, but sortOrder 4 does not.
            if( ((role = sortOrder & roleValue) == roleValue) || (role == sortOrder) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the user has permission to read the specified
     * object.  Returns <code>false</code> if <code>d</code> is 
     * <code>null</code>.  Otherwise, returns the value from 
     * applying permission logic to the user and <code>d</code>.
     * @param d The object to test.
     * @return True if the permission logic run on the user and the object
     * returns true.  False if <code>d</code> is <code>null</code>. 
     * Otherwise returns false.
     */
    public boolean canRead( ObjectRec d ) {
		if( d == null ) {
			return false;
		}
		// The final argument 1 requests read access. canWrite passes 2.
		return DefaultSecurityManager.getInstance().isAuthorized(this, d, DefaultSecurityManager.READ );
	}

    public boolean canRead( Document doc ) {
		if( doc == null ) {
			return false;
		}
		return DefaultSecurityManager.getInstance().isAuthorized(this, doc, DefaultSecurityManager.READ );
	}
    
	/**
	 * Determines read permission for the object using the keys of the
	 * given groups.  Returns false if either argument is null.
     */
    public boolean canRead( ObjectRec d, OneToMany groups ) {
		if( d != null && groups != null ) {
			long[] groupkeys = groups.getRelationshipKeys();
		    // The check is made against the keys of the given relationships, not the user's own
		    // group list.
		    return DefaultSecurityManager.getInstance().isAuthorized(this, d, groupkeys, DefaultSecurityManager.READ );    	
		}
		return false;
	}
    
    /**
     * Determines if the user has permission to write to
     * the specified document.  Returns 
     * <code>false</code> if <code>doc<code> is 
     * <code>null</code>.
     * @param doc The document to test.
     * @return True if the user has the privilege to write the
     * document.  Otherwise, returns False.  
     */
    public boolean canWrite( Document doc ) {
		if( doc == null ) {
			return false;
		}
		return DefaultSecurityManager.getInstance().isAuthorized( this, doc, DefaultSecurityManager.WRITE );
	}
	
		
    /**
     * Sets the value of <code>workplaceReset</code>
     * of <code>UserRec</code> to <code>workplaceReset</code>.
     * @param workplaceReset Boolean to set the property.
     */
	public void setWorkplaceReset( boolean workplaceReset ) {	
		getUserRec().setWorkplaceReset( workplaceReset );
	}

    /**
     * Indicates if the workplace needs to be reset.  Returns the
     * value of <code>workplaceReset</code> for <code>UserRec</code>.
     * @return The value of the property <code>workplaceReset</code> for
     * this record.
     */
	public boolean needsWorkplaceReset() {			 
		return getUserRec().needsWorkplaceReset();	  
	}

    /**
     * Returns the name of the user in lower case.  Returns
     * the value of <code>ObjectName</code>.toLowerCase().
     * @return The user's name.
     */
    public String getComparableName() {
        String name = getObjectName();
        if( name != null ) {
            // Lowercasing uses the default locale. A null name stays null.
            name = name.toLowerCase();
        }
        return name;
    }

    /**
     * Returns the date for the creation of this object.  Returns the value of
     * <code>createDate</code> for the component <code>ObjectRec</code> object. 
     * @return The date the user was created.
     */
    public long getComparableDate() {
        return getCreateDate();
    }

	/**
	 * Sets the value of the property {@link #isGuest}
	 * @param isGuest True if Guest user, Otherwise false (normal user)
	 */
    public void setGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }

	/**
	* @return true/false True if this object's {@link #isGuest}
	 * property has been set. 
 	 */	
    public boolean isGuest() {
        return isGuest;
    }

    /**
     * is this user LDAP user or internal
     * @return true if the password marks the user as an LDAP user
     */
    public boolean isLdapUser() {
        boolean isLdap = false;
        if (objectRec != null) {
            String pwd = objectRec.getPassword();
            // The marker is a fixed prefix on the stored password, so the check is case-sensitive.
            if (pwd != null && pwd.startsWith("?LDAP")) {
                isLdap = true;
            }
        }
        return isLdap;
    }
    
	public boolean isAdmin() {
		// This means being in group 1 or in any group below it.
		return isMemberOf(ObjectRec.ADMIN_GROUP_KEY);
	}   
    
	public boolean isPasswordDisabled() {
		// Without an object record, the password counts as enabled.
		if ( objectRec != null ) {
			return objectRec.isPasswordDisabled();
		}
		
		return false;
	}
	
    public String getDistinguishedName() {return distinguishedName;}
    public void setDistinguishedName( String newdn ) {distinguishedName = newdn;}
    


}
