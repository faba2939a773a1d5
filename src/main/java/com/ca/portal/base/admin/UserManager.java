/*
 * Handles the portal's user administration requests: listing, searching, adding, editing,
 * duplicating and deleting users. process reads the subcommand from the request's "commands"
 * attribute and dispatches to a helper. Each helper ends by forwarding to the list, edit or copy
 * JSP, or by redirecting to the user manager servlet. Permission checks compare the editing user's
 * roles on each group the target user belongs to. When a non-admin saves an existing user, the
 * memberships they cannot see are merged back into the posted group lists. Errors become session
 * messages, which GlobalData.buildMessages collects and shows on the page the request falls back
 * to.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.mail.MailHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the module that processes requests for management of users.
 * 
 */
public class UserManager implements PortalModule {
  private static final boolean DEBUG = false;

  /**
   * Sentinel like-pattern that makes displayUsersList return only the first MAX_DEFAULT_MATCHES
   * users, instead of a filtered or full list.
   */
  private static final String DEFAULT_PATTERN = "__DEFAULT__";

  private static final int MAX_DEFAULT_MATCHES = 50;

  /**
   * Passed as the match limit to the UserDbAdapter queries to ask for every matching user.
   */
  private static final int UNLIMITED_MATCHES = -1;
  
  private static final String LIST_USERS_JSP = "admin/listusers.jsp";

  private static final String COPY_USER_JSP = "admin/copyuser.jsp";

  private static final String EDIT_USER_JSP = "admin/edituser.jsp";

  /**
   * Page size for getSoapUserList, read once from the group.display.increment property in the
   * static block; 500 when that value is missing or not a number.
   */
  private static int userPagingSize = 500;

  /**
   * Minimum password length shared by the save and duplicate checks. Zero or below, including the
   * -1 fallback, turns the check off, because both checks first test for a value above zero.
   */
  public static int minPasswordLength = -1;

  /**
   * Set from the session at the start of each process call and read later by deleteUsers and
   * duplicateAUser, so those helpers rely on process having set it earlier in the same request.
   */
  private Translator translator = null;

  static {
    // Any failure, such as a missing or non-numeric property, falls back to the default instead of
    // stopping class loading.
    try {
      userPagingSize = Integer.parseInt(Local.getInstance()
          .get("group.display.increment"));
    } catch (Exception e) {
      userPagingSize = 500; // default
    }
    try {
      minPasswordLength = Integer.parseInt(Local.getInstance()
          .get("user.password.min.length")); // can be blank.
    } catch (Exception e) {
      minPasswordLength = -1; // default
    }
  }

  public UserManager() {
  }

  /**
   * A missing, empty or "list" subcommand shows the list page. Otherwise the trimmed subcommand is
   * compared case-insensitively against each action. The tests are separate ifs, but the action
   * names all differ, so at most one branch runs.
   */
  public void process(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {
    // expected:
    // /admin/edituser

    translator = session.getTranslator();
    
    // Only index 1 of this array is read here; a one-element array means no subcommand and leads
    // to the list page.
    String[] commands = (String[]) req.getAttribute("commands");
    
    int length = commands.length;

    String maincommand = null;
    String subcommand = null;
    if (length > 1) {
      subcommand = commands[1];
    }
    
    // Put on the request as LOCALE_NAME so the forwarded JSPs can read the session translator's
    // locale.
    Locale locale = translator.getLocale();
    req.setAttribute("LOCALE_NAME", locale);

    if ((subcommand == null) || (subcommand.length() == 0) || "list".equals(subcommand)) {
      // Pending session messages are shown on the plain list page. CURRENT_USER carries only the
      // key as a string here, whereas the edit paths store a User object under the same name.
      String message = GlobalData.buildMessages(session);
      if (message != null) {
        req.setAttribute("MESSAGE", message);
      }
      req.setAttribute("CURRENT_USER", "" + session.getUserKey());
      String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LIST_USERS_JSP)
          .toString();
      ServletRequestUtility.forwardURL(url, context, req, res);
    } else {
      subcommand = subcommand.trim();
      if ("listNoApplet".equalsIgnoreCase(subcommand)) {
        // A null filter becomes the empty string, which displayUsersList treats as a request for
        // all visible users.
        String likePattern = Misc.getParameter(req,"LIKECONDITION");
        if (likePattern == null){
          likePattern ="";
        }
        displayUsersList(req, res, session, context, likePattern);
      } 
      
      if ("delete".equalsIgnoreCase(subcommand)) {
        // Here HIDDENOBJECTKEY holds a comma-separated key list, e.g. "12,15" becomes {12, 15};
        // the single-user actions below parse the same parameter as one key.
        String objectkeysString = Misc.getParameter(req,"HIDDENOBJECTKEY");
        long objectkeys[] = StringUtility.tokenlongArray(new StringTokenizer(
            objectkeysString, ","));
        try{
          deleteUsers(objectkeys, res, req, session, context);       
        }catch(Exception e){
          handleException(e, req, res, session, context);
        }
      }

      if ("edit".equalsIgnoreCase(subcommand)) {
        try {
          String objectkeyStr = Misc.getParameter(req,"HIDDENOBJECTKEY");
          long objectkey = Long.parseLong(objectkeyStr);

          User userAdmin = session.getUser();
          User userToBeEdited = UserDbAdapter.getUser(objectkey);

          // The message is stored in the session and the empty PortalException goes to
          // handleException, which shows that message on the list page.
          if (!canEditAUser(userAdmin, userToBeEdited)) {
            String[] args = {userToBeEdited.getObjectName()  };
            session.setMsg(translator.translate("Cannot edit user {0}.", args) );
            throw new PortalException(); // falls back to the user list.
          }

          displayOneUser(userToBeEdited, req, res, session, context);
        } catch (Exception e) {
          handleException(e, req, res, session, context);
        }
      }

      // Shows the copy form for the chosen user after the same group-role check that edit uses.
      if ("display_duplicate".equalsIgnoreCase(subcommand)) {
        try {
          String objectkeyStr = Misc.getParameter(req,"HIDDENOBJECTKEY");
          long objectkey = Long.parseLong(objectkeyStr);

          User userAdmin = session.getUser();
          User userToBeDuplicated = UserDbAdapter.getUser(objectkey);

          if (!canDuplicateAUser(userAdmin, userToBeDuplicated)) {
            String[] args = {userToBeDuplicated.getObjectName()  };
            session.setMsg(translator.translate("Cannot duplicate user {0}.", args) );
            throw new PortalException(); // falls back to the user list.
          }

          displayOneUserForDuplicating(req, res, session, context);
        } catch (Exception e) {
          handleException(e, req, res, session, context);
        }
      }

      if ("add".equalsIgnoreCase(subcommand)) {
        // A fresh user from AdminOperations is shown on the same edit page used for existing
        // users.
        User currentUser = AdminOperations.createNewUser();
        displayOneUser(currentUser, req, res, session, context);
      }

      if ("save_duplicate".equalsIgnoreCase(subcommand)) {
        // validate the new user name, then duplicate the user.
        boolean firstException = false;

        // The flag keeps duplicateAUser from running when validation failed. Both kinds of failure
        // return to the copy page, which can refill its form from the DUPLICATE_A_USER attribute
        // that validateUserName set.
        try {
          validateUserName(req, res, session, context);
        } catch (Exception e) {
          firstException = true; 
          Log.log("handle first exception");
          handleSaveDuplicateException(e, req, res, session, context);
        }
        if (!firstException){
          try{
            duplicateAUser(req, res, session, context);
          } catch(Exception e){
            Log.log("handle second exception");
            handleSaveDuplicateException(e, req, res, session, context);
          }
        }
      }

      if ("update".equalsIgnoreCase(subcommand)) {

        // The edit form posts SAVEBTN or REMOVEBTN. A non-blank value selects the action, and the
        // two are checked independently.
        String save = Misc.getParameter(req,"SAVEBTN");
        String remove = Misc.getParameter(req,"REMOVEBTN");

        if ((save != null) && (save.trim().length() > 0)) {
          try {
            saveAUser(req, res, session, context);
          } catch (PortalException e) {
            // saveAUser sets CURRENT_USER only after it has populated the user. An earlier
            // failure, such as a refused edit, leaves no form to redisplay and is rethrown to the
            // caller; a later failure redisplays the edit form with the message.
            if (req.getAttribute("CURRENT_USER") == null) {
              throw e;
            }
            handleSaveException(e, req, res, session, context);
          }
        }

        if ((remove != null) && (remove.trim().length() > 0)) {
          // A non-numeric key throws NumberFormatException here, outside the try below.
          long objectkey = Long.parseLong(Misc.getParameter(req,"HIDDENOBJECTKEY"));
          try {
            deleteAUser(objectkey, res, session, context);
          } catch (Exception e) {
            handleException(e, req, res, session, context);
          }

        }

      }
    }

  }

  /**
   * Builds one page of "key=name," pairs for the users visible to the user whose key is
   * stringUserKey; which is the zero-based page number. It fetches every page up to this one plus
   * one extra row. With 500 per page and page 1, maxmatches is 1001 and entries 500 to 999 are
   * written; "-1=MORE," is added only when more than 1000 rows came back. Any parse or lookup
   * error is printed, and the text built so far is returned.
   */
  public static String getSoapUserList(String which,String stringUserKey, String likePattern) {
    int increment = 0;
    long userKey = 2;
    User user = null;
    StringBuffer userList = new StringBuffer();

    try {
      increment = Integer.parseInt(which.trim());
      userKey = Long.parseLong(stringUserKey.trim());
      user = UserDbAdapter.getUser(userKey);
      User[] items = null;
      int maxmatches = userPagingSize  + increment * userPagingSize + 1;
      if ("".equals(likePattern)){
        items = UserDbAdapter.getUsers(user, maxmatches);
      }else{  
        items = UserDbAdapter.getUsersLike(user, likePattern, maxmatches);
      }
      int index = 0;
      // The loop stops early at the end of the results, so a short last page just yields fewer
      // pairs.
      for (int i = 0; i < userPagingSize; i++) {
        index = i + increment * userPagingSize;
        if (index >= items.length) {
          break;
        }
        userList.append(items[index].getObjectKey());
        userList.append("=");
        userList.append(items[index].getObjectName());
        userList.append(",");
      }
      if (items.length > maxmatches - 1){
        userList.append( "-1=MORE,");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return userList.toString();
  }

  private void displayUsersList(HttpServletRequest req,
      HttpServletResponse res, PortalSession session, ServletContext context) throws PortalException {
    displayUsersList(req, res, session, context, "");
  }
  
  /**
   * An empty pattern lists every visible user, DEFAULT_PATTERN lists at most the first 50, and any
   * other value is passed to getUsersLike as a filter. The result reaches the list JSP as
   * USERS_LIST.
   */
  private void displayUsersList(HttpServletRequest req,
      HttpServletResponse res, PortalSession session, ServletContext context,
      String likePattern) throws PortalException { 
    User[] items = null;
    
    if ("".equals(likePattern)){    
      items = UserDbAdapter.getUsers(session.getUser(), UNLIMITED_MATCHES);
    }
    else if (DEFAULT_PATTERN.equals(likePattern)){
      User[] allitems = UserDbAdapter.getUsers(session.getUser(), MAX_DEFAULT_MATCHES);
      int numitems = MAX_DEFAULT_MATCHES;
      // Copies min(50, found) entries, so the array is never longer than the limit or than what
      // was returned; e.g. 30 users found gives a 30-element array.
      if (allitems.length < MAX_DEFAULT_MATCHES){
        numitems = allitems.length;
      }
      items = new User[numitems];
      System.arraycopy(allitems, 0, items, 0, numitems);
    }else{
      items = UserDbAdapter.getUsersLike(session.getUser(), likePattern, UNLIMITED_MATCHES);
    }

    if (items != null) {
      req.setAttribute("USERS_LIST", items);
    }
    req.setAttribute("CURRENT_USER", "" + session.getUserKey());
    String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LIST_USERS_JSP)
        .toString();
    ServletRequestUtility.forwardURL(url, context, req, res);
  }

  /**
   * Deletes one user. When the editing user cannot remove every membership, it instead saves the
   * user with only the groups that remain, which canDeleteAUser has already trimmed. The admin key
   * and the editing user are skipped without a message, and the request always ends with a
   * redirect to the user manager.
   */
  private void deleteAUser(long objectkey, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {
    // the user with key 2 cannot be deleted.
    if (objectkey != ObjectRec.ADMIN_USER_KEY) {
      User userAdmin = session.getUser();
      User userToBeDeleted = UserDbAdapter.getUser(objectkey);

      // canDeleteAUser changes the user's group list in memory, so it must run before the save in
      // the else branch. It also runs for the editing user, but nothing is saved for them.
      boolean deleteUser = canDeleteAUser(userAdmin, userToBeDeleted);

      if (userToBeDeleted.getObjectKey() == userAdmin.getObjectKey()) {
        // Current user cannot be deleted.
      } else if (deleteUser) {
        try {
          UserDbAdapter.delete(userToBeDeleted);
        } catch (Exception e) {
          Log.log(e);
        }
      } else {
        try {
          UserDbAdapter.saveUser(userToBeDeleted);
        } catch (Exception e) {
          Log.log(e);
        }
      }
    }

    try {
      String url = new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/usermanager").toString();
      res.sendRedirect(url);
    } catch (Exception e) {
      Log.log(e);
    }
  
  }
  
  /**
   * Applies the same per-key rules as deleteAUser. Names of users that were skipped, or whose
   * delete or save failed, are collected into one message on the list page, which is reached by a
   * forward rather than a redirect.
   */
  private void deleteUsers(long[] objectkeys, HttpServletResponse res,
                           HttpServletRequest req,PortalSession session, 
                           ServletContext context) throws PortalException {
    StringBuffer errorList = new StringBuffer();
    for (int i = 0; i < objectkeys.length; i++) {
      long objectkey = objectkeys[i];
      
      if (objectkey == ObjectRec.ADMIN_USER_KEY) {
        User userToBeDeleted = UserDbAdapter.getUser(objectkey);
        errorList.append(userToBeDeleted.getObjectName());
        errorList.append(" ");
        continue; // the user with key 2 cannot be deleted.
      }
  
      User userAdmin = session.getUser();
      User userToBeDeleted = UserDbAdapter.getUser(objectkey);
  
      boolean deleteUser = canDeleteAUser(userAdmin, userToBeDeleted);
  
      if (userToBeDeleted.getObjectKey() == userAdmin.getObjectKey()) {
        // Current user cannot be deleted.
        errorList.append(userToBeDeleted.getObjectName());
        errorList.append(" ");
      } else if (deleteUser) {
        try {
          UserDbAdapter.delete(userToBeDeleted);
        } catch (Exception e) {
          Log.log(e);
          errorList.append(userToBeDeleted.getObjectName());
          errorList.append(" ");
        }
      } else {
        try {
          UserDbAdapter.saveUser(userToBeDeleted);
        } catch (Exception e) {
          Log.log(e);
          errorList.append(userToBeDeleted.getObjectName());
          errorList.append(" ");
        }
      }
    }
    try {
      String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LIST_USERS_JSP)
          .toString();
      if (errorList.length() > 0) {
        String message = new StringBuffer()
            .append(translator.translate("Cannot delete users: "))
            .append(errorList.toString()).toString();
        req.setAttribute("MESSAGE", message);
      }
      req.setAttribute("CURRENT_USER", "" + session.getUserKey());
      ServletRequestUtility.forwardURL(url, context, req, res);
    } catch (Exception e) {
      Log.log(e);
    }
  
  }

  /**
   * Editing uses exactly the duplicate rule.
   */
  private boolean canEditAUser(User userAdmin, User userToBeEdited)
      throws PortalException {
    return canDuplicateAUser(userAdmin, userToBeEdited); // basically, the same
                                                          // as canDuplicate.
  }

  /**
   * Admins may act on any user. Anyone else needs the user-admin role on at least one group the
   * target belongs to, so a target with no groups is refused for non-admins.
   */
  private boolean canDuplicateAUser(User userAdmin, User userToBeDuplicated)
      throws PortalException {

    if (userAdmin.isAdmin()) {
      return true;
    }

    RelationshipRec groups[] = userToBeDuplicated.getGroupsAsArray();

    int length = groups.length;

    for (int i = 0; i < length; i++) {
      RelationshipRec oneGroup = groups[i];
      long groupKey = oneGroup.getParentKey();
      boolean ownThisGroup = userAdmin.hasRoleForGroup(groupKey, RelationshipRec.ROLE_USER_ADMIN);

      if (ownThisGroup) {
        return true;
      }
    }

    return false;
  }

  /**
   * Strips from the target each membership where the editing user holds the user-admin role,
   * stores the rest on the user object, and returns true only when nothing remains. Example:
   * groups A, B and C with the role on A and C leaves [B] and returns false, so the caller saves
   * the user instead of deleting it.
   */
  private boolean canDeleteAUser(User userAdmin, User userToBeDeleted)
      throws PortalException {
    RelationshipRec groups[] = userToBeDeleted.getGroupsAsArray();

    int length = groups.length;

    boolean markToDelete[] = new boolean[length];

    int howManyToStay = 0;

    for (int i = 0; i < length; i++) {
      RelationshipRec oneGroup = groups[i];
      long groupKey = oneGroup.getParentKey();
      boolean ownThisGroup = userAdmin.hasRoleForGroup(groupKey, RelationshipRec.ROLE_USER_ADMIN);

      if (ownThisGroup) {
        markToDelete[i] = true; // mark this group for deletion.
      } else {
        howManyToStay++;
        markToDelete[i] = false;
      }
    }

    // This second pass keeps the remaining memberships in their original order.
    RelationshipRec remainGroups[] = new RelationshipRec[howManyToStay];

    int counter = 0;
    for (int i = 0; i < length; i++) {
      if (!markToDelete[i]) {
        remainGroups[counter] = groups[i];
        counter++;
      }
    }

    // set the remaining groups on the user.

    java.util.ArrayList list = new java.util.ArrayList();

    for (int i = 0; i < howManyToStay; i++) {
      list.add(remainGroups[i]);
    }

    userToBeDeleted.setGroups(list);

    // delete the user only if no groups remain.

    boolean deleteThisUser = false;

    if (remainGroups.length == 0) {
      deleteThisUser = true;
    }

    return deleteThisUser;
  }

  /**
   * Reloads the user by key and passes only its key and name to the copy page through
   * DUPLICATE_A_USER; the new name and password come from the form.
   */
  private void displayOneUserForDuplicating(HttpServletRequest req,
      HttpServletResponse res, PortalSession session, ServletContext context) throws PortalException {
    String objectkeyStr = Misc.getParameter(req,"HIDDENOBJECTKEY");
    long objectkey = Long.parseLong(objectkeyStr);

    User user = loadUser(session, objectkey);

    DuplicateAUserData dataItem = new DuplicateAUserData();
    dataItem.setOriginalObjectKey(objectkeyStr);
    dataItem.setOriginalUserName(user.getObjectName());
    req.setAttribute("DUPLICATE_A_USER", dataItem);
    
    String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(COPY_USER_JSP)
        .toString();
    ServletRequestUtility.forwardURL(url, context, req, res);
  }

  /**
   * Prepares the edit page: the templates for the user, the groups the editing user may assign,
   * and, as GROUPS_MEMBER_LIST, only the memberships on which the editing user holds group-admin,
   * user-admin or group-user-admin role. populateAUser adds the left-out memberships back when a
   * non-admin saves an existing user.
   */
  private void displayOneUser(User currentUser, HttpServletRequest req, HttpServletResponse res,
                              PortalSession session, ServletContext context) throws PortalException {

    if (currentUser!=null)
      req.setAttribute("CURRENT_USER", currentUser);

    Template templatelist[] = AdminOperations.getTemplatesForUser(currentUser);
    req.setAttribute("TEMPLATES_LIST", templatelist);

    User userAdmin = null;
    GroupListData availGroups;
    try {
      userAdmin = session.getUser();
    
    } catch (Exception e) {
      Log.log(e);
    }

    availGroups = Groups.getGroupList(userAdmin);

    req.setAttribute("GROUPS_LIST", availGroups);

    List usergroups = currentUser.getGroups();

    List selectedGroups = new ArrayList();

    Iterator i = usergroups.iterator();
    while (i.hasNext()) {
      RelationshipRec relRec = (RelationshipRec) i.next();
      boolean showgroup = false;
      if (userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_GROUP_ADMIN)
          || userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_USER_ADMIN)
          || userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_GROUP_USER_ADMIN)) {
        showgroup = true;
      }
      if (showgroup) {
        selectedGroups.add(relRec);
      }

    }

    req.setAttribute("GROUPS_MEMBER_LIST", selectedGroups);
    req.setAttribute("USER_ADMIN",userAdmin);

    String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(EDIT_USER_JSP)
        .toString();
    ServletRequestUtility.forwardURL(url, context, req, res);
  }

  /**
   * Wraps AdminOperations.getUser so that a missing user becomes a PortalException with "User not
   * found." instead of a null result.
   */
  public User loadUser(PortalSession session, long objectKey)
      throws PortalException {

    User currentUser = AdminOperations.getUser(objectKey);

    if (currentUser == null) {
      throw new PortalException("User not found.");
    }

    currentUser.clearChanged();

    return currentUser;
  }

  /**
   * First step of save_duplicate. It stores the posted values in DUPLICATE_A_USER before any
   * check, so the copy page can refill its form when a check throws. It then rejects names that
   * fail applyPasswordRule and names already in use.
   */
  public void validateUserName(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {
    Translator translator = session.getTranslator();
    String originalObjectkeyStr = Misc.getParameter(req,"HIDDENOBJECTKEY");

    // Parsed only so that a malformed key throws NumberFormatException; the value itself is not
    // kept.
    Long.parseLong(originalObjectkeyStr);
    
    
    String username     = Misc.getParameter(req,"HIDDENUSERNAME");
    String newusername  = Misc.getParameter(req,"USERNAME");
    String newpassword  = Misc.getParameter(req,"PASSWORD");
    String newpassword2 = Misc.getParameter(req,"PASSWORD_CONFIRM");
    
    DuplicateAUserData dataItem = new DuplicateAUserData();
    dataItem.setOriginalObjectKey(originalObjectkeyStr);
    dataItem.setOriginalUserName(username);
    dataItem.setNewUserName(newusername);
    dataItem.setPassword(newpassword);
    dataItem.setConfirmedPassword(newpassword2);
    req.setAttribute ( "DUPLICATE_A_USER" , dataItem );

    String errorMessage = applyPasswordRule(newusername);

    if (errorMessage != null) {
      throw new PortalException(errorMessage);
    }

    // verify nobody currently has this username.
    long existingKey = AdminOperations.getUserKey(newusername);
    // getUserKey gives -1 when no user has the name, so any other result means the name is taken.
    if (existingKey != -1) {
      throw new PortalException(translator.translate("There is already a user named {0}", new String[]{newusername}));
    }

  }

  /**
   * Loads the original user, turns it into a new record with the posted name and password, and
   * saves it; groups and other fields come along unchanged. The minimum password length is checked
   * here rather than in validateUserName.
   */
  public void duplicateAUser(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {
    String originalObjectkeyStr = Misc.getParameter(req,"HIDDENOBJECTKEY");

    long originalobjectkey = Long.parseLong(originalObjectkeyStr);
    String newusername    = Misc.getParameter(req,"USERNAME");
    String newpassword    = Misc.getParameter(req,"PASSWORD");    
    
    boolean copyWorkplaces = "1".equals(Misc.getParameter(req,"COPY_WORKPLACES"));
    
    User auser = AdminOperations.getUser(originalobjectkey);
                
    if (auser == null) {
      throw new PortalException("User not found.");
    }
    if ((UserManager.minPasswordLength > 0) && (newpassword.length() < UserManager.minPasswordLength)) {
      throw new PortalException(translator.translate("Password must be at least {0} characters", new String[]{String.valueOf(UserManager.minPasswordLength)}));
    }

    // -1 is the same key that saveAUser treats as a user that does not exist yet.
    auser.setObjectKey(-1);
    auser.setObjectName(newusername);
    auser.getObjectRec().setPassword(newpassword);
    
    // In populateAUser, a template pointer equal to the user's own key means the user's own
    // template choice. For the copy that pointer would name the original, so it is cleared to -1.
    if (auser.getUserRec().getTemplatePtr() == originalobjectkey){
      auser.getUserRec().setTemplatePtr(-1);
    }
    
    auser.setWorkplaceReset(true); 
    AdminOperations.saveUser(auser, req);
    
    // Workplaces are copied from the original key to the key the saved copy now holds. A copy
    // failure is reported through the session, but the saved user stays.
    if (copyWorkplaces){
      try {
        WorkplaceUtility.copyWorkplaces(originalobjectkey, auser.getObjectKey());
      } catch(Exception e){
        session.setMsg(e.getMessage());
      }
    }
    
    try {
      String url = new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/usermanager").toString();
      res.sendRedirect(url);
    } catch(Exception e){
      Log.log(e);
    }
  }

  /**
   * Validates a user name: no tilde, not empty, and at most 254 characters (254 passes, 255
   * fails). It returns the translated message for the first rule broken, or null when the name is
   * acceptable.
   */
  public String applyPasswordRule(String objectName) {
    if (objectName.indexOf('~') >= 0) {
      return TranslatorController.getInstance().getDefaultTranslator()
      .translate("The user name contains an invalid character:  tilde (~)");
    }
    if (objectName.length() <= 0) {
      return TranslatorController.getInstance().getDefaultTranslator()
      .translate("The user name field is required.");
    }
    if (objectName.length() > 254) {
      return TranslatorController.getInstance().getDefaultTranslator()
      .translate("The maximum length for the username is 254 characters.");
    }
    return null;
  }

  /**
   * A posted key of -1 creates a new user; any other key must pass canEditAUser. After
   * populateAUser fills the object, the code checks the name rules, name uniqueness, minimum
   * password length and, for non-admins, at least one group. Only then does
   * AdminOperations.saveUser write the user.
   */
  private void saveAUser(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {
    boolean notifyUserAccountStatus = "true".equals(Local.getInstance().get("notify.user.account.status"));
    boolean accountHasChanged = false;
    Translator translator = session.getTranslator();
    long objectkey = Long.parseLong(Misc.getParameter(req,"HIDDENOBJECTKEY"));
    User auser = null;
    
    if (objectkey == -1) {
      // new from button add.
      auser = AdminOperations.createNewUser();
    } else {
      auser = AdminOperations.getUser(objectkey);
      User editingUser = session.getUser();
      if (!canEditAUser(editingUser, auser)) {
        throw new PortalException(translator.translate("Cannot edit user {0}.", new String[]{auser.getObjectName()}));
      }
    }
    
    String requestedAccountStatus =  Misc.getParameter(req,"ACCOUNT_STATUS");
    String currentAccountStatus = null;
    // The current status is read before populateAUser overwrites the user's fields from the form.
    if (auser.isPasswordDisabled()){
      currentAccountStatus = "DISABLED";
    }else{
      currentAccountStatus = "ENABLED";
    }
    
    populateAUser(req, session, auser);    
    req.setAttribute("CURRENT_USER", auser);
    
    String username = auser.getObjectName();
    String errorMessage = applyPasswordRule(username);
    if (errorMessage != null) {
      throw new PortalException(errorMessage );
    }

    // verify nobody currently has this username.
    long existingKey = AdminOperations.getUserKey(username);
    // An existing user that keeps its name finds its own key here, and that is allowed.
    if (existingKey != -1 && existingKey != auser.getObjectKey()){
      throw new PortalException(translator.translate("There is already a user named {0}", new String[]{username}));
    }
    
    // This checks the stored password, which for a disabled account includes the "?DISABLED"
    // prefix that populateAUser added.
    if ((UserManager.minPasswordLength > 0) && (auser.getObjectRec().getPassword().length() < UserManager.minPasswordLength)) {
      throw new PortalException(translator.translate("Password must be at least {0} characters", new String[]{String.valueOf(UserManager.minPasswordLength)}));
    }
    
    // non-admins must leave the user in at least one group.
    User userAdmin = null;
    try {
      userAdmin = session.getUser();
    } catch (Exception e) {
      Log.log(e);
    }
    // Admins may save a user with no groups; for anyone else, the group list built by
    // populateAUser must not be empty.
    if (!userAdmin.isAdmin() && (auser.getGroups().size()==0)){
      throw new PortalException(TranslatorController.getInstance().getDefaultTranslator().translate("{0} must belong to at least one group.", new String[]{username}));
    }
    
    AdminOperations.saveUser(auser, req);
    
    // Mail goes out only when the posted status differs from the status before the edit and the
    // notify.user.account.status property is exactly "true".
    if (!currentAccountStatus.equals(requestedAccountStatus) && 
         notifyUserAccountStatus){
      MailHandler.mailPassword(auser.getObjectName(), translator.getLocale().toString(), true);
    }
    
    try {
      String url = new StringBuffer().append(PathUtility.getServletRootPath()).append("admin/usermanager").toString();
      res.sendRedirect(url);
    } catch (Exception e) {
      Log.log(e);
    }
  }

  /**
   * Copies each edit-form field onto the user, builds the password and validation code, chooses
   * the template key, and rebuilds the group memberships through setGroups.
   */
  private void populateAUser(HttpServletRequest req, PortalSession session,
      User auser) {

    String dn = Misc.getParameter(req,"distinguishedName");
    if (dn != null)
      auser.setDistinguishedName(dn.trim());

    long objectkey = auser.getObjectKey();

    ObjectRec objectRec = auser.getObjectRec();
    UserRec userRec = auser.getUserRec();

    String username = Misc.getParameter(req,"USERNAME");
    auser.setObjectName(username);

    String firstname = Misc.getParameter(req,"FIRSTNAME");
    userRec.setFirstName(firstname);

    String lastname = Misc.getParameter(req,"LASTNAME");
    userRec.setLastName(lastname);

    String email = Misc.getParameter(req,"EMAIL");
    userRec.setEmail(email);

    String address1 = Misc.getParameter(req,"ADDRESS1");
    userRec.setAddress1(address1);

    String address2 = Misc.getParameter(req,"ADDRESS2");
    userRec.setAddress2(address2);

    String city = Misc.getParameter(req,"CITY");
    userRec.setCity(city);

    String state = Misc.getParameter(req,"STATE");
    userRec.setState(state);

    String zip = Misc.getParameter(req,"ZIP");
    userRec.setZip(zip);

    String country = Misc.getParameter(req,"COUNTRY");
    userRec.setCountry(country);

    String company = Misc.getParameter(req,"COMPANY");
    userRec.setCompany(company);

    String title = Misc.getParameter(req,"TITLE");
    userRec.setTitle(title);

    String department = Misc.getParameter(req,"DEPARTMENT");
    userRec.setDepartment(department);

    String businessphone = Misc.getParameter(req,"BUSPHONE");
    userRec.setBusinessPhone(businessphone);

    String fax = Misc.getParameter(req,"FAX");
    userRec.setFax(fax);

    String homephone = Misc.getParameter(req,"HOMEPHONE");
    userRec.setHomePhone(homephone);

    String cellphone = Misc.getParameter(req,"CELLPHONE");
    userRec.setCellPhone(cellphone);

    String pager = Misc.getParameter(req,"PAGER");
    userRec.setPager(pager);

    String templateptr = Misc.getParameter(req,"TEMPLATEPTR");
    // TEMPLATEPTR is required: a missing or non-numeric value throws NumberFormatException out of
    // the save.
    userRec.setTemplatePtr(Long.parseLong(templateptr));

    String defaultgroup = Misc.getParameter(req,"DEFAULTGRP");
    if (defaultgroup!=null)
      userRec.setDefaultGroup(Long.parseLong(defaultgroup));

    String homeFolder = Misc.getParameter(req,"HOMEFOLDER");
    if (homeFolder!=null)
      userRec.setHomeFolderKey(Long.parseLong(homeFolder));

    String accountStatus = Misc.getParameter(req,"ACCOUNT_STATUS");

    boolean isDisabled = "DISABLED".equalsIgnoreCase(accountStatus);

    String password = Misc.getParameter(req,"PASSWORD");

    // A disabled account is stored by prefixing the posted password with "?DISABLED"; an enabled
    // account stores the posted password as given.
    if (isDisabled) {
      objectRec.setPassword("?DISABLED" + password);
    } else {
      objectRec.setPassword(password);
    }

    String libraryPermission = Misc.getParameter(req,"INLIBRARY");
    String channelPermission = Misc.getParameter(req,"INCHANNELS");
    String messengerPermission = Misc.getParameter(req,"INMESSENGERS");
    
    String isGuestPerm = Misc.getParameter(req,"ISGUEST");

    boolean libraryPermissionGranted = "GRANTED"
        .equalsIgnoreCase(libraryPermission);
    boolean channelPermissionGranted = "GRANTED"
        .equalsIgnoreCase(channelPermission);
    boolean messengerPermissionGranted = "GRANTED"
        .equalsIgnoreCase(messengerPermission);
    boolean isGuest = "YES".equalsIgnoreCase(isGuestPerm);
    

    int validationcode = figureOutValidationCode(isGuest, libraryPermissionGranted,
        channelPermissionGranted, messengerPermissionGranted);

    objectRec.setValidationCode(validationcode);

    String desc = Misc.getParameter(req,"DESCRIPTION");
    objectRec.setDescription(desc);

    int tempKey = 0;
    try {
      // When the template pointer equals the user's own key, the key comes from the TEMPLATE
      // dropdown. Otherwise the pointer names a group, and that group's template key is used. Any
      // parse or lookup failure leaves the template key as it was.
      if (Long.parseLong(Misc.getParameter(req,"TEMPLATEPTR")) == userRec
          .getObjectKey()) {
        // not set group, so get value from template dropdown box
        String templatekey = Misc.getParameter(req,"TEMPLATE");
        tempKey = Integer.parseInt(templatekey);
      } else {
        // use the group's template key.
        Group group = GroupDbAdapter.getGroup(userRec.getTemplatePtr());
        tempKey = group.getTemplateKey();
      }
      userRec.setTemplateKey(tempKey);
    } catch (Exception e) {
      // an invalid template key is ignored.
    }

    // These are parallel comma-separated lists, with one entry per chosen group in the same
    // position in each list.
    String groupkeys = Misc.getParameter(req,"HIDDENCHOSEN");
    String rolekeys = Misc.getParameter(req,"HIDDENROLES");
    String groupnames = Misc.getParameter(req,"HIDDENGROUPNAMES");

    User userAdmin = session.getUser();

    // Only existing users edited by non-admins get the merge; an admin's posted lists replace
    // every membership.
    if (objectkey > -1 && !userAdmin.isAdmin()) {
      // keep the groups the editing user has no role for; they are not editable here.
      List usergroups = auser.getGroups();

      if (usergroups != null && usergroups.size() > 0) {

        StringBuffer groupkeysEx = new StringBuffer(groupkeys);
        StringBuffer rolekeysEx = new StringBuffer(rolekeys);
        StringBuffer groupnamesEx = new StringBuffer(groupnames);

        // The added comma separates the posted values from the appended ones. StringTokenizer
        // skips empty tokens, so the trailing comma left at the end is harmless.
        groupkeysEx.append(',');
        rolekeysEx.append(',');
        groupnamesEx.append(',');

        Iterator i = usergroups.iterator();
        while (i.hasNext()) {
          RelationshipRec relRec = (RelationshipRec) i.next();
          if (!userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_GROUP_ADMIN)
              && !userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_USER_ADMIN)
              && !userAdmin.hasRoleForGroup(relRec.getParentKey(), RelationshipRec.ROLE_GROUP_USER_ADMIN)) {
            groupkeysEx.append(relRec.getParentKey()).append(',');
            // setGroups stores the role in the relationship's sort order, so getSortOrder gives
            // back that role for the kept membership.
            rolekeysEx.append(relRec.getSortOrder()).append(',');
            groupnamesEx.append(relRec.getName()).append(',');
          }
        }

        groupkeys = groupkeysEx.toString();
        rolekeys = rolekeysEx.toString();
        groupnames = groupnamesEx.toString();

      }
    }
    setGroups(auser, objectkey, groupkeys, rolekeys, groupnames);

  }

  /**
   * Adds the ObjectRec constant for each granted flag, e.g. library access plus guest gives
   * VAL_LIBRARY + VAL_ISGUEST; nothing granted gives 0.
   */
  public static int figureOutValidationCode(boolean isGuest, boolean libraryPermissionGranted,
      boolean channelPermissionGranted, boolean messengerPermissionGranted) {

    int val = 0;

    val = val + (libraryPermissionGranted ? 1 : 0) * ObjectRec.VAL_LIBRARY;
    val = val + (channelPermissionGranted ? 1 : 0) * ObjectRec.VAL_CHANNEL;
    val = val + (messengerPermissionGranted ? 1 : 0) * ObjectRec.VAL_MESSENGER;
    val = val + (isGuest ? 1 : 0 )* ObjectRec.VAL_ISGUEST;

    return val;
  }

  /**
   * Builds one group-user relationship per group key, paired with the token at the same position
   * in the role and name lists: "10,20", "1,2" and "Sales,HR" make two relationships. Each key
   * needs a matching role and name token, or nextToken throws NoSuchElementException. The result
   * replaces the user's groups.
   */
  public static void setGroups(User auser, long objectkey, String groupkeys,
      String rolekeys, String groupnames) {
    // set group keys.
    StringTokenizer groupsKeysTokenizer = new StringTokenizer(groupkeys, ",");
    StringTokenizer roleKeysTokenizer = new StringTokenizer(rolekeys, ",");
    StringTokenizer groupNamesTokenizer = new StringTokenizer(groupnames, ",");

    List groupList = new ArrayList();

    while (groupsKeysTokenizer.hasMoreTokens()) {
      String gkey = groupsKeysTokenizer.nextToken();
      String rkey = roleKeysTokenizer.nextToken();
      String groupname = groupNamesTokenizer.nextToken();

      RelationshipRec relation = new RelationshipRec();

      relation.setChildKey(objectkey);
      relation.setParentKey(Long.parseLong(gkey));
      relation.setSortOrder(Integer.parseInt(rkey));
      relation.setRelationshipType(RelationshipRec.TYPE_GROUP_USER);
      relation.setName(groupname);
      groupList.add(relation);

      
    }

    auser.setGroups(groupList);
  }

  /**
   * Copies the exception message into the session, collects all messages and returns to the copy
   * page, where DUPLICATE_A_USER still holds the posted values.
   */
  private void handleSaveDuplicateException(Exception e, HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) {
    session.getUserContext().setMsg(e.getMessage());

    String message = GlobalData.buildMessages(session);

    if (message != null) {
      req.setAttribute("MESSAGE",message);
    }
    String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(COPY_USER_JSP).toString();
    ServletRequestUtility.forwardURL(url ,context, req ,res );
  }

  /**
   * Shows the full user list with any session messages. The exception itself is not read, so
   * callers must put their text into the session before throwing.
   */
  private void handleException(Exception e, HttpServletRequest req, HttpServletResponse res,
      PortalSession session,ServletContext context) {
    // pull messages out of session, and pass this over as attribute to
    // httpservletrequest.

    String message = GlobalData.buildMessages(session);

    Log.log("messages=" + message);

    if (message != null) {
      req.setAttribute("MESSAGE",message);
    }

    try {
      displayUsersList(req,res,session,context);
    } catch (Exception e2) {
      Log.log(e2);
    }
  }

  /**
   * Records the exception message, then redisplays the edit form for the User stored under
   * CURRENT_USER, which holds the values that were posted.
   */
  private void handleSaveException(Exception e, HttpServletRequest req, HttpServletResponse res,
      PortalSession session,ServletContext context) {
    session.getUserContext().setMsg(e.getMessage());

    // add exception message into the session variable.
    // pull messages out of session, and pass this over as attribute to
    // httpservletrequest.

    String message = GlobalData.buildMessages(session);

    Log.log("messages=" + message);

    if (message != null) {
      req.setAttribute("MESSAGE",message);
    }

    try{
      User user = (User) req.getAttribute("CURRENT_USER");
      displayOneUser(user,req,res,session,context);
    }catch(Exception e2){
      Log.log(e2);
    }
  }

}
