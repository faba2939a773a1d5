/*
 * Static helpers that read and write portal groups. Each public method borrows a
 * PreparedConnection from the shared pool, delegates row work to the object, group, relationship
 * and document record adapters, and checks the connection back in inside a finally block. Saves
 * and deletes run inside a connection transaction and also update the shared in-memory
 * GlobalData.groupTree, which getGroups and getGroupForAdmin read instead of the database.
 * Deleting a group first moves its documents to the default group key -1 and then publishes a
 * group-deleted event, both locally and for remote nodes.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.struct.HierarchyNode;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GroupDbAdapter {

   /**
    * Gates the extra per-user logging in getGroups; while false those log lines are skipped.
    */
   private static boolean DEBUG = false;

   /**
    * Private constructor, so the class is used only through its static methods.
    */
   private GroupDbAdapter() {}
   
   /**
    * Looks the name up as an object of the group type and returns -1 when no row matches; if
    * several rows match, the loop keeps overwriting and the last row's key wins.
    */
   public static long getGroupKey(String groupname) throws PortalException {
      ResultSet rs = null;
      long groupKey = -1L;
      PreparedConnection conn = null;
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      try {
         conn = pool.borrowPreparedConnection();
         PreparedStatement ps = conn.getPreparedStatement("OBJECT_FIND_OBJECTKEY");
         ps.setString(1, LocalizationUtility.getASCIIString(groupname));
         ps.setInt(2, ObjectRec.TYPE_GROUP);
         rs = ps.executeQuery();
         while (rs.next()){
           groupKey = JdbcUtility.getLong(rs,1);
         }
      } catch (SQLException e) {
         // Only SQLExceptions add to the pool's error count before being wrapped; other exceptions
         // pass through unwrapped.
         PreparedConnectionPool.incrementDatabaseErrorCount();
         throw new PortalException(e.getMessage());
      } finally {
         DbAdapterUtility.closeResultSet(rs);
         pool.checkIn(conn);
      }      
      return groupKey;
   }
   
   public static Group getNewDefaultedGroup() throws PortalException {
       Group group = new Group();
       // 0777 is an octal literal (decimal 511), so all nine permission bits are set on a new
       // group.
       group.getObjectRec().setPermissions(0777);
       return group;
   }

   /**
    * An unknown name gives key -1 from getGroupKey, and the result then depends on what load finds
    * for that key.
    */
   public static Group getGroup(String groupName) throws PortalException {
      return getGroup(getGroupKey(groupName));
   }

   /**
    * Load Group from DB
    * 
    * @param objectKey
    * @return Group 
    * @throws PortalException
    */
   public static Group getGroup(long objectKey) throws PortalException {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      try {
         conn = pool.borrowPreparedConnection();
         Group group = new Group();
         group.setObjectKey(objectKey);
         // Returns null rather than throwing when either the object record or the group record is
         // missing.
         return load(conn, group) ? group : null;
       } catch (Exception e) {
         throw new PortalException(e);
       } finally {
          pool.checkIn(conn);
       }
   }

   public static void setGroup(Group group) throws PortalException {
      setGroup(group, true);
   }

   /**
    * Save Group in DB
    * 
    * @param group
    * @param loadGroupTree
    * @throws PortalException
    */
   public static void setGroup(Group group, boolean loadGroupTree) throws PortalException {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      // A key of -1 marks a group not yet stored; it must be read before save, which assigns the
      // key.
      boolean isNew = (group.getObjectKey() == -1L) ? true : false;
      
      try {
         conn = pool.borrowPreparedConnection();
         conn.startTransaction();
         save(conn,group);
         conn.commitTransaction();
         // A new group is linked under GROUP_ROOT_KEY only after the commit, through a save call
         // that is not given conn.
         if(isNew) {
             RelationshipRec relRec = new RelationshipRec();
             relRec.setParentKey(ObjectRec.GROUP_ROOT_KEY);
             relRec.setChildKey(group.getObjectKey());
             relRec.setSortOrder(0);
             relRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
             RelationshipRecDbAdapter.save(relRec);
         }
      } catch (Exception e) {
    	  Log.log(e);
         // With a connection in hand, the error goes to rollbackTransaction instead of being
         // rethrown here; only a failure to borrow a connection is wrapped and thrown directly.
         if (conn != null) {
            conn.rollbackTransaction(e);
         } else {
            throw new PortalException(e);
         }
      } finally {
         pool.checkIn(conn);
      }
      // The tree refresh runs outside the try, after the connection has been checked in.
      if (loadGroupTree) {
         ProxyCommand.updateGroupTree();
      }
   }

   /**
    * Save Group in DB
    * 
    * @param group
    * @param parentKey
    * @throws PortalException
    */
   public static void setGroup(Group group, long parentKey) throws PortalException {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      boolean isNew = (group.getObjectKey() == -1L) ? true : false;
      
      try {
         conn = pool.borrowPreparedConnection();
         conn.startTransaction();
         save(conn,group);
         conn.commitTransaction();
         // For an existing group, the link in which it is the child is removed first, so the link
         // saved below replaces it rather than adding a second parent.
         if(!isNew) {
            RelationshipRecDbAdapter.deleteChildRel( conn, group.getObjectKey(), RelationshipRec.TYPE_GROUP_GROUP );
         }
         RelationshipRec relRec = new RelationshipRec();
         // A parentKey of -1 means the root: setGroup(g, -1L) links g under GROUP_ROOT_KEY.
         if(parentKey!=-1L) {
            relRec.setParentKey(parentKey);
         } else {
            relRec.setParentKey(ObjectRec.GROUP_ROOT_KEY);
         }
         relRec.setChildKey(group.getObjectKey());
         relRec.setSortOrder(0);
         relRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
         RelationshipRecDbAdapter.save(relRec);
      } catch (Exception e) {
    	  Log.log(e);
         if (conn != null) {
            conn.rollbackTransaction(e);
         } else {
            throw new PortalException(e);
         }
      } finally {
         pool.checkIn(conn);
      }
   }

   /**
    * Unlike setGroup, this runs without a transaction and leaves the in-memory group tree
    * unchanged.
    */
   public static void updateParentKey(long childKey, long parentKey) throws PortalException {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      try {
         conn = pool.borrowPreparedConnection();
         RelationshipRecDbAdapter.deleteChildRel( conn, childKey, RelationshipRec.TYPE_GROUP_GROUP );
         RelationshipRec relRec = new RelationshipRec();
         relRec.setParentKey(parentKey);
         relRec.setChildKey(childKey);
         relRec.setSortOrder(0);
         relRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
         RelationshipRecDbAdapter.save(relRec);
      } catch (Exception e) {
         throw new PortalException( e );
      } finally {
         pool.checkIn(conn); 
      }
   }

   /**
    * Load Group from DB
    * 
    * @param conn
    * @param group
    * @return load result
    * @throws SQLException
    * @throws PortalException
    */
   private static boolean load(PreparedConnection conn, Group group) throws SQLException, PortalException {
      // Both the object and the group records must load; the child group list is read afterwards,
      // and clearChanged stops the freshly loaded group from counting as modified.
      if (!ObjectRecDbAdapter.load(conn, group.getObjectRec())) {
         return false;
      }
      if (!GroupRecDbAdapter.load(conn, group.getGroupRec())) {
         return false;
      }
      group.setGroups(RelationshipRecDbAdapter.loadManyChildren(conn, group.getObjectKey(), RelationshipRec.TYPE_GROUP_GROUP));
      group.clearChanged();
      return true;
   }

   /**
    * Save Group in DB
    * 
    * @param conn
    * @param group
    * @throws PortalException
    * @throws SQLException
    */
   private static void save(PreparedConnection conn, Group group) throws SQLException, PortalException {
      // The object record is saved first, and its key and name are copied onto the group so the
      // group record and relationship rows below use the stored key.
      ObjectRecDbAdapter.save(conn, group.getObjectRec());
      group.setObjectKey(group.getObjectRec().getObjectKey());
      group.setObjectName(group.getObjectRec().getObjectName());
      GroupRecDbAdapter.save(conn, group.getGroupRec());
      int sortOrder = 0;
      ArrayList groupObList = null;

      // Child links are rewritten only when the list changed: old links are deleted, the current
      // list is saved, and each child is moved under this group in the tree. Otherwise groupObList
      // stays null.
      if(group.isGroupsChanged()) { 
         RelationshipRecDbAdapter.deleteChildRel( conn, group.getGroups(), RelationshipRec.TYPE_GROUP_GROUP );
         RelationshipRecDbAdapter.saveManyChildren( conn, group.getObjectKey(), RelationshipRec.TYPE_GROUP_GROUP, group.getGroups());
         RelationshipRec relRec;
         groupObList = new ArrayList();
         for (Iterator i = group.getGroups().iterator(); i.hasNext();) {
            relRec = (RelationshipRec) i.next();
            GlobalData.groupTree.moveNode( relRec.getChildKey(), group.getObjectKey() );
            groupObList.add(new Long(relRec.getChildKey()));
         }
      } 
      
      if ( GlobalData.groupTree!=null ) {
         // The tree node is renamed and handed either the list of child keys or null when the
         // children did not change.
         GlobalData.groupTree.updateNode( group.getObjectKey(), group.getObjectName(), groupObList );
      }
      
      group.clearChanged();
   }

   /**
    * The admin and template groups are the only keys treated as protected, and the delete path
    * refuses them.
    */
   private static boolean isProtectedGroup(long objectKey) throws PortalException {
      if(objectKey == ObjectRec.ADMIN_GROUP_KEY || objectKey == ObjectRec.TEMPLATE_GROUP_KEY) {
         return true;
      } else {
         return false;
      }
   }
   private static void delete(long objectKey, boolean updateGroupTree) throws PortalException {
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      if( isProtectedGroup( objectKey ) ) {
         // A protected key is rejected before any connection is borrowed, with an exception that
         // has no message.
         throw new PortalException();
      }
      
      try {
         conn = pool.borrowPreparedConnection();
         conn.startTransaction();
         delete(conn, objectKey);
         conn.commitTransaction();
      } catch (Exception e) {
         if (conn != null) {
            conn.rollbackTransaction(e);
         } else {
            throw new PortalException(e);
         }
      } finally {
         pool.checkIn(conn);
      }
      if (updateGroupTree) {
         ProxyCommand.updateGroupTree();
      }
   }
   
   /**
    * Order: remove the group's own rows, reassign documents it owned, drop every group-user and
    * group-group link it appears in, remove its tree node, then publish the event.
    */
   private static void delete(PreparedConnection conn, long objectKey) throws SQLException, PortalException {
      ObjectRecDbAdapter.delete(conn, objectKey);
      GroupRecDbAdapter.delete(conn, objectKey);
      DocumentRecDbAdapter.delete(conn, objectKey);
      // Document keys come back as strings and are parsed as base-10 longs below.
      String[] relatedDocKeys = DocumentGroupsRecDbAdapter.getDocKeysHavingGroupOwner(conn, objectKey);
      // Documents left without a group are assigned to the single key -1.
      long[] defaultGroups = { -1L };
      long dockey;
      OneToMany groupassignments;
      int groupslen = 0;
      long[] groups;
      // if a document is assigned to at most one group,
      // then restrict its permissions
      // and assign it to the default group key
      if ( relatedDocKeys != null && relatedDocKeys.length > 0 ) {
         int dockeyslen = relatedDocKeys.length;
         // One OneToMany and one ObjectRec are reused for every document, with their keys reset on
         // each pass.
         groupassignments = new OneToMany();
         ObjectRec obj = new ObjectRec();
         for (int i= 0; i< dockeyslen; i++) {
            // Reset for each document, because groups can be null and then the length would be
            // left over from the previous document.
            groupslen = 0;
            dockey = Long.parseLong(relatedDocKeys[i], 10);
            groupassignments.setObjectKey(dockey);
            DocumentGroupsRecDbAdapter.load(conn, groupassignments);
            groups = groupassignments.getRelationshipKeys();
            if (groups != null) {
               groupslen = groups.length;
            }
            // Only documents with zero or one group assignment are changed; documents shared with
            // other groups keep their assignments.
            if (groups == null || groupslen == 1 || groupslen == 0) {
               obj.setObjectKey(dockey);
               if (ObjectRecDbAdapter.load(conn, obj)) {
                  int perms = obj.getPermissions();
                  // 0755, 0700 and 0777 are kept as they are; 0775 becomes 0755; any other value,
                  // for example 0770, becomes 0700. The record is saved only when the value
                  // changed.
                  if (perms == 0755 || perms == 0700 || perms == 0777)
                     ;
                  else {
                     if (perms == 0775)
                        perms = 0755;
                     else
                        perms = 0700;
                     obj.setPermissions(perms);
                     ObjectRecDbAdapter.save(conn, obj);
                  }
               }
               groupassignments.setRelationshipKeys(defaultGroups);
               DocumentGroupsRecDbAdapter.save(conn, groupassignments);
            }
         }
      }
      DocumentGroupsRecDbAdapter.deleteGroupOwner(conn, objectKey);
      RelationshipRecDbAdapter.deleteParentRel(conn, objectKey, RelationshipRec.TYPE_GROUP_USER);
      RelationshipRecDbAdapter.deleteParentRel(conn, objectKey, RelationshipRec.TYPE_GROUP_GROUP);
      RelationshipRecDbAdapter.deleteChildRel(conn, objectKey, RelationshipRec.TYPE_GROUP_GROUP);
      GlobalData.groupTree.removeNode(objectKey);
      // The event carries the related document keys, which may be null, and is both handled
      // locally and sent for remote delivery.
      PortalEvent ev = new PortalEvent(PortalEvent.TYPE_GROUP_DELETED, relatedDocKeys);
      EventBroker.getInstance().handleEvent(ev);
      MessageService.getMessageService().sendMessageForRemote(ev);
   }

   /**
    * Public entry point: the protection check, the transaction and the optional tree refresh
    * happen in the private key-based overload.
    */
   public static void delete(Group group, boolean updateGroupTree) throws PortalException {
      delete(group.getObjectKey(), updateGroupTree);
   }
   
   /**
    * List all members in DB
    * 
    * @param group
    * @return members list
    * @throws PortalException
    */
   public static List getMembers(Group group) throws PortalException {
      // Uses the overload without a connection, then drops every record whose parent key is
      // GROUP_ROOT_KEY and keeps the rest in their original order.
      List allGrps = RelationshipRecDbAdapter.loadManyChildren(group.getObjectKey(), RelationshipRec.TYPE_GROUP_GROUP);

      List displayGrps = new LinkedList();
      Iterator i = allGrps.iterator();
      while(i.hasNext()) {
         RelationshipRec relRec = (RelationshipRec)i.next();
         if(relRec.getParentKey() != ObjectRec.GROUP_ROOT_KEY) {
            displayGrps.add(relRec);
         }
      }
      return displayGrps;
   }
   
   /**
    * Get MyGroups from DB
    * 
    * @param objectKey
    * @return members list
    * @throws PortalException
    */
   public static List getMyMembers(long objectKey) throws PortalException {
      List userList = null;
      PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
      PreparedConnection conn = null;
      try {
      	conn = pool.borrowPreparedConnection();
      	// Returns the group-to-user relationship records stored under the given key.
      	userList = RelationshipRecDbAdapter.loadManyChildren(conn,objectKey, RelationshipRec.TYPE_GROUP_USER );
       	return userList;
      } catch (Exception e) {
          throw new PortalException(e);
      } finally {
      	pool.checkIn(conn);
      }
   }

	/**
	 * Load Groups array for User from DB
	 * 
	 * @param user
	 * @return groups for user
	 * @throws PortalException
	 */
	public static Group[] getGroups(User user) throws PortalException {
		Group[] groups;
		RelationshipRec relArray[];
		long groupKey;
		try {
			// Admin users get every group in the in-memory tree rather than their own assignments.
			if (user.isAdmin() /* admin user */) {
				groups = getGroupForAdmin();
				return groups;
			} // end if admin
			relArray = user.getGroupsAsArray();
			if (DEBUG)
				Log.log("User " + user.getObjectName() + " has " + relArray.length + " groups.");

			groups = new Group[relArray.length];
			for (int i = 0; i < relArray.length; i++) {
				groups[i] = new Group();
				// In a user's group relationship the group is the parent, so the parent key is the
				// group key.
				groupKey = relArray[i].getParentKey();
				groups[i].setObjectKey(groupKey);
				// The name comes from the in-memory tree and is null when the key is not found
				// there.
				groups[i].setObjectName(findGroupName(groupKey));
				if (DEBUG)
					Log.log("User " + user.getObjectName() + " has group " + findGroupName(groupKey) + "(" + groupKey + ")");
			} // end for
			return groups;
		} catch (NullPointerException e) {
			return null;
		}
	}
   
   private static String findGroupName(long groupKey) {
      try {
	      LinkedList treeList = GlobalData.groupTree.getTreeList();
	      // The first tree entry is removed before searching, so it can never match.
	      treeList.removeFirst();
	      Iterator i = treeList.iterator();
	      HierarchyNode hn;
	      while (i.hasNext()) {
	         hn = (HierarchyNode)i.next();
	         if (hn.getObjectKey() == groupKey) {
	            return hn.getName();
	         } // end if found the one
	      } // end while
      }
      catch (NullPointerException e) {}
	   // Reached when no node has the key or the tree is null.
	   return null;
   }
   
   /**
    * Builds one Group per tree node after the first, carrying only the key and name; returns null
    * if the tree is null.
    */
   private static Group[] getGroupForAdmin() {
      try {
      	ArrayList list = new ArrayList();
      	LinkedList treeList = GlobalData.groupTree.getTreeList();
      	treeList.removeFirst();
      	Iterator i = treeList.iterator();
      	HierarchyNode hn;
      	while(i.hasNext()) {
      		hn = (HierarchyNode)i.next();
      		Group oneGroup = new Group();
      		oneGroup.setObjectName(hn.getName());
      		oneGroup.setObjectKey(hn.getObjectKey());
      		list.add(oneGroup);
      	} // end while
      			Group[] array = new Group[list.size()];
      			list.toArray(array);
      			return array;
      }
      catch (NullPointerException e) {}
      return null;
   }
 
    /**
     * Load all LDAP static groups id, name map from DB
     * 
     * @return Map  LDAP static groups id, name map
     * @throws PortalException
     */   
    public static Map getLdapGroupsIDNameMap() throws PortalException
    {
		Map items = new HashMap();
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
        	conn = pool.borrowPreparedConnection(true);
        	ps = conn.getPreparedStatement("LDAP_GROUP_SELECT_STATEMENT");
        	rs = ps.executeQuery();
        	while ( rs.next() )
        	{
				long key = JdbcUtility.getLong(rs,1);
				// Names are localized before storing, keys are boxed as Long, and a repeated key
				// keeps the later row's name.
				String name = LocalizationUtility.getLocalizedString(rs.getString(2));
				items.put(new Long(key), name);
        	}
        	return items;
		} catch (Exception e) {
			throw new PortalException(e);
		} finally {
			// The nested try makes sure the connection is checked in even when closing the result
			// set throws.
			try {
				DbAdapterUtility.closeResultSet(rs);
			} finally {
				pool.checkIn(conn);
			}
		}
    }
}
