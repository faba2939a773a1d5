package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.ObjectPreferences;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.sort.NameComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;

/**
 * SAX handler that reads user and group requests and builds the query
 * results of an XMLResponse.
 */
public class XMLCustomParser implements DocumentHandler, ErrorHandler {

    /** User being queried. */
    private User queryUser;

    /** User on whose behalf the request runs. */
    private User user;

    /** Response that collects query results and messages. */
    private XMLResponse response;

    /** Reference id of the current request element. */
    private String refId;

    /** Maps prior keys of imported objects to their new keys. */
    private HashMap newMap;

    /** Session of the queried user, if any. */
    private PortalSession userSession;

    /** Relationships to be added later. */
    private ArrayList addRelRecs;

    /** Relationships to be removed later. */
    private ArrayList delRelRecs;

    /**
     * Helper method to parse a <i>String</i> into a <i>long</i> value. The
     * value may also be the Prior Key of an ObjectRecord that is in the
     * process of being imported, in which case its new key is returned.
     *
     * @param attr <i>String</i> that may contain an Attribute value imported or derived from PriorKey.
     * @return Value Key if found, -1 otherwise.
     * @exception NumberFormatException Throws exception if value is not a number and is unknown.
     */
    private long getKey(String attr) {
        long key = -1;
        if (attr != null) {
            try {
                key = Long.parseLong(attr);
            } catch (NumberFormatException e) {
                if ((newMap != null) && (newMap.get(attr) != null)) {
                    key = ((Long) newMap.get(attr)).longValue();
                } else {
                    throw e;
                }
            }
        }
        return key;
    }

    /**
     * Add a RelationshipRec Record to the internal List of Relationships to
     * be added or removed later.
     *
     * @param relRec RelationshipRec to add.
     * @param add Indicate whether to add or delete RelationshipRec Object.
     */
    private void addRelRec(RelationshipRec relRec, boolean add) {
        // Check to see if the record is a valid reference.
        if (relRec == null) {
            return;
        }

        try {
            if (add) {
                if (addRelRecs == null) {
                    addRelRecs = new ArrayList<RelationshipRec>();
                }

                addRelRecs.add(relRec);
            } else {
                if (delRelRecs == null) {
                    delRelRecs = new ArrayList<RelationshipRec>();
                }
                delRelRecs.add(relRec);
            }
        } catch (Exception e) {
            if (add) {
                response.addParseMessage(1, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(1, "Unable to remove member", e.getMessage());
            }
        }
    }

    private void addRelRec(boolean add, long memberKey) {
        try {
            ObjectRec memberRec = ObjectRecDbAdapter.getObject(memberKey);

            RelationshipRec relRec = new RelationshipRec();
            relRec.setParentKey(obRec.getObjectKey());
            relRec.setChildKey(memberKey);

            // Validate that the object type is of a user or a group.
            if (memberRec.getObjectTypeKey() == 1) {
                relRec.setRelationshipType(10);
            } else if (memberRec.getObjectTypeKey() == 0) {
                relRec.setRelationshipType(0);
            } else {
                if (add) {
                    response.addParseMessage(1,
                            "Unable to add member",
                            "Member added must be a queryUser or group");
                } else {
                    response.addParseMessage(1,
                            "Unable to remove member",
                            "Member added must be a queryUser or group");
                }
                return;
            }

            if (add) {
                if (addRelRecs == null) {
                    addRelRecs = new ArrayList<RelationshipRec>();
                }

                addRelRecs.add(relRec);
            } else {
                if (delRelRecs == null) {
                    delRelRecs = new ArrayList<RelationshipRec>();
                }
                delRelRecs.add(relRec);

                // A removed user stays related to the group with key 0.
                if (memberRec.getObjectTypeKey() == 1) {
                    RelationshipRec newRelRec = new RelationshipRec();
                    newRelRec.setParentKey(0L);
                    newRelRec.setChildKey(memberKey);
                    newRelRec.setRelationshipType(10);
                    if (addRelRecs == null) {
                        addRelRecs = new ArrayList<RelationshipRec>();
                    }
                    addRelRecs.add(newRelRec);
                }
            }
        } catch (PortalException e) {
            if (add) {
                response.addParseMessage(1, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(1, "Unable to remove member", e.getMessage());
            }
        } catch (Exception e) {
            if (add) {
                response.addParseMessage(1, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(1, "Unable to remove member", e.getMessage());
            }
        }
    }

    /** Attribute Value argument declaration field. */
    private String attValue;

    /** ObjectRec argument Object. */
    private ObjectRec obRec;

    /**
     * Retrieve relative Object (User) attributes and add to the query result
     * for the XMLResponse.
     *
     * @param attrs AttributeList
     */
    public void queryUser(AttributeList attrs) {

        try {
            attValue = attrs.getValue("Name");

            UserRec userRec = queryUser.getUserRec();
            obRec = queryUser.getObjectRec();

            if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.getObjectKey()));
            } else if (attValue.equals("Username")) {
                response.addQueryResult(refId, attValue, queryUser.getObjectName());
            } else if (GlobalData.SHOW_PASSWORDS_IN_API && attValue.equals("Password")) {
                response.addQueryResult(refId, attValue, encode(queryUser.getObjectRec().getPassword()));
            } else if (attValue.equals("FirstName")) {
                response.addQueryResult(refId, attValue, userRec.getFirstName());
            } else if (attValue.equals("LastName")) {
                response.addQueryResult(refId, attValue, userRec.getLastName());
            } else if (attValue.equals("Email")) {
                response.addQueryResult(refId, attValue, userRec.getEmail());
            } else if (attValue.equals("Address1")) {
                response.addQueryResult(refId, attValue, userRec.getAddress1());
            } else if (attValue.equals("Address2")) {
                response.addQueryResult(refId, attValue, userRec.getAddress2());
            } else if (attValue.equals("City")) {
                response.addQueryResult(refId, attValue, userRec.getCity());
            } else if (attValue.equals("State")) {
                response.addQueryResult(refId, attValue, userRec.getState());
            } else if (attValue.equals("Country")) {
                response.addQueryResult(refId, attValue, userRec.getCountry());
            } else if (attValue.equals("Zip")) {
                response.addQueryResult(refId, attValue, userRec.getZip());
            } else if (attValue.equals("HomePhone")) {
                response.addQueryResult(refId, attValue, userRec.getHomePhone());
            } else if (attValue.equals("Company")) {
                response.addQueryResult(refId, attValue, userRec.getCompany());
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, userRec.getTitle());
            } else if (attValue.equals("BusPhone") || attValue.equals("BusinessPhone")) {
                response.addQueryResult(refId, attValue, userRec.getBusinessPhone());
            } else if (attValue.equals("Fax")) {
                response.addQueryResult(refId, attValue, userRec.getFax());
            } else if (attValue.equals("Department")) {
                response.addQueryResult(refId, attValue, userRec.getDepartment());
            } else if (attValue.equals("Pager")) {
                response.addQueryResult(refId, attValue, userRec.getPager());
            } else if (attValue.equals("CellPhone")) {
                response.addQueryResult(refId, attValue, userRec.getCellPhone());
            } else if (attValue.equals("TemplateKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getTemplateKey()));
            } else if (attValue.equals("HomeFolderKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getHomeFolderKey()));
            } else if (attValue.equals("TemplatePointer")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getTemplatePtr()));
            } else if (attValue.equals("KnowledgePermission")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isLibraryGranted()));
            } else if (attValue.equals("GuestMode")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isGuest()));
            } else if (attValue.equals("AccountDisabled")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isPasswordDisabled()));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, queryUser.getObjectRec().getDescription());
            } else if (attValue.equals("DefaultGroup")) {
                response.addQueryResult(refId, "DefaultGroup", String.valueOf(userRec.getDefaultGroup()));
            } /*
             * Look up a named attribute of the user; the name follows the
             * "Attribute:" prefix.
             */ else if (attValue.startsWith("Attribute:")) {
                String name = attValue.substring("Attribute".length() + 1,
                        attValue.length());

                String attr = getNamedPreference(queryUser.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
                /* List all groups of the user with their roles */
            } else if (attValue.equals("Groups")) {
                List groupList = queryUser.getGroups();
                Collections.sort(groupList, new NameComparator());
                Iterator i = groupList.iterator();
                while (i.hasNext()) {
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    response.addQueryResult(refId, attValue + ":" + relRec.getName(), String.valueOf(relRec.getParentKey()));
                    response.addQueryResult(refId, "Roles:" + relRec.getName(), String.valueOf(relRec.getSortOrder()));
                }
                return;
            } else if (attValue.equals("_ListAll")) {
                User[] users = UserDbAdapter.getUsers(user);
                if (users != null) {
                    Arrays.sort(users, new NameComparator());
                    for (int i = 0; i < users.length; i++) {
                        response.addQueryResult(refId, users[i].getObjectName(), String.valueOf(users[i].getObjectKey()));
                    }
                    return;
                }
            } else {
                response.addRefMessage(refId, 4, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }

    }

    /**
     * Retrieve preferences of object specified by key
     */
    private Preferences[] getPreferences(long objectKey) {
        Preferences[] preferences = null;
        try {
            ObjectPreferences opref =
                    PreferencesRecDbAdapter.loadObjectPreferences(objectKey, null);
            preferences = opref.get();
        } catch (Exception e) {
            Log.log(e);
        }
        return preferences;
    }

    /**
     * Helper method to retrieve a single preference value from a specific object
     */
    private String getNamedPreference(long objectKey, String prefName) {
        Preferences[] preferences = null;
        try {
            ObjectPreferences opref =
                    PreferencesRecDbAdapter.loadObjectPreferences(objectKey, prefName);
            preferences = opref.get();
        } catch (Exception e) {
            Log.log(e);
        }
        return (String) preferences[0].get(prefName);
    }

    /**
     * Add all fields, groups and attributes of the queried user to the query result.
     */
    public void queryAllUser() {
        UserRec userRec = queryUser.getUserRec();
        obRec = queryUser.getObjectRec();
        response.addQueryResult(refId, "ObjectKey", String.valueOf(queryUser.getObjectKey()));
        response.addQueryResult(refId, "Username", queryUser.getObjectName());
        if (GlobalData.SHOW_PASSWORDS_IN_API) {
            response.addQueryResult(refId, "Password", encode(queryUser.getObjectRec().getPassword()));
        }
        // Only return the session password if a session is set and the API
        // is allowed to show passwords in the output.
        if (GlobalData.SHOW_PASSWORDS_IN_API && userSession != null) {
            response.addQueryResult(refId, "SessionPassword", encode(userSession.getSessionPassword()));
        }
        response.addQueryResult(refId, "FirstName", userRec.getFirstName());
        response.addQueryResult(refId, "LastName", userRec.getLastName());
        response.addQueryResult(refId, "Email", userRec.getEmail());
        response.addQueryResult(refId, "Address1", userRec.getAddress1());
        response.addQueryResult(refId, "Address2", userRec.getAddress2());
        response.addQueryResult(refId, "City", userRec.getCity());
        response.addQueryResult(refId, "State", userRec.getState());
        response.addQueryResult(refId, "Country", userRec.getCountry());
        response.addQueryResult(refId, "Zip", userRec.getZip());
        response.addQueryResult(refId, "HomePhone", userRec.getHomePhone());
        response.addQueryResult(refId, "Company", userRec.getCompany());
        response.addQueryResult(refId, "Title", userRec.getTitle());
        response.addQueryResult(refId, "BusPhone", userRec.getBusinessPhone());
        response.addQueryResult(refId, "Fax", userRec.getFax());
        response.addQueryResult(refId, "Department", userRec.getDepartment());
        response.addQueryResult(refId, "Pager", userRec.getPager());
        response.addQueryResult(refId, "CellPhone", userRec.getCellPhone());
        response.addQueryResult(refId, "DefaultGroup", String.valueOf(userRec.getDefaultGroup()));
        response.addQueryResult(refId, "TemplatePointer", String.valueOf(userRec.getTemplatePtr()));
        response.addQueryResult(refId, "TemplateKey", String.valueOf(userRec.getTemplateKey()));
        response.addQueryResult(refId, "HomeFolderKey", String.valueOf(userRec.getHomeFolderKey()));
        response.addQueryResult(refId, "KnowledgePermission", String.valueOf(queryUser.isLibraryGranted()));
        response.addQueryResult(refId, "GuestMode", String.valueOf(queryUser.isGuest()));
        response.addQueryResult(refId, "AccountDisabled", String.valueOf(queryUser.isPasswordDisabled()));
        response.addQueryResult(refId, "Description", queryUser.getObjectRec().getDescription());

        List groupList = queryUser.getGroups();
        Collections.sort(groupList, new NameComparator());
        Iterator i = groupList.iterator();
        while (i.hasNext()) {
            RelationshipRec relRec = (RelationshipRec) i.next();
            response.addQueryResult(refId, "Groups:" + relRec.getName(), String.valueOf(relRec.getParentKey()));
            response.addQueryResult(refId, "Roles:" + relRec.getName(), String.valueOf(relRec.getSortOrder()));
        }

        // List all users attributes.
        long userKey = queryUser.getObjectKey();
        Preferences[] prefArray = getPreferences(userKey);
        for (int b = 0; b < prefArray.length; b++) {
            String[] prefNames = prefArray[b].getNames();
            for (int a = 0; a < prefNames.length; a++) {
                response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
            }
        }
    }

    /** Group being queried. */
    private Group group;

    /**
     * Retrieve relative Group attributes and add to the query result for the
     * XMLResponse.
     *
     * @param attrs AttributeList <i>SAX</i> interface.
     */
    public void queryGroup(AttributeList attrs) {

        if (group != null) {
            obRec = group.getObjectRec();
        }

        attValue = attrs.getValue("Name");
        try {
            if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(group.getObjectKey()));
            } else if (attValue.equals("Groupname")) {
                response.addQueryResult(refId, attValue, group.getObjectName());
            } else if (attValue.equals("TemplateKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(group.getTemplateKey()));
            } else if (attValue.equals("Members")) {
                List members = GroupDbAdapter.getMyMembers(group.getObjectKey());
                Collections.sort(members, new NameComparator());
                Iterator i = members.iterator();
                while (i.hasNext()) {
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    response.addQueryResult(refId, "Members:" + relRec.getName(), String.valueOf(relRec.getChildKey()));
                }
                return;
            } else if (attValue.equals("_ListAll")) {
                Group[] items = GroupDbAdapter.getGroups(user);
                if (items != null) {
                    Arrays.sort(items, new NameComparator());
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].getObjectKey() != 0L) {
                            response.addQueryResult(refId, items[i].getObjectName(), String.valueOf(items[i].getObjectKey()));
                        }
                    }
                    return;
                }
            } else if (attValue.startsWith("Attribute:")) {
                String name = attValue.substring("Attribute".length() + 1,
                        attValue.length());

                String attr = getNamedPreference(group.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
            } else {
                response.addRefMessage(refId, 4, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    /**
     * Add all fields, members and attributes of the queried Group to the query result.
     */
    public void queryAllGroup() {

        obRec = group.getObjectRec();
        response.addQueryResult(refId, "ObjectKey", String.valueOf(group.getObjectKey()));
        response.addQueryResult(refId, "Groupname", group.getObjectName());
        response.addQueryResult(refId, "TemplateKey", String.valueOf(group.getTemplateKey()));

        try {
            List members = GroupDbAdapter.getMembers(group);
            Collections.sort(members, new NameComparator());
            Iterator i = members.iterator();
            while (i.hasNext()) {
                RelationshipRec relRec = (RelationshipRec) i.next();
                response.addQueryResult(refId, "Members:" + relRec.getName(), String.valueOf(relRec.getChildKey()));
            }

            // List all group's attributes.
            long groupKey = group.getObjectKey();
            Preferences[] prefArray = getPreferences(groupKey);
            for (int b = 0; b < prefArray.length; b++) {
                String[] prefNames = prefArray[b].getNames();
                for (int a = 0; a < prefNames.length; a++) {
                    response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                }
            }

        } catch (PortalException e) {
            response.addRefMessage(refId, 2, e.getMessage());
            Log.log(e);
        }
    }
}
