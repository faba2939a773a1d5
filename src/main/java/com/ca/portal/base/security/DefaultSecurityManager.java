/*
 * Singleton that decides read and write access for users on records and documents. It combines
 * admin group membership, ownership, group membership and permission bits held on the ObjectRec.
 * isAuthorized dispatches on READ or WRITE and denies any other action code. Record checks use the
 * record's single owning group, while document checks accept any of the document's assigned
 * groups. Write checks refuse guests first, and document writes also require the user's library
 * grant.
 */
package com.ca.portal.base.security;

import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;

public class DefaultSecurityManager {

  /**
   * Action codes for isAuthorized; any other int is denied.
   */
  public static final int READ = 1;
  public static final int WRITE = 2;

  private static final DefaultSecurityManager instance = new DefaultSecurityManager();

  private DefaultSecurityManager() {
  }

  public boolean isAuthorized( User user, Document doc, int action ) {
    switch ( action ) {
      case READ:
        return canRead(user, doc);
      case WRITE:
        return canWrite(user, doc);
      default:
        return false;
    }
  }

  public boolean isAuthorized( User user, ObjectRec d, int action ) {
    switch ( action ) {
      case READ:
        return canRead( user, d );
      case WRITE:
        return canWrite( user, d );
      default:
        return false;
    }
  }

  /**
   * Only READ is supported here; WRITE returns false even for admins.
   */
  public boolean isAuthorized( User user, ObjectRec d,  long[] groupkeys, int action ) {
    switch ( action ) {
      case READ:
        return canRead( user, d, groupkeys );
      default:
        return false;
    }
  }

  // permission bits: 4 everyone read, 32 group read, 256 owner read,
  // 2 everyone write, 16 group write, 128 owner write

  private boolean canRead( User user, ObjectRec d ) {
    // Checked in order: admin group, enterprise read, owning group with group read, then owner
    // with owner read.
    if( user.isMemberOf(ObjectRec.ADMIN_GROUP_KEY) ) // root
      return true;
    else if ( d.hasPermission(ObjectRec.ENTERPRISEREAD) )
      return true;
    else if( user.isMemberOf( d.getGroupOwner()) && d.hasPermission(ObjectRec.GROUPREAD) )
      return true;
    else if (( user.getObjectKey() == d.getOwnerKey() ) && ( d.hasPermission(ObjectRec.OWNERREAD) ) )
      return true;
    else
      return false;
  }

  private boolean canRead( User user, Document doc ) {
    return canRead( user, doc.getObjectRec(), doc.getGroupAssignments().getRelationshipKeys() );
  }

  /**
   * With an empty key array, only the admin, owner and enterprise checks can grant access.
   * Membership in any one assigned group is enough when GROUPREAD is set.
   */
  private boolean canRead( User user, ObjectRec d, long[] groupkeys ) {
    if( user.isMemberOf(ObjectRec.ADMIN_GROUP_KEY) ) // root
      return true;
    else if( user.getObjectKey() == d.getOwnerKey() && d.hasPermission(ObjectRec.OWNERREAD) )
      return true;
    else if( d.hasPermission(ObjectRec.ENTERPRISEREAD) )
      return true;
    else {
      for (int i=0;i<groupkeys.length;i++){
        if( user.isMemberOf(groupkeys[i]) && d.hasPermission(ObjectRec.GROUPREAD) )
          return true;
      }
      return false;
    }
  }

  /**
   * The guest test runs before the admin test, so a guest is denied even if a member of the admin
   * group.
   */
  private boolean canWrite( User user, ObjectRec d ) {
    if ( user.isGuest() )
      return false;
    if( user.isMemberOf(ObjectRec.ADMIN_GROUP_KEY) ) // root
      return true;
    else if( d.hasPermission(ObjectRec.ENTERPRISEWRITE) )
      return true;
    else if( user.isMemberOf( d.getGroupOwner()) && d.hasPermission(ObjectRec.GROUPWRITE) )
      return true;
    else if (( user.getObjectKey() == d.getOwnerKey() ) && ( d.hasPermission(ObjectRec.OWNERWRITE) ) )
      return true;
    else
      return false;
  }


  private boolean canWrite( User user, Document doc ) {
    if ( user.isGuest() )
      return false;

    // This runs before the admin test, so even admins need the library grant to write documents.
    if ( ! user.isLibraryGranted() )
      return false;

    ObjectRec d = doc.getObjectRec();
    OneToMany groups = doc.getGroupAssignments();
    
    if( user.isMemberOf(ObjectRec.ADMIN_GROUP_KEY) ) // root
      return true;
    else if( user.getObjectKey() == d.getOwnerKey() && d.hasPermission(ObjectRec.OWNERWRITE) )
      return true;
    else if( d.hasPermission(ObjectRec.ENTERPRISEWRITE) )
      return true;
    else {
      // Group keys are fetched only after the admin, owner and enterprise checks fail.
      long[] groupkeys = groups.getRelationshipKeys();
      for (int i=0;i<groupkeys.length;i++){
        if( user.isMemberOf(groupkeys[i]) && d.hasPermission(ObjectRec.GROUPWRITE) )
          return true;
      }
      return false;
    }    
  }

  public static DefaultSecurityManager getInstance() {
    return instance;
  }

}
