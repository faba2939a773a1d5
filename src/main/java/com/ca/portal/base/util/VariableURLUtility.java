package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;

import java.net.URLEncoder;

/**
 * Replaces the $...$ variables of a URL template with session and user data.
 */
public class VariableURLUtility {
    /** CONSTRUCTOR.  This class is static, and never instantiated */
    private VariableURLUtility() { }

    
    /** Flag indicating whether passwords are put into URLs or not */
    private static boolean showPasswords = GlobalData.SHOW_PASSWORDS_IN_API;

    
    /***************************************************************
     *  This method searches a base URL and performs the necessary
     *  variable replacements on it.  When it is done, we have a complete
     *  absolute URL with authentication strings for the user
     *  
     *  @param variableURL The "template" URL which is used for the substitution
     *  @param  user       The user which this URL is created for.
     *  @param  session    The UserSession which the personal URL is created for
     *  @return    a URL which is real-looking, complete with authentication
     *             information for a single user
     */
    public static String getPersonalURL(String variableURL, User user, PortalSession session) { 
        // Every inserted value is URL-encoded first, which turns '$' into %24, so a value can
        // never form a token that a later replacement would pick up.
        String url = variableURL;
        
        // get session id
        String sessionid = session.getId();

        // make variable substitution
        url= BufferedReplacer.replace(url, "$SESSION$", URLEncoder.encode(sessionid), 0, "ig");
        // Every value from here down to the preferences block must be non-null, because
        // URLEncoder.encode fails on null and only the preferences block below is inside a try.
        url= BufferedReplacer.replace(url, "$HOST$", URLEncoder.encode(Local.getInstance().get("host.name")), 0, "ig");
        url= BufferedReplacer.replace(url, "$PORT$", URLEncoder.encode(Local.getInstance().get("host.port")), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Username$", URLEncoder.encode(user.getObjectName()), 0, "ig");

        // showPasswords is read once from GlobalData when the class loads, so changing the setting
        // later has no effect here.
        if(showPasswords) {
           url= BufferedReplacer.replace(url, "$USER.Password$", URLEncoder.encode(user.getObjectRec().getPassword()), 0, "ig");
           // A session without a session password yields an empty value rather than a failure.
           url= BufferedReplacer.replace(url, "$USER.SessionPassword$", URLEncoder.encode((session.getSessionPassword() == null ? "" : session.getSessionPassword())), 0, "ig");
        }
        else {
           // With passwords off the tokens are still removed, so no literal $USER.Password$ or
           // $USER.SessionPassword$ is left in the URL.
           url= BufferedReplacer.replace(url, "$USER.Password$", "", 0, "ig");
           url= BufferedReplacer.replace(url, "$USER.SessionPassword$", "", 0, "ig");
        }

        url= BufferedReplacer.replace(url, "$USER.FirstName$", URLEncoder.encode(user.getUserRec().getFirstName()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.LastName$", URLEncoder.encode(user.getUserRec().getLastName()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Email$", URLEncoder.encode(user.getUserRec().getEmail()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Address1$", URLEncoder.encode(user.getUserRec().getAddress1()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Address2$", URLEncoder.encode(user.getUserRec().getAddress2()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.City$", URLEncoder.encode(user.getUserRec().getCity()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.State$", URLEncoder.encode(user.getUserRec().getState()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Country$", URLEncoder.encode(user.getUserRec().getCountry()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Zip$", URLEncoder.encode(user.getUserRec().getZip()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.HomePhone$", URLEncoder.encode(user.getUserRec().getHomePhone()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Company$", URLEncoder.encode(user.getUserRec().getCompany()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Title$", URLEncoder.encode(user.getUserRec().getTitle()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.BusPhone$", URLEncoder.encode(user.getUserRec().getBusinessPhone()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Fax$", URLEncoder.encode(user.getUserRec().getFax()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Department$", URLEncoder.encode(user.getUserRec().getDepartment()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Pager$", URLEncoder.encode(user.getUserRec().getPager()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.CellPhone$", URLEncoder.encode(user.getUserRec().getCellPhone()), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.Description$", URLEncoder.encode(user.getObjectRec().getDescription()), 0, "ig");
        // Numeric keys are inserted as decimal text, for example 1042 becomes "1042".
        url= BufferedReplacer.replace(url, "$USER.DefaultGroup$", URLEncoder.encode(Long.toString(user.getUserRec().getDefaultGroup())), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.TemplateKey$", URLEncoder.encode(Long.toString(user.getUserRec().getTemplateKey())), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.TemplatePointer$", URLEncoder.encode(Long.toString(user.getUserRec().getTemplatePtr())), 0, "ig");
        url= BufferedReplacer.replace(url, "$USER.HomeFolderKey$", URLEncoder.encode(Long.toString(user.getUserRec().getHomeFolderKey())), 0, "ig");
        
        // get user preferences
        Preferences preferences = null;
        // If the load or any replacement fails, the error is only logged. The URL keeps the fixed
        // fields and any preferences already replaced.
        try {
            // load preferences
            preferences =  PreferencesRecDbAdapter.load(user.getObjectKey(), -1, null);
            
            // put preference values into URL
            String[] namesArray = preferences.getNames();
            for (int i=0; i<namesArray.length; i++) {
                // Preferences use the same $USER.name$ form. The fixed fields were replaced first,
                // so a preference named like one of them finds no token left to fill.
                url= BufferedReplacer.replace(url, "$USER."+namesArray[i]+"$", URLEncoder.encode((String) preferences.get(namesArray[i])), 0, "ig");
            }
        } catch (Exception e) {
            Log.log(e);
        }
        return url;
    } // getPersonalURL

	    
}
