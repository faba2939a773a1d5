package com.ca.portal.base.record;

import com.ca.portal.base.object.MutableObject;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.sort.NameComparable;

import java.io.Serializable;

/**
 * <p>
 * This record is used to relate disparate objects using any many-to-many
 * relationship as defined by the specified relationshipType.
 * </p>
 * <p>
 * The parent key refers to the "parent" of the relationship. In the document
 * folder relationship, this would be the folder object's key, for example.
 * </p>
 * <p>
 * The child key refers to the "child" of the relationship. In the document
 * folder relationship, this would be the document object's key, for example.
 * </p>
 * <p>
 * The sort order allows the objects to be in the correct order. For example, it
 * might be used in a specific document folder to make sure certain documents
 * appear in prescribed order. This field is optional.
 * </p>
 */
public class RelationshipRec implements Comparable, NameComparable,
    MutableObject, Serializable, Cloneable
{
  /**
   * Defines relationship between user records and group records.
   */
  public final static int TYPE_GROUP_USER = 0;

  /**
   * Defines relationship between folder records and documentfolder records.
   */
  public final static int TYPE_FOLDER_DOCUMENTFOLDER = 1;

  /**
   * Defines relationship between user or group records and publisher records.
   */
  public final static int TYPE_USERGROUP_PUBLISHER = 3;

  /**
   * Defines relationship between two group records.
   */
  public final static int TYPE_GROUP_GROUP = 10;

  /**
   * Defines user as having no role relationship
   */
  public final static int ROLE_NONE = 0;

  /**
   * Defines User as Group Administrator
   */
  public final static int ROLE_GROUP_ADMIN = 1;

  /**
   * Defines User as User Administrator 
   */
  public final static int ROLE_USER_ADMIN = 2;

  /**
   * Defines User as Group and User Administrator 
   */
  public final static int ROLE_GROUP_USER_ADMIN = 3;

  /**
   * Count of valid relationship role types.
   *
   */
  public final static int ROLE_COUNT = 4;

  /**
   * Returns the name of the Role for diagnostic use.
   *
   * @param roleType
   * @return String name of role
   */
  public static String getRoleName(int roleType)
  {
    // Unknown role codes give an empty string, not an exception.
    switch (roleType)
    {
      case ROLE_NONE :
        return "None";
      case ROLE_GROUP_ADMIN :
        return "Group Admin";
      case ROLE_USER_ADMIN :
        return "User Admin";
      case ROLE_GROUP_USER_ADMIN :
        return "Group/User Admin";
      default :
        return "";
    }
  }

  /**
   * Translated name method. Takes translator object to use.
   * @param translator Translator object to translate name
   * @param roleType 
   * @return String Translated Role name.
   */
  public static String getRoleName(Translator translator, int roleType)
  {
    // The translator is called only for a known role, so it may be null when roleType has no
    // match.
    switch (roleType)
    {
      case ROLE_NONE :
        return translator.translate("None");
      case ROLE_GROUP_ADMIN :
        return translator.translate("Group Admin");
      case ROLE_USER_ADMIN :
        return translator.translate("User Admin");
      case ROLE_GROUP_USER_ADMIN :
        return translator.translate("Group/User Admin");
      default :
        return "";
    }
  }

  /**
   * Both keys start unassigned; the relation is incomplete until both are set.
   */
  private long parentKey = ObjectRec.UNASSIGNED_KEY;
  private long childKey = ObjectRec.UNASSIGNED_KEY;
  private int sortOrder = 0;
  private int relationshipType = -1;
  private String name = "";
  private boolean changed;

  /**
   * True if record has been modified
   * @return boolean
   */
  public boolean isChanged()
  {
    return changed;
  }

  /**
   * Clear changed flag
   */
  public void clearChanged()
  {
    changed = false;
  }

  /**
   *  Validate object fields.
   * @return Returns null if successful, otherwise a string indicating the problem.
   */
  public String validate()
  {
    return null;
  }

  /*
   *  GETTER/SETTER METHODS FOLLOW.
   */

  public long getParentKey()
  {
    return this.parentKey;
  }

  /**
   * @param v
   */
  public void setParentKey(long v)
  {
    if (this.parentKey != v)
    {
      this.parentKey = v;
      this.changed = true;
    }
  }

  public long getChildKey()
  {
    return this.childKey;
  }

  /**
   * @param v
   */
  public void setChildKey(long v)
  {
    if (this.childKey != v)
    {
      this.childKey = v;
      this.changed = true;
    }
  }

  /**
   * Might want to unblock this later for documentfolder objects if we wind up
   * implementing that way by providing integrity checking code.
   * @return
   */
  public int getSortOrder()
  {
    return this.sortOrder;
  }

  /**
   * Might want to unblock this later for documentfolder objects if we wind up
   * implementing that way by providing integrity checking code.
   * @param v
   */
  public void setSortOrder(int v)
  {
    if (this.sortOrder != v)
    {
      this.sortOrder = v;
      this.changed = true;
    }
  }

  /**
   * @return
   */
  public int getRelationshipType()
  {
    return this.relationshipType;
  }

  public void setRelationshipType(int v)
  {
    if (this.relationshipType != v)
    {
      this.relationshipType = v;
      this.changed = true;
    }
  }

  /*
   *  These are present only for the relationship fetch modes.
   */
  public String getName()
  {
    return this.name;
  }

  /**
   *  These are present only for the relationship fetch modes.
   */
  public void setName(String v)
  {
    // Unlike the other setters this does not set the changed flag, because the name is not part of
    // the stored relation; null is also accepted.
    this.name = v;
  }

  public String getObjectName()
  {
    return name;
  }

  public long getObjectKey()
  {
    // A relationship has no single key of its own, so this always returns the sentinel.
    return ObjectRec.UNASSIGNED_KEY;
  }

  /**
   * @see java.lang.Object#equals
   */
  public boolean equals(Object obj)
  {
    // Equality looks only at child key and relationship type, so two records with different
    // parents are equal. Any hashCode override must follow the same rule.
    if ((obj instanceof RelationshipRec) && obj != null)
    {
      RelationshipRec test = (RelationshipRec) obj;
      if (test.getChildKey() == getChildKey()
          && test.getRelationshipType() == getRelationshipType())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @see java.lang.Object#hashCode
   */
  public int hashCode()
  {
    long key = getChildKey();
    return 31 * (int) (key ^ (key >>> 32)) + getRelationshipType();
  }

  /**
   * @see Comparable#compareTo
   */
  public int compareTo(Object obj)
  {
    // Orders by name, which is not the same rule as equals; a name that is still null throws
    // NullPointerException here.
    if ((obj instanceof RelationshipRec) && obj != null)
    {
      RelationshipRec test = (RelationshipRec) obj;
      return this.getObjectName().compareTo(test.getObjectName());
    }
    // Anything that is not a RelationshipRec sorts after this record.
    return -1;
  }

  /**
   * @see Object#toString
   */
  public String toString()
  {
    return "RelationshipRec[" //
        + "relationshipType=" + getRelationshipType() + "," //
        + "objectName=" + getObjectName() + "," //
        + "parentKey=" + getParentKey() + "," //
        + "childKey=" + getChildKey() + "," //
        + "sortOrder=" + getSortOrder() //
        + "]";
  }

  /**
   * Clones the object. Doesn't need set methods or changed flag, because is 
   * just a direct copy of fields and character of object doesn't change.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
  /**
  *
  * <p>Returns the comprable name used in sorting routine.</p>
   * @return String comparable name
 */
  public String getComparableName()
  {
    String name = getObjectName();
    if (name != null)
    {
      name = name.toLowerCase();
    }
    return name;
  }
}
