package com.ca.portal.base.util;

import com.ca.portal.base.AdminModule;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.admin.AdminOperations;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;

/**
 * SAX document and error handler for portal admin requests. Per-request results go into response
 * keyed by the element's RefId. Handlers exit early, leaving validated untouched, whenever the
 * RefId is absent.
 */
public class XMLCustomParser implements DocumentHandler, ErrorHandler {

    private Document doc;
    private Document parent;
    private User queryUser;
    private Group group;
    private ObjectRec obRec;
    private User user;
    private boolean validated;
    private String attValue;
    private long obKey;
    private XMLResponse response;
    private String refId;
    private boolean handled;
    private Object source;
    private String transId;
    private String encType;


    // counters for new objects with temporary keys
    private int numNewDoc = 0;
    private int numNewChan = 0;
    private int numNewMes = 0;
    private int numNewFolder = 0;
    private int numNewUser = 0;
    private int numNewGroup = 0;
    private int numNewWorkplace = 0;
    /**
     * Keys are a type letter plus a per-type counter, e.g. the third user created gives "U2".
     * Values are the stored object keys as Long. Later elements in the same request can then refer
     * to "U2" in place of a numeric ObjectKey.
     */
    private HashMap newMap; // matches temporary keys with the new obj keys.

    /**
     * Does nothing when RefId, Username, Password or DefaultGroup is missing. All other failures
     * report status 2 and return before validated is set, so no user is built.
     */
    private void newUser(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        String user_n = attrs.getValue("Username");
        String pass = attrs.getValue("Password");
        String default_group = attrs.getValue("DefaultGroup");

        if (refId == null || user_n == null || pass == null || default_group == null)
            return;

        // no blank username
        if (user_n.trim().length() == 0) {
            response.addRefMessage(refId, 2, "Username cannot be blank");
            return;
            // Only workgroup admin can create user
        } else if (!user.isAdmin()) {
            response.addRefMessage(refId, 2,
                    "Only Admin workgroup members can create new users");
            return;
        }

        // getUserKey yields a value above -1 only when the name is taken, so -1 is the "free"
        // result checked below.
        obKey = -1;
        attValue = attrs.getValue("Username");
        try {
            obKey = UserDbAdapter.getUserKey(attValue);
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Unable to check the username");
            Log.log(e);
            return;
        }

        // check uniqueness of username
        if (obKey > -1) {
            response.addRefMessage(refId, 2, "This username already exists");
            return;
        } else if (UserManager.minPasswordLength > 0 && pass.length() < UserManager.minPasswordLength) {
            // password length is at least minPasswordLength if so defined
            response.addRefMessage(refId, 2, "Password must be at least " + UserManager.minPasswordLength + " characters");
            return;
        }

        // Set before createNewUser, so validated is already true even if that call fails.
        validated = true;
        try {
            queryUser = AdminOperations.createNewUser();
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Unable to get a new default queryUser");
            Log.log(e);
            return;
        }

        obRec = queryUser.getObjectRec();
        obRec.setObjectName(attValue);
        obRec.setPassword(pass);

        // 0 is the user slot in addToMap, the same code that yields "U" keys.
        setNewUserGroup(0);
        setUserAttrs(attrs);
    }

    /**
     * ObjectKey may be a stored numeric key or a temporary key such as "U0" from an earlier
     * element in this request.
     */
    private void editUser(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        String pass = attrs.getValue("Password");
        if (refId == null)
            return;

        // Only workgroup admin can modify user
        if (!user.isAdmin()) {
            response.addRefMessage(refId, 2,
                    "Only Admin workgroup members can edit users");
            return;
        }

        try {
            obKey = -1;
            try {
                queryUser = UserDbAdapter.getUser(Long.parseLong(attrs.getValue("ObjectKey")));
            } catch (NumberFormatException nfe) {
                response.addRefMessage(refId, 2, "Invalid ObjectKey");
                return;
            }

            if (queryUser == null) {
                try {
                    // Any failure here, including newMap still being null, is reported as an
                    // invalid key.
                    if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                        queryUser = UserDbAdapter.getUser(((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue());
                    }
                } catch (Exception e) {
                    response.addRefMessage(refId, 2, "Invalid ObjectKey");
                    return;
                }
            }

            if (queryUser == null) {
                response.addRefMessage(refId, 2, "User not found");
                return;
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Unable to search for the queryUser");
            Log.log(e);
            return;
        }

        // The password check only applies when a new password is sent. Leaving it out keeps the
        // stored one.
        if (pass != null && UserManager.minPasswordLength > 0 && pass.length() < UserManager.minPasswordLength) {
            // password length is at least minPasswordLength if so defined
            response.addRefMessage(refId, 2,
                    "Password must be at least " + UserManager.minPasswordLength + " characters");
            return;
        }

        validated = true;
        obRec = queryUser.getObjectRec();

        attValue = attrs.getValue("Username");
        // The rename problems below report status 4 rather than 2 and do not stop the edit. The
        // other attributes and the password are still applied.
        if (attValue != null && !attValue.equals(queryUser.getObjectName())) {// if changing to a different username
            obKey = -1;
            if (attValue.trim().length() == 0) {
                response.addRefMessage(refId, 4, "Username cannot be blank");
            } else {// check uniqueness
                try {
                    obKey = UserDbAdapter.getUserKey(attValue);
                    if (obKey > -1) {
                        response.addRefMessage(refId, 4, "That username already exists");
                    } else {
                        queryUser.setObjectName(attValue);
                    }
                } catch (PortalException e) {
                    response.addRefMessage(refId, 4, "Unable to check for existing username");
                }
            }
        }

        if (pass != null) {
            obRec.setPassword(pass);
        }
        setUserAttrs(attrs);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
    }

    /**
     * A non-blank Username takes precedence and deletes by name, ignoring ObjectKey. Otherwise
     * ObjectKey is used, either numeric or a temporary key.
     */
    private void deleteUser(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can delete user
        if (!user.isAdmin()) {
            response.addRefMessage(refId, 2,
                    "Only Admin workgroup members can remove users");
            return;
        }

        try {
            String deleteUserName = attrs.getValue("Username");
            if (deleteUserName != null && deleteUserName.trim().length() > 0) { // we have an username to be deleted
                UserDbAdapter.delete(UserDbAdapter.getUser(deleteUserName));
                response.addRefMessage(refId, 0, null);
                return;
            }
        } catch (Exception e) {
            response.addRefMessage(refId, 2, "Unable to remove this user");
            Log.log(e);
            return;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) {     // try with temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            // -1 means neither parse nor map lookup found a key. It is reported through the shared
            // failure message.
            if (obKey == -1)
                throw new Exception();

            UserDbAdapter.delete(UserDbAdapter.getUser(obKey));
        } catch (Exception e) {
            response.addRefMessage(refId, 2, "Unable to completely remove this user");
            Log.log(e);
            return;
        }
        response.addRefMessage(refId, 0, null);
    }

    private void newGroup(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can create groups
        if (!user.isAdmin()) {
            response.addRefMessage(refId, 2, "Only Admin workgroup members can create groups");
            return;
        }

        attValue = attrs.getValue("Groupname");
        obKey = -1;

        if (attValue == null || attValue.trim().length() == 0) {
            response.addRefMessage(refId, 2, "Groupname cannot be blank");
            // Set false explicitly, since validated is a field and may still be true from an
            // earlier element.
            validated = false;
            return;
        } else {
            try {
                obKey = GroupDbAdapter.getGroupKey(attValue);
                // check uniqueness
                if (obKey > -1) {
                    response.addRefMessage(refId, 2, "That groupname already exists");
                    return;
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, 2, "Unable to check the groupname");
                Log.log(e);
                return;
            }
        }

        try {
            group = GroupDbAdapter.getNewDefaultedGroup();
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Unable to get new default group");
            Log.log(e);
            return;
        }

        // validated is only set once the name is known to be free and a default group has been
        // obtained.
        validated = true;
        obRec = group.getObjectRec();
        obRec.setObjectName(attValue);
        // 1 is the group slot in addToMap, the same code that yields "G" keys.
        setNewUserGroup(1);

        attValue = attrs.getValue("Description");
        if (attValue != null)
            obRec.setDescription(attValue);

        attValue = attrs.getValue("TemplateKey");
        if (attValue != null)
            group.setTemplateKey(Integer.parseInt(attValue));
    }

    private void editGroup(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can edit groups
        if (!user.isAdmin()) {
            response.addRefMessage(refId, 2, "Only Admin workgroup members can edit groups");
            return;
        }

        obKey = -1;
        try {
            try {
                // Parsed as int, so a numeric key beyond int range falls to the temporary-key
                // lookup and then "Workgroup not found".
                obKey = Integer.parseInt(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) {       // check for temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            if (obKey == -1) {
                response.addRefMessage(refId, 2, "Workgroup not found");
                return;
            }

            if ((group = GroupDbAdapter.getGroup(obKey)) == null) {
                response.addRefMessage(refId, 2, "Workgroup not found");
                return;
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Unable to search for group");
            Log.log(e);
            return;
        }

        validated = true;
        // getGroupKey runs before the blank check, so a blank name is still looked up. Sending the
        // group's current name reports "already exists".
        if ((attValue = attrs.getValue("Groupname")) != null) {
            try {
                obKey = GroupDbAdapter.getGroupKey(attValue);
                if (attValue.trim().length() == 0) { // no blank group name
                    response.addRefMessage(refId, 2, "Groupname cannot be blank");
                    validated = false;
                    return;
                } else if (obKey > -1) {
                    response.addRefMessage(refId, 2, "That groupname already exists");
                } else {  // all clear to modify groupname
                    group.setObjectName(attValue);
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, 2, "Unable to search for existing groupname");
            }
        }

        obRec = group.getObjectRec();
        if ((attValue = attrs.getValue("Description")) != null) {
            obRec.setDescription(attValue);
        }

        if ((attValue = attrs.getValue("TemplateKey")) != null) {
            group.setTemplateKey(Integer.parseInt(attValue));
        }
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
    }

    /**
     * Deletes the group's folder document under the same key first, then the group itself.
     */
    private void deleteGroup(AttributeList attrs) {
        // Only workgroup Admin can delete a workgroup
        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }

        if (!user.isAdmin()) {
            response.addRefMessage(refId, 2,
                    "Only Admin workgroup members can remove groups");
            return;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) { // try with temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            if (obKey == -1) {
                throw new Exception();
            } else if (obKey == 0 || obKey == 1 || obKey == 3) {
                response.addRefMessage(refId, 2, "Unable to remove Workgroup");
                return;
            }

            try {
                boolean hasChild = GroupDbAdapter.getGroup(obKey).hasChildGroup();
                // a group with child groups cannot be removed
                if (hasChild) {
                    response.addRefMessage(refId, 2, "Unable to remove Workgroup");
                    return;
                }
                try {
                    DocumentDbAdapter.deleteFolder(DocumentDbAdapter.getDocument(obKey), user.getObjectKey(), false);
                    GroupDbAdapter.delete(GroupDbAdapter.getGroup(obKey), true);
                } catch (Exception e) {
                    response.addRefMessage(refId, 2, "Unable to remove Workgroup");
                    Log.log(e);
                    return;
                }
            } catch (Exception e) {
                response.addRefMessage(refId, 2, "Unable to remove Workgroup");
                return;
            }
        } catch (Exception e) {
            response.addRefMessage(refId, 2, "Unable to completely remove group");
            Log.log(e);
            return;
        }
        response.addRefMessage(refId, 0, null);
    }

    /**
     * Joins keys with commas, e.g. {4,7,9} gives "4,7,9". An empty string is returned for null or
     * empty input.
     */
    private String groupList(long[] groups) {
        if (groups == null || groups.length == 0) {
            return "";
        }
        StringBuffer b = new StringBuffer(String.valueOf(groups[0]));
        for (int i = 1; i < groups.length; i++) {
            b.append(",").append(groups[i]);
        }
        return b.toString();
    }

    /**
     * Streams the parent document's content to the caller's output and logs the transaction.
     * handled is set only after a full copy, so alreadyHandled() tells the caller the response
     * body has been written.
     */
    private void serveFile() {
        OutputStream out = null;
        try {
            // Pick the output stream according to the source type
            if (source instanceof XMLHandler) {
                out = ((XMLHandler) source).getOutputStream();
            } else if (source instanceof AdminModule) {
                out = ((AdminModule) source).getOutputStream();
            } else {
                response.addRefMessage(refId, 2, "Unable to obtain output stream.");
                return;
            }

            // Counted and logged before the copy, so a failed stream still counts as served.
            GlobalData.documentsServed++;
            TransLogRecDbAdapter.insert(System.currentTimeMillis() / 1000, 16, TranslatorController.getInstance().getDefaultTranslator().translate("Content Served"), user.getObjectKey(), parent.getObjectKey());
            BufferedInputStream bis = new BufferedInputStream(parent.getInputStream());
            DataPump.pump(bis, out);
            bis.close();
            out.flush();
            out.close();
            out = null;

            handled = true;
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, e.getMessage());
        } catch (IOException e) {
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    private void handleGroupAssignments(AttributeList attrs) {
        handleGroupAssignments(attrs, doc);
    }

    /**
     * Replaces the document's group assignments with Groups, and GroupOwner is added if it is not
     * already listed. With neither attribute present, the assignments are left as they are.
     */
    private void handleGroupAssignments(AttributeList attrs, Document document) {
        long[] groupkeys = null;
        try {
            String groups = attrs.getValue("Groups");
            if (groups != null) {
                // Both comma and space act as separators, so "1, 2" gives {1,2}.
                StringTokenizer tokenizer = new StringTokenizer(groups, ", ");
                groupkeys = StringUtility.tokenlongArray(tokenizer);
            }
            String groupOwner = attrs.getValue("GroupOwner");
            if (groupOwner != null) {
                long go = Long.parseLong(groupOwner);
                boolean found = false;
                // If GroupOwner arrives without Groups, groupkeys is null here. The exception is
                // swallowed below and nothing is changed.
                for (int i = 0; i < groupkeys.length; i++) {
                    if (groupkeys[i] == go) {
                        found = true;
                    }
                }
                if (!found) {
                    // The owner is appended to the end, e.g. Groups "2,5" with GroupOwner 9 gives
                    // {2,5,9}.
                    long[] temp = new long[groupkeys.length + 1];
                    System.arraycopy(groupkeys, 0, temp, 0, groupkeys.length);
                    temp[groupkeys.length] = go;
                    groupkeys = temp;
                }
            }
        } catch (Exception e) {
        }
        if (groupkeys != null) {
            document.getGroupAssignments().setRelationshipKeys(groupkeys);
        }
    }

    public boolean alreadyHandled() {
        return handled;
    }

    public String getTransId() {
        return transId;
    }

    /**
     * Only the encoding "base64" changes the value. A null or any other encType returns the
     * password unchanged.
     */
    private String encode(String password) {
        if (encType == null)
            return password;
        if (encType.equals("base64")) {
            return MiscUtils.encode(password);
        } else
            return password;
    }

    /**
     * Shares the channel counter with addToMap type 4, so both produce one run of "C" keys.
     */
    private void addChannelToMap(long keyNumber) {
        if (newMap == null) {
            newMap = new HashMap();
        }
        // for channels
        String key = "C" + (numNewChan++);
        if (key != null) {
            newMap.put(key, new Long(keyNumber));
        }
    }

    /**
     * Types other than 0 to 5 and 12 are not mapped, and their counters are untouched.
     */
    private void addToMap(int objectType, long obKey) {
        if (newMap == null) {
            newMap = new HashMap();
        }
        // Add to hashmap
        String key = null;
        switch (objectType) {
            case 0:
                key = "U" + (numNewUser++);
                break;
            case 1:
                key = "G" + (numNewGroup++);
                break;
            case 2:
                key = "F" + (numNewFolder++);
                break;
            case 3:
                key = "D" + (numNewDoc++);
                break;
            case 4:
                key = "C" + (numNewChan++);
                break;
            case 5:
                key = "M" + (numNewMes++);
                break;
            case 12:
                key = "W" + (numNewWorkplace++);
                break;
            default:
                break;
        }

        if (key != null) {
            newMap.put(key, new Long(obKey));
        }
    }

    private static String getObjectType(Document doc) {
        if (doc.isChannel()) {
            return "Channel";
        } else if (doc.isFolder()) {
            return "Folder";
        } else        // regular document
        {
            return "Document";
        }
    }

    private void savePreferences(long queryUserKey, long channelKey, String emailTo, String emailMsg) {
        // Keys are narrowed to int, so values beyond int range wrap.
        int objKey = (int) channelKey;
        int userKey = (int) queryUserKey;

        Preferences prefs = null;
        try {
            prefs = new Preferences(objKey, userKey);
        } catch (Exception e) {
            Log.log(e);
        }

        // Preferences are only saved when an e-mail recipient is given. emailMsg is stored even
        // when it is null.
        if (emailTo != null && emailTo.length() > 0) {
            prefs.put("EMAIL_TO", emailTo);
            prefs.put("EMAIL_MSG", emailMsg);

            try {
                PreferencesRecDbAdapter.save(prefs);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

}
