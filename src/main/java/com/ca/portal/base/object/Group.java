package com.ca.portal.base.object;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.record.GroupRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.struct.HierarchyNode;
import com.ca.portal.util.sort.DateComparable;
import com.ca.portal.util.sort.NameComparable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * view of a group on the server<br>
 * <br>
 * There is a Group on the server for local/external
 * storing and retrieval of the server-side of a Group.
 */
public class Group implements DateComparable, MutableObject, NameComparable, Serializable {

	private boolean groupsChanged;

	private ObjectRec objectRec;
	private GroupRec groupRec;

	private List groups;
	
	/**
	 * return a long value of Parent group for specified object key
	 */
	@SuppressWarnings("unchecked")
	public static long getParentGroup(long groupKey) {
		
		// -1 means the group is not in the tree, or that it has no parent there.
		HierarchyNode node = GlobalData.groupTree.getNode(groupKey);
		if(node == null)
			return -1;
			
		node = node.getParent();
		return (node != null) ? node.getObjectKey() : -1;
	}

	/**
	 * Return an array of String values (Group Keys) of the group and all its parents up to the root
	 */
	@SuppressWarnings("unchecked")
	public static String[] getAllGroups(long groupKey) {
		Vector v = new Vector();
		v.add(groupKey+"");
		// The list starts with the group itself and ends at the root, stored as strings. The group
		// must be in the tree, or getNode returns null and the call fails.
		while (GlobalData.groupTree.getNode(groupKey).getParent() != null) {
			
			groupKey = GlobalData.groupTree.getNode(groupKey).getParent().getObjectKey();
			v.add(groupKey+"");
		}
		String allGroups[]= new String[v.size()];
		v.toArray(allGroups);
		return allGroups;
	}

	/**
	 * sets the object record for this group
	 */
	public void setObjectRec(ObjectRec obRec) {
		objectRec=obRec;
	}
	
	/**
	 * constructs a <code>new</code> group
	 */
	@SuppressWarnings("unchecked")
	public Group() {
		objectRec = new ObjectRec();
		groupRec = new GroupRec();

		// The list holds RelationshipRec entries, one per child group. setObjectKey and the
		// lookups cast to that type.
		groups = new ArrayList();

		groupsChanged = false;

		// The object type key for a group is 1.
		objectRec.setObjectTypeKey(ObjectRec.TYPE_GROUP);
	}

	/**
	 * indicates whether or not any of the child groups have changed
	 */
	public boolean isGroupsChanged() {
		// The list also counts as changed when any child record in it reports a change, not only
		// when the list itself was edited.
		if (groupsChanged)
			return true;

		Iterator i = groups.iterator();
		while (i.hasNext()) {
			MutableObject mObject = (MutableObject) i.next();
			if (mObject.isChanged())
				return true;
		}

		return false;
	}

	/**
	 * clears the changed state of this group's child groups
	 */
	public void clearGroupsChanged() {
		groupsChanged = false;

		Iterator i = groups.iterator();
		while (i.hasNext()) {
			MutableObject mObject = (MutableObject) i.next();
			mObject.clearChanged();
		}
	}

	/**
	 * indicates whether or not this group has changed 
	 */
	public boolean isChanged() {
		return getObjectRec().isChanged() || getGroupRec().isChanged() || isGroupsChanged();
	}

	/**
	 * clears the changed state of this group
	 */
	public void clearChanged() {
		getObjectRec().clearChanged();
		getGroupRec().clearChanged();
		clearGroupsChanged();
	}

	/**
	 * returns the key for this group
	 */
	public long getObjectKey() {
		return objectRec.getObjectKey();
	}

	/**
	 * changes the object key for this group
	 */
	public void setObjectKey(long newObjectKey) {		

		getObjectRec().setObjectKey(newObjectKey);
		getGroupRec().setObjectKey(newObjectKey);
		
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			// Each child relation is re-pointed at this group as its parent.
			RelationshipRec relRec = (RelationshipRec) i.next();
			relRec.setParentKey(newObjectKey);
		}
	}

	/**
	 * returns the object name
	 * for this group
	 */
	public String getObjectName() {
		return objectRec.getObjectName();
	}

	/**
	 * sets the object name for this group
	 */
	public void setObjectName(String v) {
		getObjectRec().setObjectName(v);
	}

	/**
	 * returns the date at which the group was created
	 */
	public long getCreateDate() {
		return getObjectRec().getCreateDate();
	}

	/**
	 * returns the object record associated with this group
	 */
	public ObjectRec getObjectRec() {
		return objectRec;
	}

	/**
	 * returns the group record associated to this group
	 */
	public GroupRec getGroupRec() {
		return groupRec;
	}

	/**
	 * return the user template of this group
	 */
	public int getTemplateKey() {
		return groupRec.getTemplateKey();
	}

	/**
	 * returns the object type of this object
	 */
	public int getObjectType() {
		return objectRec.getObjectTypeKey();
	}

	/**
	 * checks if this properties are valid
	 * @return String error message or null for no error
	 */
	public String validate() {
		return validate(getObjectName());
	}

	/**
	 * checks if this properties are valid
	 * @param objectName the name of the object
	 * @return String error message or null for no error
	 */
	public String validate(String objectName) {
		String msg = null;

		if ((msg = getObjectRec().validate(objectName)) != null)
			return msg;
		if ((msg = getGroupRec().validate(objectName)) != null)
			return msg;

		return null;
	}

	/**
	 * returns the child groups of this group
	 */
	public List getGroups() {
		return groups;
	}
	
	public boolean hasChildGroup() {
		if (groups.size() > 0)
			return true;
		
		return false;
	}

	/**
	 * returns the kid group in the list
	 */
	public RelationshipRec getGroup(long childKey) {
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			RelationshipRec group = (RelationshipRec) i.next();
			if (group.getChildKey() == childKey)
				return group;
		}

		return null;
	}

	/**
	 * returns the kid group in the list
	 */
	public RelationshipRec getGroup(String name) {
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			RelationshipRec group = (RelationshipRec) i.next();
			// The name match calls equals on each child's name, so a child with a null name makes
			// this throw.
			if (group.getName().equals(name))
				return group;
		}
		
		return null;
	}

	/**
	 * adds a child group to this group
	 */
	public void addGroup(RelationshipRec newGroup) {
		groupsChanged = true;

		// A child that is already in the list is not added twice; only its sort order is updated.
		// The changed flag is set either way.
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			RelationshipRec group = (RelationshipRec) i.next();
			if (group.getChildKey() == newGroup.getChildKey()) {
				group.setSortOrder(newGroup.getSortOrder());
				return;
			}
		}
		groups.add(newGroup);
	}

	/**
	 * removes a child group from this group
	 */
	public void removeGroup(long objectKey) {
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			RelationshipRec group = (RelationshipRec) i.next();
			if (group.getChildKey() == objectKey) {
				i.remove();
				// The flag is set only when a matching child was found and removed.
				groupsChanged = true;
				return;
			}
		}
	}

	/**
	 * removes all child groups from this group
	 */
	public void removeGroups() {
		groups.clear();
		groupsChanged = true;
	}

	/**
	 * sets the list of child group for this group
	 */
	public void setGroups(List newGroups) {
		// The list is stored as given, not copied, so later changes made by the caller show up
		// here.
		groups = newGroups;
		groupsChanged = true;
	}

	/**
	 * sets the user template for this group
	 */
	public void setTemplateKey(int templateKey) {
		groupRec.setTemplateKey(templateKey);
	}

	/**
	 * returns the name of the group all in lowercase
	 */
	public String getComparableName() {
		String name = getObjectName();
		if (name != null) {
			name = name.toLowerCase();
		}
		return name;
	}

	/**
	 * returns the date this group was created
	 */
	public long getComparableDate() {
		return getCreateDate();
	}
	
	/**
	 * indicates if this group is an ldap group
	 */
	public boolean isLdapGroup(){
		try
		{				
			// A null password lands in the catch block and gives false.
			return objectRec.getPassword().startsWith("?LDAP");
		}
		catch (Exception e)
		{ }
		return false;
	}
}
