/*
 * Admin pages for viewing and editing the attributes stored as preferences of a user, workgroup or
 * object. The first page posts a query form to Admin/AttList/List; on that "list" command process
 * first applies a create or delete carried by the form, then listPage resolves the object record,
 * loads its preferences, optionally filtered by a name mask, and renders them with delete
 * checkboxes and a create form that post back to the same URL. Only preferences with user key -1
 * are listed, and creation and deletion use that key too. Every page is appended to the shared
 * request buffer.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.ObjectPreferences;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.Translator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectAttributes implements PortalModule {
    private Translator translator;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private StringBuffer page;
    private UserContext uc;

    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context)
	throws PortalException
    {
	this.req = req;
	this.res = res;
	uc = session.getUserContext();
	page = (StringBuffer) req.getAttribute("buffer");
	translator = session.getTranslator();

	String[] commands = (String[])req.getAttribute("commands");
	String param1 = commands[1];

	// "list" is matched ignoring case; commands[1] must exist.
	if (param1.equalsIgnoreCase("list")) {
	    String attName = Misc.getParameter(req, "ATTNAME");
	    // A non-empty attribute name means the create form was submitted; it takes precedence over
	    // DELETE if both are present, and the list is then re-rendered with the change applied.
	    if (attName != null && attName.length() > 0) {
		createAttribute(attName);
	    }
	    else if (Misc.getParameter(req, "DELETE") != null) {
		deleteAttributes();
	    }
	    listPage();
	}
	else {
	    firstPage();
	}
    }

    /**
     * The select values 0, 1 and 2 are the codes listPage switches on; -1 as the selected value
     * preselects none of them.
     */
    public void firstPage() {
	page.append("<FONT CLASS=title>").append(translator.translate("Object Attributes"))
	    .append("</FONT>").append("<FORM ACTION=\"").append(PathUtility.getServletRootPath()).append("Admin/AttList/List\" METHOD=\"POST\">")
	    .append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()))
	    .append("<TABLE BORDER=0 cellspacing=0 cellpadding=4><TR>")
	    .append("<TD><LABEL FOR=\"USERGROUPOB\"><B>").append(translator.translate("Query Type:")).append("</B></LABEL></TD>")
	    .append("<TD><SELECT ID=\"USERGROUPOB\" NAME=\"USERGROUPOB\">").append(selectOption(0, translator.translate("Username"), -1))
	    .append(selectOption(1, translator.translate("Workgroup name"), -1))
	    .append(selectOption(2, translator.translate("ObjectKey"), -1))
	    .append("</SELECT></TD></TR>")

	    .append("<TR>")
	    .append("<TD><LABEL FOR=\"NAME\"><B>").append(translator.translate("Query Value:")).append("</B></LABEL></TD>")
	    .append("<TD VALIGN=TOP><INPUT TYPE=TEXT ID=\"NAME\" NAME=NAME>").append("</TD></TR>")

	    .append("<TR><TD><B><LABEL FOR=ATTMASK>").append(translator.translate("Attribute Name:"))
	    .append("</LABEL></B><BR><FONT SIZE=-2 class=subscript>").append(translator.translate("(or beginning mask)"))
	    .append("</FONT></TD><TD VALIGN=TOP><INPUT TYPE=TEXT ID=ATTMASK NAME=ATTMASK SIZE=30></TD></TR>")
	    .append("</TABLE><P>").append("<INPUT TYPE=SUBMIT NAME=LIST VALUE=\"").append(translator.translate("List Attributes")).append("\">")
	    .append("  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel"))
	    .append("\" ONCLICK=\"history.back();\"></FORM>\n");
    }

    public void listPage() {
	ObjectRec obRec = null;

	// OBJECTKEY is the hidden field of the list page; when present it takes precedence over the
	// query type and name.
	String name = Misc.getParameter(req, "OBJECTKEY");
	try {
	    if (name != null && name.trim().length() > 0) {
		try {
		    // A non-numeric key is ignored, leaving obRec null so the not-found message is shown.
		    obRec = ObjectRecDbAdapter.getObject(Long.parseLong(name));
		}
		catch (NumberFormatException nfe) {
		}
	    }
	    else {
		name = Misc.getParameter(req, "NAME");
		User user;
		Group group;
		// USERGROUPOB must parse as an integer; only PortalException is caught around this block,
		// and a code outside 0 to 2 leaves obRec null.
		int type = Integer.parseInt(Misc.getParameter(req, "USERGROUPOB"));

		switch (type) {
		case 0:
		    user = UserDbAdapter.getUser(name);
		    if (user != null) {
			obRec = user.getObjectRec();
		    }
		    break;

		case 1:
		    group = GroupDbAdapter.getGroup(name);
		    if (group != null) {
			obRec = group.getObjectRec();
		    }
		    break;

		case 2:
		    try {
			obRec = ObjectRecDbAdapter.getObject(Long.parseLong(name));
		    }
		    catch (NumberFormatException nfe) {
		    }

		}
	    }

	}
	catch (PortalException e) {
	    Log.log(e);
	}

	// Covers an unknown name, an unknown key, a bad number and a lookup that threw
	// PortalException.
	if (obRec == null) {
	    uc.setMsg(translator.translate("User, Group, or Object not found."));
	    firstPage();
	    return;
	}

	Preferences[] preference = null;

	try {
	    String attMask = Misc.getParameter(req, "ATTMASK");
	    // A blank mask is passed as null so every attribute of the object is loaded; otherwise the
	    // mask goes to the adapter as given.
	    if (attMask == null || attMask.trim().length() == 0) {
		ObjectPreferences of = PreferencesRecDbAdapter.loadObjectPreferences(obRec.getObjectKey(), null);
		if (of != null) preference = of.get();
	    }
	    else {
		ObjectPreferences of = PreferencesRecDbAdapter.loadObjectPreferences(obRec.getObjectKey(), attMask);
		if (of != null) preference = of.get();
	    }
	}
	catch (Exception e) {
	    Log.log(e);
	}

	// Fills the title, for example key 42 named "sales" gives "Attributes for: 42 (sales)".
	String[] args = {Long.toString(obRec.getObjectKey()), obRec.getObjectName()};

	page.append("<FONT CLASS=title>").append(translator.translate("Attributes for: {0} ({1})", args))
	    .append("</FONT><P>").append("<FORM ACTION=\"").append(PathUtility.getServletRootPath())
	    .append("Admin/AttList/List\" NAME=FORM METHOD=POST>")
	    .append("<INPUT TYPE=HIDDEN NAME=OBJECTKEY VALUE=\"").append(obRec.getObjectKey()).append("\">")
	    .append("<TABLE bgcolor=#eeeeee CLASS=lightwash cellspacing=0 cellpadding=4 border=0>")
	    .append("<TR><TH COLSPAN=3>").append(translator.translate("Existing Attributes"))
	    .append("<TR><TD><B>").append(translator.translate("Attribute")).append("</B></TD><TD><B>")
	    .append(translator.translate("Value")).append("</B></TD><TD><B>")
	    .append(translator.translate("Delete")).append("</B></TDf></TR>")
	    .append("<TR><TH COLSPAN=3><HR WIDTH=100% SIZE=3 NOSHADE></TH></TR>");

	if (preference != null && preference.length > 0) {
	    for (int i=0; i < preference.length; i++) {
		// Only entries with user key -1 are shown, the same key that createAttribute and
		// deleteAttributes use.
		if (preference[i].getUserKey() == -1) {
		    String[] names = preference[i].getNames();
		    for (int j=0; j < names.length; j++) {
			// Names and values are escaped for HTML; the checkbox value is the escaped name, which
			// the browser decodes back to the raw name on submit.
			page.append("<TR><TD><LABEL FOR=\"DELATTR").append(XMLUtility.escape(names[j])).append("\">")
			    .append(XMLUtility.escape(names[j])).append("</LABEL></TD><TD>").append(XMLUtility.escape((String)preference[i].get(names[j])))
			    .append("</TD><TD>&nbsp;&nbsp;&nbsp;").append(checkBox("DELATTR", XMLUtility.escape(names[j]), null))
			    .append("</TD></TR>");
		    }
		}
	    }
	}
	else {
	    page.append("<TR><TH COLSPAN=3>").append(translator.translate("No attributes found"))
		.append("</TH><TD></TD></TR>");
	}

	page.append("<TR><TD COLSPAN=3>");
	// The Delete and Reset buttons appear only when at least one preference record was loaded.
	if (preference != null && preference.length > 0) {
	    page.append("<INPUT TYPE=SUBMIT NAME=DELETE VALUE=\" ").append(translator.translate("Delete"))
		.append(" \">");
	}
	page.append("  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"").append(translator.translate("Cancel"))
	    .append("\" ONCLICK=\"history.back();\">\n");
	if (preference != null && preference.length > 0) {
	    page.append("  <INPUT TYPE=RESET VALUE=\"").append(translator.translate("Reset")).append("\">\n");
	}

	page.append("</TD></TR>")
	    .append("<TR><TH COLSPAN=3><HR WIDTH=100% SIZE=3 NOSHADE></TH></TR>")
	    .append("<TR><TH COLSPAN=3>").append(translator.translate("Create or Update an Attribute")).append("</TH></TR>")
	    .append("<TR><TD><LABEL FOR=ATTNAME>").append(translator.translate("Name:")).append("</LABEL></TD>")
	    .append("<TD><INPUT TYPE=TEXT ID=ATTNAME NAME=ATTNAME></TD></TR>")
	    .append("<TR><TD><LABEL FOR=ATTVALUE>").append(translator.translate("Value:")).append("</LABEL></TD>")
	    .append("<TD><TEXTAREA ROWS=4 COLS=30 WRAP=VIRTUAL ID=ATTVALUE NAME=ATTVALUE></TEXTAREA></TD></TR>")
	    .append("<TR><TD><INPUT TYPE=SUBMIT NAME=CREATE VALUE=\" ").append(translator.translate("Create/Update"))
	    .append(" \"></TD></TR>")
	    .append("<TR><TH COLSPAN=3><HR WIDTH=100% SIZE=3 NOSHADE></TH></TR>")
	    .append("</TABLE></FORM>");
    }

    private void createAttribute(final String attName) {
	// OBJECTKEY must be a number, as written by the list page's hidden field; otherwise parseLong
	// throws out of process.
	long obKey = Long.parseLong(Misc.getParameter(req, "OBJECTKEY"));
	String attValue = Misc.getParameter(req, "ATTVALUE");

	Preferences preference = null;
	try {
	    // A record with the object key and user key -1 holding just this one name and value is
	    // handed to the adapter to save.
	    preference = new Preferences(obKey, -1);
	    preference.put(attName, attValue);
	    PreferencesRecDbAdapter.save(preference);
	    preference = null;
	}
	catch (PortalException e) {
	    Log.log(e);
	    // The adapter's error text is shown on the re-rendered list page.
	    uc.setMsg(e.getMessage());
	}
    }

    private void deleteAttributes() {
	long obKey = Long.parseLong(Misc.getParameter(req, "OBJECTKEY"));
	String[] keys = Misc.getParameterValues(req, "DELATTR");
	// With no boxes ticked DELATTR is absent, so nothing is deleted.
	int length = keys == null ? 0 : keys.length;
	for (int i=0; i < length; i++) {
	    try {
		// Each deletion is attempted on its own; a failure is logged and the remaining names are
		// still deleted.
		PreferencesRecDbAdapter.delete(obKey, -1, keys[i]);
	    }
	    catch (PortalException e) {
		Log.log(e);
	    }
	}
    }

    /**
     * The ID is name followed by value, for example "DELATTR" and "color" give "DELATTRcolor",
     * which matches the LABEL FOR in listPage; value must not be null, and a null checkValue never
     * checks the box.
     */
    public static String checkBox(final String name, final String value, final String checkValue) {
	StringBuffer retVal = new StringBuffer().append("<INPUT TYPE=CHECKBOX ID=\"").append(name)
	    .append(value).append("\" NAME=\"").append(name).append("\" VALUE=\"").append(value)
	    .append("\"");
	if (value.equals(checkValue)) {
	    retVal.append(" CHECKED");
	}

	retVal.append(">");

	return(retVal.toString());
    }

    /**
     * Example: selectOption(1, "Workgroup name", -1) returns <OPTION VALUE="1">Workgroup
     * name</OPTION>, unselected because 1 differs from -1.
     */
    public static String selectOption(final int value, final String name, final int selectValue) {
	StringBuffer retVal = new StringBuffer().append("<OPTION VALUE=\"").append(value)
	    .append("\"");
	if (value == selectValue) {
	    retVal.append(" SELECTED");
	}
	retVal.append(">").append(name).append("</OPTION>");
	return(retVal.toString());
    }

    /**
     * value must not be null; selectValue may be null, which leaves the option unselected.
     */
    public static String selectOption(final String value, final String name, final String selectValue) {
	StringBuffer retVal = new StringBuffer().append("<OPTION VALUE=\"").append(value)
	    .append("\"");
	if (value.equals(selectValue)) {
	    retVal.append(" SELECTED");
	}
	retVal.append(">").append(name).append("</OPTION>");

	return(retVal.toString());
    }

    /**
     * Lets the caller decide selection directly instead of by comparing values.
     */
    public static String selectOption(final String value, final String name, final boolean selected) {
	StringBuffer retVal = new StringBuffer().append("<OPTION VALUE=\"").append(value)
	    .append("\"");
	if (selected) {
	    retVal.append(" SELECTED");
	}
	retVal.append(">").append(name).append("</OPTION>");

	return(retVal.toString());
    }

}
