/*
 * Handles self-service user registration for the portal. process either forwards to the blank
 * registration form, re-shows the form with an error, or validates the submitted fields, creates
 * and saves the user, sends optional e-mails and then either forwards to a confirmation page or
 * logs the new user straight in. Its behaviour is steered by static settings on the class, and
 * only the public static setters below change them, so every request and instance shares them.
 * Validation runs in a fixed order (partial redisplay, blank name, duplicate name, password match,
 * minimum length), and the first failure stops processing. E-mail failures are caught and logged
 * and never abort a registration.
 */
package com.ca.portal.base;

import com.ca.portal.base.admin.AdminOperations;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.User;
import com.ca.portal.base.object.UserInfo;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Registration;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.mail.MailHandler;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegistrationModule implements PortalModule {
    /**
     * Off by default, so process rejects every request with a PortalException until
     * setEnabled(true) is called.
     */
    private static boolean enableRegistration            = false;
    private static boolean createUserOnRegistration      = true;
    private static boolean lockoutNewUser                = false;
    /**
     * sendEmailOnRegistration controls the notice to notifyEmailAddress. emailUserOnRegistration
     * controls the welcome mail sent to the registrant's own address.
     */
    private static boolean sendEmailOnRegistration       = true;
    private static boolean emailUserOnRegistration       = true;

    private static String  emailUserSubject              = "";
    private static String  emailUserGreeting             = "";
    private static String  notifyEmailAddress            = "";
    /**
     * Fallback subject for the admin notice, built from the product name when the class loads.
     * setNotifyEmailSubject ignores null, so this value stays until a non-null subject is set.
     */
    private static String  notifyEmailSubject            = "USER ADDED TO " + GlobalData.PRODUCT_NAME;

    /**
     * -1 means no default group: setupNewbie then stores -1 on the user record and attaches no
     * group relationship. templatePtr and templateKey are copied unchanged onto every new user
     * record.
     */
    private static long    defaultGroup                  = -1;
    private static long    templatePtr                   = -1;
    private static int     templateKey                   = 0;
    private static String  introduction                  = "";

    public static final String ERROR_MESSAGE        = "ERROR_MESSAGE";
    public static final String INTRODUCTION         = "INTRODUCTION";
    public static final String LOCK_OUT_USER        = "LOCK_OUT_USER";

    private static final String CONFIRM_JSP         = "registration/confirm.jsp";
    private static final String COMPLETE_JSP        = "registration/complete.jsp";
    private static final String REGISTRATION_JSP    = "registration/registration.jsp";

    public void process(HttpServletRequest request, HttpServletResponse response,
                        PortalSession session, ServletContext context)
                            throws PortalException {

        Translator translator = session.getTranslator();

        // load the current registration settings
        Registration.getInstance();
        Registration.setRegistrationConfiguration();

        if ( !enableRegistration ) {
            throw new PortalException(translator.translate("Registration is not enabled"));
        }

        String username = Misc.getParameter(request, "USERNAME");
        String partial  = Misc.getParameter(request, "PARTIAL_INFO");
        boolean reshowPartialForm = false;

        // Only the exact string "true" requests a partial redisplay; any other value, including
        // null, continues normally.
        if ( "true".equals(partial) ) {
            reshowPartialForm = true;
        }

        // A null USERNAME is taken as a first visit, so the empty form is shown without reading or
        // validating anything else.
        if ( username == null ) {
            showForm(request, response, context);
            return;
        }

        String addr1        = Misc.getParameter(request, "ADDRESS1");
        String addr2        = Misc.getParameter(request, "ADDRESS2");
        String busphone     = Misc.getParameter(request, "BUSINESSPHONE");
        String cellphone    = Misc.getParameter(request, "CELLPHONE");
        String city         = Misc.getParameter(request, "CITY");
        String company      = Misc.getParameter(request, "COMPANY");
        String country      = Misc.getParameter(request, "COUNTRY");
        String department   = Misc.getParameter(request, "DEPARTMENT");
        String email        = Misc.getParameter(request, "EMAIL");
        String fax          = Misc.getParameter(request, "FAX");
        String fname        = Misc.getParameter(request, "FIRSTNAME");
        String homephone    = Misc.getParameter(request, "HOMEPHONE");
        String lname        = Misc.getParameter(request, "LASTNAME");
        String pager        = Misc.getParameter(request, "PAGER");
        String password     = Misc.getParameter(request, "PASSWORD");
        String password2    = Misc.getParameter(request, "PASSWORD2");
        String state        = Misc.getParameter(request, "STATE");
        String title        = Misc.getParameter(request, "TITLE");
        String zip          = Misc.getParameter(request, "ZIP");

        // populate UserInfo
        UserInfo user = new UserInfo();
        user.setUserName(username);
        user.setPassword(password);
        user.setAddress1(addr1);
        user.setAddress2(addr2);
        user.setBusinessPhone(busphone);
        user.setCellPhone(cellphone);
        user.setCity(city);
        user.setCompany(company);
        user.setCountry(country);
        user.setDepartment(department);
        user.setEmail(email);
        user.setFax(fax);
        user.setFirstName(fname);
        user.setHomePhone(homephone);
        user.setLastName(lname);
        user.setPager(pager);
        user.setState(state);
        user.setTitle(title);
        user.setZip(zip);

        // A partial redisplay forwards the filled-in form with an empty error message and skips
        // all validation, so nothing is saved or mailed.
        if ( reshowPartialForm ) {
            String message = "";
            showError(message, user, request, response, context);
            return;
        }

        // A name made only of whitespace counts as invalid: "   " trims to length 0.
        boolean invalidUsername = (username == null || username.trim().length() == 0);
        if ( invalidUsername ) {
            String message = translator.translate("The username is invalid. Select another username.");
            showError(message, user, request, response, context);
            return;
        }

        // userExists also answers true when the lookup throws, so a failing user store shows the
        // duplicate-name message instead of creating an account.
        if ( userExists(username) ) {
            String message = translator.translate("A user with that name already exists. Please select another name.");
            showError(message, user, request, response, context);
            return;
        }

        // An empty or all-whitespace first password, a missing confirmation and any exact-text
        // difference all give the same mismatch message. "abc " against "abc" is rejected because
        // equals compares the untrimmed strings.
        if ( ( password == null ) || ( password.trim().length() == 0 ) ||
             ( password2 == null ) || ( !password.equals(password2) ) ) {

            String message = translator.translate("Passwords do not match.");
            showError(message, user, request, response, context);
            return;
        }

        // A minimum of 0 or less disables this check. The untrimmed length is compared: with a
        // minimum of 6, "abc12" (5 characters) is rejected and the message's {0} becomes 6.
        if ( ( UserManager.minPasswordLength > 0 ) &&
             ( password.length() < UserManager.minPasswordLength ) ) {

            String message = translator.translate("Password must be at least {0} characters", new String[] { String.valueOf(UserManager.minPasswordLength) });
            showError(message, user, request, response, context);
            return;
        }

        User newbie = null;

        // without user creation, only the admin is notified
        if ( !createUserOnRegistration && sendEmailOnRegistration ) {
            try {
                notifyAdminOfSignup(user, translator);
            } catch ( Exception e ) {
                Log.log(e);
                Log.log(user.getInformationForEmail(translator));
            }

            sendToRegistrationConfirm(request, response, context);
            return;
        }

        // If building or saving the user throws, the exception's message is shown on the form and
        // no e-mails go out, because the method returns before the notification steps.
        try {
            newbie = setupNewbie(user);
            AdminOperations.saveUser(newbie, request);  // create user
        } catch ( Exception e ) {
            Log.log(e);
            showError(e.getMessage(), user, request, response, context);
            return;
        }

        if ( sendEmailOnRegistration ) {
            try {
                notifyAdminOfSignup(user, translator);
            } catch ( Exception e ) {
                Log.log(e);
                Log.log(user.getInformationForEmail(translator));
            }
        }

        // The welcome mail repeats the submitted username and password. notifyUserOfSignup sends
        // nothing when the e-mail field is blank.
        if ( emailUserOnRegistration ) {
            try {
                notifyUserOfSignup( user, translator );
            } catch ( Exception e ) {
                Log.log(e);
                Log.log(user.getInformationForEmail(translator));
            }
        }

        // A locked-out user's stored password was prefixed in setupNewbie, so instead of logging
        // them in, the flow ends on the confirmation page.
        if ( lockoutNewUser ) {
            sendToRegistrationConfirm(request, response, context);
            return;
        }

        // The session that served this request is invalidated first. createNewUserSession then
        // opens a session for the new account with the submitted password, which logs the
        // registrant in directly.
        SessionManager.invalidate(session.getId());  // drop the current session
        createNewUserSession(newbie, user.getPassword(), request, response, context);
        return;
    }

    /*
     * Create and initialize new user
     */
    private User setupNewbie(UserInfo info)
                     throws Exception {

        // Nothing is saved here; process calls AdminOperations.saveUser on the returned User. The
        // object key used for the group link below comes from this newly created object.
        User newbie = AdminOperations.createNewUser();
        // setup UserRec
        UserRec newbierec = newbie.getUserRec();
        newbierec.setAddress1(info.getAddress1());
        newbierec.setAddress2(info.getAddress2());
        newbierec.setBusinessPhone(info.getBusinessPhone());
        newbierec.setCellPhone(info.getCellPhone());
        newbierec.setCity(info.getCity());
        newbierec.setCompany(info.getCompany());
        newbierec.setCountry(info.getCountry());
        newbierec.setDepartment(info.getDepartment());
        newbierec.setEmail(info.getEmail());
        newbierec.setFax(info.getFax());
        newbierec.setFirstName(info.getFirstName());
        newbierec.setHomePhone(info.getHomePhone());
        newbierec.setLastName(info.getLastName());
        newbierec.setPager(info.getPager());
        newbierec.setState(info.getState());
        newbierec.setTitle(info.getTitle());
        newbierec.setZip(info.getZip());
        newbierec.setTemplatePtr(templatePtr);
        newbierec.setTemplateKey(templateKey);

        newbierec.setDefaultGroup(defaultGroup);

        // setup ObjectRec
        ObjectRec newbieobj = newbie.getObjectRec();
        newbieobj.setObjectName(info.getUserName());

        // The password is stored with a "?DISABLED" prefix when UserInfo reports it disabled or
        // new users are locked out: a submitted "secret" is stored as "?DISABLED" + "secret".
        // Otherwise it is stored as submitted.
        if ( info.isPasswordDisabled() || lockoutNewUser ) {
            newbieobj.setPassword("?DISABLED" + info.getPassword());
        }
        else {
            newbieobj.setPassword(info.getPassword());
        }

        // With a default group set, exactly one relationship record is attached: the child is the
        // new user's object key, the parent is the group, with sort order 0, type group-user and
        // the name "Public". setGroups is not called at all when the group is -1.
        if ( defaultGroup != -1 ) {
            List groupList = new ArrayList();

            RelationshipRec relation = new RelationshipRec();
            long objectkey = newbie.getObjectKey();
            relation.setChildKey(objectkey);
            relation.setParentKey(defaultGroup);
            relation.setSortOrder(0);
            relation.setRelationshipType(RelationshipRec.TYPE_GROUP_USER);
            relation.setName("Public");

            groupList.add(relation);
            newbie.setGroups(groupList);
        }

        return newbie;
    }

    /* Checks if the user exists; a failed lookup counts as existing
     */
    private boolean userExists(String username) {
        // Returns false only when getUser returns null without throwing; a found user and any
        // exception both fall through to true.
        try {
            User user = AdminOperations.getUser(username);
            if ( user == null ) {
                return false;
            }
        }
        catch ( Exception e ) {
            // NOP - just let the exception go
        }

        return true;
    }

    /*
     * Forward to the registration confirmation page
     */
    private void sendToRegistrationConfirm(HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletContext context) {

        // This is a forward rather than a redirect, so the confirmation JSP runs within the same
        // request.
        String jsp = PathUtility.getJSPRootPath() + CONFIRM_JSP;
        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }

    /*
     * Create a new session for the now authenticated user
     */
    private void createNewUserSession(User user, String password,
                                      HttpServletRequest request, HttpServletResponse response,
                                      ServletContext context) {

        // Two blank cookie strings are built: the session cookie named by the global
        // session.cookie.name property set to '', and the workplace cookie set to '-1'. Each ends
        // with path=/ and expires=-1. They reach the completion JSP only as request attributes,
        // alongside the redirect URL.
        String jsp                  = PathUtility.getJSPRootPath() + COMPLETE_JSP;
        String sessionCookieName    = Global.getInstance().get("session.cookie.name");
        String blankSessionCookie   = sessionCookieName + "=''" + ";path=/" + ";expires=-1";
        String workplaceCookieName  = "workplace";
        String blankWorkplaceCookie = workplaceCookieName + "=" + "'-1'" + ";path=/" + ";expires=-1";

        // The new session's locale comes from the licensed language for the request and its
        // browser code from the User-Agent header. It also records the client address and the
        // submitted password.
        PortalSession session = SessionManager.createSession(user, Portal.getLocaleFromAcceptLanguage(LicensedLanguageController.getLicensedLanguage(request)), Portal.getBrowserIntFromUserAgent(request.getHeader("User-Agent")), request.getRemoteAddr(), password);

        // The session cookie is added to the response before the forward, so it travels with the
        // completion page.
        SessionManager.addSessionCookie(session.getId(), response);
        String sessionID = session.getId();

        // The redirect target is the servlet root, with the new session id carried in the SESSION
        // query parameter.
        String newURL = PathUtility.getServletRootPath() + "?SESSION=" + sessionID;
        request.setAttribute("CLEAR_COOKIE",           blankSessionCookie);
        request.setAttribute("CLEAR_WORKPLACE_COOKIE", blankWorkplaceCookie);
        request.setAttribute("REDIRECT_URL",           newURL);

        ServletRequestUtility.forwardURL(jsp, context, request, response);
        return;
    }

    /*
     * Send an email to the admin to notify of the new registration
     */
    private void notifyAdminOfSignup(UserInfo newbie, Translator translator)
                         throws PortalException {

        // Host name and port come from the local properties and fill {0} and {1} of the portal
        // line. That line and the user block are then nested as {1} and {2} of the outer message,
        // with the product name as {0}.
        String[] portalInformationArgs = {
        		Local.getInstance().get("host.name"),
        		Local.getInstance().get("host.port")};
        String portalInformation = translator.translate("PORTAL INFORMATION: {0}:{1}", portalInformationArgs);

        String userInformation = translator.translate("\nUSER INFORMATION\n============================================================\n{0}", new String[] {newbie.getInformationForEmail(translator)});
        String message = translator.translate("A user has registered with {0} :\n{1}{2}", new String[] {GlobalData.PRODUCT_NAME, portalInformation, userInformation});

        // Any mail failure propagates to the caller; process catches it and logs the user details
        // in its place.
        MailHandler.fireEmailMsg(notifyEmailAddress, message, notifyEmailSubject);
    }

    /*
     * Notify the user of their new status
     */
    private void notifyUserOfSignup( UserInfo user, Translator translator ) throws PortalException {

        // The account is reported as Disabled when the submitted password is literally "?INVALID",
        // when UserInfo flags the password disabled, or when lockout is on. The login hint is
        // added only for enabled accounts.
        boolean disabledAccount = "?INVALID".equals(user.getPassword()) || user.isPasswordDisabled() || lockoutNewUser;
        String[] status = new String[1];

        if ( disabledAccount ) {
            status[0] = translator.translate("Disabled");
        }
        else {
            status[0] = translator.translate("Enabled");
        }

        // No mail is sent when the address is null or only whitespace.
        if ( user.getEmail() != null && user.getEmail().trim().length() > 0 ) {
            StringBuffer message = new StringBuffer();
            // emailUserGreeting opens the message. It is empty unless setEmailUserGreeting was
            // given a non-null value.
            message.append(emailUserGreeting).append("\n\n");
            message.append(translator.translate("In response to your request, your Username and Password information is as follows:")).append("\n\n ");
            message.append(translator.translate("Username: {0}", new String[] {user.getUserName()})).append("\n ");
            message.append(translator.translate("Password: {0}", new String[] {user.getPassword()})).append("\n\n ");
            message.append(translator.translate("Status: {0}", status)).append("\n\n ") ;
            if ( !disabledAccount ) {
                message.append(translator.translate("To Log in, go to {0} and log in with the above information.", new String[] {portalAddress(Local.getServer())}));
                message.append("\n\n");
            }
            MailHandler.fireEmailMsg(user.getEmail(), message.toString(), emailUserSubject );
        }
    }

    /**
     * Concatenates scheme, "://", server name, ":", port and then the server path, so the port is
     * always written out, even when it is the scheme's default.
     */
    private static String portalAddress ( Server server ) {
        return ( httpAddress( server ) + server.getServerRec().getPath() );
    }

    private static String httpAddress ( Server server ) {
        return ( server.getServerRec().getScheme() + "://" + server.getServerRec().getName() + ":" + server.getServerRec().getPort() );
    }

    private void showForm(HttpServletRequest request, HttpServletResponse response,
                          ServletContext context)
    {
        String jsp = PathUtility.getJSPRootPath() + REGISTRATION_JSP;

        // Both form views set the same INTRODUCTION and LOCK_OUT_USER attributes, so the JSP
        // receives them whether it shows a fresh form or an error.
        request.setAttribute(INTRODUCTION, introduction);
        request.setAttribute(LOCK_OUT_USER, new Boolean(lockoutNewUser));

        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }

    private void showError(String message, UserInfo user, HttpServletRequest request, HttpServletResponse response,
                           ServletContext context) {

        request.setAttribute(LOCK_OUT_USER, new Boolean(lockoutNewUser));
        String jsp = PathUtility.getJSPRootPath() + REGISTRATION_JSP;
        // Adds the message (empty for a partial redisplay) and the UserInfo under the name
        // "UserInfo", so the JSP can refill the fields.
        request.setAttribute(ERROR_MESSAGE, message);
        request.setAttribute("UserInfo", user);
        request.setAttribute(INTRODUCTION, introduction);

        ServletRequestUtility.forwardURL(jsp, context, request, response);
    }

    public static void setCreateUserOnRegistration(boolean createUserOnRegistration) {
        RegistrationModule.createUserOnRegistration = createUserOnRegistration;
    }

    public static void setLockoutNewUser(boolean lockoutNewUser) {
        RegistrationModule.lockoutNewUser = lockoutNewUser;
    }

    public static void setSendEmailOnRegistration(boolean sendEmailOnRegistration) {
        RegistrationModule.sendEmailOnRegistration = sendEmailOnRegistration;
    }

    public static void setNotifyEmailAddress(String notifyEmailAddress) {
        RegistrationModule.notifyEmailAddress = notifyEmailAddress;
    }

    /**
     * Each string setter skips null, so the current value (initially the field's default) is kept.
     */
    public static void setNotifyEmailSubject(String notifyEmailSubject) {
        if ( notifyEmailSubject != null ) {
            RegistrationModule.notifyEmailSubject = notifyEmailSubject;
        }
    }

    /**
     * A value that is not a valid long, such as "abc", is logged and the previous group id is
     * kept; with no earlier valid value it stays -1.
     */
    public static void setDefaultGroup(String defaultGroup)  {
        if ( defaultGroup != null ) {
            try {
                RegistrationModule.defaultGroup = Long.parseLong(defaultGroup);
            }
            catch ( Exception e ) {
                Log.log(e);
            }
        }
    }

    /**
     * Same parsing rule as setDefaultGroup: an unparsable value is logged and the old pointer is
     * kept.
     */
    public static void setTemplatePointer(String templatePtr) {
        if ( templatePtr != null ) {
            try {
                RegistrationModule.templatePtr = Long.parseLong(templatePtr);
            }
            catch ( Exception e ) {
                Log.log(e);
            }
        }
    }

    /**
     * Parsed as an int, so a value such as "3000000000" overflows. The exception is logged and the
     * old key stays.
     */
    public static void setTemplateKey(String templateKey) {
        if ( templateKey != null ) {
            try {
                RegistrationModule.templateKey = Integer.parseInt(templateKey);
            }
            catch ( Exception e ) {
                Log.log(e);
            }
        }
    }

    public static void setIntroduction(String introduction) {
        if ( introduction != null ) {
            RegistrationModule.introduction = introduction;
        }
    }

    /**
     * Setting this to false makes later process calls throw before any request parameter is read.
     */
    public static void setEnabled(boolean enabled) {
        RegistrationModule.enableRegistration = enabled;
    }

    public static void setEmailUser(boolean value) {
        RegistrationModule.emailUserOnRegistration = value;
    }

    public static void setEmailUserSubject(String subject ) {
        if ( subject != null ) {
            RegistrationModule.emailUserSubject = subject;
        }
    }

    public static void setEmailUserGreeting(String greeting) {
        if ( greeting != null ) {
            RegistrationModule.emailUserGreeting = greeting;
        }
    }
}
