/*
 * Serves the portal's workgroup administration pages. process reads the first "commands" entry to
 * choose between the group list and the group detail view. It then scans the request parameters
 * until one names a known action (remove, add, add subgroup, edit, push templates, save), runs
 * that action and forwards to one of three JSPs with a data bean stored as a request attribute.
 * process stores the request, response, session, translator and user in instance fields first, so
 * every other instance method depends on process having run earlier on the same object. A save
 * runs buildGroupFromUI (which rebuilds subgroup links and may re-parent groups), then
 * validateGroup, then saveGroup; the static helpers filter the shared GlobalData.groupTree by the
 * user's roles and page the result into a text list.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.struct.HierarchyNode;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Groups.java - Groups module
 */

public class Groups implements PortalModule {

    /**
     * Fallback page size for getSoapGroupList, used when the "group.display.increment" property
     * cannot be read as an integer.
     */
    public static final int DEFAULT_DISPLAY = 500;
    /**
     * Request attribute under which the list and detail views receive the current user's key, as a
     * String.
     */
    public static final String USERKEY = "USERKEY";
    /**
     * Request attribute under which the member list view receives the group key, as a Long; the
     * same literal is also read as a form parameter elsewhere.
     */
    public static final String GROUPKEY = "GROUPKEY";

    private Translator tr;

    private HttpServletRequest request;
    private PortalSession portalSession;
    private HttpServletResponse response;
    private StringBuffer page;
    private UserContext uc;
    private ServletContext context;

    private boolean showGroupDetailUI = false;
    private String requestedAction = null;
    private Group portalGroup = null; //selected Group object (subgroup)
    // all header UI elements are abstracted into the HeaderData object
    private HeaderData headerData = null;
    // the User object associated with this session
    private User user = null;

    /**
     * Static, so it holds the locale of the most recent process call on any instance; the static
     * deleteGroup uses it to translate its error message.
     */
    private static Locale classLocale = null;


    /**
     * Set to true by buildGroupFromUI when a selected subgroup turns out to be an ancestor and the
     * edited group has already been re-linked; process then skips adding the usual parent link.
     */
    private boolean reverseRelationship = false;
    private boolean thisIsNewGroup = false;

    /**
     * Number of entries per page returned by getSoapGroupList.
     */
    private static int soapGroupDisplay = DEFAULT_DISPLAY;

    static {
	// Any failure, such as a missing property that makes parseInt fail, is swallowed and the page
	// size stays at DEFAULT_DISPLAY.
	try {
	    soapGroupDisplay = Integer.parseInt(Local.getInstance().get("group.display.increment"));
	} catch (Exception ignore) {}
    }

    // JSP paths relative to the JSP root
    private static final String GROUP_MEMBER_LIST_JSP = "admin/memberlist.jsp";
    private static final String HEADER_JSP = "admin/header.jsp"; 
    private static final String FOOTER_JSP = "admin/footer.jsp"; 
    private static final String GROUP_LIST_JSP = "admin/grouplist.jsp";
    private static final String GROUP_DETAIL_JSP = "admin/groupdetail.jsp";

    /**
     * Module entry point
     */
    public void process( HttpServletRequest request,
                         HttpServletResponse response,
                         PortalSession session,
                         ServletContext context ) throws PortalException 
    {
        this.request = request;
        this.response = response;
        this.uc = session.getUserContext();
        this.headerData = new HeaderData();
        this.portalSession = session;
        this.user = session.getUser();
        this.page =  (StringBuffer)request.getAttribute("buffer");
        this.tr = session.getTranslator();
        // Written through "this", but the field is static, so the value is shared by all
        // instances.
        this.classLocale  = this.tr.getLocale();
        this.context = context;

        boolean showGroupMemberUI = false;

        // get parameter list
        String[] commands = (String[])request.getAttribute("commands");
        // Only the first command matters: "ListGroups" in any letter case selects the list view,
        // and any other value, such as "EditGroup", selects the detail view.
        String xmlParams  = commands[0];
       
        // determine main UI to display (group list or group details) and action to perform
        // the XML parameters give an indication as to which UI will be displayed (group list or group details).
        // the servlet parameters (if any) indicate a specific action to perform.

        // If we are only displaying the group list we want to show the UI following a get group list.
        // if we are only displaying the group detail we want to show the UI following a get group detail.
        if ( xmlParams.equalsIgnoreCase("ListGroups") ) {
            this.showGroupDetailUI = false;
        } else {
            this.showGroupDetailUI = true;
        }
        
        // parameters give the user requested action that will be performed 
        // in addition to displaying the UI specified by the xml parameters
        Enumeration e = request.getParameterNames();
        // The first parameter that names a known action is handled and ends the loop with break.
        // Unknown names are skipped with continue, so the action that wins depends on the order in
        // which the container returns the parameter names.
        while (e.hasMoreElements()) {  
            // The parameter name itself is taken as the action, except for REQUESTEDBUTTON, whose
            // value is used instead so a form can send the action as a button value.
            requestedAction = (String) e.nextElement();
            if ("REQUESTEDBUTTON".equals(requestedAction)) {
                requestedAction = Misc.getParameter(request, "REQUESTEDBUTTON");
            }

            // Removal leaves showGroupDetailUI as the command chose, so normally the list view is
            // shown next.
            if (requestedAction.equals("ListGroupRemoveRequest")) {
                removeGroup();
                break;
            }
            // GROUPLIST carries the key of the group chosen in the list, which becomes the parent
            // of the new subgroup; a PortalException thrown for a non-admin with no selection
            // leaves process.
            if (requestedAction.equals("ListGroupAddSubgroupRequest")) {
                String parentFormKey = 
                    Misc.getParameter(request, "GROUPLIST");
                
                buildNewDetailBean(parentFormKey);
                showGroupDetailUI = true;
                break;
            }

            if (requestedAction.equals("ListGroupAddRequest")) {
                buildNewDetailBean(null);
                showGroupDetailUI = true;
                break;
            }

            if (requestedAction.equals("ListGroupEditRequest")) {
                buildExistingGroupBean();
                showGroupDetailUI = true;
                break;
            }

            // Pushes the group's template to its members. If GROUPKEY is missing or not numeric,
            // the loop ends at once with no message and the view the command chose is shown.
            if (requestedAction.equals("updateuserstemplates")) {
                long groupKey = 0;

                // parse groupObjectKey
                try {
                    groupKey = 
                        Long.parseLong(Misc.getParameter(request, "GROUPKEY"));
                } catch (NumberFormatException nfe) {
                    break;
                }
                try {
                    updateUserTemplates(groupKey);
                    session.setMsg(tr.translate("Template assigned to group members"));
                } catch (PortalException pe) {
                    session.setMsg(tr.translate("Template assignment failed"));
                    Log.log(pe);
                }

                // Rebuilds the detail bean from the posted form, so the detail page shows what the
                // user submitted along with the session message.
                buildDetailBeanFromUI();
                showGroupDetailUI = true;
                break;
            }

            //builds a group object from
            //values on form
            //includes data from UI
            if (!requestedAction.equals("ListDetailSave")) {
	        // The member list request only sets a flag and the scan goes on, so a save in the same
	        // request still runs; the member list view then takes precedence over the others.
	        if (requestedAction.equals("ListGroupMembers")) {
		    showGroupMemberUI = true;
		}
                continue;
            }
            // Save path: build the group from the form, check that its name is unique, then save
            // it and relink it under the parent named in PARENTGROUP.
            Group g = buildGroupFromUI();
            //rejects values from form
            //if it does not pass
            boolean isValid = validateGroup(g);
            if (isValid) {
                // PARENTGROUP is the parent's name, not its key.
                String parentName = 
                    Misc.getParameter(request, "PARENTGROUP");
                
                if ( parentName != null ) {
                    try {
                        Group parent = GroupDbAdapter.getGroup(parentName);
                        if (parent != null) {
                            // The template key comes from the "Templates" form value; if it is not
                            // numeric, parseInt throws and the outer catch reports "Unable to save
                            // Workgroup".
                            g.getGroupRec().setObjectKey(g.getObjectKey());
                            g.getGroupRec().setTemplateKey(Integer.parseInt(Misc.getParameter(request, "Templates")));
                            saveGroup(g);
                            // Collects the parent's links to any group that is now a selected
                            // subgroup of g. For example, if parent P has children A and B and g
                            // selects A, P's link to A is collected and then removed, so A ends up
                            // under g only.
                            List groupList = new ArrayList();
                            Iterator i = g.getGroups().iterator();
                            while (i.hasNext()) {
                                RelationshipRec uiGroupRelationship = (RelationshipRec) i.next();
                                Iterator i2 = parent.getGroups().iterator();
                                while (i2.hasNext()) {
                                    RelationshipRec parentRelationship = (RelationshipRec) i2.next();
                                    if (uiGroupRelationship.getChildKey() == parentRelationship.getChildKey()) {
                                        groupList.add(parentRelationship);
                                    }
                                }
                                
                            } //end remove (parents relationship to the existing child)
                            Iterator i1 = groupList.iterator();
                            while (i1.hasNext()) {
                                RelationshipRec relationshipRec = 
                                    (RelationshipRec) i1.next();
                                
                                parent.removeGroup(relationshipRec.getChildKey());
                            }
                            // When buildGroupFromUI has detected an ancestor selected as subgroup
                            // it has already linked this group under another parent, so the link
                            // to PARENTGROUP is not added.
                            if (!this.reverseRelationship){
                                RelationshipRec newGroupToParent = 
                                    new RelationshipRec();

                                // relationship table, save changes to my group
                                newGroupToParent.setParentKey(parent.getObjectKey());
                                newGroupToParent.setChildKey(g.getObjectKey());
                                newGroupToParent.setSortOrder(0);
                                newGroupToParent.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
                                // add new relationship to parent
                                parent.addGroup(newGroupToParent);
                            }
                            // The parent is saved even when only links were removed, so the
                            // removals from the loop above are stored as well.
                            saveGroup(parent);
                            // After a successful save the flags stay as the command set them, so
                            // the detail or list view is shown as requested.
                            break;
                        } else {
                            // The parent name matched no group: g is saved with its template but
                            // is not linked to any parent.
                            g.getGroupRec().setObjectKey(g.getObjectKey());
                            g.getGroupRec().setTemplateKey(Integer.parseInt(Misc.getParameter(request, "Templates")));
                            saveGroup(g);
                        }

                    } catch (Exception ex) {
                        Log.log(ex);
                        portalSession.setMsg(tr.translate("Unable to save Workgroup"));
                    }
                    
                } else {
                    // With no PARENTGROUP value only admins may save; for other users nothing is
                    // saved and no message is set.
                    if (this.user.isAdmin()) {
                        saveGroup(g);
                    }
                }
            } else {
                //if it does not make is valid
                buildDetailBeanFromUI();
                showGroupDetailUI = true;
            }
            break;
        }
	// Precedence is member list, then detail, then list.
	if (showGroupMemberUI) {
            dispatchGroupMemberList();
        } else if ( showGroupDetailUI ) {
            dispatchGroupDetail();
        } else {
            dispatchGroupList();
        }
    }


    /**
     * Called when a memberlist request has been made.
     */
    private void dispatchGroupMemberList() {
        // Shows the members of the group identified by GROUPKEY in the form, expanded through its
        // subgroups.
        GroupMemberListData gmlBean;
        Group storedGroup = null;

        // Build the bean to hold our data
        try {
            // buildGroupFromUI runs in full here, including any subgroup moves it performs; the
            // result is used for its key, and the name is taken from the stored record.
            Group g = buildGroupFromUI();

            storedGroup = GroupDbAdapter.getGroup(g.getObjectKey());
            g.setObjectName(storedGroup.getObjectName());

            // Depth 0 marks the top of the tree; buildUserListBean adds one per level of
            // subgroups.
            gmlBean = buildUserListBean(g, 0);
            gmlBean.setBeanItems();
        } catch (Exception e) {
            Log.log(e);
            // On any failure the error is only logged and no JSP is forwarded, so this module
            // produces no page for the request.
            return;
        }

            request.setAttribute(GroupMemberListData.NAME, gmlBean);
            request.setAttribute(GROUPKEY, new Long(storedGroup.getObjectKey()));
            String jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                                           .append(GROUP_MEMBER_LIST_JSP).toString();
    
            ServletRequestUtility.forwardURL(jsp, context, request, response);

    }


    /**
     * dispatchHeader
     */
    private void dispatchHeaderJSP() {

        // The translated title is placed in headerData, which is stored under HeaderData.NAME so
        // the header JSP can read it.
        String title = tr.translate("Manage Workgroups");
        headerData.setTitle(title);

        // Store the bean in the request
        this.request.setAttribute(HeaderData.NAME, this.headerData); 

        // and dispatch the url
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                                       .append(HEADER_JSP).toString();

        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }


    /**
     * dispatchFooter
     */
    private void dispatchFooterJSP() {
        // dispatch the url
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                                       .append(FOOTER_JSP).toString();

        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }


    /**
     * dispatchGroupList
    */
    private void dispatchGroupList() {
        
        // Uses the group-admin filter, which leaves out groups where the user only holds
        // ROLE_USER_ADMIN.
        GroupListData groupDetailData = getGroupListForGroupAdmin(this.user);

        // Store the bean in the request
        this.request.setAttribute(GroupListData.NAME, groupDetailData);
        this.request.setAttribute("USERKEY", Long.toString(this.user.getObjectKey() ) );

        // and dispatch the url
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                                       .append(GROUP_LIST_JSP).toString();


        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }


    /**
     * dispatchGroupDetail
     *
     */
    private void dispatchGroupDetail() {
        
        // The detail page gets the same role-filtered group list as the list page; its
        // GroupDetailData bean, if any, was already stored by the build methods during action
        // handling.
        GroupListData list = getGroupListForGroupAdmin(this.user);

        // Store the bean in the request
        this.request.setAttribute(GroupListData.NAME, list);
        this.request.setAttribute(USERKEY, Long.toString( 
                                                this.user.getObjectKey() ) );

        // and dispatch the url
        String jsp = new StringBuffer().append(PathUtility.getJSPRootPath())
                                       .append(GROUP_DETAIL_JSP).toString();


        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }


    /**
     * Builds the detail bean for the selected existing group
     */
    private void buildExistingGroupBean() {
        GroupDetailData detail = new GroupDetailData();
        // GROUPLIST holds the selected group's key; a non-numeric value throws
        // NumberFormatException, which is not caught here or in process.
        long groupKey = 
            Long.parseLong(Misc.getParameter(request, "GROUPLIST"));

        Group group = getGroup(groupKey);
        detail.setIsLdapGroup(group.isLdapGroup());
        detail.setUiCaption(tr.translate("Editing"));
        detail.setNewGroup(false);
        detail.setGroupKey(groupKey);
        detail.setGroupName(group.getObjectName());
        // The parent key comes from the static Group.getParentGroup; a root parent or a parent
        // with no name is shown as "None".
        long parentGroupKey = Group.getParentGroup(groupKey);
        Group parent = getGroup(parentGroupKey);
        if (parent != null) {
            String parentGroupName = parent.getObjectName();
            if (parentGroupName == null || parent.getObjectKey() == ObjectRec.GROUP_ROOT_KEY) {
                parentGroupName = tr.translate("None");
            }
            detail.setParentGroupName(parentGroupName);
        } else {
            detail.setParentGroupName(tr.translate("None"));
        }

        ObjectRec or = group.getObjectRec();
        detail.setDescription(or.getDescription());
        // Existing groups are shown with a news window of "1", while new groups default to "7".
        detail.setNewsWindow("1");
        detail.setTemplates(getTemplates(or));
        // The selected template index is the group's current template key, so the dropdown opens
        // on the template already assigned.
        detail.setTemplateIndex(String.valueOf(group.getTemplateKey()));
        detail.setSelectedGroups(getSubGroups(group));

        // Put the group data into the request
        request.setAttribute(GroupDetailData.NAME, detail);
    }


    /**
     * Builds the detail bean for a new workgroup, optionally below
     * the given parent group.
     */
    private void buildNewDetailBean(String parentFormKey) 
        throws PortalException
    {
        // Parent is determined from the groups list display.
        // If the user selected a parent, that parent is used. 
        // Otherwise, the group is added at the root level.
        long parentGroupKey = -1;
        String parentGroupName = tr.translate("None");

        // Only admins may create a top-level group; other users must select a parent, otherwise a
        // PortalException leaves process and no view is forwarded.
        if ( !this.user.isAdmin() &&
             ( parentFormKey == null || parentFormKey.length() == 0 ) )
        {
            throw new PortalException(
                        tr.translate("Parent for subgroup not selected."));
        }

        // An empty or missing key is turned into "-1", which marks a root-level group below.
        if (parentFormKey == null || parentFormKey.length() == 0 ) {
            parentFormKey = "-1";
        }
        try {
            
            // A non-numeric key or a failed lookup is only logged and the parent name stays
            // "None". For example, "abc" leaves parentGroupKey at -1, while a number with no group
            // behind it keeps that number.
            parentGroupKey = Long.parseLong(parentFormKey);
            if (parentGroupKey != -1) {
                Group parentGroup = GroupDbAdapter.getGroup(parentGroupKey);
                parentGroupName = parentGroup.getObjectName();
            }
        } catch (Exception e) {
            Log.log(e);
        }

        // Build our bean
        GroupDetailData detail = new GroupDetailData();

        // a new group has an object rec that is not connected to any DB objects
        ObjectRec or = new ObjectRec();

        // the UI text should say "adding new workgroup ..."
        detail.setUiCaption(tr.translate("Adding New Workgroup ..."));

        // a new workgroup has no description yet
        detail.setDescription(" ");

        // set the parent group to the selected parent group
        detail.setParentGroupName(parentGroupName);
        // The parent key is stored in the bean so the form can carry it on to the save step.
        detail.setParentGroupKey(parentGroupKey);

        // a new workgroup has no group name yet
        detail.setGroupName("");

        // a new workgroup has no members yet
        detail.setNewGroup(true);
        // -1 marks a new group; the form sends it back as GROUPKEY, and buildGroupFromUI and
        // getTemplates treat -1 as having no stored key.
        detail.setGroupKey(-1);

        // Passing the parent key lets getTemplates check template assignments against the parent
        // when the record's own key is -1.
        detail.setTemplates(getTemplates(or, parentGroupKey));

        // Index "0" preselects the first template entry.
        detail.setTemplateIndex("0");

        // News window, defaults to 7 days
        detail.setNewsWindow("7");

        // place the bean in the request
        request.setAttribute(GroupDetailData.NAME, detail);
    }


    /**
     * Updates the bean based on the new UI
     */
    private void buildDetailBeanFromUI() 
    {
        // Rebuilds the detail form from the posted parameters after a failed validation or a
        // template push, so the user's input is not lost.
        GroupDetailData detail = new GroupDetailData();
 
        // Update the new group status flag
        if (Misc.getParameter(request, "ISNEWGROUP").equals("true")) {
            detail.setNewGroup(true);
        } else {
            detail.setNewGroup(false);
        }

        detail.setGroupName(Misc.getParameter(request, "GroupName"));
        detail.setDescription(Misc.getParameter(request, "Description"));
        detail.setParentGroupName(Misc.getParameter(request, "PARENTGROUP"));
        // GROUPKEY must be numeric; a parse failure is not caught here.
        detail.setGroupKey(Long.parseLong(Misc.getParameter(request, "GROUPKEY")));

        //got to build the child groups
        detail.setNewsWindow(Misc.getParameter(request, "NewsWindow"));
        // Subgroups are rebuilt from the ALLSELECTEDGROUPS names and not from the stored record,
        // so unsaved selections stay visible.
        detail.setSelectedGroups(getSubGroups());

        // Need access to the object rec for the template selections.
        // How we get this depends on whether or not this is a new workgroup
        if (detail.isNewGroup()) {
            // A new group has no stored record, so a fresh record is used and templates are
            // filtered without a parent key.
            ObjectRec or = new ObjectRec();
            detail.setTemplates(getTemplates(or));
            detail.setTemplateIndex("0");
            detail.setUiCaption(tr.translate("Adding New Workgroup ..."));
        } else {

            // For an existing group the stored record drives template filtering, but the selected
            // index keeps the user's posted choice.
            Group gr = getGroup(Long.parseLong(detail.getGroupKey()));
            ObjectRec or = gr.getObjectRec();

            detail.setTemplates(getTemplates(or));
            detail.setTemplateIndex(Misc.getParameter(request, "Templates"));

            detail.setUiCaption(tr.translate("Editing"));
        }

        // update our bean in the request
        request.setAttribute(GroupDetailData.NAME, detail);
    }



    /**
     * Access the form/UI data for a group and create
     * a Group object and return it.
     */
    private Group buildGroupFromUI() throws PortalException {

        Group uiGroup = null;

        // Set all the group data
        String isNewGroup = Misc.getParameter(request, "ISNEWGROUP");

        // A new group starts empty. An edited group is first looked up by the posted name, which
        // finds it when the name is unchanged, and then by PREVIOUSGROUPNAME, which finds it after
        // a rename.
        if (isNewGroup.equals("true")) {
            uiGroup = new Group();
            thisIsNewGroup = true;
        } else {
            try{
                //if sub group is being edited
                // this gets the sub group from the database
                uiGroup = GroupDbAdapter.getGroup(Misc.getParameter(request, "GroupName"));
                if (uiGroup == null) {
                    //if the group is being edited
                    uiGroup = GroupDbAdapter.getGroup(Misc.getParameter(request, "PREVIOUSGROUPNAME"));

                    // Neither name matches: a message is set and an empty Group is returned
                    // without applying any form data or subgroup changes.
                    if (uiGroup == null) {
                        portalSession.setMsg(tr.translate("Unable to get group."));
                        return new Group();
                    }
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }

        // Form values overwrite the record's description, key and name; for a new group GROUPKEY
        // is -1.
        ObjectRec or = uiGroup.getObjectRec();
        or.setDescription( Misc.getParameter(request, "Description") );
        or.setObjectKey( Long.parseLong(Misc.getParameter(request, "GROUPKEY") ) );
        or.setObjectName( Misc.getParameter(request, "GroupName") );
        or.setObjectTypeKey(ObjectRec.TYPE_GROUP);

        //parses out selected groups
        String allSubGroups = Misc.getParameter(request, "ALLSELECTEDGROUPS");
        // ALLSELECTEDGROUPS is a comma-separated list of group names selected as subgroups.
        StringTokenizer parser = new StringTokenizer(allSubGroups, ",");
        try {
            Group rootGroup = GroupDbAdapter.getGroup(ObjectRec.GROUP_ROOT_KEY);

            // move children that are no longer selected to the root group
            Iterator i = uiGroup.getGroups().iterator();
            while (i.hasNext()) {
                boolean toBeRemoved = true;
                RelationshipRec oldRelRec = (RelationshipRec) i.next();
                StringTokenizer parser2 = new StringTokenizer(allSubGroups, ",");

                while (parser2.hasMoreTokens()) {
                    String token = parser2.nextToken(",");
                    // Matching is by exact name, so a differently cased name counts as deselected.
                    if (oldRelRec.getName().equals(token)) {
                        //don't remove it
                        toBeRemoved = false;
                    }
                }

                if (toBeRemoved) {
                    if (user.isAdmin()) {
                        oldRelRec.setParentKey(ObjectRec.GROUP_ROOT_KEY);
                        oldRelRec.setChildKey(oldRelRec.getChildKey());
                        oldRelRec.setSortOrder(0);
                        oldRelRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);

                        rootGroup.addGroup(oldRelRec);
                        saveGroup(rootGroup);
                    } else {
                        throw new PortalException(tr.translate("Cannot move subgroup to a non-specified parent group."));
                    }
                }
            }

            //need to build something that will remove the RelationshipRecs that don't exist
            uiGroup.removeGroups();
            long recursiveGroupKey = -1;
            long groupKey = uiGroup.getObjectKey();
            // The parent before any change is kept so that the group can be unlinked from it if it
            // gets re-parented below.
            long firstParentKey = uiGroup.getParentGroup(groupKey);
            while (parser.hasMoreTokens()) {
                String token = parser.nextToken(",");
                Group sub = GroupDbAdapter.getGroup(token);

                // Non-admins may not adopt a group whose parent is root, that is, a top-level
                // group.
                if (sub != null && !user.isAdmin()) {
                    //check to see if each selected group is a top level group
                    long parentForSub =  uiGroup.getParentGroup(sub.getObjectKey());
                    if (parentForSub == ObjectRec.GROUP_ROOT_KEY) {
                        throw new PortalException(tr.translate("Cannot select root level group as subgroup."));
                    }
                }

                //create a search for a "circular reference"
                // going up the tree from this group
                RelationshipRec rel = buildGroupRelationshipRec(token);
                uiGroup.addGroup(rel);

                // Climbs the ancestors of the edited group. If an ancestor has the selected name,
                // the edited group is linked under that ancestor's parent, unlinked from its first
                // parent, and reverseRelationship is set. For example, with root > X > G and X
                // selected under G, G is linked under root and removed from X, so G can then hold
                // X. Any lookup failure ends the climb.
                while (groupKey != -1 && groupKey != ObjectRec.GROUP_ROOT_KEY) {
                    try {
                        GroupDbAdapter.getGroup(groupKey);
                        Group directParent = GroupDbAdapter.getGroup(uiGroup.getParentGroup(groupKey));
                        groupKey = directParent.getObjectKey();

                        if (directParent.getObjectName().equals(token)) {
                            recursiveGroupKey = groupKey;
                            GroupDbAdapter.getGroup(recursiveGroupKey);
                            long theParent = uiGroup.getParentGroup(recursiveGroupKey);
                            Group parentGroup = 
                                GroupDbAdapter.getGroup(theParent);

                            RelationshipRec newGroupRel = new RelationshipRec();
                            newGroupRel.setParentKey(theParent);
                            newGroupRel.setChildKey(uiGroup.getObjectKey());
                            newGroupRel.setSortOrder(0);
                            newGroupRel.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
                            parentGroup.addGroup(newGroupRel);
                            saveGroup(parentGroup);
                            Group firstParent = 
                                GroupDbAdapter.getGroup(firstParentKey);
                            firstParent.removeGroup(uiGroup.getObjectKey());
                            saveGroup(firstParent);
                            this.reverseRelationship = true;
                        }
                        
                    } catch (Exception e) {
                        Log.log(e);
                        break;
                    }
                }
                // The key is reset so the climb for the next selected name starts again from the
                // edited group.
                groupKey = uiGroup.getObjectKey();
                // A new group (key -1) has no stored ancestors, so the check uses the chosen
                // PARENTGROUP instead and rejects a name equal to that parent or to any of its
                // ancestors below root.
                if (groupKey == -1) {
                    String parentName = 
                        Misc.getParameter(request, "PARENTGROUP");

                    if ( parentName != null ) {
                        Group parent = GroupDbAdapter.getGroup(parentName);
                        if (parent != null ) {
                            long groupKey2 = parent.getObjectKey();
                            while (groupKey2 != ObjectRec.GROUP_ROOT_KEY) {
                                GroupDbAdapter.getGroup(groupKey2);
                                Group directParent = 
                                    GroupDbAdapter.getGroup(uiGroup.getParentGroup(groupKey2));
                                groupKey2 = directParent.getObjectKey();

                                if ( (parent.getObjectName().equals(token))
                                     ||
                                     (directParent.getObjectName().equals(token)))
                                {
                                        throw new PortalException(tr.translate("Cannot select parent as subgroup."));
                                }
                            }
                        }
                    }
                } // end if groupKey == -1
            }

        } catch (NoSuchElementException e) {
            Log.log(e);
        }
        return uiGroup;
    }


    /**
     * Save a group.
     * @param group Group to be saved
     */
    public void saveGroup(Group group) {
        try {

            // The record is stamped with the session user's key before the first write.
            ObjectRecDbAdapter.stampObject( this.portalSession.getUserKey(), 
                                            group.getObjectRec());

            // save the group object
            GroupDbAdapter.setGroup ( group ); 
            // The owner becomes the current user and the group owner becomes the group itself;
            // these are set after setGroup and written by a second setObject call.
            group.getObjectRec().setOwnerKey(this.user.getObjectKey());
            group.getObjectRec().setGroupOwner(group.getObjectKey());
    
            //We call the ObjectRecDbAdapter.setObject once again
            // to reapply the owner key and group owner to the
            // database
            ObjectRecDbAdapter.setObject(group.getObjectRec());
            

        } catch (Exception e) {
            // Every failure is only logged, so callers cannot tell whether the save succeeded.
            Log.log(e);
        }
    }

    /**
     * Validate a group
     */
    private boolean validateGroup(Group group) throws PortalException {  
        String grpName = group.getObjectName();
        boolean returnVal = true;
        Group g = null;

        //database is checked whether the group exists
        try {
            g = GroupDbAdapter.getGroup(grpName);
        } catch (Exception e) {
            Log.log(e);
        }
        //is isNewGroup coming from the UI?
        String isNew = Misc.getParameter(request, "ISNEWGROUP");


        // A new group fails if any group already has its name. An edited group fails only if the
        // name belongs to a different key; for example, renaming key 12 to a name held by key 7
        // fails, while saving key 12 under its own name passes.
        if ((g != null && isNew.equals("true"))
	    ||
	    (g != null && group.getObjectKey() != g.getObjectKey())) {
            portalSession.setMsg(tr.translate("Workgroup name not unique."));
            returnVal = false;
        }
        return returnVal;
    }


    /**
     * Create a relationshiprec to aid in adding a parent
     * group
     * @param grpName
     * @return RelationshipRec
     */
    private RelationshipRec buildGroupRelationshipRec(String grpName) {
        // If the lookup by name fails, the error is logged and the record comes back with none of
        // its fields set.
        RelationshipRec relation = new RelationshipRec();
        Group existingGroup;
        
        try {
            existingGroup = GroupDbAdapter.getGroup(grpName);
            relation.setChildKey(existingGroup.getObjectKey());
            relation.setName(grpName);
            relation.setSortOrder(0);
            relation.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
            // The parent is the group being edited, taken from the form's GROUPKEY.
            relation.setParentKey(Long.parseLong(Misc.getParameter(request, "GROUPKEY")));
        } catch (Exception e) {
            Log.log(e);
        }
              
        return relation;
    }

    /**
     * Return array of UiObjects for subgroups.
     * @param grp Current group
     * @return UiObject[]
     */
    private UiObject[] getSubGroups(Group grp) {
        List groupList = null;
        int count = 0;

        // Produces one entry per child link of the stored group, keyed by the child's key and
        // named from the link.
        try {
            groupList = grp.getGroups();
            count = groupList.size();
        } catch (Exception e) {
            Log.log(e);
        }
        Object[] groups = groupList.toArray();
        UiObject[] uio = new UiObject[count];
        RelationshipRec r;
        long key;

        for (int i=0; i<count; i++) {
            r = (RelationshipRec) groups[i];
            key = r.getChildKey();
            uio[i] = new UiObject();
            uio[i].setKey(Long.toString(key));
            uio[i].setName(r.getObjectName());
        }

        return uio;
    }


    /**
     * Return array of UiObjects for subgroups.
     * @return UiObject[]
     */
    private UiObject[] getSubGroups() {
        //parses each selected group
        String allSubGroups = Misc.getParameter(request, "ALLSELECTEDGROUPS");
        StringTokenizer parser = new StringTokenizer(allSubGroups, ",");
        // The arrays are sized by the token count, but the index only advances on a successful
        // lookup. For example, "A,Zed,B" with no group Zed gives [A, B, null].
        int count = parser.countTokens();
        Group[] groups = new Group[count];
        UiObject[] uio = new UiObject[count];
        int parserCount = 0;
        try {
            while (parser.hasMoreTokens()) {
                //looks up each selected group in the database
                String grpName = parser.nextToken(",");
                try {
                    groups[parserCount] = GroupDbAdapter.getGroup(grpName);
                    uio[parserCount] = new UiObject();
                    uio[parserCount].setKey(Long.toString(groups[parserCount].getObjectKey()));
                    uio[parserCount].setName(groups[parserCount].getObjectName());
                    parserCount++;
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        } catch (NoSuchElementException e) {
            Log.log(e);
        }

        return uio;
    }

    /**
     * Get the template information for a group.
     * @param groupObjectRec group object record
     * @return UiObject[]
     */
    private UiObject[] getTemplates(ObjectRec groupObjectRec) {
        // -1 means no parent key is substituted.
        return getTemplates(groupObjectRec, -1);
    }

    /**
     * Get the template information for the parent group, given by
     * its key, for a group.
     * @param parentGroupKey the key of the parent group.
     * @return UiObject[]
     */
    private UiObject[] getTemplates(ObjectRec groupObjectRec, long parentGroupKey ) {
    
        List templatesList = new ArrayList();
        int count = 0;

        try {
            Template[] templates = TemplateManager.getAllTemplates();
            for (int i=0; i<templates.length; i++) {
                templatesList.add(templates[i]);
            }
            count = templatesList.size();
        } catch (Exception e) {
            Log.log(e);
        }


        // A record with no stored key (-1) borrows the parent's key, so a new subgroup sees the
        // templates its parent would see.
        long objectKey = groupObjectRec.getObjectKey();

        if ( objectKey == -1 && parentGroupKey > -1 ) {
            objectKey = parentGroupKey;
        }

        // Iterating from the end lets remove(i) run without shifting entries that have not been
        // visited yet.
        for ( int i=count-1; i >= 0; i-- ) {
            Template template = (Template)templatesList.get(i);
            int templateKey = template.getTemplateKey();
            ObjectRec templateObjectRec = template.getObjectRec();
            
            // Templates with enterprise read access, or without group read access, are kept
            // without any group check; only group-readable, non-enterprise templates are filtered
            // below.
            if ( templateObjectRec.hasPermission( ObjectRec.ENTERPRISEREAD ) )
            {
                continue;
            }

            if ( !templateObjectRec.hasPermission( ObjectRec.GROUPREAD ) )
            {
                continue;
            }

            // A template is kept if it is assigned to this group or to one of its ancestors in
            // GlobalData.groupTree. For example, a template assigned to group 5 passes for group 9
            // when 5 is an ancestor of 9.
            long[] okGroups = template.getGroupAssignments().getRelationshipKeys();
            int groupCount = okGroups.length;

            boolean isOK = false;
            for ( int groupIndex = 0; groupIndex < okGroups.length; groupIndex++ )
            {
                if (    okGroups[groupIndex] == objectKey
                     || GlobalData.groupTree.nodeHasAncestor( objectKey,
                             okGroups[groupIndex] ) )
                {
                    isOK = true;
                    break;
                }
            }
            
            if ( !isOK ) {
                templatesList.remove(i);
            }

        }

        count = templatesList.size();

        Object[] templates = templatesList.toArray();
        UiObject[] uio = new UiObject[count];
        Template template;
        int key;

        // The key shown for each entry is the template key, which becomes the template index
        // posted back as "Templates".
        for (int i=0; i<count; i++) {
            template = (Template) templates[i];
            key = template.getTemplateKey();
            uio[i] = new UiObject();
            uio[i].setKey(Integer.toString(key));
            uio[i].setName(template.getName());
        }
        
        return uio;
    }  


    /**
     * Removes the selected workgroup unless it is reserved or has subgroups.<br>
     */
    private void removeGroup() {
        //all of these are reserved keys
        long groupKey       = Long.parseLong( 
                        Misc.getParameter(request, "GROUPLIST") );

        // Only admins or users with group-admin or group-user-admin roles for this group may
        // remove it.
        if (    !this.user.isAdmin()
             && !this.user.hasRoleForGroup(groupKey, RelationshipRec.ROLE_GROUP_ADMIN)
             && !this.user.hasRoleForGroup(groupKey, RelationshipRec.ROLE_GROUP_USER_ADMIN) ) {
            portalSession.setMsg(tr.translate("Unable to remove Workgroup"));
            return;
        }

        // The root, admin and template groups are never removed.
        if (groupKey != ObjectRec.GROUP_ROOT_KEY && groupKey != ObjectRec.ADMIN_GROUP_KEY && groupKey != ObjectRec.TEMPLATE_GROUP_KEY) {
            try{
                // A failed lookup of the group gives the generic "Unable to remove Workgroup"
                // message.
                boolean hasChild = GroupDbAdapter.getGroup(groupKey).hasChildGroup();
            
                // If hasChild is equal to true, the group should NOT be deleted.
                if (!hasChild) {
                    try {
                        // A failure inside deleteGroup is only logged, with no message for the
                        // user.
                        deleteGroup(groupKey);
                    } catch (Exception e) {
                        Log.log(e);
                    }
                } else {
                    portalSession.setMsg(tr.translate("Unable to remove Workgroup containing subgroups"));
                }
            }catch (Exception e) {
                portalSession.setMsg(tr.translate("Unable to remove Workgroup"));
            }
        } else {
            portalSession.setMsg(tr.translate("Unable to remove Workgroup"));
        }
    }

    /**
     * Return GroupListData of the groups the given user may manage.
     *
     */
    private static GroupListData getGroupList(User user, boolean showGroupsForUserAdmin ) {
        
        // A null user is treated as an admin and sees every group.
        boolean isAdmin = (user == null || user.isAdmin()); 
        GroupListData groupsdata = new GroupListData();

        // The first element of the tree list is the root node, which is removed before listing.
        LinkedList treeList = GlobalData.groupTree.getTreeList();
        HierarchyNode hn = null;

        // remove the root node because we don't want to show this group
        treeList.removeFirst();

        for(Iterator i = treeList.iterator(); i.hasNext(); ) {
            hn = (HierarchyNode)i.next();

            // The user-admin view also admits groups where the user holds ROLE_USER_ADMIN; the
            // group-admin view does not.
            if ( showGroupsForUserAdmin ) {

                 if (    isAdmin
                      || user.hasRoleForGroup(hn.getObjectKey(), RelationshipRec.ROLE_GROUP_ADMIN) 
                      || user.hasRoleForGroup(hn.getObjectKey(), RelationshipRec.ROLE_USER_ADMIN) 
                      || user.hasRoleForGroup(hn.getObjectKey(), RelationshipRec.ROLE_GROUP_USER_ADMIN) ) {

                    groupsdata.add( hn.getObjectKey(), 
                            hn.getName(), hn.getDepth());
                }

            } else {
                //show groups not for user admin but for group admin instead.
                if (    isAdmin
                     || user.hasRoleForGroup( hn.getObjectKey(), RelationshipRec.ROLE_GROUP_ADMIN) 
                     || user.hasRoleForGroup( hn.getObjectKey(), RelationshipRec.ROLE_GROUP_USER_ADMIN) ) 
                {
                    groupsdata.add( hn.getObjectKey(), 
                            hn.getName(), hn.getDepth());
                }
            }
        }
        // The admin flag travels with the list so the JSP can adjust what it offers.
        groupsdata.setUserAdmin( isAdmin );
        return groupsdata;
    }


    /**
     * Given a user, retrieve a list of the groups
     */
    public static GroupListData getGroupList(User user) {
        // Filters for the user-admin view.
        return getGroupList( user, true );
    }


    public static GroupListData getGroupListForGroupAdmin(User user) {
        // Filters for the group-admin view.
        return getGroupList( user, false );
    }


    public static String getSoapGroupList( final String which, 
                                           final String stringUserKey, 
                                           final boolean showGroupsForUserAdmin ) 
    {
        // "which" is a zero-based page number and the page size is soapGroupDisplay. For example,
        // "2" with 500 per page returns entries 1000 to 1499, or fewer at the end of the list.
        int increment = 0;
        long userKey = 2;
        User user = null;

        StringBuffer groupList = new StringBuffer();
        GroupListData groupListData = null;

        try {
            increment = Integer.parseInt( which.trim() );
            userKey   = Long.parseLong( stringUserKey.trim() );
            // Any parse or lookup failure is caught below; the stack trace is printed and whatever
            // was built so far is returned.
            user = UserDbAdapter.getUser(userKey);

            if ( showGroupsForUserAdmin ) {
                groupListData = getGroupList( user );
            } else {
                groupListData = getGroupListForGroupAdmin( user );
            }

            int index = 0;
            for ( int i = 0; i < soapGroupDisplay; i++ ) {
                index = i + increment * soapGroupDisplay;
                if ( index >= groupListData.size() ) {
                    break;
                }
                // Each entry is written as key=name=depth, and every entry, including the last,
                // ends with a comma.
                groupList.append( groupListData.getObjectkey( index ) );
                groupList.append( "=" );
                groupList.append( groupListData.getObjectname( index ) );
                groupList.append( "=" );
                groupList.append( groupListData.getDepth( index ) );
                groupList.append( "," );
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        return groupList.toString();
    }


    /**
     * Lists every group except the root, with no role filter.
     */
    public static GroupListData getGroupList() {
        GroupListData groupsdata = new GroupListData();

        LinkedList treeList = GlobalData.groupTree.getTreeList();
        HierarchyNode hn = null;

        // remove the root node because we don't want to show this group
        treeList.removeFirst();

        for(Iterator i = treeList.iterator(); i.hasNext(); ) {
            hn = (HierarchyNode)i.next();
                groupsdata.add( hn.getObjectKey(), 
                        hn.getName(), hn.getDepth());
        }
        return groupsdata;
    }

    public static void deleteGroup(long objectKey) throws Exception {
        try {

                // The document folder stored under the same key is deleted before the group
                // itself.
                DocumentDbAdapter.deleteFolder(DocumentDbAdapter.getDocument(objectKey),
                        -1L, false);
                GroupDbAdapter.delete(GroupDbAdapter.getGroup(objectKey),
                        true);
        }
        catch ( Exception e ) {
            // The cause is logged and replaced by a generic translated message in the locale held
            // in classLocale.
            Log.log( e );
            Translator translator = TranslatorController.getInstance().getTranslatorForLocale( classLocale );
            throw new Exception( translator.translate("Admin Exception"));
        }
    }

    private void updateUserTemplates(long groupKey) throws PortalException {

        // Loads the user members of the group.
        List members = RelationshipRecDbAdapter.loadManyChildKeys(groupKey, RelationshipRec.TYPE_GROUP_USER); 
        Iterator i = members.iterator();
        while (i.hasNext()) {
            RelationshipRec r = (RelationshipRec) i.next();
            // for members whose default group is this group, point the
            // user's template at this group.
            User u = UserDbAdapter.getUser(r.getChildKey());
            // Only members whose default group is this group get their template pointer set to the
            // group key; other members are left as they are.
            if (u.getUserRec().getDefaultGroup() == groupKey) {
                u.getUserRec().setTemplatePtr(groupKey);
                UserDbAdapter.saveUser(u);
            }
        }
    }

    /**
     * Returns null when the lookup fails, after logging the error, so callers must handle a null
     * group.
     */
    private Group getGroup(long objectKey) {
        Group group = null;
        try { 
            group = GroupDbAdapter.getGroup(objectKey);
        } catch (Exception e) {
            Log.log(e);
        }   

        return group;
    }

    /**
     * Builds the group member list hierarchical structure.<br>
     * @param group
     * @param depth
     * @return GroupMemberListData
     */
    private GroupMemberListData buildUserListBean(Group group, int depth) 
        throws PortalException 
    {
        ArrayList groupList = new ArrayList();
        ArrayList userList = new ArrayList();
        ArrayList dataItemList = new ArrayList();

        // fill subbeans and users for this bean
        List groups = group.getGroups();
        // Subgroups are expanded recursively with depth+1, except when the group is the root,
        // whose users are listed but whose subgroups are not.
        if ( group.getObjectKey() != ObjectRec.GROUP_ROOT_KEY ) {
            for ( Iterator i = groups.iterator(); i.hasNext();) {
                RelationshipRec rr = (RelationshipRec)i.next();
                UiObject subGroup = new UiObject();
                subGroup.setName( rr.getName() );
                subGroup.setKey( Long.toString(rr.getChildKey()));
                groupList.add(subGroup);
                GroupMemberListData newBean  = 
                      buildUserListBean( getGroup(rr.getChildKey()), depth+1 );
                dataItemList.add( newBean );
            }
        }
        
        // Direct user members of this group only; members of subgroups appear in the nested beans.
        List users = RelationshipRecDbAdapter.loadManyChildren(group.getObjectKey(), RelationshipRec.TYPE_GROUP_USER);
        for ( Iterator i = users.iterator(); i.hasNext();) {
            RelationshipRec rr = (RelationshipRec)i.next();
            UiObject user = new UiObject();
            user.setName(rr.getName());
            user.setKey(Long.toString(rr.getChildKey()));
            userList.add(user);
        }

        // Subgroup beans, users and subgroup entries are copied into arrays in the order they were
        // loaded.
        GroupMemberListData groupMemberListBean = new GroupMemberListData();

        GroupMemberListData[] dataItems = new GroupMemberListData[dataItemList.size()];
        dataItemList.toArray(dataItems);
        groupMemberListBean.setSubBeans(dataItems);

        UiObject[] tmpUsers = new UiObject[userList.size()];
        userList.toArray(tmpUsers);
        groupMemberListBean.setUsers(tmpUsers);

        UiObject[] tmpGroups= new UiObject[groupList.size()];
        groupList.toArray(tmpGroups);
        groupMemberListBean.setGroups(tmpGroups);

        groupMemberListBean.setGroupName(group.getObjectName());
        groupMemberListBean.setGroupKey(group.getObjectKey());
        groupMemberListBean.setDepth(depth);
	
        // return the structure for the TOP level group
        return groupMemberListBean;
    }
}
