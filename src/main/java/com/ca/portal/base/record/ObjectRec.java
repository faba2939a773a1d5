package com.ca.portal.base.record;

import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.util.sort.NameComparable;

import java.io.Serializable;

/*
 * This is the base record that all other Portal recs extend. It
 * contains the basic information that is typically common to all
 * objects.  You should not directly instantiate this class.
 */
public class ObjectRec implements NameComparable, Serializable, Cloneable {
  /**
   * Sentinel for a record not yet stored; isNew treats any record still holding this key as new.
   */
  public static final long UNASSIGNED_KEY = -1; // primary key place holder

  /**
   * The fixed keys below are reserved rows; a stored record's key never needs to be one of them
   * unless it is that row.
   */
  public static final long GROUP_ROOT_KEY = 0; // synonym for group key
  public static final long ADMIN_GROUP_KEY = 1;
  public static final long ADMIN_USER_KEY = 2;
  public static final long TEMPLATE_GROUP_KEY = 3;
  public static final long ROOT_FOLDER_KEY = 4;
  public static final long ROOT_CHANNEL_KEY = 5;

  public static final long USERS_FOLDER_KEY = 6; // Users are stored here
  public static final long NEW_ADMIN_FOLDER_KEY = 7; // Start off admin
                                                     // folders here.

  // use in target list, etc.
  public static final int TYPE_UNASSIGNED = -1;
  public static final int TYPE_USER = 0;
  public static final int TYPE_GROUP = 1;
  public static final int TYPE_FOLDER = 2;
  public static final int TYPE_DOCUMENT = 3;
  public static final int TYPE_CHANNEL = 4;
  public static final int TYPE_MESSENGER = 5;
  public static final int TYPE_PUBLISHER = 6;
  public static final int TYPE_NEWSCOMPONENT = 7;
  /**
   * Value 8 is not used here, so type codes are not a dense range and must not be used as array
   * indexes.
   */
  public static final int TYPE_MESSAGE = 9;
  public static final int TYPE_TEMPLATE = 10;
  public static final int TYPE_DISCUSSION = 11; 
  public static final int TYPE_WORKPLACE = 12; // A collection of things

  /*
   * The following constants are used to specify object privileges.
   */
  public static final int OWNERREAD = 0x0100;
  public static final int OWNERWRITE = 0x0080;
  public static final int OWNEREXECUTE = 0x0040;
  public static final int GROUPREAD = 0x0020;
  public static final int GROUPWRITE = 0x0010;
  public static final int GROUPEXECUTE = 0x0008;
  public static final int ENTERPRISEREAD = 0x0004;
  public static final int ENTERPRISEWRITE = 0x0002;
  public static final int ENTERPRISEEXECUTE = 0x0001;

  /*
   * These represent pick list choices for setting object privs
   */
  public static final int PUBMODIFY = OWNERREAD | OWNERWRITE | OWNEREXECUTE
      | GROUPREAD | GROUPWRITE | GROUPEXECUTE
      | ENTERPRISEREAD | ENTERPRISEWRITE | ENTERPRISEEXECUTE;
  /**
   * Drops only ENTERPRISEWRITE from PUBMODIFY: 0x01FF minus 0x0002 gives 0x01FD.
   */
  public static final int PUBVIEW_GROUPMODIFY = OWNERREAD | OWNERWRITE | OWNEREXECUTE
      | GROUPREAD | GROUPWRITE | GROUPEXECUTE
      | ENTERPRISEREAD | ENTERPRISEEXECUTE;
  public static final int PUBVIEW = OWNERREAD | OWNERWRITE | OWNEREXECUTE
      | GROUPREAD | GROUPEXECUTE | ENTERPRISEREAD | ENTERPRISEEXECUTE;
  /**
   * No enterprise bits at all, so hasPermission(ENTERPRISEREAD) is false for this choice.
   */
  public static final int GROUPMODIFY = OWNERREAD | OWNERWRITE | OWNEREXECUTE
      | GROUPREAD | GROUPWRITE | GROUPEXECUTE;
  public static final int GROUPVIEW = OWNERREAD | OWNERWRITE | OWNEREXECUTE
      | GROUPREAD | GROUPEXECUTE;
  public static final int PERSONALMODIFY = OWNERREAD | OWNERWRITE
      | OWNEREXECUTE;

  /**
   * Single bit flags, so several can be combined with OR in one value.
   */
  public static final int VAL_LIBRARY = 1;
  public static final int VAL_CHANNEL = 2;
  public static final int VAL_MESSENGER = 4;
  public static final int VAL_ISGUEST = 8;

  /*
   * Prefix marking a disabled password.
   */
  public static final String DISABLED = "?DISABLED";

  /**
   * Starts at UNASSIGNED_KEY, so a fresh record reports isNew() true until a key is set.
   */
  private long objectKey = -1;
  private int objectTypeKey = -1;
  private String objectName = "";
  private long ownerKey = -1;
  private long groupOwner = -1;
  /**
   * New records default to the widest privilege set.
   */
  private int priv = PUBMODIFY;
  private long creator = -1;
  private long createDate;
  private int messageCount;
  private long validationCode;
  private String password = "";
  private long validatedBy = -1;
  private long validationDateTime;
  private long lastModifiedBy = -1;
  private long lastModifiedDateTime = -1;
  private String description = "";
  protected boolean changed;
  private boolean isNew = false;
  /**
   * Set once when the class loads, so the limit is fixed for the life of the JVM.
   */
  private static int maxdescsize;

  static {
    maxdescsize = 254;
    // Only lowers the 254 default; a database that allows more text still gets 254.
    if (PortalDatabase.getDatabaseMaxTextLength() < 254) {
      // database only accepts less than the default
      maxdescsize = PortalDatabase.getDatabaseMaxTextLength();
    }
  }

  /**
   * constructor
   */
  public ObjectRec() {
  }

  /**
   * Set the new status of record.
   * 
   * @param value
   *          boolean new
   */
  public void setNew(boolean value) {
    this.isNew = value;
  }

  /**
   * Returns true if "new" record.
   * 
   * @return boolean
   */
  public boolean isNew() {
    // A record counts as new when it was flagged new or has no key yet; both must fail for false.
    if (!isNew && objectKey != UNASSIGNED_KEY) {
      return false;
    }

    return true;
  }

  /**
   * true if record has been modified
   * 
   * @return boolean
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Returns true if password is disabled
   */
  public boolean isPasswordDisabled() {
    // The null check guards a password field that could be set to null through deserialization or
    // a subclass, since setPassword ignores null.
    if (password != null && password.startsWith(DISABLED)) {
      return true;
    }

    return false;
  }

  /**
   * clear changed flag
   *  
   */
  public void clearChanged() {
    changed = false;
  }

  /**
   * Primary key
   * 
   * @return object key
   */
  public long getObjectKey() {
    return objectKey;
  }

  /**
   * @param v
   *          object key
   */
  public void setObjectKey(long v) {
    // Every setter records a change only when the value really differs, so setting the same value
    // keeps isChanged false.
    if (objectKey != v) {
      objectKey = v;
      changed = true;
    }
  }

  /**
   * Object type code
   */
  public int getObjectTypeKey() {
    return objectTypeKey;
  }

  /**
   * @param v 
   */
  public void setObjectTypeKey(int v) {
    if (v != objectTypeKey) {
      objectTypeKey = v;
      changed = true;
    }
  }

  /**
   * Get object name
   */
  public String getObjectName() {
    return objectName;
  }

  /**
   * Set object name
   * 
   * @param v 
   */
  public void setObjectName(String v) {
    // A null name is ignored and keeps the previous name.
    if (v != null && objectName.compareTo(v) != 0) {
      objectName = v;
      changed = true;
    }
  }

  /**
   * Get owner key
   */
  public long getOwnerKey() {
    return ownerKey;
  }

  /**
   * Set owner key
   * 
   * @param v 
   */
  public void setOwnerKey(long v) {
    if (ownerKey != v) {
      ownerKey = v;
      changed = true;
    }
  }

  /**
   * Get group key for group this object belongs to
   */
  public long getGroupOwner() {
    return groupOwner;
  }

  /**
   * Set group key for group this object belongs to
   * 
   * @param v 
   */
  public void setGroupOwner(long v) {
    if (groupOwner != v) {
      groupOwner = v;
      changed = true;
    }
  }

  /**
   * Get privilege bits
   */
  public int getPermissions() {
    return priv;
  }

  /**
   * Set privilege bits
   * 
   * @param v 
   */
  public void setPermissions(int v) {
    if (priv != v) {
      priv = v;
      changed = true;
    }
  }

  /**
   * Determine if object has specified privilege bit set.
   * 
   * @param privType
   *          One of the defined privelege type constants
   * @return true or false
   */
  public boolean hasPermission(int privType) {
    // True only when every bit in privType is set, so passing a combined mask like GROUPVIEW
    // checks all five bits at once.
    if ((priv & privType) == privType) {
      return true;
    }

    return false;
  }

  /**
   * Who created object
   * 
   * @return
   */
  public long getCreator() {
    return creator;
  }

  /**
   * Who created object
   * 
   * @param v 
   */
  public void setCreator(long v) {
    if (creator != v) {
      creator = v;
      changed = true;
    }
  }

  /**
   * Date and time object was created.
   * 
   * @return
   */
  public long getCreateDate() {
    return createDate;
  }

  /**
   * Date and time object was created.
   * 
   * @param v
   *          date
   */
  public void setCreateDate(long v) {
    if (createDate != v) {
      createDate = v;
      changed = true;
    }

    // Keeps the modified time from being earlier than the creation time; this also marks the
    // record changed.
    if (lastModifiedDateTime < createDate) {
      setLastModifiedDateTime(createDate);
    }
  }

  /**
   * Number of messages posted against this object (or channel)
   * 
   * @return
   */
  public int getMessageCount() {
    return messageCount;
  }

  /**
   * Number of messages posted against this object (or channel)
   * 
   * @param v 
   */
  public void setMessageCount(int v) {
    if (messageCount != v) {
      messageCount = v;
      changed = true;
    }
  }

  /**
   * Get object password, without the disabled prefix if present. Use
   * isPasswordDisabled to check for disabled records.
   */
  public String getPassword() {
    // Strips the prefix so callers get the stored password; e.g. "?DISABLEDabc" returns "abc".
    if (password.startsWith(DISABLED)) {
      return password.substring(DISABLED.length());
    }

    return password;
  }

  /**
   * Set object password
   * 
   * @param v 
   */
  public void setPassword(String v) {
    // The value is stored as given, so a caller disabling a password must add the DISABLED prefix
    // itself.
    if (v != null && password.compareTo(v) != 0) {
      password = v;
      changed = true;
    }
  }

  /**
   * Object validation code. Used to validate object. Also used as a
   * confirmation code.
   */
  public long getValidationCode() {
    return validationCode;
  }

  /**
   * Object validation code. Used to validate object. Also used as a
   * confirmation code.
   * 
   * @param v 
   */
  public void setValidationCode(long v) {
    if (validationCode != v) {
      validationCode = v;
      changed = true;
    }
  }

  //$TBD$: Implement validation
  /**
   * Validate object fields.
   * 
   * @return Returns null if successful, otherwise a string indicating the
   *         problem.
   */
  public String validate(String objectName) {
    return null;
  }

  /**
   * Converts a privilege pick list choice to its privilege bits; returns 0
   * for an unknown choice.
   */
  public static int convertPrivStringToInt(String privStr) {
    // Matching ignores case; a null privStr throws NullPointerException.
    int p = 0;

    if (privStr.equalsIgnoreCase("public modify")) {
      p = ObjectRec.PUBMODIFY;
    }

    else if (privStr.equalsIgnoreCase("public view, workgroup modify")) {
      p = ObjectRec.PUBVIEW_GROUPMODIFY;
    }

    else if (privStr.equalsIgnoreCase("public view")) {
      p = ObjectRec.PUBVIEW;
    }

    else if (privStr.equalsIgnoreCase("workgroup modify")) {
      p = ObjectRec.GROUPMODIFY;
    }

    else if (privStr.equalsIgnoreCase("workgroup view")) {
      p = ObjectRec.GROUPVIEW;
    }

    else if (privStr.equalsIgnoreCase("personal modify")) {
      p = ObjectRec.PERSONALMODIFY;
    }

    return p;
  }

  /**
   * Last date and time that the object changed.
   * 
   * @return
   */
  public long getLastModifiedDateTime() {
    return lastModifiedDateTime;
  }

  /**
   * Last date and time that the object changed.
   * 
   * @param v 
   */
  public void setLastModifiedDateTime(long v) {
    if (lastModifiedDateTime != v) {
      lastModifiedDateTime = v;
      changed = true;
    }
  }

  /**
   * The key of the last user to change this object
   * 
   * @return
   */
  public long getLastModifiedBy() {
    return lastModifiedBy;
  }

  /**
   * The key of the last user to change this object
   * 
   * @param v 
   */
  public void setLastModifiedBy(long v) {
    if (lastModifiedBy != v) {
      lastModifiedBy = v;
      changed = true;
    }
  }

  /**
   * Date and time this user's password was last validated.
   * 
   * @return
   */
  public long getValidationDateTime() {
    return validationDateTime;
  }

  /**
   * Date and time this user's password was last validated.
   * 
   * @param v 
   */
  public void setValidationDateTime(long v) {
    if (validationDateTime != v) {
      validationDateTime = v;
      changed = true;
    }
  }

  /**
   * The key of the last user to validate the password for this user object.
   * 
   * @return
   */
  public long getValidatedBy() {
    return validatedBy;
  }

  /**
   * The key of the last user to validate the password for this user object.
   * 
   * @param v 
   */
  public void setValidatedBy(long v) {
    if (validatedBy != v) {
      validatedBy = v;
      changed = true;
    }
  }

  /**
   * Comment about the object
   * 
   * @return
   */
  public String getDescription() {
    //remove leading/trailing whitespace
    return description != null ? description.trim() : "";
  }

  /**
   * Comment about the object
   * 
   * @param v
   *          comment
   */
  public void setDescription(String v) {
    if (v != null) {
      //remove leading/trailing whitespace
      v = v.trim();
      // The stored value is trimmed too, so a stored value differing from the new one only in
      // outer whitespace is not treated as a change.
      description = description.trim();
      if (description.compareTo(v) != 0) {
        // Shorten to what the database column accepts.
        if (v.length() > maxdescsize) {
          // Cuts to one below the limit: with maxdescsize 254 a 300 character text keeps 253
          // characters.
          v = v.substring(0, maxdescsize - 1);
        }

        description = v;
        changed = true;
      }
    }
  }

  /**
   * Method to return clone instance of this object.
   */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy; the changed and new flags are copied as they are.
    return super.clone();
  }

  /**
   * Diagnostic method that prints field values in plain text.
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    String str = "";
    str += "objectKey:" + this.objectKey + "\n";
    str += "objectTypeKey:" + this.objectTypeKey + "\n";
    str += "objectName:" + this.objectName + "\n";
    str += "ownerKey:" + this.ownerKey + "\n";
    str += "groupOwner:" + this.groupOwner + "\n";
    str += "priv:" + this.priv + "\n";
    str += "creator:" + this.creator + "\n";
    str += "createDate:" + this.createDate + "\n";
    str += "messageCount:" + this.messageCount + "\n";
    str += "validationCode:" + this.validationCode + "\n";
    // The password value is masked; only whether it is disabled is shown.
    str += "password:'" + (isPasswordDisabled() ? DISABLED : "") + "****'\n";
    return str;
  }

  /**
   * Lower cased so sorting by name ignores case.
   */
  public String getComparableName() {
    String name = getObjectName();
    if (name != null) {
      name = name.toLowerCase();
    }
    return name;
  }

}
