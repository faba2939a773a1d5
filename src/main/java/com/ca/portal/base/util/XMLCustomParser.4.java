package com.ca.portal.base.util;

import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.Log;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;

public class XMLCustomParser implements DocumentHandler, ErrorHandler {
    private Document doc;
    private ObjectRec obRec;
    /**
     * the current user
     */
    private User user;
    private String attValue;
    private XMLResponse response;
    private String refId;
    private String password;
    /**
     * query parameters list
     */
    private HashMap params;

    private LinkedList attachments;

    /**
     * process a library query
     *
     * @param attrs list of passed in parameters
     */
    public void queryLibrary(AttributeList attrs) {
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            String obPassword = obRec.getPassword();
            if (obPassword != null) {
                obPassword = obPassword.trim();
                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, 2, "A password must be provided to read this library object");
                        return;
                    }

                    if (!MessageDigest.isEqual(password.getBytes("UTF-8"), obPassword.getBytes("UTF-8"))) {
                        response.addRefMessage(refId, 2, "A password provided is incorrect to read this library object");
                        return;
                    }

                }
            }

            attValue = attrs.getValue("Name");
            if (attValue.equals("Locale")) {
                response.addQueryResult(refId, attValue, docRec.getLocale());
            } else if (attValue.equals("Filename")) {
                response.addQueryResult(refId, attValue, docRec.getFileName());
            } else if (attValue.equals("ParentFolder")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getLocation()));
            } else if (attValue.equals("MimeType")) {
                response.addQueryResult(refId, attValue, docRec.getMimeType());
            } else if (attValue.equals("AbsoluteFile")) {
                if (obRec.getObjectTypeKey() != 3) {
                    response.addQueryResult(refId, attValue, Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
                } else {
                    response.addQueryResult(refId, attValue, Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
                }
            } else if (attValue.equals("Version")) {
                String version = "0";
                response.addQueryResult(refId, attValue, version);
            } else if (attValue.equals("Headline")) {
                response.addQueryResult(refId, attValue, docRec.getHeadline());
            } else if (attValue.equals("ExpireDate")) {
                response.addQueryResult(refId, attValue, (docRec.getExpires() > -1)
                        ? new java.util.Date(docRec.getExpires() * 60000).toString() : "-1");
            } else if (attValue.equals("DocSize")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getDocSize()));
            } else if (attValue.equals("HostServer")) {
                Server server = ProxyCommand.getServer(docRec.getServerKey());
                response.addQueryResult(refId, attValue, server.getServerRec().getName());
            } else if (attValue.equals("Proxy")) {
                response.addQueryResult(refId, attValue, (docRec.getProxy() == 1) ? "Yes" : "No");
            } else if (attValue.equals("Target")) {
                response.addQueryResult(refId, attValue, docRec.getTarget());
            } else if (attValue.equals("Shortcut")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getShortcut()));
            } else if (attValue.startsWith("Attribute:")) {
                //lookup the preference and return it (possibly)
                String name = attValue.substring("Attribute".length() + 1, attValue.length());
                String attr = getNamedPreference(docRec.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
            } else if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(doc.getObjectKey()));
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, doc.getObjectName());
            } else if (attValue.equals("ObjectType")) {
                // object type keys 3 and 11 are reported as documents
                response.addQueryResult(refId, attValue, (obRec.getObjectTypeKey() == 3 || obRec.getObjectTypeKey() == 11) ? "Document" : "Folder");
            } else if (attValue.equals("OwnerId")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getOwnerKey()));
            } else if (attValue.equals("GroupOwner")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, String.valueOf(groups[0]));
            } else if (attValue.equals("Groups")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, groupList(groups));
            } else if (attValue.equals("Creator")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getCreator()));
            } else if (attValue.equals("CreateDate")) {
                response.addQueryResult(refId, attValue, (obRec.getCreateDate() > -1) ? new java.util.Date(obRec.getCreateDate() * 1000).toString() : "-1");
            } else if (attValue.equals("LastModifiedBy")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getLastModifiedBy()));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getDescription()));
            } else if (attValue.equals("LastModifiedDateTime")) {
                response.addQueryResult(refId, attValue, (obRec.getLastModifiedDateTime() > -1) ? new java.util.Date(obRec.getLastModifiedDateTime() * 1000).toString() : "-1");
            } else if (attValue.equals("Password")) {
                response.addQueryResult(refId, attValue, encode(obRec.getPassword()));
            } else if (attValue.equals("Permissions")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getPermissions()));
            } else if (attValue.equals("_ListAll")) {
                Document[] docs = DocumentDbAdapter.getChildDocuments(doc.getObjectKey());
                Document currentDoc = null;
                ObjectRec obRec = null;
                DocumentRec docRec2 = null;

                response.addObjectList(refId);
                for (int i = 0; i < docs.length; i++) {
                    currentDoc = docs[i];
                    long[] groups = currentDoc.getGroupAssignments().getRelationshipKeys();
                    obRec = currentDoc.getObjectRec();
                    if (user.canRead(currentDoc)) {
                        docRec2 = currentDoc.getDocumentRec();
                        response.addObject(currentDoc.getObjectKey());
                        Server server;
                        // full details only for objects with a set but blank password; the rest get a short listing
                        if (obRec.getPassword() != null && obRec.getPassword().trim().length() <= 0) {
                            response.addParam("Locale", docRec2.getLocale());
                            response.addParam("Filename", docRec2.getFileName());
                            response.addParam("ParentFolder", String.valueOf(docRec2.getLocation()));
                            response.addParam("MimeType", docRec2.getMimeType());
                            response.addParam("AbsoluteFile", Mount.getMount(docRec2.getMountPointer()) + docRec2.getObjectKey());
                            String version = "0";
                            response.addParam("Version", version);
                            response.addParam("Headline", docRec2.getHeadline());
                            response.addParam("ExpireDate", (docRec2.getExpires() > -1) ? new java.util.Date(docRec2.getExpires() * 60000).toString() : "-1");
                            response.addParam("DocSize", String.valueOf(docRec2.getDocSize()));
                            server = ProxyCommand.getServer(docRec2.getServerKey());
                            response.addParam("HostServer", server.getServerRec().getName());
                            response.addParam("Proxy", (docRec2.getProxy() == 1) ? "Yes" : "No");
                            response.addParam("Target", docRec2.getTarget());
                            response.addParam("Shortcut", String.valueOf(docRec2.getShortcut()));
                            long objectKey = obRec.getObjectKey();
                            Preferences[] prefArray = getPreferences(objectKey);
                            //add in any preferences found
                            for (int b = 0; b < prefArray.length; b++) {
                                String[] prefNames = prefArray[b].getNames();
                                for (int a = 0; a < prefNames.length; a++) {
                                    response.addParam("Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                                }
                            }
                            appendObjectRec(obRec, (obRec.getObjectTypeKey() == 3 || obRec.getObjectTypeKey() == 11) ? "Document" : "Folder", currentDoc);
                        } else {
                            response.
                                    addParam("Permissions", String.valueOf(obRec.getPermissions())).
                                    addParam("OwnerId", String.valueOf(obRec.getOwnerKey())).
                                    addParam("GroupOwner", String.valueOf(groups[0])).
                                    addParam("Groups", groupList(groups)).
                                    addParam("Title", obRec.getObjectName()).
                                    addParam("ObjectType", (obRec.getObjectTypeKey() == 3 || obRec.getObjectTypeKey() == 11) ? "Document" : "Folder").
                                    addParam("Headline", docRec2.getHeadline()).
                                    addParam("Filename", docRec2.getFileName());
                            server = ProxyCommand.getServer(docRec2.getServerKey());
                            response.
                                    addParam("HostServer", server.getServerRec().getName()).
                                    addParam("Shortcut", String.valueOf(docRec2.getShortcut()));
                        }
                        response.closeObject();
                    }
                }
                response.closeObjectList();
            } else {
                response.addRefMessage(refId, 4, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    /**
     * process all library query
     */
    public void queryAllLibrary() {
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            String obPassword = obRec.getPassword();
            if (obPassword != null) {
                obPassword = obPassword.trim();
                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, 2, "A password must be provided to read this library object");
                        return;
                    }

                    if (!MessageDigest.isEqual(password.getBytes("UTF-8"), obPassword.getBytes("UTF-8"))) {
                        response.addRefMessage(refId, 2, "A password provided is incorrect to read this library object");
                        return;
                    }

                }
            }

            response.addQueryResult(refId, "Locale", docRec.getLocale());
            response.addQueryResult(refId, "Filename", docRec.getFileName());
            response.addQueryResult(refId, "ParentFolder", String.valueOf(docRec.getLocation()));
            response.addQueryResult(refId, "MimeType", docRec.getMimeType());
            response.addQueryResult(refId, "AbsoluteFile", Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
            String version = "0";
            response.addQueryResult(refId, "Version", version);
            response.addQueryResult(refId, "Headline", docRec.getHeadline());
            response.addQueryResult(refId, "ExpireDate", (docRec.getExpires() > -1) ? new java.util.Date(docRec.getExpires() * 60000).toString() : "-1");
            response.addQueryResult(refId, "DocSize", String.valueOf(docRec.getDocSize()));
            Server server = ProxyCommand.getServer(docRec.getServerKey());
            response.addQueryResult(refId, "HostServer", server.getServerRec().getName());
            response.addQueryResult(refId, "Proxy", (docRec.getProxy() == 1) ? "Yes" : "No");
            response.addQueryResult(refId, "Target", docRec.getTarget());
            response.addQueryResult(refId, "Shortcut", String.valueOf(docRec.getShortcut()));

            //see if they wanted any specific preferences if so return them
            if (params != null && params.size() > 0) {
                Set keys = params.keySet();
                String name, value;
                Iterator i = keys.iterator();
                while (i.hasNext()) {
                    //add in a matching parameter
                    name = (String) i.next();
                    value = getNamedPreference(obRec.getObjectKey(), name);
                    if (value != null) {
                        response.addQueryResult(refId, attValue, value);
                    } else {
                        response.addQueryResult(refId, attValue, "Attribute not found.");
                    }
                }
                //clear
                params.clear();
            } else {
                //return all preferences as parameters
                long objectKey = obRec.getObjectKey();
                Preferences[] prefArray = getPreferences(objectKey);
                //add in any preferences found
                for (int b = 0; b < prefArray.length; b++) {
                    String[] prefNames = prefArray[b].getNames();
                    for (int a = 0; a < prefNames.length; a++) {
                        response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                    }
                }
            }
            appendObjectRec(obRec, (obRec.getObjectTypeKey() == 3) ? "Document" : "Folder", doc);
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    /**
     * process a channel query
     */
    public void queryChannel(AttributeList attrs) {
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            attValue = attrs.getValue("Name");
            if (attValue.equals("MimeType")) {
                response.addQueryResult(refId, attValue, docRec.getMimeType());
            } else if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(doc.getObjectKey()));
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, doc.getObjectName());
            } else if (attValue.equals("ObjectType")) {
                response.addQueryResult(refId, attValue, "Channel");
            } else if (attValue.equals("OwnerId")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getOwnerKey()));
            } else if (attValue.equals("GroupOwner")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, String.valueOf(groups[0]));
            } else if (attValue.equals("Groups")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, groupList(groups));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getDescription()));
            } else if (attValue.equals("Permissions")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getPermissions()));
            } else if (attValue.equals("Parent")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getLocation()));
            } else if (attValue.equals("_ListAll")) {
                Document[] docs = DocumentDbAdapter.getChildDocuments(doc.getObjectKey());
                Document currentDoc = null;
                ObjectRec obRec = null;
                DocumentRec docRec2 = null;

                response.addObjectList(refId);
                for (int i = 0; i < docs.length; i++) {
                    currentDoc = docs[i];
                    long[] groups = currentDoc.getGroupAssignments().getRelationshipKeys();
                    obRec = currentDoc.getObjectRec();
                    if (user.canRead(currentDoc)) {
                        docRec2 = currentDoc.getDocumentRec();
                        response.addObject(currentDoc.getObjectKey());
                        response.
                                addParam("OwnerId", String.valueOf(obRec.getOwnerKey())).
                                addParam("GroupOwner", String.valueOf(groups[0])).
                                addParam("Groups", groupList(groups)).
                                addParam("Title", obRec.getObjectName()).
                                addParam("ObjectType", getObjectType(currentDoc)).
                                addParam("Description", obRec.getDescription()).
                                addParam("MimeType", docRec2.getMimeType()).
                                addParam("ObjectKey", String.valueOf(currentDoc.getObjectKey())).
                                addParam("Parent", String.valueOf(docRec2.getLocation()));
                        response.closeObject();
                    }
                }
                response.closeObjectList();
            } else {
                response.addRefMessage(refId, 4, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    /**
     * process all channel query
     */
    public void queryAllChannel() {
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            response.addQueryResult(refId, "MimeType", docRec.getMimeType());
            appendObjectRec(obRec, "Channel", doc);
            response.addQueryResult(refId, "Parent", String.valueOf(docRec.getLocation()));
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, 2, e.getMessage());
        }
    }

    /**
     * process an instant messenger query
     */
    public void queryMessenger(AttributeList attrs) {
        response.addRefMessage(refId, 0, "Messengers unavailable via XML API");
    }

    /**
     * process all messenger query
     */
    public void queryAllMessenger() {
        response.addRefMessage(refId, 0, "Messengers unavailable via XML API");
    }

    /**
     * append all the object record data to the response
     * @param obRec object record to append
     * @param objectType type name reported for the object
     * @param doc document whose group assignments are listed
     */
    private void appendObjectRec(ObjectRec obRec, String objectType, Document doc) {
        response.addQueryResult(refId, "ObjectKey", String.valueOf(obRec.getObjectKey()));
        response.addQueryResult(refId, "Title", obRec.getObjectName());
        response.addQueryResult(refId, "ObjectType", objectType);
        response.addQueryResult(refId, "OwnerId", String.valueOf(obRec.getOwnerKey()));
        if (objectType.equals("Document") || objectType.equals("Folder") || objectType.equals("Channel")) {
            long[] groups = doc.getGroupAssignments().getRelationshipKeys();

            if (groups == null || groups.length == 0) {
                groups = new long[]{-1};
            }

            response.addQueryResult(refId, "GroupOwner", String.valueOf(groups[0]));
            response.addQueryResult(refId, "Groups", groupList(groups));
        } else {
            response.addQueryResult(refId, "GroupOwner", String.valueOf(obRec.getGroupOwner()));
        }
        if (objectType.equals("Messenger")) {
            response.addQueryResult(refId, "EmailMessage", String.valueOf(obRec.getDescription()));
        } else {
            response.addQueryResult(refId, "Description", String.valueOf(obRec.getDescription()));
        }
        if (!objectType.equals("Channel")) {
            response.addQueryResult(refId, "Creator", String.valueOf(obRec.getCreator()));
            response.addQueryResult(refId, "CreateDate", (obRec.getCreateDate() > -1) ? new java.util.Date(obRec.getCreateDate() * 1000).toString() : "-1");
            response.addQueryResult(refId, "LastModifiedBy", String.valueOf(obRec.getLastModifiedBy()));
            response.addQueryResult(refId, "LastModifiedDateTime", (obRec.getLastModifiedDateTime() > -1) ? new java.util.Date(obRec.getLastModifiedDateTime() * 1000).toString() : "-1");
            response.addQueryResult(refId, "Password", encode(obRec.getPassword()));
            response.addQueryResult(refId, "Permissions", String.valueOf(obRec.getPermissions()));
        }
    }

    public LinkedList getAttachments() {
        return attachments;
    }
}
