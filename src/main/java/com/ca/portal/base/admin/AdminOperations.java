/*
 * Static helpers for the admin screens that pass user, group, relationship, group-tree and
 * transaction-log requests to the database adapters, log each failure and rethrow it as a new
 * PortalException wrapping the cause. Saving a user or group takes three steps: stamp its object
 * record, write the entity, then set the record's owner and group owner from the object's key and
 * write the record again. A user save also flags a workplace reset and then checks that the user's
 * default template is still readable. That check and getTemplatesForUser apply the same canRead
 * test to a template's object record and group assignments.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.Log;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.i18n.Translator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AdminOperations {
    // This class should never be instantiated
    private AdminOperations() {
    }

    // ----------------------------------------------------------------------------
    // User methods
    // ----------------------------------------------------------------------------

    public static com.ca.portal.base.object.User getCurrentUser(
                    String sessionId) throws PortalException {
        // The session lookup sits outside the try, so its exceptions pass through unwrapped. A
        // null session surfaces as a NullPointerException from getUser inside the try and is
        // rethrown as a PortalException.
        PortalSession portalSession = SessionManager.getSession(sessionId);
        try {
            return portalSession.getUser();
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    public static long getUserKey(String username) throws PortalException {
        try {
            return UserDbAdapter.getUserKey(username);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    public static com.ca.portal.base.object.User createNewUser()
                    throws PortalException {
        com.ca.portal.base.object.User newUser = null;
        try {
            // The adapter supplies the defaulted user. Only its validation code is changed here,
            // from the three "new.full.*" global properties.
            newUser = UserDbAdapter.getNewDefaultedUser();
            // add module validations
            boolean canCreateEditDeleteLibrary = MiscUtils
                            .propertySetTrue(Global.getInstance()
                                            .get("new.full.lib"));
            boolean canCreateEditDeleteChannel = MiscUtils
                            .propertySetTrue(Global.getInstance()
                                            .get("new.full.chan"));
            boolean canCreateEditDeleteMessenger = MiscUtils
                            .propertySetTrue(Global.getInstance()
                                            .get("new.full.mess"));

            // bit flags: 1 = library, 2 = channel, 4 = messenger
            long validationCode = (canCreateEditDeleteLibrary ? ObjectRec.VAL_LIBRARY
                            : 0)
                            + (canCreateEditDeleteChannel ? ObjectRec.VAL_CHANNEL
                                            : 0)
                            + (canCreateEditDeleteMessenger ? ObjectRec.VAL_MESSENGER
                                            : 0);
            // Addition equals a bitwise OR because the flags are distinct bits. For example,
            // library and messenger enabled with channel disabled gives 1 + 0 + 4 = 5.
            newUser.getObjectRec().setValidationCode(validationCode);

        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
        // Reached only when nothing above threw, so newUser is non-null here and already carries
        // the validation code.
        newUser.clearChanged();
        return newUser;
    }

    /**
     * get user object for the specified username
     */
    public static com.ca.portal.base.object.User getUser(String username)
                    throws PortalException {
        try {
            return UserDbAdapter.getUser(username);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * get user object for the specified objectKey
     */
    public static com.ca.portal.base.object.User getUser(long objectKey)
                    throws PortalException {
        try {
            return UserDbAdapter.getUser(objectKey);
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * save the specified user to the database
     */
    public static com.ca.portal.base.object.User saveUser(
                    com.ca.portal.base.object.User user,
                    HttpServletRequest request) throws PortalException {
        try {
            // The stamp comes before the user row is written, and the record is written again
            // after the ownership fields below are set.
            ObjectRecDbAdapter.stampObject(user.getObjectKey(),
                            user.getObjectRec());
            UserDbAdapter.saveUser(user);
            // The user record is owned by the user itself and grouped under the admin group. The
            // key is read after saveUser, so it is whatever the user holds once saved.
            user.getObjectRec().setOwnerKey(user.getObjectKey());
            user.getObjectRec().setGroupOwner(ObjectRec.ADMIN_GROUP_KEY);
            ObjectRecDbAdapter.setObject(user.getObjectRec());
            // Flag that the user needs to have a new workplace generated for
            // them
            user.needsWorkplaceReset();
            // The readability check runs after the user and its record are already written, so a
            // failure here throws with the save already done.
            checkDefaultTemplateValidity(user, request);
            return user;
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * delete a user from the database. also removes the folder for this users
     * workplace.
     */
    public static void deleteUser(long objectKey) throws PortalException {
        try {
            // The workplace folder is looked up by the same key as the user and removed before the
            // user record.
            DocumentDbAdapter.deleteFolder(
                            DocumentDbAdapter.getDocument(objectKey), -1L, false);
            UserDbAdapter.delete(UserDbAdapter.getUser(objectKey));
        } catch (Exception e) {
            // This is not actually a PortalException, but we'll change it to
            // one so that it will be handled by the proper application code.
            Log.log(e);
            // Every failure, including a folder or user that cannot be loaded, becomes this fixed
            // message. The original exception appears only in the log.
            throw new PortalException("User not found.");
        }
    }

    public static List getParentRelationships(long childKey, int relationshipType)
                    throws PortalException {
        try {
            // Returns the raw list from the adapter for the given child key and relationship type.
            return RelationshipRecDbAdapter.loadManyParents(childKey,
                            relationshipType);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    public static List getChildRelationships(long parentKey,
                    int relationshipType) throws PortalException {
        try {
            // Mirror of getParentRelationships, loading the children of parentKey for the given
            // relationship type.
            return RelationshipRecDbAdapter.loadManyChildren(parentKey,
                            relationshipType);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }
    
	public static boolean isGroupDecendentOf(long objectKey
                    , long ancestor) throws PortalException {
		// Answered from the in-memory group tree in GlobalData without a database call. Nothing is
		// logged or wrapped here.
		return GlobalData.groupTree.nodeHasAncestor(objectKey, ancestor);
    }

    // ----------------------------------------------------------------------------
    // Group methods
    // ----------------------------------------------------------------------------
    /**
     * get the database key for the group 'name'
     */
    public static long getGroupKey(String groupname) throws PortalException {
        try {
            return GroupDbAdapter.getGroupKey(groupname);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    public static com.ca.portal.base.object.Group getNewDefaultedGroup()
                    throws PortalException {
        try {
            // Unlike the other wrappers, the failure is rethrown without being logged.
            return GroupDbAdapter.getNewDefaultedGroup();
        } catch (PortalException e) {
            throw new PortalException(e);
        }
    }

    /**
     * get the group object for the specified name
     */
    public static com.ca.portal.base.object.Group getGroup(String groupname)
                    throws PortalException {
        try {
            return GroupDbAdapter.getGroup(groupname);
        } catch (PortalException e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * get the group object for the specified key
     */
    public static com.ca.portal.base.object.Group getGroup(long objectKey)
                    throws PortalException {
        try {
            return GroupDbAdapter.getGroup(objectKey);
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * save the specified group to the database
     */
    public static com.ca.portal.base.object.Group saveGroup(
                    com.ca.portal.base.object.Group group)
                    throws PortalException {
        try {
            ObjectRecDbAdapter.stampObject(group.getObjectKey(),
                            group.getObjectRec());
            GroupDbAdapter.setGroup(group);
            // Group records are owned by the admin user, and each group is its own group owner.
            group.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
            group.getObjectRec().setGroupOwner(group.getObjectKey());
            ObjectRecDbAdapter.setObject(group.getObjectRec());
            return group;
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    /**
     * delete the specified group from the database
     */
    public static void deleteGroup(long objectKey) throws PortalException {
        try {
            // Same order as deleteUser, folder first and then the group. Here the original
            // exception is kept as the cause instead of being replaced by a fixed message.
            DocumentDbAdapter.deleteFolder(
                            DocumentDbAdapter.getDocument(objectKey), -1L, false);
            GroupDbAdapter.delete(GroupDbAdapter.getGroup(objectKey), true);
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    // ----------------------------------------------------------------------------
    // TransLog methods
    // ----------------------------------------------------------------------------

    public static com.ca.portal.base.record.TransLogRec[] queryTransLog(
                    long createDateLLow, long createDateLHigh, int[] actions,
                    long userKey) throws PortalException {
        try {
            // Date bounds, action codes and user key are passed to the adapter unchanged.
            return TransLogRecDbAdapter.query(createDateLLow, createDateLHigh,
                            actions, userKey);
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        }
    }

    public static void checkDefaultTemplateValidity(User user,
                    HttpServletRequest request) throws PortalException {
        int objectKey = (int) user.getUserRec().getTemplatePtr();
        int templateKey = user.getUserRec().getTemplateKey();
        // When no template exists for the key, the method returns without any check.
        Template template = TemplateManager.getTemplate(templateKey);
        if (template != null) {
            OneToMany groups = template.getGroupAssignments();
            ObjectRec objectRec = template.getObjectRec();
            // Fails when the user cannot read the template under its object record and group
            // assignments.
            if (!user.canRead(objectRec, groups)) {
                String[] errorArgs = new String[] {
                                objectRec.getComparableName(),
                                user.getComparableName() };
                // The request is read only on this failure path and must carry a "Personalization"
                // attribute so the message can be translated.
                Personalization p = (Personalization) request
                                .getAttribute("Personalization");
                Translator tr = p.getTranslator();
                throw new PortalException(
                                tr.translate(
                                                "Template {0} is no longer readable for {1}. Please change the user''s personal template or modify the template permissions.",
                                                errorArgs));
            }
        }
    }

    /**
     * Builds the subset of all templates the user can read, in the order getAllTemplates returns
     * them. The array is empty when none are readable.
     */
    public static Template[] getTemplatesForUser(User user)
                    throws PortalException {
        ArrayList finalList = new ArrayList();
        Template[] initialList = TemplateManager.getAllTemplates();
        for (int listIndex = 0; listIndex < initialList.length; listIndex++) {
            Template template = initialList[listIndex];
            ObjectRec rec = template.getObjectRec();
            OneToMany groups = template.getGroupAssignments();
            if (user.canRead(rec, groups)) {
                finalList.add(initialList[listIndex]);
            }
        }
        Template[] finalArray = new Template[finalList.size()];
        finalList.toArray(finalArray);
        return finalArray;
    }
}
