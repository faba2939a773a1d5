/*
 * Admin news module: process sets the request fields, flags the request as external when any
 * space-separated word of the first command matches "External" ignoring case, and on a "save"
 * command calls the external or internal save. Both save methods and setPage only write log lines
 * and append nothing to the page buffer.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewsComp implements PortalModule {
    private Translator tr;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private StringBuffer page;
    private UserContext uc;
    private long newsKey;
    private boolean isExternal;

    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context)
	throws PortalException {
	this.req = req;
	this.res = res;
	uc = session.getUserContext();
	page = (StringBuffer) req.getAttribute("buffer");
	tr = session.getTranslator();

	String[] commands = (String[])req.getAttribute("commands");
	String params = commands[0];
	String param1 = commands[1];

	// Example: "Admin News External" yields three tokens and sets isExternal on the third.
	StringTokenizer work = new StringTokenizer (params, " ", false);
	while (work.hasMoreTokens()) {
	    if (work.nextToken().equalsIgnoreCase("External")){
		isExternal = true;
		break;
	    }
	}
	newsKey = -1;

	if (param1.equalsIgnoreCase("save")) {
	    if ( isExternal ) {
		saveExternalPage();
	    }
	    else {
		savePage();
	    }
	}
	// Runs after any save, and also for every other command word.
	setPage();
    }

    public void setPage() {
	Log.log("");
    }

    private void savePage() {
	Log.log("NewsComp-savePage() skipping");
    }

    private void saveExternalPage() {
	Log.log("NewsComp-saveExternalPage() skipping");
    }

    /**
     * Returns defaultValue for a missing, empty or whitespace-only parameter, so "  " gives
     * defaultValue while " a " is returned untrimmed.
     */
    private static String getParameter(HttpServletRequest request, String name, String defaultValue) {
	String retValue = Misc.getParameter(request, name);
	return (retValue == null || retValue.trim().length() == 0) ? defaultValue : retValue;
    }




}
