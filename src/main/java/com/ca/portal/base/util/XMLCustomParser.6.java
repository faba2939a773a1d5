package com.ca.portal.base.util;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.util.Log;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;

public class XMLCustomParser implements DocumentHandler, ErrorHandler {

    private Document doc;
    private Document parent;
    private User user;
    private Group group;

    private ObjectRec obRec;
    private User queryUser;

    private boolean validated;
    private String attValue;

    private long obKey;
    private XMLResponse response;
    private String refId;
    private String encType;

    private HashMap newMap;

    private PortalSession userSession;

    private void setUserAttrs(AttributeList attrs) {
        UserRec userRec  = queryUser.getUserRec();
        boolean isLdapUser = queryUser.isLdapUser();
        boolean flag     = false;
        for (int i = 0; i < attrs.getLength(); i++) {
            String attName  = attrs.getName(i);
            String attValue = attrs.getValue(i);

            if (attName.equals("FirstName")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setFirstName(attValue);
            } else if (attName.equals("LastName")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setLastName(attValue);
            } else if (attName.equals("Email")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setEmail(attValue);
            } else if (attName.equals("Address1")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setAddress1(attValue);
            } else if (attName.equals("Address2")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setAddress2(attValue);
            } else if (attName.equals("City")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setCity(attValue);
            } else if (attName.equals("State")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setState(attValue);
            } else if (attName.equals("Country")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setCountry(attValue);
            } else if (attName.equals("Zip")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setZip(attValue);
            } else if (attName.equals("HomePhone")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setHomePhone(attValue);
            } else if (attName.equals("Company")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setCompany(attValue);
            } else if (attName.equals("Title")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setTitle(attValue);
            } else if (attName.equals("BusPhone") || attName.equals("BusinessPhone")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setBusinessPhone(attValue);
            } else if (attName.equals("Fax")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setFax(attValue);

            } else if (attName.equals("Department")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setDepartment(attValue);

            } else if (attName.equals("Pager")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setPager(attValue);

            } else if (attName.equals("CellPhone")) {
                if (isLdapUser)
                    flag = true;
                else
                    userRec.setCellPhone(attValue);

            } else if (attName.equals("DefaultGroup")) {
                userRec.setDefaultGroup(Long.parseLong(attValue));
      
            } else if (attName.equals("TemplatePointer")) {
                if (attValue.equalsIgnoreCase("-1"))
                    userRec.setTemplatePtr(queryUser.getObjectKey());
                else
                    userRec.setTemplatePtr(Integer.parseInt(attValue));
                
            } else if (attName.equals("Description")) {
                if (isLdapUser)
                    flag = true;
                else
                    obRec.setDescription(attValue);
            } else if (attName.equals("TemplateKey")) {
                userRec.setTemplateKey(Integer.parseInt(attValue));
            } else if(attName.equals("GuestMode")) { 
                String knowledgePermissions = attrs.getValue("KnowledgePermission"); 
                long validationCode = obRec.getValidationCode(); 
                // library, channel and message permission bits of the validation code
                boolean lib_perm = (validationCode & 1L) == 1L; 
                boolean chan_perm = (validationCode & 2L) == 2L;  
                boolean mess_perm = (validationCode & 4L) == 4L; 
                if(knowledgePermissions != null) { 
                    if(attValue.equalsIgnoreCase("Yes")) { 
                        if(knowledgePermissions.equalsIgnoreCase("Granted")) 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(true,true,true,true)); 
                        else 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(true,false,false,false)); 
                    } else { 
                        if(knowledgePermissions.equalsIgnoreCase("Granted")) 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(false,true,true,true)); 
                        else 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(false,false,false,false)); 
                    } 
                } 
                else { 
                    if(attValue.equalsIgnoreCase("Yes")) { 
                        queryUser.setGuest(true); 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,lib_perm,chan_perm,mess_perm)); 
                    } else { 
                        queryUser.setGuest(false); 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,lib_perm,chan_perm,mess_perm)); 
                    } 
                }  
            } else if(attName.equals("KnowledgePermission")) { 
                String guestMode = attrs.getValue("GuestMode"); 
                if(guestMode == null) 
                    guestMode = queryUser.isGuest() ? "Yes": "No"; 
                if(guestMode.equalsIgnoreCase("Yes")) { 
                    if(attValue.equalsIgnoreCase("Granted")) 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,true,true,true)); 
                    else 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,false,false,false)); 
                } else { 
                    if(attValue.equalsIgnoreCase("Granted")) 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,true,true,true)); 
                    else 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,false,false,false)); 
                } 
            }  else if (attName.equals("Groups")) {
                StringBuffer groupNames = new StringBuffer() ;
                boolean rolesSpecified = true;
                String roles = attrs.getValue("Roles") ;
                if(roles == null || roles.equalsIgnoreCase("null")){
                    rolesSpecified = false;
                    roles          = "";
                }
                StringTokenizer groupsKeysTokenizer = new StringTokenizer(attValue, ",");
                while(groupsKeysTokenizer.hasMoreTokens()) {
                    String gkey = groupsKeysTokenizer.nextToken();
                    String groupName = null;
                    try {
                        groupName = GroupDbAdapter.getGroup(Long.parseLong(gkey)).getObjectName();
                    } catch(Exception e) {
                        Log.log(e);
                    }
                    groupNames.append(groupName + ",") ;
                    if(!rolesSpecified)
                        roles = roles + "0,";
                }
                UserManager.setGroups(queryUser, queryUser.getObjectKey(), attValue,roles.toString(),groupNames.toString()) ;
            }
        }
        if (isLdapUser && flag) {
            response.addRefMessage(refId, 4, "The following attributes of an Ldap user is not editable: FirstName, LastName, Email, Address1, Address2, City, State, Country, Zip, HomePhone, Company, Title, BusPhone, Fax, Department, Pager, CellPhone, Description");
        }
    }

    public String getXMLResponse() {
        return response.toString();
    }

    /**
    * Check whether the incoming user is allowed to login into the portal.
    */
    private int authenticate(AttributeList attrs) {
        userSession = null;

        attValue           = attrs.getValue("Encode");
        String tempVal     = "";
        if (attValue != null && attValue.equals("base64")) { // Password has been encoded before being sent on the wire.
            encType = attValue;
            tempVal = MiscUtils.decode(attrs.getValue("Password"));
        } else {
            tempVal = attrs.getValue("Password");
        }

        attValue = attrs.getValue("Username");
        if (attValue == null) {
            attValue = attrs.getValue("ObjectKey");
            if (attValue == null) {
                response.addRefMessage(refId, 2, "UserName or ObjectKey must be specified for authentication.");
                return 0;
            } else {
                PortalDatabase.getInstance();
                user = PortalDatabase.isUserAuthorized(Long.parseLong(attValue), tempVal, null);
            }

        } else {
            PortalDatabase.getInstance();
            user = PortalDatabase.isUserAuthorized(attValue, tempVal, null);
        }

        if (user == null) {
            return 0;
        }

        tempVal = attrs.getValue("Session");
        if (tempVal != null)
            return 1;
        else
            return 0;
    }

    /**
    * Returns a sessionid for the incoming user.
    * @param attrs Attributelist which gives the info about session required by an
    * incoming user.
    */
    private void  printSessionInfo(AttributeList attrs) {
        String tempVal = attrs.getValue("Session");

        if (tempVal == null)
            return;
        if (tempVal.equals("Create")) {
            createSession("en_US");
            response.appendU(" <SESSIONID Value=\"").appendU(userSession.getId()).appendU("\"/>\n");
        } else if (tempVal.equals("Current")) {
            try {
                PortalSession[] sessions = SessionDbAdapter.loadAll(attValue);
                if (sessions != null) {
                    for (int i = 0; i < sessions.length; i++) {
                        response.appendU(" <SESSIONID Value=\"").appendU(sessions[i].getId()).appendU("\"/>\n");
                    }
                } else
                    response.appendU(" <SESSIONID Value=\"-1\"/>\n");

            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    /** 
     *  Internal Function used to Create a session for the User on the Basis of User object Key or Username
     *  @param attrs - Attribute List for incoming OID.
     */
    private void createSessionForUser(AttributeList attrs) {
        String  refId              = attrs.getValue("RefId");
        String  username           = attrs.getValue("Username");
        String  objectkey          = attrs.getValue("ObjectKey");
        String  sessionID          = null;
        User    queryUser          = null;
        try {
            if (user == null || !user.isAdmin()) {
                response.addRefMessage(refId, 2, "Only an Administrator can create sessions for users");
                return;
            } 

            if (username != null) {
                queryUser = UserDbAdapter.getUser(username);
            } else if (objectkey != null) {
                queryUser = UserDbAdapter.getUser(new Long(objectkey).longValue());
            }

            if (queryUser != null) {
                if(queryUser.isPasswordDisabled()) {
                    response.addRefMessage(refId, 2, "Cannot create session for user with disabled account");
                    return;
                }
                PortalSession sess =  SessionManager.createSession(queryUser,"en_US",-1, "XML Api",null);
                sessionID = sess.getId();
            }

            if (sessionID != null) {
                response.addRefMessage(refId, 0, sessionID);
            } else {
                response.addRefMessage(refId, 2, "Unable to create session for queryUser");
            }

        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, 2, "Unable to create session for queryUser");
        }
    }

    private void createSession(String locale) {
        userSession = SessionManager.createSession(user,"en_US",-1, "XML Api",null);
    }

    /** 
     * API to be used to Delete/Invalidate A session of the Specified User
     *  @param attrs - Attribute List of the incoming OID.
     */
    private void deleteSessionForUser(AttributeList attrs) {
        String refId    = attrs.getValue("RefId");
        String username = attrs.getValue("Username");
        String objectkey = attrs.getValue("ObjectKey");
        String sessionkey = attrs.getValue("Session");
        User queryUser = null;
        if(refId == null)
            refId = "";
        try {
            if(username != null) {
                queryUser = UserDbAdapter.getUser(username);
            }
            else if(objectkey != null) {
                queryUser = UserDbAdapter.getUser(new Long(objectkey).longValue());
            }
            if(sessionkey != null) {
                if(user != null && user.isAdmin()) {
                    if(SessionManager.getSession(sessionkey) != null) {
                        SessionManager.invalidate(sessionkey);
                        response.addRefMessage(refId,0,null);
                        return;
                    }
                    else {
                        response.addRefMessage(refId,2,"Invalid Session");
                        return;
                    }
                } else if(user != null) {
                    PortalSession[] sessions = SessionManager.getSessionIds(user.getObjectName());
                    if (sessions != null) {
                        for (int i = 0; i < sessions.length; i++) {
                            String sessionId = sessions[i].getId();
                            if(sessionkey.equals(sessionId)) {
                                SessionManager.invalidate(sessionkey);
                                response.addRefMessage(refId,0,null);
                                return;
                            }
                        }
                    }
                    response.addRefMessage(refId,2,"Invalid Session");
                    return;
                }
                else {
                    response.addRefMessage(refId,2,"Unable to delete session");
                    return;
                }
            }
            else {
                if(user == null || !user.isAdmin()) {
                    response.addRefMessage(refId,2," Only an Administrator can delete sessions for users");
                    return;
                }
                if(queryUser != null) {
                    PortalSession[] sessions = SessionManager.getSessionIds(queryUser.getObjectName());
                    if (sessions != null) {
                        for (int i = 0; i < sessions.length; i++) {
                            String sessionId = sessions[i].getId();
                            SessionManager.invalidate(sessionId);
                            if(SessionManager.getSession(sessionId) == null) {
                                response.addRefMessage(refId, 0, sessionId);
                            } else {
                                response.addRefMessage(refId, 2, "Invalid session");
                            }
                        }
                        return;
                    }
                    response.addRefMessage(refId, 2, "No active session(s) to be deleted");
                }
            }
        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, 2, "Unable to delete session");
        }
    }

    /**
     * Sets the current user and session from the session id given in the Key attribute.
     * @param attrs AttributeList for the incoming request.
     */
    private void getUserFromSession(AttributeList attrs) {
        PortalSession portalSession = SessionManager.getSession(attrs.getValue("Key"));
        if (portalSession != null) {
            try {
                user = UserDbAdapter.getUser(portalSession.getUserKey());
            } catch (PortalException e) {
                Log.log(e);
            }
        }
        userSession = portalSession;
    }

    /**
     * Creates Object record for folder.
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid object record creation else return false
     */
    private boolean newFolder(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null) 
            return false;
        try {
            try {
                obKey = Long.parseLong(attrs.getValue("Parent"));
            } catch(NumberFormatException e) {
                if (newMap.get(attrs.getValue("Parent")) != null) obKey = (Long) newMap.get(attrs.getValue("Parent"));
                else obKey = -1;
            }
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);
            if ( folder == null || (folder.getObjectTypeKey() != 2 && folder.getObjectTypeKey() != 1)) throw new Exception();
        } catch (Exception e) {
            response.addRefMessage(refId, 2, "Parent not found.");
            return false;
        }
        setDocObjects(obKey, -1);
        if (!validated) return false;
        if(attrs.getValue("Title") == null || attrs.getValue("Title").trim().length() == 0) {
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
        doc.getDocumentRec().setMimeType("portal/folder");
        setDocumentAttrs(attrs);
        handleGroupAssignments(attrs);

        return true;
    }

    /**
     * Edits Object record for folder.
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid object record editing else return false
     */
    private boolean editFolder(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null) return false;
        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        } catch(NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) obKey = (Long) newMap.get(attrs.getValue("ObjectKey"));    
        }

        if( obKey == -1) return false;
        setDocObjects(-1, obKey);
        if (!validated) return false;
        obRec.setValidationCode(-1);

        attrs.getValue("Title");
        long parentkey = -1;
        String parentString = attrs.getValue("Parent");
        if(parentString == null || parentString.trim().length() == 0) {
            parentkey = doc.getDocumentRec().getLocation();
        } else {
            try {
                parentkey = Long.parseLong(attrs.getValue("Parent"));  
            } catch (Exception e) {
                if (newMap != null && newMap.get(parentString) != null) parentkey = (Long) newMap.get(parentString);
                else {
                    response.addRefMessage(refId, 2, "Invalid Parent Key");
                    Log.log(e);
                    validated = false;
                    return false;
                }
            }
        }

        if(attrs.getValue("Title") != null && attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, 2, "Title cannot be blank");
            validated = false;
            return false;
        }

        attValue = attrs.getValue("Title");
        String oldDocName = obRec.getObjectName();
        String newDocName   = attValue; 
        if(attValue != null && !oldDocName.equals(newDocName)) {
            newDocName = MiscUtils.getFirstAvailableObjectname(attValue, obRec.getObjectKey(), parentkey);
        } else if(parentkey != doc.getDocumentRec().getLocation()) {
            newDocName = MiscUtils.getFirstAvailableObjectname(oldDocName, obRec.getObjectKey(), parentkey);
        }
        obRec.setObjectName(newDocName);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        setDocumentAttrs(attrs);
        
        attValue = attrs.getValue("Parent");
        if (attValue != null) {
            obKey = -1;
            try {
                obKey = Long.parseLong(attValue);
            } catch(NumberFormatException e) {
                if (newMap != null && newMap.get(attValue) != null ) obKey = (Long) newMap.get(attValue);
            }
            if(obKey == -1) return false;     
            try {
                DocumentDbAdapter.moveDocument(doc, obKey, false);    
            } catch(Exception e) {
                return false;
            }
        }
        attValue = attrs.getValue("UserOwner");
        if (attValue != null) obRec.setOwnerKey(Long.parseLong(attValue));
        attValue = attrs.getValue("GroupOwner");
        if (attValue != null) {
            OneToMany groupAssignments = doc.getGroupAssignments();
            long[] group = new long[1];
            group[0] = Long.parseLong(attValue);
            groupAssignments.setRelationshipKeys(group);
        }
        attValue = attrs.getValue("Description");
        if (attValue != null) obRec.setDescription(attValue);
        handleGroupAssignments(attrs);
        return true;
    }

    /**
     * Deletes the folder pointed by the incoming parent
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid folder deletion else return false
     */
    private boolean deleteFolder(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null) return false;
        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        } catch(NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) obKey = (Long) newMap.get(attrs.getValue("ObjectKey"));
        }
        if ( obKey == -1 ) return false;
        setDocObjects(obKey, -1);
        if(!validated) return false;
        try{
            DocumentDbAdapter.deleteFolder(parent,user.getObjectKey(),true);
        } catch (PortalException e) {
            response.addRefMessage(refId, 2, "Deletion of this folder failed.");
            Log.log(e);
            return true;
        }
        response.addRefMessage(refId, 0, null);
        return true;
    }

}
