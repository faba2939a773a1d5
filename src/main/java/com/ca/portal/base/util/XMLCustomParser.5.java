package com.ca.portal.base.util;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.io.URLDecodeFilterOutputStream;
import com.ca.portal.util.Log;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class XMLCustomParser implements DocumentHandler, ErrorHandler {
    private static boolean debug = false;
    private static final PrintStream systemerr = System.err;
    private Document doc;
    private String oldPortalURIforDoc = null;
    private Document parent;
    private ObjectRec testObRec;
    private User queryUser;
    private Group group;
    private ObjectRec obRec;
    private File upFile;
    private URLDecodeFilterOutputStream outFile;
    private Calendar cal;
    private User user;
    private boolean saveFile;
    private boolean validated;
    private String attValue;
    private int CMD_CURRENT;
    private long obKey;
    private XMLResponse response;
    private String refId;
    private String password;
    private boolean query;
    private boolean hasFields;
    private HashMap params;
    private HashMap remParams;
    private ArrayList addRelRecs;
    private ArrayList delRelRecs;
    private String encoding = null;
    private StringBuffer inlineSB = new StringBuffer();
    private XMLWorkplaceRequestHelper workplaceRequest;
    private boolean updateGroupTree = false;

    public void endElement(String name)
            throws SAXException {
        if (debug) {
        }

        if (debug) {
            systemerr.println("/" + name);
        }

        if (name.equals("NEWFOLDER") || name.equals("EDITFOLDER")
                || name.equals("NEWFILE") || name.equals("EDITFILE")
                || name.equals("NEWCHANNEL")
                || name.equals("EDITCHANNEL")) {
            if (!validated) {
                return;
            }

            String sizelimit = Local.getInstance().get("user.folder.size.limit");

            if ((upFile != null) && (sizelimit != null)
                    && (sizelimit.trim().length() != 0)) {
                String dir = Mount.getMount(doc.getDocumentRec()
                        .getMountPointer());
                File tFile = new File(dir + doc.getObjectKey());
                long oldFileSize = 0L;

                if (doc.getObjectKey() != -1L) {
                    oldFileSize = tFile.length();
                }

                try {
                    if (!MiscUtils.hasFileSpace(user,
                            doc.getDocumentRec().getLocation(),
                            oldFileSize, upFile.length())) {
                        response.addRefMessage(refId,
                                2,
                                "Publish denied: " +
                                "Folder size limit reached. " +
                                "Please contact your administrator");

                        return;
                    }
                } catch (Exception e) {
                    response.addRefMessage(refId, 2,
                            "Publish denied: " +
                            "Folder size limit reached. Please contact your administrator");

                    return;
                }
            }

            boolean isNew = doc.getObjectKey() == -1L;

            try {
                if ("portal/dynamic-content"
                        .equals(doc.getMimeType())) {
                    long obKey = doc.getObjectKey();
                    String className = doc.getFileName();

                    try {
                        // doc needs to be saved to database.
                        if (isNew || doc.getDocumentRec().isNew()) {
                            DocumentDbAdapter.saveDocument(doc,
                                    obRec.getOwnerKey());
                            obKey = doc.getObjectKey();
                            // Update the denorm data.
                            DocumentDbAdapter.updateDocumentRelatives(obKey,
                                    obRec.getOwnerKey());
                        }

                        DynamicContentScheduleAdapter theElement =
                                ElementManager.getInstance().getElement(obKey,
                                        className);

                        if (doc.getSchedule() > 0) {
                            theElement.setSchedule(doc.getSchedule(), true,
                                    System.currentTimeMillis());
                        }

                        // record whether the component can be configured
                        doc.setConfigurable(theElement.isConfigurable());
                    } catch (Exception e) {
                        Log.log("XMLCustomerParser.endElement(): " +
                                "Failed to instantiate component class:" +
                                "{" + className + "}, objectKey:{" +
                                obKey + "}.");
                        Log.log(e);
                    }
                }

                DocumentDbAdapter.saveDocument(doc, obRec.getOwnerKey());
                DocumentDbAdapter.updateDocumentRelatives(doc.getObjectKey(),
                        obRec.getOwnerKey());

                if (doc.isFolder()) {
                    String newPortalURIforDoc =
                            doc.getPortalPathAsURI();

                    if ((newPortalURIforDoc != null) &&
                            (!oldPortalURIforDoc.equals(
                                    newPortalURIforDoc))) {
                        try {
                            DocumentDbAdapter.updateMetadataLocation(
                                    oldPortalURIforDoc,
                                    newPortalURIforDoc);
                        } catch (Exception ignoreIt) {
                            Log.log(ignoreIt);
                        }
                    }
                }

                response.addRefMessage(refId, 0, null);

                if ((CMD_CURRENT == 3) ||
                        (CMD_CURRENT == 0) ||
                        (CMD_CURRENT == 6)) {
                    response.addRefMessage(refId, 1, doc.getObjectKey());

                    if (doc.isChannel()) {
                        addChannelToMap(doc.getObjectKey());
                    } else {
                        addToMap(doc.getObjectType(), doc.getObjectKey());
                    }
                } else if (!user.isAdmin() &&
                        (obRec.getPermissions() == 448) &&
                        (obRec.getOwnerKey() != user.getObjectKey())) {
                    try {
                        DocumentDbAdapter.moveDocument(doc, 1L, true);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, 4,
                                "Unable to move document object: " + doc.getObjectKey());
                    }
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, 2,
                        "Unable to save document object");
                Log.log(e);
            }

            if (upFile != null) {
                String dir = Mount.getMount(doc.getDocumentRec()
                        .getMountPointer());
                File tFile = new File(dir + doc.getObjectKey());
                tFile.delete();

                File targetFile = new File(dir + doc.getObjectKey());
                upFile.renameTo(targetFile);
                upFile = null;
            }

            checkParams();
            clean();
        } else if (name.equals("EXPIREDATE")) {
            if (doc != null) {
                doc.getDocumentRec().setExpires(cal.getTime().getTime() / 1000 / 60);
            }
        } else if (name.equals("INLINE")) {
            if (saveFile) {
                if (outFile == null) {
                    try {
                        upFile = File.createTempFile("temp_",
                                "",
                                new File(GlobalData.installDir + "temp"));
                    } catch (IOException e) {
                        response.addParseMessage(1,
                                "Cannot create temp file", e.getMessage());
                        return;
                    }

                    try {
                        outFile = new URLDecodeFilterOutputStream(new BufferedOutputStream(new FileOutputStream(
                                upFile)), encoding);
                    } catch (IOException e) {
                        response.addParseMessage(1,
                                "Cannot decode inline file", e.getMessage());

                        if (debug) {
                            Log.log(e);
                        }

                        return;
                    }
                }

                try {
                    char[] c = new char[inlineSB.length()];
                    inlineSB.getChars(0, inlineSB.length(), c, 0);
                    outFile.write(c, 0, c.length);
                    inlineSB = new StringBuffer();
                } catch (IOException e) {
                    if (debug) {
                        Log.log(e);
                    }

                    response.addParseMessage(1,
                            "Error while writing inline file", e.getMessage());

                    return;
                }
            }

            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    Log.log(e);
                }
            }

            // now calculate size and mount
            if (upFile != null) {
                doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
                doc.getDocumentRec().setDocSize(upFile.length());
            }

            outFile = null;
            saveFile = false;
        } else if (name.equals("NEWCHANNEL")
                || name.equals("EDITCHANNEL")) {
        } else if (name.equals("NEWMESSENGER") || name.equals("EDITMESSENGER")) {
            try {
                ObjectRecDbAdapter.setObject(obRec);
            } catch (Exception e) {
                Log.log(e);
            }

            checkParams();
            clean();
        } else if (name.equals("NEWUSER") || name.equals("EDITUSER")) {
            if (!validated) {
                return;
            }

            try {
                UserDbAdapter.saveUser(queryUser);
                queryUser.getObjectRec().setOwnerKey(queryUser.getObjectKey());
                queryUser.getObjectRec().setGroupOwner(1L);
                ObjectRecDbAdapter.setObject(queryUser.getObjectRec());
                response.addRefMessage(refId, 0, null);

                if (CMD_CURRENT == 12) {
                    response.addRefMessage(refId, 1, queryUser.getObjectKey());
                    addToMap(queryUser.getObjectRec().getObjectTypeKey(),
                            queryUser.getObjectKey());
                }
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, 2,
                        "Unable to save queryUser");
            }

            checkParams();
            clean();
        } else if (name.equals("NEWGROUP") || name.equals("EDITGROUP")) {
            if (!validated) {
                return;
            }

            try {
                GroupDbAdapter.setGroup(group);
                group.getObjectRec().setGroupOwner(group.getObjectKey());
                ObjectRecDbAdapter.setObject(group.getObjectRec());
                response.addRefMessage(refId, 0, null);

                if (CMD_CURRENT == 15) {
                    response.addRefMessage(refId, 1, group.getObjectKey());
                    addToMap(group.getObjectRec().getObjectTypeKey(),
                            group.getObjectKey());
                }
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, 2,
                        "Unable to save group");
            }

            RelationshipRec relRec;

            if (delRelRecs != null) {
                Iterator i = delRelRecs.iterator();

                while (i.hasNext()) {
                    relRec = (RelationshipRec) i.next();

                    try {
                        RelationshipRecDbAdapter.delete(relRec);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, 2,
                                "Unable to remove member " + relRec.getChildKey());
                    }
                }
            }

            if (addRelRecs != null) {
                Iterator i = addRelRecs.iterator();

                while (i.hasNext()) {
                    relRec = (RelationshipRec) i.next();

                    try {
                        RelationshipRecDbAdapter.save(relRec);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, 2,
                                "Unable to add member " + relRec.getChildKey());
                    }
                }
            }

            updateGroupTree = true;
            addRelRecs = null;
            delRelRecs = null;
            checkParams();
            clean();
        } else if (name.equals("USER")) {
            if (!hasFields && validated) {
                queryAllUser();
            }
        } else if (name.equals("GROUP")) {
            if (!hasFields && validated) {
                queryAllGroup();
            }
        } else if (name.equals("LIBRARY")) {
            if (!hasFields && validated) {
                queryAllLibrary();
            }
        } else if (name.equals("CHANNEL")) {
            if (!hasFields && validated) {
                queryAllChannel();
            }
        } else if (name.equals("MESSENGER")) {
            if (!hasFields && validated) {
                queryAllMessenger();
            }
        } else if (name.equals("QUERY")) {
            response.closeQueryResult();
            clean();
        } else if (name.equals("SERVEFILE")) {
            String obPassword = parent.getObjectRec().getPassword();

            // if parent is password protected, request must match
            if (obPassword != null) {
                obPassword = obPassword.trim();

                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, 2,
                                "A password must be provided to read this library object");

                        return;
                    }

                    if (!password.equals(obPassword)) {
                        response.addRefMessage(refId, 2,
                                "A password provided is incorrect to read this library object");

                        return;
                    }

                    password = null;
                }
            }

            serveFile();
        } else if (name.equals("NEWWORKPLACE")) {
            workplaceRequest.saveWorkplace();
            workplaceRequest = null;
        } else if (name.equals("EDITWORKPLACE")) {
            workplaceRequest.saveWorkplace();
            workplaceRequest = null;
        }

        if (debug) {
        }
    }

    ////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ////////////////////////////////////////////////////////////////////
    private void setDocObjects(long parentKey, long key) {
        validated = false;

        // parent
        if (parentKey > -1) {
            try {
                parent = DocumentDbAdapter.getDocument(parentKey);
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, 2,
                        "Unable to find parent folder");

                return;
            }
        }

        // doc
        try {
            if (key > -1) {
                doc = DocumentDbAdapter.getDocument(key);
            } else {
                doc = DocumentDbAdapter.getNewDefaultedDocument();
            }

            oldPortalURIforDoc = doc.getPortalPathAsURI();
            obRec = doc.getObjectRec();
        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, 2,
                    "Unable to retrieve document object.");

            return;
        }

        if ((CMD_CURRENT == 3) ||
                (CMD_CURRENT == 0) ||
                (CMD_CURRENT == 6)) {
            // check parent
            if (!user.canWrite(parent) || !user.validate(1)) {
                if (doc.getObjectKey() != user.getObjectKey()) {
                    response.addRefMessage(refId, 2,
                            "You do not have permissions to create objects here.");

                    return;
                }
            }
        } else if ((CMD_CURRENT == 8) ||
                (CMD_CURRENT == 2)) {
            // check parent
            if (!user.canWrite(parent)) {
                response.addRefMessage(refId, 2,
                        "You do not have delete permissions for this object.");

                return;
            }
        } else {
            // check doc
            if (!user.canWrite(doc)) {
                response.addRefMessage(refId, 2,
                        "You do not have edit permissions for this object.");

                return;
            }
        }

        validated = true;
    }

    private void clean() {
        if (debug) {
            systemerr.println("REMOVING PASSWORD " + password);
        }

        password = null;
        doc = null;
        parent = null;
        testObRec = null;
        queryUser = null;
        group = null;
        obRec = null;
        CMD_CURRENT = -1;
        refId = "Unknown";
        validated = false;
        saveFile = false;
        query = false;
        hasFields = false;
    }

    private void checkParams() {
        if (params != null) {
            Set keys = params.keySet();
            long objKey = obRec.getObjectKey();
            user.getObjectKey();

            Preferences prefs = null;

            try {
                prefs = new Preferences(objKey, -1L);
            } catch (Exception e) {
                Log.log(e);
            }

            Iterator i = keys.iterator();
            String name, value;

            while (i.hasNext()) {
                name = (String) i.next();
                value = (String) params.get(name);
                prefs.put(name, value);
            }

            try {
                PreferencesRecDbAdapter.save(prefs);
            } catch (Exception e) {
                Log.log(e);
            }

            params.clear();
        }

        if (remParams != null) {
            Set keys = remParams.keySet();
            long objKey = obRec.getObjectKey();
            user.getObjectKey();

            Iterator i = keys.iterator();
            String name;

            while (i.hasNext()) {
                name = (String) i.next();

                try {
                    PreferencesRecDbAdapter.delete(objKey, -1L, name);
                } catch (Exception e) {
                    Log.log(e);
                }
            }

            remParams.clear();
        }
    }

    private void setNewObjectRecord(AttributeList attrs, int objectType,
            long parentObjectKey) {
        String title = MiscUtils.getFirstAvailableObjectname(attrs.getValue("Title"),
                -1L, parentObjectKey);
        obRec.setObjectName(title);
        obRec.setObjectTypeKey(objectType);
        obRec.setCreator(user.getObjectKey());
        obRec.setCreateDate(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());

        try {
            obRec.setOwnerKey(Long.parseLong(attrs.getValue("UserOwner")));
        } catch (NumberFormatException e) {
            obRec.setOwnerKey(-1L);
        }

        try {
            if ((objectType == 2) || (objectType == 3)) {
                obRec.setGroupOwner(-1L);
            } else {
                obRec.setGroupOwner(Long.parseLong(attrs.getValue("GroupOwner")));
            }
        } catch (NumberFormatException e) {
            obRec.setGroupOwner(-1L);
        }

        String temp = attrs.getValue("Description");

        if (temp == null) {
            temp = attrs.getValue("EmailMessage");
        }

        obRec.setDescription(temp);
    }

    private void setNewUserGroup(int objectType) {
        obRec.setObjectTypeKey(objectType);
        obRec.setCreator(user.getObjectKey());
        obRec.setCreateDate(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        obRec.setOwnerKey(2L);
        obRec.setGroupOwner(1L);
        obRec.setDescription("");
    }

    private void setDocumentAttrs(AttributeList attrs) {
        String attName, attValue;

        for (int i = 0; i < attrs.getLength(); i++) {
            attName = attrs.getName(i);
            attValue = attrs.getValue(i);

            if (attName.equals("Locale")) {
                doc.getDocumentRec().setLocale(attValue);
            } else if (attName.equals("Target")) {
                if (attValue.equals("outside")) {
                    doc.getDocumentRec().setTarget("_blank");
                } else if (attValue.equals("inside")) {
                    doc.getDocumentRec().setTarget("_self");
                } else {
                    doc.getDocumentRec().setTarget("_top");
                }
            } else if (attName.equals("Shortcut")) {
                doc.getDocumentRec().setShortcut(Long.parseLong(attValue));
            } else if (attName.equals("Filename")) {
                if (parent != null) {
                    doc.getDocumentRec().setFileName(
                            DocumentUtility.getFirstAvailableFilename(
                                    attrs.getValue("Filename"),
                                    parent.getObjectKey()));
                } else {
                    doc.getDocumentRec().setFileName(
                            DocumentUtility.getFirstAvailableFilename(
                                    attrs.getValue("Filename"),
                                    doc.getDocumentRec().getLocation()
                            ));
                }
            } else if (attName.equals("Description")) {
                obRec.setDescription(attValue);
            } else if (attName.equals("Password")) {
                obRec.setPassword(attValue);
            } else if (attName.equals("GroupOwner")) {
                OneToMany groupAssignments = doc.getGroupAssignments();
                long[] group = new long[1];
                group[0] = Long.parseLong(attValue);
                groupAssignments.setRelationshipKeys(group);
            }
        }

        obRec.setLastModifiedBy(user.getObjectKey());
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
    }
}
