/*
 * Builds and saves the signed-in user's profile page, with the second URI segment choosing what
 * happens. process reads the session user, works out the edit and display rights into fields, and
 * then passes to savePage for "save" or to firstPage for any other action except "interview".
 * firstPage writes an HTML form whose embedded complete() script packs each preference field into
 * the hidden preferencelist as "objectkey,userkey,name,value|" entries. savePage unpacks those
 * entries after it checks and stores the standard profile fields. Both helpers read the request,
 * session, user and permission fields that process sets, and they append to the shared toUser
 * buffer.
 */
package com.ca.portal.base;

import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesConfigDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.PreferencesConfig;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Process the Profile template.
 */
public class ProfileModule implements PortalModule
{
    /**
     * Empty by default, so the case-insensitive comparisons in process still work when the URI has
     * no second segment; an empty action renders the form.
     */
    private String action = "";
    private String param2;
    private String param3;
    private String param4;
    /**
     * process overwrites these fields at the start of each call, and savePage and firstPage read
     * them because they take no request or response arguments of their own.
     */
    private HttpServletRequest req;
    private HttpServletResponse res;
    private User user;
    private PortalSession session;
    /**
     * Both flags are worked out in process before either helper runs; canWrite decides whether
     * savePage accepts a save and whether firstPage opens a form at all.
     */
    private boolean isAdmin = false;
    private boolean canWrite = false;
    /**
     * Starts true and is reset from the "user.hide.profile.groups" property on each request;
     * admins see the workgroup row whatever its value.
     */
    private boolean canDisplayGroup = true;
    /**
     * Collects the whole response body; process sends it only when the chosen helper returns true.
     */
    private StringBuffer toUser;
    /**
     * Taken from the user once in process so that both helpers read and update the same record
     * that UserDbAdapter.saveUser later stores.
     */
    private UserRec userRec;
    private Translator translator;

    public ProfileModule()
    {
    }

    /**
     * Entry point for the module: it sets up the per-request fields, picks a handler from the
     * action segment and writes the buffered page if the handler asks for it.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session,
                        ServletContext context) throws PortalException
    {
        this.req = request;
        this.res = response;
        this.session = session;

        Template template = null;
        // Only index 1 is read; when the URI gives a single segment, action keeps its empty
        // default.
        String[] params = ServletRequestUtility.getURIParameters(req);
        if (params.length > 1) {
            action = params[1];
        }

        try {
            user = session.getUser();
            isAdmin = user.isAdmin();
            // Owner-write permission on the user's object grants editing, and admins can edit
            // whatever that permission says.
            canWrite = user.getObjectRec().hasPermission(ObjectRec.OWNERWRITE) || isAdmin;
            // The "user.restricted.profile" property set to "1", or a guest session, takes editing
            // away from non-admins only. For example, a non-admin with OWNERWRITE and the property
            // set to "1" ends with canWrite false, while an admin keeps true.
            boolean cannotEditMyProfile = "1".equals(Local.getInstance().get("user.restricted.profile"));
            if (user.isGuest()) {
                cannotEditMyProfile = true;
            }
            if (!isAdmin && cannotEditMyProfile) {
                canWrite = false;
            }

            canDisplayGroup = !"1".equals(Local.getInstance().get("user.hide.profile.groups"));
            translator = session.getTranslator();
            template = (Template) request.getAttribute("Template");
        } catch (Exception e) {
            user = null;
        }

        if (user == null) {
            GlobalData.showError(response, translator.translate("User information not found."), session);
            return;
        }

        // A fresh buffer for each request, so output from an earlier call on this instance never
        // leaks into this page.
        toUser = new StringBuffer();

        boolean doOutput = true;

        userRec = user.getUserRec();

        // The "interview" action skips the header and both handlers, but doOutput stays true, so
        // an empty body is still sent through GlobalData.doOutput.
        if (!action.equalsIgnoreCase("interview")) {
            toUser.append(template.getLookup(Template.T_PROFHEAD));

            // savePage writes its own redirect or error page and returns false, so the buffer is
            // not sent as well.
            if (action.equalsIgnoreCase("save")) {
                doOutput = savePage();
            } else {
                doOutput = firstPage(template, session);
            }

        }

        if (doOutput) {
            GlobalData.doOutput(response, toUser.toString(), session);
        }

    }

    /**
     * Verify the profile values and persist them.
     * On success the response is redirected, otherwise an error page is generated.
     * 
     * @return always false, the response has already been written
     */
    private boolean savePage()
    {
        // Rejected before any request value is read, so a user without write rights changes
        // nothing, not even the template or default group.
        if (!canWrite) {
            GlobalData.showError(res, translator.translate("You do not have permission to edit your profile."), session);
            return false;
        }

        // The new template key goes onto the user record at once; it is parsed with
        // Integer.parseInt, so a non-numeric value throws NumberFormatException, which is not
        // caught in this method.
        String templateKey = Misc.getParameter(req, "TEMPLATEKEY");
        if (templateKey != null) {
            user.getUserRec().setTemplateKey(Integer.parseInt(templateKey));
        }

        // The session's key from before the change is kept so the redirect at the end can tell
        // whether the template switched and a full restart is needed.
        int oldTemplateKey = session.getTemplateKey();
        try {
            // The stored key is resolved for the session locale; if that lookup throws, the raw
            // stored key is used as it is.
            session.setTemplateKey(SessionManager.findTemplateKey(userRec.getTemplateKey(),
                                                                  session.getLocaleStr()));
        } catch (Exception ignore) {
            session.setTemplateKey(userRec.getTemplateKey());
        }

        // A DEFGROUP value replaces the default group; an absent parameter keeps the current one.
        String groupKey = Misc.getParameter(req, "DEFGROUP");
        if (groupKey != null) {
            userRec.setDefaultGroup(Long.parseLong(groupKey));
        }

        // The password block runs when either field is non-empty. Both must match, and the length
        // check applies only when UserManager.minPasswordLength is above zero: with a minimum of
        // 8, "secret1" (7 characters) is refused. Each refusal shows an error page and returns
        // before anything is saved.
        String password = Misc.getParameter(req, "PASSWORD");
        String passwordAgain = Misc.getParameter(req, "PASSWORDAGAIN");
        if (((password != null) && (password.length() > 0)) || ((passwordAgain != null) && (passwordAgain.length() > 0))) {
            if (!password.equals(passwordAgain)) {
                GlobalData.showError(res, translator.translate("Unable to change profile: Passwords do not match."), session);
                return false;
            }

            if ((UserManager.minPasswordLength > 0) && (password.length() < UserManager.minPasswordLength)) {
                GlobalData.showError(res, translator.translate("Password must be at least {0} characters",
                                                               new String[] {String.valueOf(UserManager.minPasswordLength)}),
                                     session);
                return false;
            }
            // The password reaches the object record only after both checks pass; saveUser below
            // persists it along with the other changes.
            user.getObjectRec().setPassword(password);
        }

        // InternetAddress.parse is called in strict mode only to validate the address; the string
        // stored is the one submitted, not the parsed result.
        String email = Misc.getParameter(req, "EMAIL");
        if ((email != null) && (email.trim().length() > 0)) {
            try {
                InternetAddress.parse(email, true);
            } catch (AddressException e) {
                GlobalData.showError(res, translator.translate("Unable to change profile: Invalid Email address."), session);
                return false;
            }

            userRec.setEmail(email);
        } else {
            if (!user.isLdapUser()) {
                userRec.setEmail("");
            }
        }

        // Personal fields are written only for non-LDAP users, matching firstPage, which shows
        // them read-only to LDAP users. Each setter gets whatever getParameter returns, so a field
        // left out of the post overwrites the stored value with that result.
        if (!user.isLdapUser()) {
            userRec.setFirstName(Misc.getParameter(req, "FNAME"));
            userRec.setLastName(Misc.getParameter(req, "LNAME"));
            userRec.setAddress1(Misc.getParameter(req, "ADDR1"));
            userRec.setAddress2(Misc.getParameter(req, "ADDR2"));
            userRec.setCity(Misc.getParameter(req, "CITY"));
            userRec.setState(Misc.getParameter(req, "STATE"));
            userRec.setCountry(Misc.getParameter(req, "COUNTRY"));
            userRec.setZip(Misc.getParameter(req, "ZIP"));
            userRec.setHomePhone(Misc.getParameter(req, "HOMEPHONE"));
            userRec.setCompany(Misc.getParameter(req, "COMPANY"));
            userRec.setTitle(Misc.getParameter(req, "TITLE"));
            userRec.setDepartment(Misc.getParameter(req, "DEPARTMENT"));
            userRec.setBusinessPhone(Misc.getParameter(req, "BUSPHONE"));
            userRec.setFax(Misc.getParameter(req, "FAX"));
            userRec.setPager(Misc.getParameter(req, "PAGER"));
            userRec.setCellPhone(Misc.getParameter(req, "CELLPHONE"));

            // Text longer than the database limit is cut to one character below it: with a limit
            // of 255, a 300-character description keeps its first 254 characters.
            String descrip = Misc.getParameter(req, "DESCRIPTION");
            if ((descrip != null) && (descrip.length() > PortalDatabase.getDatabaseMaxTextLength())) {
                descrip = descrip.substring(0, PortalDatabase.getDatabaseMaxTextLength() - 1);
            }
            user.getObjectRec().setDescription(descrip);
        }

        // The user is saved before any preferences; on failure the error page is shown and the
        // preference list and success message are skipped.
        try {
            UserDbAdapter.saveUser(user);
        } catch (PortalException e) {
            GlobalData.showError(res, translator.translate("Unable to change profile: {0}",
                                                           new String[] {e.getMessage()}), session);
            return false;
        }

        // Entries are "objectkey,userkey,name,value" separated by '|'
        String preferenceList = Misc.getParameter(req, "preferencelist");
        // Each '|'-separated entry is split at its first three commas. For example,
        // "42,-1,Phone,555-1234" gives objectkey 42, userkey -1, name "Phone" and value
        // "555-1234". The value takes everything after the third comma, so it may hold commas; a
        // '|' in a value would split the entry in two. Both keys must parse as longs.
        if ((preferenceList != null) && (preferenceList.trim().length() > 0)) {
            StringTokenizer st1 = new StringTokenizer(preferenceList, "|");

            while (st1.hasMoreElements()) {
                String onePair = st1.nextToken();
                int firstComma = onePair.indexOf(",");
                int secondComma = onePair.indexOf(",", (firstComma + 1));
                int thirdComma = onePair.indexOf(",", (secondComma + 1));

                String objectkeyStr = onePair.substring(0, firstComma);
                String userkeyStr = onePair.substring(firstComma + 1, secondComma);
                String name = onePair.substring(secondComma + 1, thirdComma);
                String value = onePair.substring(thirdComma + 1);

                long objectkey = Long.parseLong(objectkeyStr);
                long userkey = Long.parseLong(userkeyStr);
                // Entries whose objectkey is not the signed-in user's object key are skipped, so
                // this loop stores preferences only against that user's object.
                if (objectkey != user.getObjectKey()) {
                    continue;
                }
                // Each entry is saved as its own single-name Preferences; an exception on one
                // entry is swallowed so the rest still get saved.
                try {
                    Preferences p = new Preferences(objectkey, userkey);
                    p.put(name, value);
                    PreferencesRecDbAdapter.save(p);
                } catch (Exception e) {
                }
            }
        }

        // The confirmation is stored in the session so it can be shown on the page reached by the
        // redirect.
        String message = translator.translate("Profile changes saved.");
        session.setMsg(message);

        try {
            // A changed template key needs a top-level redirect with escmd=startup; otherwise a
            // plain redirect reloads the profile page. A failure to redirect is only logged.
            if (oldTemplateKey != session.getTemplateKey()) {
                Portal.topRedirect(res, new StringBuffer().append(PathUtility.getServletRootPath()).append("profile?").append("escmd").append("=startup").toString());
            } else {
                res.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("profile").toString());
            }

        } catch (Exception e) {
            Log.log(e);
        }

        // Every path through this method has already written to the response, so process must not
        // send the buffer.
        return false;
    }

    /**
     * Builds the profile page.
     * 
     * @return true to continue
     */
    private boolean firstPage(Template template, PortalSession session)
    {
        // LDAP users with write rights may still change their password, workgroup, template and
        // preferences, but the personal text fields below are shown read-only to them.
        boolean canWriteUserProfile = (canWrite && !user.isLdapUser());

        Preferences[] preferenceSet1 = null;

        try {
            // The stored preference sets for the user's object; if the load fails, the variable
            // stays null and is counted as zero sets below.
            preferenceSet1 = PreferencesRecDbAdapter.loadObjectPreferences(user.getObjectKey());
        } catch (Exception e) {
            Log.log(e);
        }

        List groups = user.getGroups();
        RelationshipRec group = null;
        long userObjectkey = user.getObjectKey();

        Preferences preferenceSet2 = null;

        // Collects with empty values every preference name configured for each group the user
        // belongs to (keyed by the relationship's parent key), then the names under config key -1.
        // The set is keyed to the user's object with userkey -1.
        try {
            preferenceSet2 = new Preferences(userObjectkey, -1L);

            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                group = (RelationshipRec) iter.next();

                long groupObjectkey = group.getParentKey();

                // A failure loading one group's config is logged and the remaining groups are
                // still read.
                try {
                    PreferencesConfig config = PreferencesConfigDbAdapter.load(groupObjectkey);
                    String[] names = (config == null) ? null : config.getNames();
                    int length = (names == null) ? 0 : names.length;
                    for (int i = 0; i < length; i++) {
                        preferenceSet2.put(names[i], "");
                    }
                } catch (Exception e) {
                    Log.log(e);
                }
            }

            try {
                PreferencesConfig config = PreferencesConfigDbAdapter.load(-1L);
                String[] names = (config == null) ? null : config.getNames();
                int length = (names == null) ? 0 : names.length;
                for (int i = 0; i < length; i++) {
                    preferenceSet2.put(names[i], "");
                }
            } catch (Exception e) {
                Log.log(e);
            }

        } catch (Exception e) {
            Log.log(e);
        }

        int preferenceSet1Length = (preferenceSet1 == null) ? 0 : preferenceSet1.length;
        String[] configNames = preferenceSet2.getNames();
        int configNamesLength = (configNames == null) ? 0 : configNames.length;
        
        // Drop configured names the user already has a stored value for
        for (int j = 0; j < configNamesLength; j++) {
            // Only stored sets on the user's own object with userkey -1 count. For example,
            // configured names {Phone, Office} and a stored set holding Phone leave only Office as
            // a new, empty field.
            String name = configNames[j];

            for (int i = 0; i < preferenceSet1Length; i++) {
                if ((preferenceSet1[i].getObjectKey() == userObjectkey) && (preferenceSet1[i].getUserKey() == -1)) {
                    String[] anotherNames = preferenceSet1[i].getNames();
                    for (int k = 0; k < anotherNames.length; k++) {
                        if (name.equals(anotherNames[k])) {
                            preferenceSet2.remove(name);
                            break;
                        }
                    }
                }
            }
        }

        // The names are read again because the loop above may have removed some.
        configNames = preferenceSet2.getNames();

        Preferences[] preference = null;

        // With no configured names left, only the stored sets are shown. Otherwise the leftover
        // configured set is appended after them: two stored sets plus leftovers give an array of
        // three.
        if ((configNames == null) || (configNames.length == 0)) {
            preference = preferenceSet1;
        } else {
            if (preferenceSet1Length > 0) {
                preference = new Preferences[preferenceSet1.length + 1];
                for (int i = 0; i < preferenceSet1.length; i++) {
                    preference[i] = preferenceSet1[i];
                }

                preference[preferenceSet1.length] = preferenceSet2;
            } else {
                preference = new Preferences[1];
                preference[0] = preferenceSet2;
            }
        }

        int preferenceLength = (preference == null) ? 0 : preference.length;

        if (preferenceLength > 0) {
            // Three parallel, comma-separated lists of quoted values, one entry per (set, name)
            // pair, in the same order that the field loop near the end numbers the TextArea
            // inputs. For sets {A, B} and {C} on object 42, sbObjectkey becomes "42","42","42" and
            // sbName becomes "A","B","C".
            StringBuffer sbObjectkey = new StringBuffer();
            StringBuffer sbUserkey = new StringBuffer();
            StringBuffer sbName = new StringBuffer();

            for (int i = 0; i < preferenceLength; i++) {
                String[] names = preference[i].getNames();
                int length2 = (names == null) ? 0 : names.length;

                for (int j = 0; j < length2; j++) {
                    sbObjectkey.append("\"");
                    sbObjectkey.append(preference[i].getObjectKey());
                    sbObjectkey.append("\"");
                    sbUserkey.append("\"");
                    sbUserkey.append(preference[i].getUserKey());
                    sbUserkey.append("\"");
                    sbName.append("\"");
                    sbName.append(names[j]);
                    sbName.append("\"");

                    if (j < (length2 - 1)) {
                        sbObjectkey.append(",");
                        sbUserkey.append(",");
                        sbName.append(",");
                    }
                }

                if (i < (preferenceLength - 1)) {
                    sbObjectkey.append(",");
                    sbUserkey.append(",");
                    sbName.append(",");
                }
            }

            // complete() reads TextArea0 up to TextArea(n-1) from the form named FORM and joins
            // each as "objectkey,userkey,name,value|" into the hidden preferencelist, which is the
            // exact format savePage splits. Index i in the arrays must match field TextArea i.
            toUser.append("\n<script language='javascript'>\n");

            toUser.append("var objectkeyArray = new Array(");
            toUser.append(sbObjectkey.toString());
            toUser.append(")\n");

            toUser.append("var userkeyArray = new Array(");
            toUser.append(sbUserkey.toString());
            toUser.append(")\n");

            toUser.append("var nameArray = new Array(");
            toUser.append(sbName.toString());
            toUser.append(")\n");

            toUser.append("function complete() {\n");
            toUser.append("var arraylength = objectkeyArray.length;\n");
            toUser.append("var pair = \"\";\n");
            toUser.append("for(i = 0; i < arraylength; i++)\n");
            toUser.append("{\n");
            toUser.append("var name = \"\";\n");
            toUser.append("name = \"TextArea\"+ i;\n");
            toUser.append("var value = eval(\"document.FORM.\" + name).value;\n");
            toUser.append("pair = pair + objectkeyArray[i] + \",\" + userkeyArray[i] + \",\" + nameArray[i] + \",\" + value + \"|\"\n");
            toUser.append("}\n");
            toUser.append("// assign to a hidden field\n");
            toUser.append("document.FORM.preferencelist.value = pair;\n");
            toUser.append("}\n");
            toUser.append("</script>\n");
        } else {
            // With no preferences, an empty complete() is still defined so the form's ONSUBMIT
            // handler has a function to call.
            toUser.append("\n<script language='javascript'>\n");
            toUser.append("function complete() {\n");
            toUser.append("}\n");
            toUser.append("</script>\n");
        }

        boolean prev = false;

        user.getUserRec().getHomeFolderKey();

        toUser.append("[ \n");

        toUser.append(new StringBuffer().append(" <A HREF=\"").append(PathUtility.getServletRootPath()).append("myinterests").toString()).append("\" onmouseover=\"this.className='over';\" onmouseout=\"this.className='out';\">").append(translator.translate("MyInterests")).append("</A>\n");

        // The administration link needs admin status or an admin role on groups; the template link
        // needs admin status or membership in the template group.
        boolean isAdminRole = (user.isAdmin() || user.hasAdminRole(ObjectRec.TYPE_GROUP));
        boolean isTemplateEditor = (user.isAdmin() || user.isMemberOf(ObjectRec.TEMPLATE_GROUP_KEY));
        if (isAdminRole) {
            toUser.append(new StringBuffer().append(" | <A HREF=\"").append(PathUtility.getServletRootPath()).append("admin/").toString()).append("\" onmouseover=\"this.className='over';\" onmouseout=\"this.className='out';\" TARGET=_administration>").append(translator.translate("Portal Administration")).append("</A>\n");
        }
        if (isTemplateEditor) {
            toUser.append(new StringBuffer().append(" | <A HREF=\"").append(PathUtility.getServletRootPath()).append("template/").toString()).append("\" onmouseover=\"this.className='over';\" onmouseout=\"this.className='out';\">").append(translator.translate("Template Administration")).append("</A>\n");
        }
        prev = true;
        toUser.append(" ]\n");

        toUser.append("<A HREF=\"").append(PathUtility.getServletRootPath()).append("help?topic=profile\" TARGET=\"help\"><IMG SRC=\"").append(PathUtility.getMediaRootPath()).append("images/common/helpquestion.gif\" BORDER=0 VALIGN=BOTTOM HSPACE=0 VSPACE=0 ALT=\"").append(session.getTranslator().translate("Help")).append("\"></A>");

        // The form is opened only for users who can write; read-only users get the same table with
        // plain values and no inputs.
        if (canWrite) {
            toUser.append(new StringBuffer().append(" <FORM ACTION=\"").append(PathUtility.getServletRootPath()).append("profile/save\" NAME=FORM METHOD=POST ONSUBMIT=\"return complete();\">\n").toString()).append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()));
        }

        // Admins also see the user's object key next to the name, and everyone sees the friendly
        // name of the translator's locale.
        toUser.append(" <TABLE cellpadding=4 cellspacing=0 border=0>\n").append(" <TR>\n").append(" <TD><B>").append(translator.translate("Username:")).append("</B></TD>\n").append(" <TD>").append(user.getObjectRec().getObjectName());
        if (user.isAdmin()) {
            toUser.append(" (").append(user.getObjectKey()).append(")");
        }
        toUser.append(" ( <B>").append(EncodingManager.getFriendlyNameFromLocale(translator.getLocale())).append("</B> )</TD>\n</TR>\n");

        // The password fields appear only when canWrite is set, the stored password does not start
        // with "?", and the global "user.set.password" property is true. If any one of these
        // fails, no password inputs are written.
        boolean canChangePw = (!user.getObjectRec().getPassword().startsWith("?"));
        if (canWrite && canChangePw && !MiscUtils.propertySetTrue(Global.getInstance().get("user.set.password"))) {
            canChangePw = false;
        }
        if (canWrite && canChangePw) {
            toUser.append(" <TR>\n").append(" <TD><B><LABEL FOR=PASSWORD>").append(translator.translate("Password:")).append("</LABEL></B></TD>\n").append("<TD><INPUT TYPE=PASSWORD ID=PASSWORD NAME=PASSWORD SIZE=10>\n").append(" <B><LABEL FOR=PASSWORDAGAIN>").append(translator.translate("Again:")).append("</LABEL></B>\n").append(" <INPUT TYPE=PASSWORD ID=PASSWORDAGAIN NAME=PASSWORDAGAIN SIZE=10></TD>\n").append(" </TR>\n");
        }

        toUser.append(" <TR>\n").append(" <TD><B>").append(translator.translate("Home Directory:")).append("</B></TD>\n").append(" <TD>");
        try {
            // Any failure loading the home folder or its path is logged, and the cell is left with
            // whatever was written before the failure.
            Document home = DocumentDbAdapter.getDocument(user.getUserRec().getHomeFolderKey());
            String[] pathlist = home.getPortalPath();
            if (pathlist.length > 0) {
                // The path array is read backwards in pairs, with the entry at i-1 used as the
                // folder key in the link and the entry at i as its label. For a four-entry path
                // this links [2]/[3] first, then [0]/[1].
                for (int i = pathlist.length - 1; i >= 0; i = i - 2) {
                    toUser.append("<A HREF=\"").append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append(pathlist[i - 1]).append("\" CLASS=mout ONMOUSEOVER=this.className='mover'; ONMOUSEOUT=this.className='mout';>").append(pathlist[i]).append("</A> : ");
                }
            }

            // The home folder itself is linked last, after the " : " separated path links.
            toUser.append("<A HREF=\"").append(PathUtility.getServletRootPath()).append("explorer/listfolder/").append(home.getObjectKey()).append("\" CLASS=mout ONMOUSEOVER=this.className='mover'; ONMOUSEOUT=this.className='mout';>").append(home.getObjectName()).append("</A>");
        } catch (Exception e) {
            Log.log(e);
        }
        toUser.append("</TD>\n</TR>\n");

        // Shown unless the "user.hide.profile.groups" property hides it; admins always get the
        // row.
        if (canDisplayGroup || isAdmin) {
            toUser.append(" <TR>\n").append(" <TD><B><LABEL FOR=DEFGROUP>").append(translator.translate("Workgroup:")).append("</LABEL></B></TD>\n").append(" <TD>\n");

            if (canWrite) {
                // The select is named DEFGROUP, which savePage reads back as the new default
                // group, and it is preset with the current default group.
                PortalHtmlHelper.defaultGroupSelect(user, toUser, translator, new long[] {user.getUserRec().getDefaultGroup()},
                                                    "DEFGROUP");
            } else {
                Group g = null;
                String groupName = "";

                try {
                    // For read-only users only the group name is printed; if loading the group
                    // fails, an empty name is shown and the error is logged.
                    g = GroupDbAdapter.getGroup(user.getUserRec().getDefaultGroup());
                    groupName = g.getObjectName();
                } catch (Exception e) {
                    Log.log(e);
                }

                toUser.append(groupName);
            }

            toUser.append(" </TD>\n").append(" </TR>\n");
        }


        try {
            // The personal template row appears only when the record's template pointer equals the
            // user's own object key.
            if (userRec.getTemplatePtr() == user.getObjectKey()) {
                Template templates[] = TemplateManager.getAllDefaultTemplates();
                toUser.append(" <TR>\n").append(" <TR valign=top>\n").append(" <TD><B><LABEL FOR=TEMPLATEKEY>").append(translator.translate("Personal Template:")).append("</LABEL></B></TD>\n").append(" <TD>\n");

                if (canWrite) {
                    toUser.append(" <SELECT ID=TEMPLATEKEY NAME=TEMPLATEKEY STYLE=\"width:100%\">\n");


                    // Only templates the user can read are offered, and the one matching the
                    // stored template key is marked SELECTED. The select's name matches the
                    // TEMPLATEKEY parameter in savePage.
                    for (int i = 0; i < templates.length; i++) {
                        Template tmplt = templates[i];
                        int templateKey = tmplt.getTemplateKey();

                        ObjectRec objectRec = tmplt.getObjectRec();
                        OneToMany templateGroups = tmplt.getGroupAssignments();

                        if (user.canRead(objectRec, templateGroups)) {
                            toUser.append("    <OPTION VALUE=\"").append(templateKey).append("\"");
                            if( user.getUserRec().getTemplateKey() == templateKey ) {
                                toUser.append(" SELECTED");
                            }
                            toUser.append(">").append(tmplt.getName()).append("\n");
                        }
                    }
                    toUser.append(" </SELECT><br>");
                } else {
                    // Read-only users see the name of the template whose key matches theirs, or
                    // nothing if none matches.
                    String templateName = "";
                    for (int i = 0; i < templates.length; i++) {
                        Template tmplt = templates[i];
                        if (user.getUserRec().getTemplateKey() == tmplt.getTemplateKey()) {
                            templateName = tmplt.getName();
                            break;
                        }
                    }
                    toUser.append(templateName);
                }
                toUser.append("</TD>\n").append("</TR>\n");
            }
        } catch (Exception e) {
            Log.log(e);
        }

        // General Information
        toUser.append("<tr><td colspan=2><font size=+1 CLASS=sectiontitle>").append(translator.translate("General Information")).append("</font></td></tr>");

        // Email field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=EMAIL>").append(translator.translate("Email:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        // Every stored value is XML-escaped before it goes into an attribute or cell, so quotes
        // and angle brackets in profile data cannot break the markup; the same is done for each
        // field below.
        String localizedemail = XMLUtility.escape(userRec.getEmail());
        if (canWriteUserProfile) {
            // Each input's NAME is the parameter that savePage reads for that field, so renaming
            // one side without the other silently drops the value on save.
            toUser.append(" <INPUT TYPE=TEXT ID=EMAIL NAME=EMAIL VALUE=\"").append(localizedemail).append("\" SIZE=40 MAXLENGTH=60>");
        } else {
            toUser.append(localizedemail);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //First name field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=FNAME>").append(translator.translate("First Name:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedfirstname = XMLUtility.escape(userRec.getFirstName());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=FNAME NAME=FNAME VALUE=\"").append(localizedfirstname).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedfirstname);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Last name field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=LNAME>").append(translator.translate("Last Name:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedlastname = XMLUtility.escape(userRec.getLastName());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=LNAME NAME=LNAME VALUE=\"").append(localizedlastname).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedlastname);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Address line 1 field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=ADDR1>").append(translator.translate("Address1:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizedaddress1 = XMLUtility.escape(userRec.getAddress1());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=ADDR1 NAME=ADDR1 VALUE=\"").append(localizedaddress1).append("\" SIZE=40 MAXLENGTH=100>");
        } else {
            toUser.append(localizedaddress1);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Address line 2 field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=ADDR2>").append(translator.translate("Address2:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizedaddress2 = XMLUtility.escape(userRec.getAddress2());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=ADDR2 NAME=ADDR2 VALUE=\"").append(localizedaddress2).append("\" SIZE=40 MAXLENGTH=100>");
        } else {
            toUser.append(localizedaddress2);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //City field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=CITY>").append(translator.translate("City:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedcity = XMLUtility.escape(userRec.getCity());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=CITY NAME=CITY VALUE=\"").append(localizedcity).append("\" SIZE=40 MAXLENGTH=30>");
        } else {
            toUser.append(localizedcity);
        }
        toUser.append(" </TD>\n</TR>\n").append("<TR bgcolor=#eeeeee CLASS=lightwash>\n").append("<TD><B><LABEL FOR=STATE>").append(translator.translate("State:")).append("</LABEL></B>");
        // The state example hint is added only when the session locale string is exactly "en_US".
        if (session.getLocaleStr().equals("en_US")) {
            toUser.append("<BR><FONT SIZE=-2>( Ex: TX )</FONT>");
        }
        toUser.append("</TD>\n").append("<TD>\n");

        //State field
        String localizedstate = XMLUtility.escape(userRec.getState());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=STATE NAME=STATE VALUE=\"").append(localizedstate).append("\" SIZE=40 MAXLENGTH=25>\n");
        } else {
            toUser.append(localizedstate);
        }
        toUser.append(" </TD>\n").append("</TR>\n").append("<TR bgcolor=#eeeeee CLASS=lightwash>\n").append("<TD><B><LABEL FOR=ZIP>").append(translator.translate("Zip:")).append("</LABEL></B></TD>\n").append("<TD>\n");

        //Zip code field
        String localizedzip = XMLUtility.escape(userRec.getZip());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=ZIP NAME=ZIP VALUE=\"").append(localizedzip).append("\" SIZE=40 MAXLENGTH=15>\n");
        } else {
            toUser.append(localizedzip);
        }
        toUser.append(" </TD>\n").append("</TR>\n").append("<TR bgcolor=#eeeeee CLASS=lightwash>\n").append("<TD><B><LABEL FOR=COUNTRY>").append(translator.translate("Country:")).append("</LABEL></B></TD>\n").append("<TD>\n");

        //Country field
        String localizedcountry = XMLUtility.escape(userRec.getCountry());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=COUNTRY NAME=COUNTRY VALUE=\"").append(localizedcountry).append("\" SIZE=40 MAXLENGTH=30>\n");
        } else {
            toUser.append(localizedcountry);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Home phone field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=HOMEPHONE>").append(translator.translate("Home Phone:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedhomephone = XMLUtility.escape(userRec.getHomePhone());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=HOMEPHONE NAME=HOMEPHONE VALUE=\"").append(localizedhomephone).append("\" SIZE=40 MAXLENGTH=25>\n");
        } else {
            toUser.append(localizedhomephone);
        }
        toUser.append(" </TD>\n").append("</TR>\n");

        // Business Information
        toUser.append("<tr><td colspan=2><font size=+1 CLASS=sectiontitle>").append(translator.translate("Business Information")).append("</font></td></tr>").append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append("<TD><B><LABEL FOR=COMPANY>").append(translator.translate("Company:")).append("</LABEL></B></TD>\n").append("<TD>\n");

        //Company field
        String localizedcompany = XMLUtility.escape(userRec.getCompany());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=COMPANY NAME=COMPANY VALUE=\"").append(localizedcompany).append("\" SIZE=40 MAXLENGTH=35>\n");
        } else {
            toUser.append(localizedcompany);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Department field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=DEPARTMENT>").append(translator.translate("Department:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizeddepartment = XMLUtility.escape(userRec.getDepartment());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=DEPARTMENT NAME=DEPARTMENT VALUE=\"").append(localizeddepartment).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizeddepartment);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        // Title field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=TITLE>").append(translator.translate("SALUTATION_TITLE", "Title:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedtitle = XMLUtility.escape(userRec.getTitle());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=TITLE NAME=TITLE VALUE=\"").append(localizedtitle).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedtitle);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Business phone field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=BUSPHONE>").append(translator.translate("Business Phone:")).append("</LABEL></B></TD>\n").append(" <TD>");
        String localizedbusphone = XMLUtility.escape(userRec.getBusinessPhone());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=BUSPHONE NAME=BUSPHONE VALUE=\"").append(localizedbusphone).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedbusphone);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Fax field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=FAX>").append(translator.translate("Fax")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizedfax = XMLUtility.escape(userRec.getFax());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=FAX NAME=FAX VALUE=\"").append(localizedfax).append("\" SIZE=40 MAXLENGTH=25>\n");
        } else {
            toUser.append(localizedfax);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Pager field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=PAGER>").append(translator.translate("Pager:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizedpager = XMLUtility.escape(userRec.getPager());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=PAGER NAME=PAGER VALUE=\"").append(localizedpager).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedpager);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        //Cell phone field
        toUser.append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=CELLPHONE>").append(translator.translate("Cell Phone:")).append("</LABEL></B></TD>\n").append(" <TD>\n");
        String localizedcellphone = XMLUtility.escape(userRec.getCellPhone());
        if (canWriteUserProfile) {
            toUser.append(" <INPUT TYPE=TEXT ID=CELLPHONE NAME=CELLPHONE VALUE=\"").append(localizedcellphone).append("\" SIZE=40 MAXLENGTH=25>");
        } else {
            toUser.append(localizedcellphone);
        }
        toUser.append(" </TD>\n").append(" </TR>\n");

        // Other
        toUser.append("<tr><td colspan=2><font size=+1 CLASS=sectiontitle>").append(translator.translate("Other")).append("</font></td></tr>").append(" <TR bgcolor=#eeeeee CLASS=lightwash>\n").append(" <TD><B><LABEL FOR=DESCRIPTION>").append(translator.translate("Description:")).append("</LABEL></B>");
        // The hint below promises 255 characters, while savePage truncates using the database's
        // maximum text length instead.
        String escapedDescription = XMLUtility.escape(user.getObjectRec().getDescription());
        if (canWriteUserProfile) {
            toUser.append("<BR><FONT SIZE=-2>").append(translator.translate("(255 chars or less)")).append("</FONT></TD>\n").append(" <TD>\n").append("  <TEXTAREA COLS=40 ROWS=3 ID=DESCRIPTION NAME=DESCRIPTION WRAP=SOFT>").append(escapedDescription).append("</TEXTAREA>\n").append("</TD>\n");
        } else {
            toUser.append("</TD><TD>");
            toUser.append(escapedDescription).append("</TD>\n");
        }

        // Preference inputs are written only for users who can write, so read-only users see no
        // preference rows at all.
        if ((preferenceLength > 0) && canWrite) {
            // Fields are numbered in the same order as the script's arrays
            int fieldIndex = 0;
            for (int i = 0; i < preferenceLength; i++) {
                preference[i].getObjectKey();
                preference[i].getUserKey();
                String[] names = preference[i].getNames();
                int length2 = (names == null) ? 0 : names.length;

                for (int j = 0; j < length2; j++) {
                    String name = names[j];
                    String value = (String) preference[i].get(name);
                    if (value == null) {
                        value = "";
                    }
                    value = XMLUtility.escape(value);
                    // fieldIndex keeps counting across sets, so it lines up with the flat script
                    // arrays: sets holding two names and one name give TextArea0, TextArea1 and
                    // TextArea2.
                    int index = fieldIndex++;

                    // A name ending in "*" is shown as a password input with its current value
                    // prefilled, but it is still sent through preferencelist like any other field.
                    if (name.endsWith("*")) {
                        toUser.append("<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=TextArea").append(index).append(">").append(name).append(":</LABEL></B></TD><TD><INPUT TYPE=PASSWORD ID=TextArea").append(index).append(" NAME=\"").append("TextArea").append(index).append("\" VALUE=\"").append(value).append("\" SIZE=40></TD></TR>\n");

                    }
                    else if (user.isLdapUser() && name.equalsIgnoreCase("distinguishedName")) {
                      // For LDAP users the distinguishedName value goes in a hidden input with no
                      // label. It keeps its index, so complete() still finds it and sends the
                      // unchanged value back.
                      toUser.append( "<INPUT TYPE=HIDDEN NAME=" ).append( "TextArea" ).append( index ).append( " VALUE=\"" ).append( value ).append( "\">" );
                    } else {
                        // Every other preference is shown as an editable two-row textarea with its
                        // name as the label.
                        toUser.append("<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=TextArea").append(index).append(">").append(name).append(":</LABEL></B></TD><TD><TEXTAREA COLS=40 ROWS=2 WRAP=SOFT ID=TextArea").append(index).append(" NAME=\"").append("TextArea").append(index).append("\">").append(value).append("</TEXTAREA></TD></TR>\n");
                    }
                }
            }
        }

        toUser.append(" </TR>\n");
        toUser.append(" </TABLE><P>\n");

        // Written on every page; it stays empty until complete() fills it on submit, and savePage
        // ignores it when it is blank.
        toUser.append("\n<INPUT TYPE=HIDDEN NAME=preferencelist>\n");

        // The OK, Cancel and Reset buttons are shown only to users who can write; Cancel simply
        // goes back in the browser history.
        if (canWrite) {
            toUser.append("<INPUT TYPE=SUBMIT VALUE=\" ").append(translator.translate("OK")).append(" \">")
                    .append(" <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n").append(" <INPUT TYPE=RESET VALUE=\" ").append(translator.translate("Reset")).append(" \">");
        }

        toUser.append(" </FORM>\n").append(" <TABLE>\n").append(" <TR>\n").append("</TR></TABLE>").append(" </CENTER>\n");

        // true tells process to send the buffered page.
        return true;
    }
}
