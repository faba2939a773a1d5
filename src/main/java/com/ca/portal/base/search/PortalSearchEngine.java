/*
 * Turns a portal search request into table and column conditions, runs them through
 * SearchDbAdapter, and passes one page of readable documents to a results JSP. It also writes the
 * HTML for the advanced search form, whose field names the request parsing expects. A request
 * reaches search, which calls generateQueryFromRequest. That method uses getParamsFromQueryString
 * for an encoded "query" value, or getParamsFromFormInput for separate form fields, and both feed
 * a HashMap into generateQueryFromParams. The resulting query goes to getSearchResult, and
 * getPageData then walks the result pages, keeping only documents the user can read.
 * generateQueryString produces the encoded text that getParamsFromQueryString reads back, with
 * "<AND>" in place of "&".
 */
package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.SearchDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.search.apidefault.SearchQuery;
import com.ca.portal.search.apidefault.SearchResult;
import com.ca.portal.search.portaldefault.SearchConditionDefaultImpl;
import com.ca.portal.search.portaldefault.SearchQueryDefaultImpl;
import com.ca.portal.search.portaldefault.SearchResultMetadata;
import com.ca.portal.uidata.FileData;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.Translator;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalSearchEngine implements SearchEngine
{
    /**
     * Path of the results page relative to PathUtility.getJSPRootPath(); search joins the two and
     * forwards there.
     */
    private static final String SEARCH_RESULTS_JSP = "search/searchresults.jsp";
    /**
     * Request attribute keys under which search stores the template text before the content marker
     * (header) and from it onward (footer), for the results JSP.
     */
    public static final String TEMPLATE_HEADER = "TEMPLATE_HEADER";
    public static final String TEMPLATE_FOOTER = "TEMPLATE_FOOTER";
	public static final String APPLET_ROOT_PATH = "APPLET_ROOT_PATH";
	/**
	 * Empty body, as are clear, optimize and remove; queries here are built against database
	 * tables at search time through SearchDbAdapter.
	 */
	public void insert(SearchObject sObject, boolean isNew)
	{
	}

	public void clear()
	{
	}
    
    public void optimize()
    {
    }

	public void remove(String uid)
	{
	}

    /**
     * Reads a parameter through Misc.getParameter and normalizes it: a missing value becomes ""
     * and a present one is trimmed, so callers never see null or surrounding spaces.
     */
    private String safeGet(HttpServletRequest request, String name)
    {
        String value = Misc.getParameter(request, name);
        if (value == null)
            value = "";
        else
            value = value.trim();

        return (value);
    }

    /**
     * Same as safeGet, but when params is not null it also records the normalized value under the
     * same name, so the map holds "" for absent fields.
     */
    private String getAndSetParameter(HttpServletRequest request, String name, HashMap params)
    {
        String value = safeGet(request, name);
        
        if (params != null)
            params.put(name, value);
        
        return (value);
    }

    /**
     * Builds the query from the current request and turns its param string into one token. Each
     * "&" becomes "<AND>" so getParamsFromQueryString can split it again, then the whole string is
     * URL-encoded. For example, "TITLE=a&FILENAME=b" becomes "TITLE=a<AND>FILENAME=b" and then
     * "TITLE%3Da%3CAND%3EFILENAME%3Db".
     */
    public String generateQueryString(HttpServletRequest request)
    {
        SearchQueryDefaultImpl queryObj = generateQueryFromRequest(request);
        String params = queryObj.getParamString();
        params = StringUtility.replaceAll(params, "&", "<AND>");
    
        // A null or empty string is returned as it is; an exception during encoding is ignored and
        // leaves the unencoded text.
        if (params != null && params.length() > 0)
        {
            try
            {
                // The one-argument encode uses the platform default charset.
                params = URLEncoder.encode(params);
            }
            catch (Exception ignore) {}
        }
        return params;
    }

    /**
     * Writes the advanced search form into toUser between SearchModule.preamble and postamble.
     * Each input name here (TITLE, DESCRIPTION, FILENAME, OWNERNAME, GROUPNAME, the CREATE_ and
     * MODIFIED_ options and dates, ResultCount) is one that getParamsFromFormInput reads. Renaming
     * a field here needs the same change there.
     */
    public void getAdvancedSearchScreen(HttpServletRequest request, HttpServletResponse response, PortalSession session, StringBuffer toUser)
    {
        Translator translator = null;
        Template template = null;
		// If the session or template lookup throws, translator or template stays null; the
		// template comes from the "Template" request attribute.
		try
        {
            translator = session.getTranslator();
            template = (Template) request.getAttribute("Template");
        }
        catch (Exception e) {}

        SearchModule.preamble(toUser, translator, template);
        toUser.append("<p>\n")
                .append("<font size=+1 class=sectiontitle>")
                .append(translator.translate("Search For:"))
                .append("</font>\n")
                .append("<table cellspacing=0 cellpadding=4 border=0 bgcolor=#eeeeee CLASS=lightwash>\n")
                .append("<tr><td><b>")
				.append("<LABEL FOR=\"TITLE\">")
                .append(translator.translate("CONTENT_TITLE", "Title:"))
				.append("</LABEL>")
                .append("</b>&nbsp;</td><td><input type=Text id=TITLE name=TITLE size=\"35\">")
                .append("</td></tr><tr><td><b>");
        toUser.append("<LABEL FOR=\"DESCRIPTION\">")
                .append(translator.translate("Description:"))
				.append("</LABEL>")
                .append("</b>&nbsp;</td><td><input type=Text id=DESCRIPTION name=DESCRIPTION size=\"35\">")
                .append("</td></tr><tr><td><b>");
        toUser.append("<LABEL FOR=\"FILENAME\">")
                .append(translator.translate("Filename:"))
				.append("</LABEL>")
                .append("</b>&nbsp;</td><td><input type=Text id=FILENAME name=FILENAME size=\"35\">")
                .append("</td></tr><b>");

        toUser.append("<tr  bgcolor=#ffffff><td colspan=2><font size=+1 class=sectiontitle>")
                .append(translator.translate("Constrain By:")).append("</font></td></tr>\n");
        // Owner and group fields accept comma-separated names, which generateQueryFromParams
        // resolves to user and group keys.
        toUser.append("<tr valign=\"TOP\"><td width=150><b>")
				.append("<LABEL FOR=\"OWNERNAME\">")
                .append(translator.translate("Owner Name:"))
				.append("</LABEL>")
                .append("</b></td><td><input type=\"Text\" id=OWNERNAME name=OWNERNAME size=\"35\"></td></tr>\n")
                .append("<tr valign=\"TOP\"><td><b>")
				.append("<LABEL FOR=\"GROUPNAME\">")
                .append(translator.translate("Group Name:"))
				.append("</LABEL>")
                .append("</b></td><td><input type=\"Text\" id=GROUPNAME name=GROUPNAME size=\"35\"></td></tr>\n");

        toUser.append("<tr valign=\"TOP\"><td><b>")
                .append(translator.translate("Create Date:"))
                .append("</b></td><td><FONT SIZE=-1>")
                .append(translator.translate("(Dates = Month / Day / Year)"))
                .append("</FONT></td></tr>\n");

        // CREATE_OPT values map onto generateQueryFromParams: 0 adds no date condition, 1 adds a
        // BETWEEN on CREATE_FROM and CREATE_TO, and 2 adds a single comparison against
        // CREATE_BAFT.
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" name=CREATE_OPT id=CREATEALL value=0 CHECKED></td><td><u><b>")
				.append("<LABEL FOR=\"CREATEALL\">")
                .append(translator.translate("All"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n")
                .append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" name=CREATE_OPT id=CREATERANGE value=1></td><td><u><b>")
				.append("<LABEL FOR=\"CREATERANGE\">")
                .append(translator.translate("Date Range"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n")
                .append("<tr valign=\"TOP\"><td>&nbsp;</td><td><b>\n")
                .append(translator.translate("From:"))
                .append("</b>\n");
        // parseDate reads each date back as this prefix plus _MONTH, _DAY and _YEAR, so the prefix
        // passed here must match the one used there.
        PortalHtmlHelper.dateTable(toUser, "CREATE_FROM", translator);
        toUser.append("<b>").append(translator.translate("FROM_TO", "To:")).append("</b>\n");
        PortalHtmlHelper.dateTable(toUser, "CREATE_TO", translator);
        toUser.append("</td></tr>\n")
                .append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" name=CREATE_OPT id=CREATESINGLE value=2></td><td><u><b>")
				.append("<LABEL FOR=CREATESINGLE>")
                .append(translator.translate("Single Date"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n");
        // The Starting select sends ">=" or "<=". generateQueryFromParams only checks for a
        // leading "<", giving operator "<" for Before and ">" for After.
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
				.append("<TABLE><TR><TD><LABEL FOR=\"CREATE_BAFT\">")
				.append(translator.translate("Starting:"))
				.append("</LABEL></td><td>")
				.append("<SELECT ID=\"CREATE_BAFT\" NAME=\"CREATE_BAFT\">\n")
                .append("<OPTION VALUE=\">=\">")
                .append(translator.translate("After"))
                .append("<OPTION VALUE=\"<=\">")
                .append(translator.translate("Before"))
                .append("\n</SELECT></td>\n");
        PortalHtmlHelper.dateTable(toUser, "CREATE_BAFT", translator, true);
        toUser.append("</td></tr>\n").append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");

        toUser.append("<tr valign=\"TOP\"><td><b>")
                .append(translator.translate("Last Modified:"))
                .append("</b></td><td><FONT SIZE=-1>")
                .append(translator.translate("(Dates = Month / Day / Year)"))
                .append("</FONT></td></tr>\n");
        // MODIFIED_OPT uses the same 0, 1, 2 scheme as CREATE_OPT, against the LASTMODDATETIME
        // column.
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" id=MODALL name=MODIFIED_OPT value=0 CHECKED></td><td><u><b>")
				.append("<LABEL FOR=\"MODALL\">")
                .append(translator.translate("All"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" id=MODRANGE name=MODIFIED_OPT value=1></td><td><u><b>")
				.append("<LABEL FOR=\"MODRANGE\">")
                .append(translator.translate("Date Range"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td><b>\n")
                .append(translator.translate("From:"))
                .append("</b>\n");
        PortalHtmlHelper.dateTable(toUser, "MODIFIED_FROM", translator);
        toUser.append("<b>").append(translator.translate("FROM_TO", "To:")).append("</b>\n");
        PortalHtmlHelper.dateTable(toUser, "MODIFIED_TO", translator);
        toUser.append("</td></tr>\n");

        toUser.append("<tr valign=\"TOP\"><td align=\"RIGHT\">")
                .append("<input type=\"Radio\" id=modsingle name=MODIFIED_OPT value=2></td><td><u><b>")
				.append("<LABEL FOR=modsingle>")
                .append(translator.translate("Single Date"))
				.append("</LABEL>")
                .append("</b></u></td></tr>\n");
        toUser.append("<tr valign=\"TOP\"><td>&nbsp;</td><td>\n")
				.append("<TABLE><TR><TD><LABEL FOR=\"MODIFIED_BAFT\">")
				.append(translator.translate("Starting:"))
				.append("</LABEL></td><td>")
				.append("<SELECT id=\"MODIFIED_BAFT\" NAME=\"MODIFIED_BAFT\">\n")
                .append("<OPTION VALUE=\">=\">")
                .append(translator.translate("After"))
                .append("<OPTION VALUE=\"<=\">")
                .append(translator.translate("Before"))
                .append("\n</SELECT></td>\n");
        PortalHtmlHelper.dateTable(toUser, "MODIFIED_BAFT", translator, true);
        toUser.append("</td></tr>\n<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");

        // The ResultCount options are plain numbers that generateQueryFromParams parses as the
        // page size; 20 is preselected, which matches the default used when the field is empty.
        toUser.append("<tr valign=\"TOP\"><td><b>")
				.append("<LABEL FOR=\"ResultCount\">")
                .append(translator.translate("Results per page:"))
				.append("</LABEL>").append("</b></td><td>")
				.append("<SELECT ID=\"ResultCount\" NAME=\"ResultCount\">\n")
                .append("<OPTION>10\n")
                .append("<OPTION SELECTED>20\n")
                .append("<OPTION>30\n")
                .append("<OPTION>40\n")
                .append("<OPTION>50\n")
                .append("</SELECT>\n");
        toUser.append(" &nbsp;&nbsp;&nbsp;<INPUT TYPE=SUBMIT VALUE=\"").append(translator.translate("Search")).append("\"></td></tr>\n");
        toUser.append("</table></FORM>\n");
        SearchModule.postamble(toUser, template);
	}

    /**
     * Picks where the search parameters come from. A "query" (or "Query") parameter, when
     * present, wins over the individual form fields.
     */
    private SearchQueryDefaultImpl generateQueryFromRequest(HttpServletRequest request)
    {
        // The lowercase name is tried first, then "Query".
        String queryString = Misc.getParameter(request, "query");
        if (queryString == null)
            queryString = Misc.getParameter(request, "Query");

        // this means that we are going to serve the search results from a query string
        // instead of from some other means.
        if (request.getParameter("served") != null && request.getParameter("served").equals("true"))
        {
            // When served is "true", the raw lowercase "query" parameter replaces whatever
            // Misc.getParameter returned and is URL-decoded once, undoing the encoding done by
            // generateQueryString.
            queryString = request.getParameter("query");
        
            if (queryString != null)
                queryString = URLDecoder.decode(queryString);
        }

        try
        {
            // With MODIFIEDSEARCH=YES, a non-blank query string is URL-decoded one more time; if
            // decoding throws, the exception is logged and the current string is kept.
            String modifiedSearch = Misc.getParameter(request, "MODIFIEDSEARCH");
            if (modifiedSearch != null && modifiedSearch.equalsIgnoreCase("YES"))
            {
                if (queryString != null && queryString.trim().length() > 0)
                {
                    queryString = URLDecoder.decode(queryString);
                }
            }
        }
        catch (Exception e)
        {
            Log.log(e);
        }

        HashMap params = null;
        // Any query string, even an empty one, takes precedence; the separate form fields are read
        // only when no query string was found.
        if (queryString != null)
        {
            params = getParamsFromQueryString(queryString);
        }
        else
        {
            params = getParamsFromFormInput(request);
        }
        return generateQueryFromParams(params);
    }
    
    /**
     * Converts the parameter map into conditions on POR_DOCUMENT, POR_OBJECTREPOS and
     * POR_DOCUMENTGROUPS. Keyword mode applies when OFINTEREST or NOTOFINTEREST is non-blank;
     * otherwise field mode applies. Returns null for a null map.
     */
    private SearchQueryDefaultImpl generateQueryFromParams(HashMap params)
    {
        if (params == null)
           return null;
    
        SearchQueryDefaultImpl queryObj = new SearchQueryDefaultImpl();
        SearchConditionDefaultImpl condition = null;
        queryObj.setSortOrder(1);
        // Default page size. Keyword mode never changes it; in field mode a ResultCount value
        // replaces it.
        int resultCount = 20;
        // Set once a keyword, title, description or filename condition is added; owner, group and
        // date constraints leave it false. If it is still false at the end, a catch-all OBJECTNAME
        // condition is appended.
        boolean hasORCondition = false;
        
        String ofInterest = (String) params.get("OFINTEREST");
        String notInterest = (String) params.get("NOTOFINTEREST");

        //
        // if we get actual strings in the 'of interest' and 'not of interest' params
        // then we change the type of query to a simple one.
        //
        if ((ofInterest != null && ofInterest.trim().length() > 0) ||
            (notInterest != null && notInterest.trim().length() > 0))
        {
            // replaces any 'OR's with a comma
            ofInterest = StringUtility.replaceAll(ofInterest, " OR ", ",");
            // After " OR " becomes a comma, " NOT " becomes ",NOT ", so each exclusion is its own
            // token that is still marked with NOT. Example: "Acme Widgets NOT eBusiness" becomes
            // "Acme Widgets,NOT eBusiness", which gives one LIKE token and one NOT LIKE token for
            // "eBusiness".
            ofInterest = StringUtility.replaceAll(ofInterest, " NOT ", ",NOT ");

            // Keyword mode always uses a page size of 20 and ignores ResultCount.
            queryObj.setResultPageSize(resultCount);
            hasORCondition = true;

            // Without any terms of interest, fall back to a wildcard query on all fields.
            String[] interests = null;
            // When only NOTOFINTEREST is set, the single term "*" is used; the loop turns it into
            // "%", so LIKE matches any value and the exclusions then narrow that set.
            if (ofInterest != null && ofInterest.length() > 0)
            {
                StringTokenizer allinterests = new StringTokenizer(ofInterest, ",");
                interests = StringUtility.tokenStringArray(allinterests);
            }
            else
            {
                ofInterest = "%";
                interests = new String[1];
                interests[0] = "*";
            }
            // Each term yields three conditions (document file name, object name and object
            // description), all with the same operator and value, so two terms give six
            // conditions.
            for (int j = 0; j < interests.length; j++)
            {
                // check for '*' as a 'query all'
                if (interests[j].equals("*"))
                    interests[j] = "%";

                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_DOCUMENT");
                condition.setColumnName("FILENAME");
                // A "NOT " prefix switches the operator to NOT LIKE and strips the four-character
                // prefix from the value.
                if (interests[j].startsWith("NOT "))
                {
                    condition.setOperator("NOT LIKE");
                    condition.setValues(new String[] {interests[j].substring("NOT ".length())});
                } else
                {
                    condition.setOperator("LIKE");
                    condition.setValues(new String[] {interests[j]});
                }
                queryObj.addSearchCondition(condition);

                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("OBJECTNAME");
                if (interests[j].startsWith("NOT "))
                {
                    condition.setOperator("NOT LIKE");
                    condition.setValues(new String[] {interests[j].substring("NOT ".length())});
                } else
                {
                    condition.setOperator("LIKE");
                    condition.setValues(new String[] {interests[j]});
                }
                queryObj.addSearchCondition(condition);

                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("DESCRIPTION");
                if (interests[j].startsWith("NOT "))
                {
                    condition.setOperator("NOT LIKE");
                    condition.setValues(new String[] {interests[j].substring("NOT ".length())});
                } else
                {
                    condition.setOperator("LIKE");
                    condition.setValues(new String[] {interests[j]});
                }
                queryObj.addSearchCondition(condition);
            }
            String create_opt = (String) params.get("CREATE_OPT");

            if (create_opt == null)
                create_opt = "";
                
        	// Each NOTOFINTEREST term adds NOT LIKE conditions on the same three columns. Only "
        	// OR " is turned into a comma here, so a " NOT " inside these terms stays part of the
        	// value.
        	if (notInterest != null && notInterest.length() > 0)
		    {
                notInterest = StringUtility.replaceAll(notInterest, " OR ", ",");
			    StringTokenizer uninteresting = new StringTokenizer(notInterest, ",");
			    String[] notwanted = StringUtility.tokenStringArray(uninteresting);
  
                for (int k = 0; k < notwanted.length; k++)
                {
                    condition = new SearchConditionDefaultImpl();
                    condition.setTableName("POR_DOCUMENT");
                    condition.setColumnName("FILENAME");
                    condition.setOperator("NOT LIKE");
				    condition.setValues(new String[] {notwanted[k]});
    				queryObj.addSearchCondition(condition);
            
                    condition = new SearchConditionDefaultImpl();
                    condition.setTableName("POR_OBJECTREPOS");
                    condition.setColumnName("OBJECTNAME");
                    condition.setOperator("NOT LIKE");
                    condition.setValues(new String[] {notwanted[k]});
                    queryObj.addSearchCondition(condition);
				
                    condition = new SearchConditionDefaultImpl();
                    condition.setTableName("POR_OBJECTREPOS");
                    condition.setColumnName("DESCRIPTION");
                    condition.setOperator("NOT LIKE");
                    condition.setValues(new String[] {notwanted[k]});
                    queryObj.addSearchCondition(condition);
                }
		    }

            // Keyword mode handles only the single-date create option; CREATE_OPT 1 and the
            // modified-date options are not read in this branch.
            if (create_opt.equals("2"))
            {
                condition = new SearchConditionDefaultImpl();
                // parseDate returns seconds since the epoch at midnight of the chosen day, or -1
                // when a part is missing or not a number.
                String create_baft_date = Integer.toString(parseDate("CREATE_BAFT", params));

                String create_baft = (String) params.get("CREATE_BAFT");
        
                if (create_baft == null)
                    create_baft = "";

                if (create_baft.startsWith("<"))
                    condition.setOperator("<");
                else
                    condition.setOperator(">");

                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("CREATEDATE");
                condition.setValues(new String[] {create_baft_date});
                queryObj.addSearchCondition(condition);
            }
        }
        else
        {
            // A non-numeric ResultCount makes Integer.parseInt throw NumberFormatException out of
            // this method.
            String sCount = (String) params.get("ResultCount");
            if (sCount != null && sCount.length() > 0)
                resultCount = Integer.parseInt(sCount);
            queryObj.setResultPageSize(resultCount);

            String title = (String) params.get("TITLE");
            if (title == null)
                title = "";
            // Each comma-separated title becomes its own LIKE condition on OBJECTNAME. No wildcard
            // is added to the value, and an empty field gives no tokens and no condition.
            StringTokenizer alltitles = new StringTokenizer(title, ",");
            String[] titles = StringUtility.tokenStringArray(alltitles);
            for (int k = 0; k < titles.length; k++)
            {
                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("OBJECTNAME");

                condition.setOperator("LIKE");
                condition.setValues(new String[] {titles[k]});
                queryObj.addSearchCondition(condition);
                hasORCondition = true;
            }

            String description = (String) params.get("DESCRIPTION");
            if (description == null)
                description = "";
            // Descriptions are split the same way as titles and matched against
            // POR_OBJECTREPOS.DESCRIPTION.
            StringTokenizer alldesc = new StringTokenizer(description, ",");
            String[] descriptions = StringUtility.tokenStringArray(alldesc);
            for (int k = 0; k < descriptions.length; k++)
            {
                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_OBJECTREPOS");
	            condition.setColumnName("DESCRIPTION");

                condition.setOperator("LIKE");
                condition.setValues(new String[] {descriptions[k]});
			    queryObj.addSearchCondition(condition);
                hasORCondition = true;
            }
        
            String filename = (String) params.get("FILENAME");
            if (filename == null)
                filename = "";
            // File names are split the same way and matched against POR_DOCUMENT.FILENAME.
            StringTokenizer allfiles = new StringTokenizer(filename, ",");
            String[] files = StringUtility.tokenStringArray(allfiles);
            for (int k = 0; k < files.length; k++)
            {
                condition = new SearchConditionDefaultImpl();
                condition.setTableName("POR_DOCUMENT");
	            condition.setColumnName("FILENAME");

                condition.setOperator("LIKE");
                condition.setValues(new String[] {files[k]});
			    queryObj.addSearchCondition(condition);
                hasORCondition = true;
            }
    
            condition = new SearchConditionDefaultImpl();
            String ownernames = (String) params.get("OWNERNAME");
            if (ownernames == null)
                ownernames = "";
            // Owner names are resolved to user keys one at a time; a name whose lookup throws is
            // logged and dropped. The IN condition is still added when every lookup fails, with an
            // empty key array.
            if (ownernames.length() > 0)
            {
                StringTokenizer names = new StringTokenizer(ownernames, ",");
                String[] nameValues = StringUtility.tokenStringArray(names);
                Vector keyValues = new Vector();
                for (int x = 0; x < nameValues.length; x++)
                {
                    try
                    {
                        long key = UserDbAdapter.getUserKey(nameValues[x]);
                        keyValues.add(Long.toString(key));
                    }
                    catch (Exception e)
                    {
                        Log.log(e);
                    }
                }
    
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("OWNERID");
                condition.setOperator("IN");
                String[] keys = new String[keyValues.size()];
                keys = (String[]) keyValues.toArray(keys);
    
                condition.setValues(keys);
                queryObj.addSearchCondition(condition);
            }
    
            condition = new SearchConditionDefaultImpl();
            String groupnames = (String) params.get("GROUPNAME");
            if (groupnames == null)
                groupnames = "";
            // Group names resolve to group keys the same way and are matched against
            // POR_DOCUMENTGROUPS.GROUPOWNER.
            if (groupnames.length() > 0)
            {
                StringTokenizer groups = new StringTokenizer(groupnames, ",");
                String[] groupValues = StringUtility.tokenStringArray(groups);
                Vector keyValues = new Vector();
                for (int x = 0; x < groupValues.length; x++)
                {
                    try
                    {
                        long key = GroupDbAdapter.getGroupKey(groupValues[x]);
                        keyValues.add(Long.toString(key));
                    }
                    catch (Exception e)
                    {
                        Log.log(e);
                    }
                }
    
                condition.setTableName("POR_DOCUMENTGROUPS");
                condition.setColumnName("GROUPOWNER");
                condition.setOperator("IN");
                String[] keys = new String[keyValues.size()];
                keys = (String[]) keyValues.toArray(keys);
    
                condition.setValues(keys);
                queryObj.addSearchCondition(condition);
            }
    
            String create_opt = (String) params.get("CREATE_OPT");

            if (create_opt == null)
                create_opt = "";

            // Date range: both bounds are in seconds, and the upper bound is pushed to the end of
            // its day.
            if (create_opt.equals("1"))
            {
                condition = new SearchConditionDefaultImpl();

                String create_from_date = Integer.toString(parseDate("CREATE_FROM", params));

                // add an extra 24 hours so that it includes the entire day of the end-date.
                String create_to_date = Integer.toString(parseDate("CREATE_TO", params)+86400);
                
                // If CREATE_TO fails to parse, the upper bound becomes -1 + 86400 = 86399 seconds.
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("CREATEDATE");
                condition.setOperator("BETWEEN");
                condition.setValues(new String[] {create_from_date, create_to_date});
                queryObj.addSearchCondition(condition);
            }
            
            // Single date: the value is the midnight that starts the chosen day, so "<" excludes
            // that day and ">" takes everything after that midnight.
            if (create_opt.equals("2"))
            {
                condition = new SearchConditionDefaultImpl();
                String create_baft_date = Integer.toString(parseDate("CREATE_BAFT", params));
        
                String create_baft = (String) params.get("CREATE_BAFT");
                
                if (create_baft == null)
                    create_baft = "";

                if (create_baft.startsWith("<"))
                    condition.setOperator("<");
                else
                    condition.setOperator(">");
                    
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("CREATEDATE");
                condition.setValues(new String[] {create_baft_date});
        
                queryObj.addSearchCondition(condition);
            }
    
            String modified_opt = (String) params.get("MODIFIED_OPT");
            if (modified_opt == null)
                modified_opt = "";
            
            // The modified-date range mirrors the create-date range, against LASTMODDATETIME, with
            // the same one-day extension of the upper bound.
            if (modified_opt.equals("1"))
            {
                condition = new SearchConditionDefaultImpl();
                
                String modified_from_date = Integer.toString(parseDate("MODIFIED_FROM", params));
                
                // add an extra 24 hours so that it includes the entire day of the end-date.
                String modified_to_date = Integer.toString(parseDate("MODIFIED_TO", params)+86400);
        
                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("LASTMODDATETIME");
                condition.setOperator("BETWEEN");
                condition.setValues(new String[] {modified_from_date, modified_to_date});
                queryObj.addSearchCondition(condition);
            }
            
            // The modified single date mirrors the create single date: a leading "<" in
            // MODIFIED_BAFT gives "<", and anything else, including an empty value, gives ">".
            if (modified_opt.equals("2"))
            {
                condition = new SearchConditionDefaultImpl();
                String modified_baft_date = Integer.toString(parseDate("MODIFIED_BAFT", params));
        
                String modified_baft = (String) params.get("MODIFIED_BAFT");
                if (modified_baft == null)
                    modified_baft = "";
        
                if (modified_baft.startsWith("<"))
                    condition.setOperator("<");
                else
                    condition.setOperator(">");

                condition.setTableName("POR_OBJECTREPOS");
                condition.setColumnName("LASTMODDATETIME");
                condition.setValues(new String[] {modified_baft_date});
                queryObj.addSearchCondition(condition);
            }
        }
        
        // With no keyword or text-field condition, an OBJECTNAME LIKE condition is added without
        // values, and "%" is recorded under OBJECTNAME in params. A search with only owner, group
        // or date constraints, or with nothing at all, therefore still carries a name condition.
        if (!hasORCondition)
        {
            condition = new SearchConditionDefaultImpl();
            condition.setTableName("POR_OBJECTREPOS");
            condition.setColumnName("OBJECTNAME");
            condition.setOperator("LIKE");
            queryObj.addSearchCondition(condition);
            
            params.put("OBJECTNAME", "%");
        }

        // The stored map includes any OBJECTNAME entry added above; search later copies it into
        // the result metadata.
        queryObj.setQueryParms(params);
        return queryObj;
    }

    /**
     * Runs a search for the given user and forwards to the results JSP. REQUESTEDPAGE defaults to
     * 1 and PAGESIZE to 20, and a non-numeric value for either leaves its default.
     */
    public void search(HttpServletRequest request, HttpServletResponse res, User me, PortalSession session, StringBuffer toUser, Translator translator) throws Exception
    {
        SearchQueryDefaultImpl queryObj = new SearchQueryDefaultImpl();
        
        String requestedPageParam = Misc.getParameter(request, "REQUESTEDPAGE");
        int pageNumber = 1;
        if(requestedPageParam != null)
        {
            try
            {
                pageNumber = Integer.parseInt(requestedPageParam);
            }
            catch (Exception e) { }
        }
        
        String pageSizeParam = Misc.getParameter(request, "PAGESIZE");
        int pageSize = 20;
        if(pageSizeParam != null)
        {
            try
            {
                pageSize = Integer.parseInt(pageSizeParam);
            }
            catch (Exception e) { }
        }

        // we check to see if we are actually searching from the search results screen.
        // if we are, instead of generating params from the request, we get what
        // was sent back to us through the "query" param and generate the query object
        // based on that.
        queryObj = generateQueryFromRequest(request);

        // The page number and user key must be set before getSearchResult; getPageData later reads
        // the page size, requested page and user key back from the result.
        queryObj.setRequestedPage (pageNumber);

        queryObj.setPortalUserKey (me.getObjectKey());

        SearchResult result = getSearchResult(queryObj);
        // getSearchResult returns null when the search failed, and that is turned into a
        // translated exception for the caller.
        if (result == null)
            throw new Exception(translator.translate("Search could not be completed"));
        
        FileData data = getPageData(result);
        // The metadata gives the results JSP the query params, page size, page number and the
        // param string of the query.
        SearchResultMetadata metadata = new SearchResultMetadata();
        metadata.setQueryParams(queryObj.getQueryParms());
        metadata.setPageSize(result.getResultPageSize());
        metadata.setRequestedPage(result.getRequestedPage());
        metadata.setQuery(queryObj.getParamString());

        request.setAttribute(FileData.NAME, data);
        request.setAttribute(SearchResultMetadata.NAME, metadata);
                
        String jsp = new StringBuffer()
            .append(PathUtility.getJSPRootPath())
            .append(SEARCH_RESULTS_JSP)
            .toString();

        // The template comes from the Personalization request attribute, which must be present for
        // this cast and call to succeed.
        Template template = ((Personalization)request.getAttribute("Personalization")).getTemplate();
        // For a non-frameset template with showtemplate=true, the main text is split at the BEGIN
        // CONTENT marker. The header is everything before the marker, and the footer is the marker
        // and everything after it. Both have their dynamic macros expanded for this session before
        // they go into request attributes.
        if(!template.isFrameset() && "true".equals(request.getParameter("showtemplate")))
        {
            String main = template.getMain();
            int split = main.indexOf("<!-- BEGIN CONTENT -->");
            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());
            
            header = Emacro.parseDynamicMacros(header, session);
            footer = Emacro.parseDynamicMacros(footer, session);
            request.setAttribute(TEMPLATE_HEADER, header);
            request.setAttribute(TEMPLATE_FOOTER, footer);
        }
        
        ServletRequestUtility.forwardURL(jsp, GlobalData.servletContext, request, res);
    }
    
    /**
     * Builds one page of documents the user may read. Paging counts only readable documents: with
     * a page size of 20 and page 3, the first 40 readable hits are skipped and the next 20 are
     * loaded. Unreadable hits never count, so page boundaries follow the user's rights rather than
     * raw result positions.
     */
    private FileData getPageData(SearchResult searchresult)
    {
        FileData data = new FileData();
        
        // How many readable documents belong to the pages before the requested one
        int readableDocsToSkip = searchresult.getResultPageSize() * (searchresult.getRequestedPage() - 1);
        // How many readable documents we have come across so far, skipped or loaded.
        int readableDocs = 0;
        // How many documents we have loaded so far.
        // We never need more than one page's worth.
        int docsLoaded = 0;
        // Correct type of documents to insert into UIData.
        Vector uiDocs = new Vector();
        User user = null;
        try
        {
            // Without the user, read rights can't be checked, so an empty FileData is returned.
            user = UserDbAdapter.getUser(searchresult.getPortalUserKey());
        }
        catch (Exception e)
        {
            // We can't check privileges or whether user may access group privs.
            Log.log(e);
            return data; // return an empty UIData;
        }
        
        // Walks the result pages from firstPage through getNextPage, stopping once a full page is
        // loaded or a page comes back empty.
        for (com.ca.portal.search.apidefault.SearchObject[] dataPage = searchresult.firstPage();
             docsLoaded < searchresult.getResultPageSize() && dataPage.length != 0;
             dataPage = searchresult.getNextPage())
        {
            for (int index = 0; index < dataPage.length && docsLoaded < searchresult.getResultPageSize(); index++)
            {
                // Read rights are decided from the hit's privilege record and its group list.
                if (user.canRead((ObjectRec) dataPage[index].getDocumentPrivs(), (OneToMany) dataPage[index].getDocumentGroups()))
                {
                    // readableDocs counts every readable hit, skipped or not; only the hits past
                    // the skip count are loaded.
                    if (++readableDocs > readableDocsToSkip)
                    {
                        Document doc = null;
                        try
                        {
                            // A document that fails to load is logged and not counted, so the next
                            // readable hit takes its slot.
                            doc = DocumentDbAdapter.getDocument(dataPage[index].getObjectKey());
                            uiDocs.add(doc);
                            docsLoaded++;
                        }
                        catch (Exception e)
                        {
                            Log.log(e);
                        }
                    }
                }
            }
        }

        // Convert from Vector to array
        Document[] docArray = new Document[uiDocs.size()];
        docArray = (Document[]) uiDocs.toArray(new Document[uiDocs.size()]);
        
        // Fewer than a page of documents is expected on the last page or after failed loads.
        data.setDocuments(docArray);

        return data;
    }

    /**
     * URL-encodes text: a session locale of "ja" goes through JapaneseConverter.urlEncodedSjis,
     * falling back to URLEncoder when that throws; other locales use URLEncoder directly.
     */
    private String getEncodedQueryText(String text, PortalSession session)
    {
        String queryText = text;
    
        if ("ja".equals(session.getLocaleStr()))
        {
            try
            {
                queryText = JapaneseConverter.urlEncodedSjis(text);
            }
            catch (Exception e)
            {
                Log.log(e);
                queryText = URLEncoder.encode(text);
            }
        }
        else
        {
            queryText = URLEncoder.encode(text);
        }

        return queryText;
    }

    /**
     * Returns null when SearchDbAdapter.search throws. The exception is logged.
     */
    private SearchResult getSearchResult(Object query)
    {
        // The argument must be a SearchQuery; otherwise the cast throws ClassCastException before
        // the try block.
        SearchQuery queryObject = (SearchQuery)query;
        SearchResult result = null;
        
        try
        {
            result = SearchDbAdapter.search(queryObject);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
        
        return result;
    }

	/**
	 * setLocale ignores its argument and getLocale returns null, so no locale is kept here.
	 */
	public void setLocale(Locale newlocale)
	{
	}

	public Locale getLocale()
	{
		return (null);
	}

    // return an array of strings to be used as examples for the query.
	public String[] exampleQuery(Translator translator)
	{
	    // The examples use the free-text syntax that getParamsFromQueryString accepts: " OR "
	    // joins terms of interest and " NOT " marks an excluded term.
	    String[] examples = {"Acme Widgets OR eBusiness", "Acme Widgets NOT eBusiness"};
	    return examples;
	}

	/**
	 * Copies a date's month, day and year from the request into params and returns the date in
	 * seconds, or -1. Each part is stored only after the parts before it have parsed, so a
	 * non-numeric month stores nothing and a non-numeric day stores only the month.
	 */
	private int parseDate(HttpServletRequest request, String desc, HashMap params)
	{
		int date = -1;
		try
		{
      		int month = Integer.parseInt(safeGet(request, desc + "_MONTH")) ;
      		params.put(desc + "_MONTH", safeGet(request, desc + "_MONTH")) ;
			int day = Integer.parseInt(safeGet(request, desc + "_DAY")) ;
			params.put(desc + "_DAY", safeGet(request, desc + "_DAY"));
			int year = Integer.parseInt(safeGet(request, desc + "_YEAR")) ;
			params.put(desc + "_YEAR", safeGet(request, desc + "_YEAR"));
			// GregorianCalendar months are zero-based, hence month - 1. The time is midnight in
			// the default time zone, and dividing milliseconds by 1000L gives seconds. The
			// calendar is lenient, so day 32 of a 31-day month rolls over to the 1st of the next
			// month.
			date = (int) ((new GregorianCalendar(year, month - 1, day)).getTime().getTime() / 1000L) ;
   		}
		catch (NumberFormatException e) {}

    	return (date) ;
	}

    /**
     * Reads the same three parts from params instead of the request. A missing part makes parseInt
     * throw, which is caught, so the result is -1.
     */
    private int parseDate(String  desc, HashMap params)
	{
		int date = -1;
		try
		{
      		int month = Integer.parseInt((String) params.get(desc + "_MONTH")) ;
			int day = Integer.parseInt((String) params.get(desc + "_DAY")) ;
			int year = Integer.parseInt((String) params.get(desc + "_YEAR")) ;

			date = (int) ((new GregorianCalendar(year, month - 1, day)).getTime().getTime() / 1000L) ;
   		}
		catch (Exception e) {}

		return (date) ;
	}

    /**
     * Splits value on commas and returns true if any token equals token exactly. Spaces around
     * tokens are kept, so "a, b" does not contain "b".
     */
    private static boolean containsToken(String value, String token)
    {
        StringTokenizer work = new StringTokenizer(value, ",");
        while (1 < 2)
        {
            if (!work.hasMoreTokens())
                break;
            if (work.nextToken().equals(token))
                return (true);
        }
        return (false);
    }

	/**
	 * Copies the list's strings into an array in iteration order, logging each value when
	 * GlobalData.debugModLevel(16, 3) is true. Any element that is not a String throws
	 * ClassCastException.
	 */
	private static String[] makeList(ArrayList items)
	{
		String[] list = new String[items.size()];
		int cnt = 0;

		Iterator i = items.iterator();
		while (i.hasNext())
		{
			String value = (String) i.next();
			list[cnt++] = value;
			if (GlobalData.debugModLevel(16, 3))
				Log.log(value);
		}
		return (list);
	}
	
	/**
	 * Parses the encoded query format into a parameter map, splitting on "<AND>" and on any
	 * literal "|", since "<AND>" is first replaced by "|". A segment with "=" after its first
	 * character is a name=value pair, and the name NOT is stored as NOTOFINTEREST. Other segments
	 * are free text joined into OFINTEREST with " OR ", except that segments starting with "NOT "
	 * are collected as exclusions.
	 */
	private static HashMap getParamsFromQueryString(String query)
	{
		HashMap params = new HashMap();
		if (query == null) query = "";
		else query = query.trim();
		boolean matched = false;
		
		String workQuery = StringUtility.replaceAll(query
                                                    ,"<AND>"
                                                    ,"|");
            
		StringTokenizer tokenizer = new StringTokenizer(workQuery
                                                        ,"|");
		String[] parsedQuery = StringUtility.tokenStringArray(tokenizer);

		StringBuffer notInterests = new StringBuffer();
		for (int i = 0; i < parsedQuery.length; i++)
		{
			int equals = parsedQuery[i].indexOf("=");
			// Because the test is equals > 0, a segment that starts with "=" is treated as free
			// text, not as a pair.
			if (equals > 0)
			{
				matched = true;
				String name = parsedQuery[i].substring(0, equals);
				String value = parsedQuery[i].substring(equals + 1, parsedQuery[i].length());
				
				// a "NOT" parameter holds the terms that are not of interest
				if (name.equalsIgnoreCase("NOT"))
				    name = "NOTOFINTEREST";
                
				// A name seen before is combined with its earlier value rather than simply
				// replaced.
				if (params.containsKey(name))
				{
					value = ((String)params.get(name)) + "," + value;
					value = ((String)params.get(name)) + " OR " + value;
				}

				params.put (name, value);
			}
			else
			{
				String value = null;
				// collect 'NOT ' terms separately; they are appended to the terms of interest below
				if (parsedQuery[i].startsWith("NOT "))
				{
                    // Example: the segment "NOT a OR b" adds " NOT a NOT b" to notInterests.
                    String not = parsedQuery[i].substring("NOT ".length());
                    String notQuery = StringUtility.replaceAll(not, " OR ", ",");
                    StringTokenizer token = new StringTokenizer(notQuery, ",");
                    String[] newStrings = StringUtility.tokenStringArray(token);
                    for (int j=0; j < newStrings.length; j++)
                        notInterests.append(" NOT " + newStrings[j]);
                    
				}
				else if (params.containsKey("OFINTEREST"))
				{
					value = params.get("OFINTEREST") 
                            + " OR " 
                            + parsedQuery[i];

				}
				else
				{	
				  value = parsedQuery[i];
			    }

				if(value != null)
                    params.put("OFINTEREST", value);
			}
		}

		// Exclusions are appended to OFINTEREST after all segments are read, so their place in the
		// query does not matter. With no terms of interest the result is, for example, "* NOT a
		// NOT b", which generateQueryFromParams splits into "*" (used as "%") and two NOT LIKE
		// terms.
		if(notInterests.toString().trim().length() > 0)
		{
			if(params.containsKey("OFINTEREST"))
			{
				String ofInterest = params.get("OFINTEREST") +
                                            notInterests.toString();
				params.put("OFINTEREST", ofInterest);
			}
			else
			{
				// "*" (every document) is what the excluded terms are taken from
				params.put("OFINTEREST", "*" + notInterests.toString());
			}

		}
        
		return (params);
    }
	   
    /**
     * Reads the advanced form fields into a map, storing "" for absent text fields. CREATE_OPT and
     * the create dates are copied only when the option is 1 or 2, so any other value leaves
     * CREATE_OPT out and no create-date condition is built. MODIFIED_OPT and the modified dates
     * are always copied, and generateQueryFromParams checks MODIFIED_OPT before using them.
     */
    private HashMap getParamsFromFormInput(HttpServletRequest request) 
    {
        HashMap params = new HashMap();
        
        getAndSetParameter(request, "OFINTEREST", params);
        getAndSetParameter(request, "NOTOFINTEREST", params);
        getAndSetParameter(request, "ResultCount", params);
        
        getAndSetParameter(request, "TITLE", params);
        getAndSetParameter(request, "DESCRIPTION", params);
        getAndSetParameter(request, "FILENAME", params);
        getAndSetParameter(request, "OWNERNAME", params);
        getAndSetParameter(request, "GROUPNAME", params);
        String dateOption = safeGet(request, "CREATE_OPT");
        
        if ("1".equals(dateOption) || "2".equals(dateOption))
        {
            getAndSetParameter(request, "CREATE_OPT", params);

            // The date parts must be in params before generateQueryFromParams runs, because that
            // method reads them from the map, not from the request; the return value is not needed
            // here.
            parseDate(request, "CREATE_BAFT", params);
            getAndSetParameter(request, "CREATE_BAFT", params);
        
            parseDate(request, "CREATE_FROM", params);
            parseDate(request, "CREATE_TO", params);
        }

        getAndSetParameter(request, "MODIFIED_OPT", params);

        parseDate(request, "MODIFIED_FROM", params);
        parseDate(request, "MODIFIED_TO", params);

        parseDate(request, "MODIFIED_BAFT", params);
        getAndSetParameter(request, "MODIFIED_BAFT", params);
    
        return params;
    }

    /**
     * Returns an empty string whatever the arguments.
     */
    public String searchXML(User user, PortalSession session, String refId, String queryString, String resultStart, String resultCount,
                            String sortField, String sortOrder)
    {
        return "";
    }

}
