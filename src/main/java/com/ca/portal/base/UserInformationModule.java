/*
 * Serves the signed-in user's profile as a plain-text script of JavaScript variable assignments,
 * or only the template key when the mobile parameter is true. process builds a string map of
 * profile fields through getMapForUser, then adds the group list, preference set and workplace
 * summaries under three fixed keys. It hands the map to one of two formatters, which read those
 * same keys back. A caller-supplied prefix goes before every variable name, and escape quotes each
 * string value so it stays inside a double-quoted literal. Session and password values are blanked
 * or dropped when the request comes from another site.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserInformationModule implements PortalModule {

    /**
     * Map keys shared by process, which stores these objects, and javascriptFormat, which casts
     * them back to List, Preferences and a WorkplaceIDAndTitle array.
     */
    private static final String GROUPLIST = "groups";
    private static final String PREFLIST = "attributes";
    private static final String WORKPLACES = "workplaces";

    /**
     * The content type is set before anything is written, because the response writer is fetched
     * and closed at the end; any write failure is wrapped in PortalException.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext servletContext) throws PortalException {
        GlobalData.setLangHeaders(response, "text/plain", session);
        User user = session.getUser();

        Map values = getMapForUser(user, session);

        // attach grouplist
        List groupList = user.getGroups();
        values.put(GROUPLIST, groupList);
        
        // attach preferences
        Preferences pref = getUserPreferences(user.getObjectKey());
        values.put(PREFLIST, pref);

        WorkplaceIDAndTitle [] workplaces = getUserWorkplaces(user.getObjectKey());
        values.put(WORKPLACES, workplaces);

        // The prefix lands verbatim in every variable name, so it is kept only if each character
        // is a letter, digit, underscore or dollar sign; for example my_ yields var my_username,
        // while my-x falls back to no prefix.
        String prefix = Misc.getParameter(request, "prefix");
        if (prefix == null || !isIdentifierPart(prefix)) {
                prefix = "";
        }

	String sessionID = session.getId();
	String fetchSite = request.getHeader("Sec-Fetch-Site");
	// A missing Sec-Fetch-Site header, or same-origin or none, keeps the values; any other value,
	// such as cross-site or same-site, empties sessionkey and removes both password entries.
	if (fetchSite != null && !fetchSite.equals("same-origin") && !fetchSite.equals("none")) {
		// loaded from another site: do not expose session or password values
		sessionID = "";
		values.remove("password");
		values.remove("sessionpassword");
	}

	String mobile = Misc.getParameter(request, "mobile");
	String userInfo = null;
	// The match ignores case, so True or TRUE also choose the short format; the mobile output uses
	// neither the prefix nor the session ID.
	if (mobile != null && mobile.equalsIgnoreCase("true")) {
		userInfo = mobileRequest(values);
	}
	else {
		userInfo = javascriptFormat(values, sessionID, prefix);
	}

        // The writer is closed after the single write, so nothing more can be sent on this
        // response.
        try {
            Writer writer = response.getWriter();
            writer.write(userInfo);
            writer.flush();
            writer.close();
        } catch (Exception err) {
            throw new PortalException(err);
        }
    }

        /**
         * Returns null if loading throws, after logging the error; javascriptFormat treats null as
         * no preferences.
         */
        private static Preferences getUserPreferences(long userKey) {
                Preferences prefs = null;
                try {
                        prefs = PreferencesRecDbAdapter.load(userKey, -1, null);
                }
                catch (Exception err) {
                        Log.log(err);
                }
		return prefs;
        }

        /**
         * A failure is logged and yields null, which the formatter treats as no workplaces.
         */
        private static WorkplaceIDAndTitle[] getUserWorkplaces(long userKey) {
		WorkplaceIDAndTitle[] workplaces = null;
		try {
			workplaces = WorkplaceDbAdapter.getSummary(userKey);
		}
		catch (Exception err) {
			Log.log(err);
		}
		return workplaces;
        }

    /**
     * Emits one var line per profile field in fixed order, then declares five empty arrays and
     * fills them by index. For a key missing from the map, escape returns null and string
     * concatenation writes the four characters null between the quotes.
     */
    private String javascriptFormat(Map values, String sessionID, String prefix) {
        StringBuffer sb = new StringBuffer();

        // add in the session stuff here
        sb.append("var " + prefix + "sessionkey = \"" + escape(sessionID) + "\";\n");

        sb.append("var " + prefix + "objectkey = \"" + escape((String) values.get("objectkey")) + "\";\n");
        sb.append("var " + prefix + "username = \"" + escape((String) values.get("username")) + "\";\n");
        sb.append("var " + prefix + "password = \"" + escape((String) values.get("password")) + "\";\n");
        sb.append("var " + prefix + "sessionpassword = \"" + escape((String) values.get("sessionpassword")) + "\";\n");
        sb.append("var " + prefix + "firstname = \"" + escape((String) values.get("firstname")) + "\";\n");
        sb.append("var " + prefix + "lastname = \"" + escape((String) values.get("lastname")) + "\";\n");
        sb.append("var " + prefix + "email = \"" + escape((String) values.get("email")) + "\";\n");
        sb.append("var " + prefix + "address1 = \"" + escape((String) values.get("address1")) + "\";\n");
        sb.append("var " + prefix + "address2 = \"" + escape((String) values.get("address2")) + "\";\n");
        sb.append("var " + prefix + "city = \"" + escape((String) values.get("city")) + "\";\n");
        sb.append("var " + prefix + "state = \"" + escape((String) values.get("state")) + "\";\n");
        sb.append("var " + prefix + "country = \"" + escape((String) values.get("country")) + "\";\n");
        sb.append("var " + prefix + "zip = \"" + escape((String) values.get("zip")) + "\";\n");
        sb.append("var " + prefix + "homephone = \"" + escape((String) values.get("homephone")) + "\";\n");
        sb.append("var " + prefix + "company = \"" + escape((String) values.get("company")) + "\";\n");
        sb.append("var " + prefix + "title = \"" + escape((String) values.get("title")) + "\";\n");
        sb.append("var " + prefix + "businessphone = \"" + escape((String) values.get("businessphone")) + "\";\n");
        sb.append("var " + prefix + "fax = \"" + escape((String) values.get("fax")) + "\";\n");
        sb.append("var " + prefix + "department = \"" + escape((String) values.get("department")) + "\";\n");
        sb.append("var " + prefix + "pager = \"" + escape((String) values.get("pager")) + "\";\n");
        sb.append("var " + prefix + "cellphone = \"" + escape((String) values.get("cellphone")) + "\";\n");
        sb.append("var " + prefix + "defaultgroup = \"" + escape((String) values.get("defaultgroup")) + "\";\n");
        sb.append("var " + prefix + "templatekey = \"" + escape((String) values.get("templatekey")) + "\";\n");
        sb.append("var " + prefix + "homefolderkey = \"" + escape((String) values.get("homefolderkey")) + "\";\n");
        sb.append("var " + prefix + "description = \"" + escape((String) values.get("description")) + "\";\n");

        sb.append("var " + prefix + "groups = new Array();\n");
        sb.append("var " + prefix + "attribute_names = new Array();\n");
        sb.append("var " + prefix + "attribute_values = new Array();\n");
        sb.append("var " + prefix + "workplace_ids = new Array();\n");
        sb.append("var " + prefix + "workplace_titles = new Array();\n");

        // attached grouplist
        List groupList = (List) values.get(GROUPLIST);
        // Group names fill groups from index 0 in list order; every element is cast to
        // RelationshipRec, so any other element type throws ClassCastException.
        if (groupList != null) {
                RelationshipRec record = null;
                String name;
                Iterator iter = groupList.iterator();
                int i = 0;
                while (iter.hasNext()) {
                        record = (RelationshipRec)iter.next();
                        name = record.getName();
                        sb.append(prefix + "groups[" + i + "] = \"" + escape(name) + "\";\n");
                        i++;
                }
        }

        // attach preferences
        Preferences prefs = (Preferences) values.get(PREFLIST);
        if (prefs != null && prefs.size() > 0) {
            String [] prefNames = prefs.getNames();
            // Names and values share index x, so attribute_names[x] and attribute_values[x]
            // describe the same preference; names {lang, tz} give indexes 0 and 1 in both arrays.
            for (int x = 0; x < prefNames.length; x++) {
	      String value = (String)prefs.get(prefNames[x]);
	      sb.append(prefix+ "attribute_names["+x+"] = \""+escape(prefNames[x])+"\";\n");
              sb.append(prefix+ "attribute_values["+x+"] = \""+escape(value)+"\";\n");
	    }
        }

        // attach workplaces
        WorkplaceIDAndTitle [] workplaces = (WorkplaceIDAndTitle[]) values.get(WORKPLACES);
        if (workplaces != null && workplaces.length > 0) {
            for (int i = 0; i < workplaces.length; i++) {
	      // The page ID is a long, so it is written without escaping; titles go through escape
	      // like the other strings.
	      sb.append(prefix + "workplace_ids[" + i + "] = \"" + workplaces[i].getPageID() + "\";\n");
	      sb.append(prefix + "workplace_titles[" + i + "] = \"" + escape(workplaces[i].getTitle()) + "\";\n");
            }
        }

        return sb.toString();
    }

	/**
	 * Only the template key is sent, and without a prefix, so the variable is always named
	 * templatekey.
	 */
	private String mobileRequest(Map values) {
		StringBuffer sb = new StringBuffer();
		sb.append("var templatekey = \"" + escape((String) values.get("templatekey")) + "\";\n");
		return sb.toString();
	}

    /**
     * Returns true for the empty string because the loop never runs, which is why process accepts
     * an empty prefix.
     */
    private static boolean isIdentifierPart(String input) {
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a backslash before single quote, double quote and backslash, and turns tab, carriage
     * return and line feed into their escape sequences, so the value a"b is written as a\"b and
     * stays one JavaScript string literal. Other characters pass through unchanged.
     */
    private String escape(String input) {
        if (input == null) {
            return null;
        }

        char ch[] = input.toCharArray();
        int n = ch.length;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<n; i++) {
            if (ch[i] == '\'' || ch[i] == '\"' || ch[i] == '\\') {
                sb.append('\\').append(ch[i]);
            }
            else if (ch[i] == '\t') {
                sb.append("\\t");
            }
            else if (ch[i] == '\r') {
                sb.append("\\r");
            }
            else if (ch[i] == '\n') {
                sb.append("\\n");
            }
            else {
                sb.append(ch[i]);
            }
        }
        return sb.toString();
    }
    /**
     * Returns an empty map for a null user. Otherwise each profile field becomes a String through
     * String.valueOf, so a null field is stored as the text null rather than left out.
     */
    public static Map getMapForUser(User user, PortalSession session) {
      Map values = new HashMap();
      if (user == null)
        return values;

      UserRec userrec = user.getUserRec();
      ObjectRec objrec = user.getObjectRec();

      values.put("objectkey", String.valueOf(user.getObjectKey()));
      values.put("username", String.valueOf(objrec.getObjectName()));
      values.put("firstname", String.valueOf(userrec.getFirstName()));
      values.put("lastname", String.valueOf(userrec.getLastName()));
      values.put("email", String.valueOf(userrec.getEmail()));
      values.put("address1", String.valueOf(userrec.getAddress1()));
      values.put("address2", String.valueOf(userrec.getAddress2()));
      values.put("city", String.valueOf(userrec.getCity()));
      values.put("state", String.valueOf(userrec.getState()));
      values.put("country", String.valueOf(userrec.getCountry()));
      values.put("zip", String.valueOf(userrec.getZip()));
      values.put("homephone", String.valueOf(userrec.getHomePhone()));
      values.put("company", String.valueOf(userrec.getCompany()));
      values.put("title", String.valueOf(userrec.getTitle()));
      values.put("businessphone", String.valueOf(userrec.getBusinessPhone()));
      values.put("fax", String.valueOf(userrec.getFax()));
      values.put("department", String.valueOf(userrec.getDepartment()));
      values.put("pager", String.valueOf(userrec.getPager()));
      values.put("cellphone", String.valueOf(userrec.getCellPhone()));
      values.put("defaultgroup", String.valueOf(userrec.getDefaultGroup()));
      values.put("templatekey", String.valueOf(userrec.getTemplateKey()));
      values.put("description", String.valueOf(objrec.getDescription()));
      values.put("homefolderkey", String.valueOf(userrec.getHomeFolderKey()));

      if (session != null)
        values.put("session", session.getId());

      // Passwords enter the map only when this flag is set, and the session password also needs a
      // non-null session.
      if (GlobalData.SHOW_PASSWORDS_IN_API) {
        values.put("password", String.valueOf(objrec.getPassword()));
       
	if (session != null) {
	  values.put("sessionpassword", String.valueOf(session.getSessionPassword()));
        }
      }

      // grab user's preferences
      try {
	Preferences preferences = null;
	preferences = PreferencesRecDbAdapter.load(user.getObjectKey(), -1, null);

	String [] namesArray = preferences.getNames();
	for (int i=0; i<namesArray.length; i++) {
	  values.put(namesArray[i], (String)preferences.get(namesArray[i]));
	}
      }
      catch (Exception err) {
	// don't do anything!
      }

      return values;
    }
 }
