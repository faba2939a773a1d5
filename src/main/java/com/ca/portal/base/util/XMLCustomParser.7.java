package com.ca.portal.base.util;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;

public class XMLCustomParser implements DocumentHandler, ErrorHandler {

    private Document doc; //a document or smart folder or shortcut

    private Document parent; //corresponds to the object in which some other object is created

    private Group group; //corresponds to a group

    private ObjectRec obRec;//corresponds to an object

    private File upFile;

    private User user;

    private boolean validated;

    private String attValue;

    private long obKey;

    private XMLResponse response;

    private String refId;

    //used to keep new object keys corresponding to the reference id specified by the client
    //Ex: <File RefId="123"/>
    private HashMap newMap;

    private boolean newFile(AttributeList attrs) {

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("Parent"));
            }
            catch (NumberFormatException e) {
                if (newMap.get(attrs.getValue("Parent")) != null) {
                    obKey = ((Long)newMap.get(attrs.getValue("Parent"))).longValue();
                }
            }
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);

            boolean toPersonalFolder = 
                folder.getObjectTypeKey() == 0 &&
                obKey == user.getObjectKey();

            if (folder == null ||
                !toPersonalFolder &&
                (folder.getObjectTypeKey() != 2 &&
                 folder.getObjectTypeKey() != 1)) {

                throw new Exception();
            }
        }
        catch (Exception e) {
            response.addRefMessage(refId, 2, "Parent not found.");
            return false;
        }

        setDocObjects(obKey, -1);

        if (!validated) {
            return false;
        }
        
        if (attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, 2, "Title cannot be blank");
            validated = false;
            return false;
        }
        
        setNewObjectRecord(attrs, 3, parent.getObjectKey());

        doc.getDocumentRec().setLocation(parent.getObjectKey());
        doc.getRelationshipRec().setParentKey(parent.getObjectKey());
        doc.getRelationshipRec().setRelationshipType(1);
        doc.getRelationshipRec().setSortOrder(0);
        doc.getDocumentRec().setServerKey((Local.getServer()).getServerKey());

        attValue = attrs.getValue("MimeType");
        if (attValue != null) {
            doc.getDocumentRec().setMimeType(attValue);
        }

        setDocumentAttrs(attrs);

        handleGroupAssignments(attrs);

        return true;
    }

    private boolean editFile(AttributeList attrs) {

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                obKey = ((Long)newMap.get(attrs.getValue("ObjectKey"))).longValue();
            }
        }

        if (obKey == -1) return false;
    
        setDocObjects(-1, obKey);

        if (!validated) {
            return false;
        }

        obRec.setValidationCode(-1);

        String title = attrs.getValue("Title");
        long parentkey = -1;

        //Parent tag is an optional field
        String parentString = attrs.getValue("Parent");
        if (parentString != null && parentString.trim().length() != 0) {
            try {
                parentkey = Long.parseLong(attrs.getValue("Parent"));
            }
            catch (Exception e) {
                if (newMap == null || newMap.get(parentString) == null) {
                    response.addRefMessage(refId, 2, "Invalid Parent Key");
                    Log.log(e);
                    validated = false;
                    return false;
                }
                parentkey = ((Long)newMap.get(parentString)).longValue();
            }
        }
        else {
            parentkey = doc.getDocumentRec().getLocation();
        }

        //check if the title is blank
        if (attrs.getValue("Title") != null &&
            attrs.getValue("Title").trim().length() == 0) {
            
            response.addRefMessage(refId, 2, "Title cannot be blank");
            validated = false;
            return false;
        }
        obRec.setLastModifiedDateTime(System.currentTimeMillis()/1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        setDocumentAttrs(attrs);

        //modify the name of the file by renaming it, if applicable
        attValue = attrs.getValue("Title");
        String oldDocName = obRec.getObjectName();
        String newDocName = attValue;

        //if the title has changed or the file moves to another folder, take the first
        //name that is available in the target folder
        if (attValue != null && !oldDocName.equals(newDocName)) {
            newDocName = MiscUtils.getFirstAvailableObjectname(attValue, obRec.getObjectKey(), parentkey);
        }
        else if (parentkey != doc.getDocumentRec().getLocation()) {

            newDocName = MiscUtils.getFirstAvailableObjectname(oldDocName, obRec.getObjectKey(), parentkey);
        }
        
        obRec.setObjectName(newDocName);
        //move the file to a different folder, if applicable
        attValue = attrs.getValue("Parent");
        obKey = -1;
        if (attValue != null) {
            try {
                obKey = Long.parseLong(attValue);
            }
            catch (NumberFormatException e) {
                if (newMap != null && newMap.get(attValue) != null) {
                    obKey = ((Long)newMap.get(attValue)).longValue();
                }
            }

            if (obKey == -1) return false;

            try {
                DocumentDbAdapter.moveDocument(doc, obKey, false);
            }
            catch (Exception e) {
                return false;
            }
        }

        //reset the user owner;
        attValue = attrs.getValue("UserOwner");
        if (attValue != null) {
            obRec.setOwnerKey(Long.parseLong(attValue));
        }

        //reset the group owner OneToMany;
        attValue = attrs.getValue("GroupOwner");
        if (attValue != null) {
            OneToMany groupAssignments = doc.getGroupAssignments();
            long group[] = new long[1];
            group[0] = Long.parseLong(attValue);
            groupAssignments.setRelationshipKeys(group);
        }

        handleGroupAssignments(attrs);

        return true;
    }

    /**
     * delete a file from the portal.  Ignores the location of the file.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     * @return a <code>boolean</code> signifying success
     */
    private boolean deleteFile(AttributeList attrs) {

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                obKey = ((Long)newMap.get(attrs.getValue("ObjectKey"))).longValue();
            }
        }

        if (obKey == -1) {
            return false;
        }
    
        setDocObjects(-1, obKey);

        //If this object is invalid skip it, continue processing the XML
        if (!validated) {
            return false;
        }

        try {
            DocumentDbAdapter.delete(DocumentDbAdapter.getDocument(obKey), user.getObjectKey());

            //check if orphaned shortcut references need to be deleted
            if (MiscUtils.propertySetTrue((Local.getInstance().get("delete.orphaned.shortcuts")))) {
                Document[] shortCutDocs = DocumentDbAdapter.getDocumentShortcuts(obKey);
                for (int i=0; i<shortCutDocs.length; i++) {
                    DocumentDbAdapter.delete(DocumentDbAdapter.getDocument(shortCutDocs[i].getObjectKey()), user.getObjectKey());
                }
            }
        }
        catch (PortalException e) {
            response.addRefMessage(refId, 2, "Deletion of this file object failed.");
            Log.log(e);
            return true;
        }
        //report success to the response
        response.addRefMessage(refId, 0, null);
        return true;
    }

    /**
     * Retrieve a file from an HREF on the XML.  Sets this file as the upFile.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */
    private void retrieveFileFromHref(AttributeList attrs) {

        attValue = attrs.getValue("URL");
        if (attValue == null) {
            return;
        }
        if (attValue.toLowerCase().startsWith("http")) {
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                upFile = File.createTempFile("temp_", "", new File(GlobalData.installDir + "temp"));

                bos = new BufferedOutputStream(new FileOutputStream(upFile));
                bis = new BufferedInputStream(new URL(attValue).openStream());

                DataPump.pump(bis, bos);
            }
            catch (IOException e) {
                response.addRefMessage(refId, 2, "IOException when retrieving HREF");
                Log.log(e);
            }
            catch (Exception e) {
                response.addRefMessage(refId, 2, e.getMessage());
                Log.log(e);
            }
            finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }
                catch (IOException e) {
                    response.addRefMessage(refId, 2, "IOException when retrieving HREF");
                }
            }
            doc.getDocumentRec().setDocSize(upFile.length());
            try {
                String filename = URLDecoder.decode(attValue.substring(attValue.lastIndexOf("/") + 1));

                if (parent != null) {
                    doc.getDocumentRec().setFileName(
                        URLDecoder.decode(DocumentUtility.getFirstAvailableFilename(filename, parent.getObjectKey())));
                }
                else {
                    doc.getDocumentRec().setFileName(
                        URLDecoder.decode(DocumentUtility.getFirstAvailableFilename(filename, doc.getDocumentRec().getLocation())));
                }

                doc.getDocumentRec().setMimeType(Misc.guessContentType(attValue, "text/html"));
            }
            catch (ArrayIndexOutOfBoundsException e) {
                //the content type could not be determined, tell the client
                response.addRefMessage(refId, 4, "Unknown content type, setting to [application/octet-stream]");
				doc.getDocumentRec().setMimeType("application/octet-stream");
            }
            try {
                if (parent != null) {
                    String relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();

                    relativeURI = relativeURI + doc.getDocumentRec().getFileName();

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
                else {
                    String relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();

                    relativeURI = relativeURI + doc.getDocumentRec().getFileName();

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
            }
            catch (PortalException e) {
                Log.log(e);
            }
        }
        else {
            response.addRefMessage(refId, 2, "Only HTTP/HTTPS protocols are accepted in HREF value");
        }
    }

    /**
     * sets up the document as a link.
     * The relative URI is built from the parent, if set, otherwise from the document location.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */
    private void setDocumentAsLink (AttributeList attrs) {

        doc.getDocumentRec().setFileName(attrs.getValue("URL"));
        if (doc.getDocumentRec().getFileName() == null) {
            return;
        }
        else {
            try {
                String mimeType = attrs.getValue("ContentType");
                boolean isDynamicContent = false;

                if (mimeType != null && mimeType.equalsIgnoreCase("portal/dynamic-content")) {
                    isDynamicContent = true;
                }
                if (parent != null) {
                    String relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();

                    if (isDynamicContent) {
                        relativeURI = relativeURI + doc.getObjectRec().getObjectName();
                    }
                    else {
                        relativeURI = relativeURI + doc.getDocumentRec().getFileName();
                    }

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
                else {
                    String relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();

                    if (isDynamicContent) {
                        relativeURI = relativeURI + doc.getObjectRec().getObjectName();
                    }
                    else {
                        relativeURI = relativeURI + doc.getDocumentRec().getFileName();
                    }

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
            }
            catch (PortalException e) {
                Log.log(e);
            }
        }

        doc.getDocumentRec().setDocSize(0);

        attValue = attrs.getValue("ContentType");
        if (attValue != null) {
            doc.getDocumentRec().setMimeType(attValue);
        }
        else {
            doc.getDocumentRec().setMimeType("text/html");
        }

        attValue = attrs.getValue("Proxy");
        if (attValue != null && attValue.equals("Yes")) {
            doc.getDocumentRec().setProxy(1);
        }
    }

    private boolean newChannel(AttributeList attrs) {

        refId = attrs.getValue("RefId");

        obKey = 5L;
        String parentString = attrs.getValue("Parent");
        if (parentString != null) {
            try {
                obKey = Long.parseLong(parentString);
            }
            catch (Exception e) {
                if (newMap != null && newMap.get(parentString) != null) {
                    obKey = ((Long)newMap.get(parentString)).longValue();
                }
                else {
                    obKey = 5L;
                }
            }
        }

        String title = attrs.getValue("Title");
        String userOwner = attrs.getValue("UserOwner");

        if (refId == null || title == null || userOwner == null) {
            return false;
        }

        try {
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);
            if (folder == null ||
                (folder.getObjectTypeKey() != 2 &&
                 folder.getObjectTypeKey() != 1)) {

                throw new Exception();
            }
        }
        catch (Exception e) {
            response.addRefMessage(refId, 2, "Parent not found.");
            return false;
        }

        setDocObjects(obKey, -1);

        if (!validated) {
            return false;
        }
        
        if (attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, 2, "Title cannot be blank");
            validated = false;
            return false;
        }

        setNewObjectRecord(attrs, 2, parent.getObjectKey());

        doc.getDocumentRec().setLocation(parent.getObjectKey());
        doc.getRelationshipRec().setParentKey(parent.getObjectKey());
        doc.getRelationshipRec().setRelationshipType(1);
        doc.getRelationshipRec().setSortOrder(0);
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());

        doc.getDocumentRec().setMimeType("portal/channel");

        setDocumentAttrs(attrs);
        handleGroupAssignments(attrs);

        return true;
    }

    private boolean editChannel(AttributeList attrs) { return editFolder(attrs); }

    private void deleteChannel(AttributeList attrs) { deleteFolder(attrs); }

    /**
     * creates a new messenger  (shortcut, asset, channel) for the user
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void newMessenger(AttributeList attrs) {

        Document shortCutDoc = null;
        Document ChannelDoc = null;

        String error = null;

        String value;
        long owner;

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }
        long chanKey = -1;
        try {
            chanKey = Long.parseLong(attrs.getValue("ChannelKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ChannelKey")) != null) {
                chanKey = ((Long)newMap.get(attrs.getValue("ChannelKey"))).longValue();
            }
        }

        long docKey = -1;
        try {
            docKey = Long.parseLong(attrs.getValue("DocumentKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("DocumentKey")) != null) {
                docKey = ((Long)newMap.get(attrs.getValue("DocumentKey"))).longValue();
            }
        }

        //retrieve the shortcut document
        try {
            shortCutDoc = (Document)(DocumentDbAdapter.getDocument(docKey)).clone();
        }
        catch (Exception e) {
            response.addRefMessage(refId, 4, "Unable to retrieve document: " + docKey);
            return;
        }

        //retrieve the channel document
        try {
            ChannelDoc = DocumentDbAdapter.getDocument(chanKey);
        }
        catch (Exception e) {
            response.addRefMessage(refId, 4, "Unable to retrieve channel: " + chanKey);
            return;
        }

        //read the required attributes
        value = attrs.getValue("UserOwner");
        if (value == null) {
            return;
        }
        else {
            owner = Long.parseLong(value);
        }

        value = attrs.getValue("GroupOwner");

        String headline = attrs.getValue("Headline");
        String title = attrs.getValue("Title");
        if (title == null) {
            return;
        }

        String emailAddress = attrs.getValue("EmailAddress");
        String emailMsg = attrs.getValue("EmailMessage");

        try { 
            shortCutDoc.getDocumentRec().setShortcut(shortCutDoc.getObjectKey());
            shortCutDoc.getDocumentRec().setLocation(chanKey);

            shortCutDoc.setObjectKey(-1);
            shortCutDoc.getRelationshipRec().setParentKey(chanKey);

            shortCutDoc.getObjectRec().setMessageCount(0);
            shortCutDoc.getObjectRec().setOwnerKey(owner);
            handleGroupAssignments(attrs, shortCutDoc);

            shortCutDoc.getDocumentRec().setHeadline(headline);
            shortCutDoc.getObjectRec().setObjectName(title);

            DocumentDbAdapter.saveDocument(shortCutDoc, owner);
        }
        catch (Exception e) {
            response.addRefMessage(refId, 2, "Unable to save messenger");
            Log.log(e);
        }
        obRec = shortCutDoc.getObjectRec();
        savePreferences(owner, shortCutDoc.getObjectKey(), emailAddress, emailMsg);
        response.addRefMessage(refId, 0, shortCutDoc.getObjectKey());

        if (shortCutDoc.isChannel()) {
            addChannelToMap(shortCutDoc.getObjectKey());
        }
        else {
            addToMap(shortCutDoc.getObjectType(), shortCutDoc.getObjectKey());
        }
    }

    /**
     * edit an existing messenger (shortcut, asset, channel)
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void editMessenger(AttributeList attrs) {

        long docKey = -1;
        Document shortCutDoc = null;

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }

        //get the shortcut docKey and retrieve the shortcut Document
        try {
            docKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            Log.log(e);
            return;
        }

        try {
            shortCutDoc = (Document)(DocumentDbAdapter.getDocument(docKey)).clone();
        }
        catch (Exception e) {
            response.addRefMessage(refId, 4, "Unable to retrieve messenger: " + docKey);
            return;
        }

        long owner;
        long groupOwner;

        //read the owners, defaulting to the current ones of the messenger
        String value = attrs.getValue("UserOwner");
        if (value == null) {
            owner = shortCutDoc.getOwnerKey();
        }
        else {
            owner = Long.parseLong(value);
        }

        value = attrs.getValue("GroupOwner");
        if (value == null) {
            long[] docGroups = shortCutDoc.getGroupKeys();
            groupOwner = docGroups[0];
        }
        else {
            groupOwner = Long.parseLong(value);
        }

        String headline = attrs.getValue("Headline"); 
        String title = attrs.getValue("Title");

        String emailAddress = attrs.getValue("EmailAddress");
        String emailMsg = attrs.getValue("EmailMessage");

        try { 
            shortCutDoc.getObjectRec().setOwnerKey(owner);
            handleGroupAssignments(attrs, shortCutDoc);

            if (headline != null) {
                shortCutDoc.getDocumentRec().setHeadline(headline);
            }
            if (title != null) {
                shortCutDoc.getObjectRec().setObjectName(title);
            }

            DocumentDbAdapter.saveDocument(shortCutDoc, owner);
        }
        catch (Exception e) {
            response.addRefMessage(refId, 2, "Unable to save messenger");
            Log.log(e);
        }
        obRec = shortCutDoc.getObjectRec();
        if (emailAddress != null || emailMsg != null) {
            savePreferences(owner, shortCutDoc.getObjectKey(), emailAddress, emailMsg);
        }
        response.addRefMessage(refId, 0, shortCutDoc.getObjectKey());

        if (shortCutDoc.isChannel()) {
            addChannelToMap(shortCutDoc.getObjectKey());
        }
        else {
            addToMap(shortCutDoc.getObjectType(), shortCutDoc.getObjectKey());
        }
    }

    /**
     * delete a messenger (shortcut, asset, channel) out of the portal
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void deleteMessenger(AttributeList attrs) { deleteFile(attrs); }
}
