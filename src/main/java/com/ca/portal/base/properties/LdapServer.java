/*
 * Holds the settings and directory connection for one numbered LDAP server, all read once in the
 * constructor from Ldap.getInstance() under keys ending in that number. The constructor builds the
 * JNDI environment, opens an InitialLdapContext and may attach a paged-results control. It then
 * fills contexts, filters, attribute names and import lists, with fallbacks for absent values.
 * Group names are resolved to keys through GroupDbAdapter, and the default template key is checked
 * through TemplateDbAdapter. Callers read the results through getters and tally import outcomes
 * with the user and group counters.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.object.Template;
import com.ca.portal.util.Log;
import com.sun.jndi.ldap.ctl.PagedResultsControl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapServer {
	
	/**
	 * Server number appended to each per-server setting key; with 2, the URL comes from "url.2".
	 */
	private int ldapNum = -1;
	private String url = null;
	private Hashtable env = null;
	private LdapContext ldapConnection = null;
	private String groupContext = null;
	private String userContext = null;
	private String groupIdentifier = null;
	private String userIdentifier = null;
	private String groupAttributeName = null;
	private String userAttributeName = null;
	private String groupIdentifierName = null;
	private String groupIdentifierValue = null;
	private String userIdentifierName = null;
	private String userIdentifierValue = null;
	private String groupDescriptionName = null;
	private String groupMemberName = null;
	private String groupMemberOfName = null;
	/**
	 * -1 means there is no usable default template; the constructor sets it when the key is
	 * absent, not numeric, or matches no template.
	 */
	private int templateDefaultKey = -1;
	String groupImportList = null;
	String [] groupImportListArray = null;
	String groupAssignment = null;
	/**
	 * Keys resolved from groupAssignment. This is null when that setting is absent, and unknown
	 * groups are left out rather than stored as -1.
	 */
	long [] groupAssignmentKeys = null;
	private boolean removeOldLdapUsers = false;
	private boolean ignoreLdapGroups = false;
	private boolean isImportAllUsersAndGroups = false;
	private boolean supportsPaging = true;
	private boolean knowledgePermission = true;
	private boolean guestMode = false;
	
	/**
	 * Import tallies start at zero and are only ever incremented, so they accumulate over the life
	 * of this object.
	 */
	private int userinsertCount;
	private int userupdateCount;
	private int userfailCount;
	private int userwarningCount;
	
	private int groupinsertCount ;
	private int groupupdateCount ;
	private int groupfailCount ;
	private int groupwarningCount ;
	/**
	 * Field initializers run before the constructor body, so the paged-results control is built
	 * with this page size.
	 */
	private int pageSize = 500;
	
	/**
	 * Reads every setting for server ldapNum and opens the connection. A failed connect is logged
	 * and leaves ldapConnection null rather than throwing.
	 */
	public LdapServer(int ldapNum) {
        this.ldapNum = ldapNum;
        url = Ldap.getInstance().get("url."+ldapNum);
        env = new Hashtable();
        // Only the factory is mandatory; the remaining entries are skipped when their setting is
        // absent.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        putIfSet(env, Context.PROVIDER_URL, url);
        putIfSet(env, Context.SECURITY_AUTHENTICATION, Ldap.getInstance().get("admin.authentication."+ldapNum));
        putIfSet(env, Context.SECURITY_PRINCIPAL, Ldap.getInstance().get("admin.principal."+ldapNum));
        putIfSet(env, Context.SECURITY_CREDENTIALS, Ldap.getInstance().get("admin.credentials."+ldapNum));
        supportsPaging = "true".equals(Ldap.getInstance().get("supports.paging."+ldapNum));
        
        ldapConnection = null;
        try {
            ldapConnection = new InitialLdapContext(env, null);
            if(supportsPaging) {
                // Request the paged results control
                PagedResultsControl prc = new PagedResultsControl(pageSize);
                // Request controls set on a context apply to its later operations, so searches
                // through getDirContext ask for results in pages of pageSize.
                ldapConnection.setRequestControls(new javax.naming.ldap.Control[] { prc});
            }
        } catch (Exception e) {
            Log.log(e);
        }
        
        // Contexts and filters fall back to the empty string rather than null. The member and
        // memberOf names below have no fallback and may be null.
        groupContext = Ldap.getInstance().get("group.context."+ldapNum);
        if (groupContext == null) {
            groupContext = "";
        }
        groupIdentifier = Ldap.getInstance().get("group.identifier."+ldapNum);
        if (groupIdentifier == null) {
            groupIdentifier = "";
        }
        groupDescriptionName = Ldap.getInstance().get("group.description.name."+ldapNum);
        // A blank or whitespace-only value falls back to "description", the same as an absent one.
        if(groupDescriptionName == null || groupDescriptionName.trim().length() == 0) {
            groupDescriptionName = "description";
        }    
        groupMemberName = Ldap.getInstance().get("group.member.name."+ldapNum);
        groupMemberOfName = Ldap.getInstance().get("group.memberof.name."+ldapNum);
        userContext = Ldap.getInstance().get("user.context."+ldapNum);
        if (userContext == null) {
            userContext = "";
        }
        userIdentifier = Ldap.getInstance().get("user.identifier."+ldapNum);
        if (userIdentifier == null) {
            userIdentifier = "";
        }
        
        // "USER.username.N" takes precedence over "user.attribute.N", and the second key is read
        // only when the first is absent, not when it is blank. For example, USER.username.1=""
        // with user.attribute.1="login" still gives "uid".
        String userAttributeTmp = Ldap.getInstance().get("USER.username."+ldapNum);
        userAttributeName = "uid";
        if(userAttributeTmp == null) {
            userAttributeTmp = Ldap.getInstance().get("user.attribute."+ldapNum);
        }
        if (userAttributeTmp != null && userAttributeTmp.trim().length() > 0) {
            userAttributeName = userAttributeTmp.trim();
        }
        
        String groupAttributeTmp = Ldap.getInstance().get("group.attribute."+ldapNum);
        groupAttributeName = "cn";
        if (groupAttributeTmp != null && groupAttributeTmp.trim().length() > 0) {
            groupAttributeName = groupAttributeTmp.trim();
        }        
        // Both settings are ';'-separated group names. The assignment names are resolved to
        // database keys once, here, so later group changes are not seen until a new LdapServer is
        // built.
        groupImportList = Ldap.getInstance().get("group.list."+ldapNum);
        groupImportListArray = getGroupNamesAsArray(groupImportList);
        groupAssignment = Ldap.getInstance().get("group.assignment."+ldapNum);
        groupAssignmentKeys = getGroupKeys(groupAssignment);
        groupIdentifierName = Ldap.getInstance().get("group.identifier.name."+ldapNum);
        groupIdentifierValue = Ldap.getInstance().get("group.identifier.value."+ldapNum);
        userIdentifierName = Ldap.getInstance().get("user.identifier.name."+ldapNum);
        userIdentifierValue = Ldap.getInstance().get("user.identifier.value."+ldapNum);
        // This key has no server number, so one setting applies to all servers. This flag and the
        // two after it are true only for the text "1".
        removeOldLdapUsers = "1".equalsIgnoreCase(Ldap.getInstance().get("remove.ldap.entities"));
        isImportAllUsersAndGroups = "1".equalsIgnoreCase(Ldap.getInstance().get("group.all."+ldapNum));
        ignoreLdapGroups = "1".equalsIgnoreCase(Ldap.getInstance().get("ignore.ldap.groups."+ldapNum));
        knowledgePermission = !"0".equals(Ldap.getInstance().get("knowledge.permission."+ldapNum)); // default is always true unless it is set to 0
        guestMode = "1".equalsIgnoreCase(Ldap.getInstance().get("guest.mode."+ldapNum));

        try {
            String templateKey = Ldap.getInstance().get("template.default.key."+ldapNum);
            if (templateKey != null && templateKey.trim().length() > 0) {
                // A non-numeric value throws NumberFormatException, which is caught below. A
                // number with no matching template is also reset, so the field ends up as a real
                // template key or -1.
                templateDefaultKey = Integer.parseInt(templateKey);
                Template t = TemplateDbAdapter.getTemplate(templateDefaultKey);
                if(t == null) {
                    Log.log("Invalid template key specified - using default template");
                    templateDefaultKey = -1;
                }
            } else {
                templateDefaultKey = -1;
            }                
        } catch (Exception e) {
            Log.log("Invalid template key specified - using default template");
            templateDefaultKey = -1;
        }                 
	}
    
    /** Puts the value unless it is null, which a Hashtable refuses (an unset admin setting of an anonymous bind). */
    public static void putIfSet(Hashtable table, String key, Object value) {
        if (value != null) {
            table.put(key, value);
        }
    }
    
    public int getLdapServerNumber() {
        return ldapNum;
    }
    
    public String getLdapURL() {
        return url;
    }
    
    public Hashtable getEnvironment() {
        return env;
    }

    /**
     * Returns null if the constructor's connection attempt failed.
     */
    public DirContext getDirContext() {
        return ldapConnection;
    }    
    
    /**
     * Null when group.list.N is absent; empty when the setting holds only separators or blanks.
     */
    public String[] getGroupImportListAsArray() {
        return groupImportListArray;
    }
    
    public String getGroupImportList() {
        return groupImportList;
    }
    
    public String getGroupIdentifierName() {
        return groupIdentifierName;
    }
    
    public String getGroupIdentifierValue() {
        return groupIdentifierValue;
    }
    
    public String getGroupDescriptionName() {
        return groupDescriptionName;
    }
    
    public int getTemplateDefaultKey() {
        return templateDefaultKey;
    }
    
    public boolean isGuest() {
        return guestMode;
    }
    
    public boolean isKnowledgeGranted() {
        return knowledgePermission;
    }
    
    public String getGroupMemberName() {
        return groupMemberName;
    }
    
    public String getGroupMemberOfName() {
        return groupMemberOfName;
    }    
    
    public String getUserIdentiferName() {
        return userIdentifierName;
    }
    
    public String getUserIdentiferValue() {
        return userIdentifierValue;
    }
    
    public String getUserAttributeName() {
        return userAttributeName;
    }  
    
    public String getGroupAttributeName() {
        return groupAttributeName;
    }    
    
    /**
     * May be null, or shorter than the assignment list when some names had no key.
     */
    public long[] getGroupAssignmentKeys() {
        return groupAssignmentKeys;
    }  
    
    public String getGroupAssignment() {
        return groupAssignment;
    }    
    
    public boolean ignoreLdapGroups() {
        return ignoreLdapGroups;
    }
    
    public boolean isImportAllUsersAndGroups() {
        return isImportAllUsersAndGroups;
    }
    public String getUserFilter() {
        return userIdentifier;
    }
    
    public String getGroupFilter() {
        return groupIdentifier;
    }    
    
    public String getGroupContext() {
        return groupContext;
    }
    
    public String getUserContext() {
        return userContext;
    }
    
    public boolean removeLdapEntity() {
        return removeOldLdapUsers;
    }    
    
    public void incrementUserInsertCount() {
        userinsertCount++;
    }
    
    public void incrementUserUpdateCount( ) {
        userupdateCount++;
    }
    
    public void incrementUserFailCount( ) {
        userfailCount++;
    }
    
    public void incrementUserWarningCount( ) {
        userwarningCount++;
    }    
    
    public void incrementGroupInsertCount( ) {
        groupinsertCount++;
    }
    
    public void incrementGroupUpdateCount( ) {
        groupupdateCount++;
    }
    
    public void incrementGroupFailCount( ) {
        groupfailCount++;
    }
    
    public void incrementGroupWarningCount( ) {
        groupwarningCount++;
    }    
    
    public int getUserInsertCount( ) {
        return userinsertCount;
    }
    
    public int getUserUpdateCount( ) {
        return userupdateCount;
    }
    
    public int getUserFailCount() {
        return userfailCount;
    }
    
    public int getUserWarningCount( ) {
        return userwarningCount;
    }    
    
    public int getGroupInsertCount( ) {
        return groupinsertCount;
    }
    
    public int getGroupUpdateCount( ) {
        return groupupdateCount;
    }
    
    public int getGroupFailCount() {
        return groupfailCount;
    }
    
    public int getGroupWarningCount( ) {
        return groupwarningCount;
    }      
    
    /**
     * Looks up each name through GroupDbAdapter.getGroupKey and keeps keys other than -1 in list
     * order. A lookup that throws is logged and skipped, so one bad name does not drop the rest. A
     * null list makes getGroupNamesAsArray return null, and the NullPointerException on
     * groupNames.length then yields null. For example, "a;b" with b unknown gives a one-element
     * array holding a's key.
     */
    private static long[] getGroupKeys(String groupList) {
        try {
            
            String[] groupNames = getGroupNamesAsArray(groupList);
            ArrayList list = new ArrayList();
            for(int i=0;i<groupNames.length;i++) {
                try {
                    long key = GroupDbAdapter.getGroupKey(groupNames[i]);
                    if(key != -1) {
                        list.add(new Long(key));
                    }
                }catch(Exception e) {
                    Log.log(e);
                }
            }

            // Copies the boxed Longs into a primitive array sized to the keys actually found.
            long [] result = new long[list.size()]; 
            Iterator iter = list.iterator();
            int counter = 0;
            while(iter.hasNext() ) {
                Long groupKey = (Long)iter.next();
                result[counter++] = groupKey.longValue();
            }            
            return result;
        }catch(NullPointerException e) {
            return null;
        }
        
    }
    
    /**
     * Splits on ';', trims each piece and drops blank ones; StringTokenizer already skips
     * consecutive separators. For example, " admins ;;users; " gives {"admins","users"}. A null
     * list makes the tokenizer throw NullPointerException, which is returned as null.
     */
    private static String[] getGroupNamesAsArray(String groupList) {
        try {          
           
            StringTokenizer groups = new StringTokenizer(groupList, ";");
            ArrayList list = new ArrayList();
            while (groups.hasMoreTokens()) {
                String groupName = groups.nextToken();
                if(groupName != null && groupName.trim().length() != 0) {
                    list.add(groupName.trim());
                }
            }

            String [] result = new String[list.size()];
            
            list.toArray(result);
            
            return result;
        }catch(NullPointerException e) {
            return null;
        }
        
    }    
    
}
