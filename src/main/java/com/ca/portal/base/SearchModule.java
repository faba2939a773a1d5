/*
 * Serves the search pages and turns saved search settings into readable text. process picks a mode
 * from the second URI parameter, or from whether a query was given. Execute and continue hand the
 * whole response to the shared static engine. Refine and the default mode build an HTML form in a
 * buffer, wrapped by preamble and postamble. Advanced lets the engine fill that buffer. The engine
 * is installed by setSearchEngine and read by every request. describe joins describeSearch and
 * describeNotify, each built from a map of query parameters, and escapes their output.
 * optimizeSearchEngine runs engine optimization in the background.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.PortalSearchEngine;
import com.ca.portal.base.search.SearchDefs;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.VeritySearchEngine;
import com.ca.portal.base.util.Expander;
import com.ca.portal.base.util.GroupExpander;
import com.ca.portal.base.util.MimeTypeExpander;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This module serves pages associated with searching
 * through the Workplace
 */

public class SearchModule implements PortalModule {
    /**
     * One engine shared by all requests and threads. It stays null until setSearchEngine is
     * called, and while it is null process answers every request with an error page.
     */
    private static SearchEngine searchEngine = null;

    public static final String TEMPLATESEARCH = "templatesearch";

    /**
     * Builds the page in toUser and sends it at the end only when doOutput is still true. Branches
     * that let the engine write the response clear doOutput so nothing is sent twice.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext ctx) throws PortalException {
        String[] parameters = ServletRequestUtility.getURIParameters(request);
        String mode = null;

        // Only the second URI parameter is read as the mode. With fewer than two parameters the
        // mode stays null and is chosen below from the query.
        if (parameters.length > 1) {
            mode = parameters[1];
        }

        User operator = null;
        Translator xlator = null;
        Template template = null;

        // Any failure reading the session or request attribute leaves operator null, so the
        // request ends in the user-not-found error below.
        try {
          operator = session.getUser();
          xlator = session.getTranslator();
          template = (Template) request.getAttribute("Template");
        }
        catch (Exception e) {
            operator = null;
        }

        // The engine check comes before the user check, so a missing engine is reported even to a
        // request with no user.
        if (searchEngine == null) {
            GlobalData.showError(response,
                xlator.translate("Search engine is currently unavailable."),
                 session);
            return;
        }

        if (operator == null) {
            GlobalData.showError(response,
               xlator.translate("User information not found."),
                session);
            return;
        }

        boolean isAdminUser = operator.isAdmin() || operator.hasAdminRole(ObjectRec.TYPE_GROUP);

        StringBuffer toUser = new StringBuffer();
        boolean doOutput = true;

        // The lowercase name wins. "Query" is consulted only when "query" is absent.
        String querystr = Misc.getParameter(request, "query");
        if (querystr == null) {
            querystr = Misc.getParameter(request, "Query");
        }
        String interest = Misc.getParameter(request, "OFINTEREST");

        // With no mode, a non-empty query such as "budget" selects Execute. Otherwise the Simple
        // mode applies, which matches no named branch and falls to the default form.
        if (mode == null || mode.length() == 0) {
            if (querystr != null && querystr.length() > 0)
                mode = "Execute";
            else
                mode = "Simple";
        }

        if (mode.equalsIgnoreCase("execute")
            || mode.equalsIgnoreCase("continue")) {

            // The engine writes the response itself, so the buffer must not be sent as well.
            doOutput = false;

            try {
               // Generate output directly from within
               // the search engine
               searchEngine.search(request, response, operator, session, toUser, xlator);
            }
            catch (Exception e) {
              GlobalData.showError(response, e.getMessage(), session);
              return;
            }

        }
        else if (mode.equalsIgnoreCase("refine")) {

            // Refine reads only the lowercase "query" parameter, straight from the request, and
            // URL-decodes it with the platform default charset before escaping it for the
            // textarea.
            querystr = request.getParameter("query");
            if( querystr != null ) {
              querystr = URLDecoder.decode( querystr );
              // Ampersands are escaped before the angle brackets, so the "&" inside "&lt;" and
              // "&gt;" is not escaped a second time. For example "a<b&c" becomes "a&lt;b&amp;c".
              querystr = StringUtil.replaceAll(StringUtil.replaceAll(escapeAmps(querystr), "<", "&lt;"), ">", "&gt;");
            }

            preamble(toUser, xlator, template);
            toUser.append("<font size=+2 class=sectiontitle>")
                  .append(xlator.translate("Refine Search"))
                  .append("</font>\n")
                  .append("<table cellspacing=0 cellpadding=4 border=0 bgcolor=#eeeeee CLASS=lightwash>\n")
                  .append("<tr><td><b>")
                  .append("<LABEL FOR=refinequery>")
                  .append(xlator.translate("Search For:"))
                  .append("</LABEL>")
                  .append("</b><br>&nbsp;</td><td>");

            toUser.append("<textarea id=refinequery rows=8 cols=64 name=query>")
                    .append(querystr)
                    .append("</textarea></td></tr>\n");

            // The engine supplies locale-specific sample queries. They are listed only when there
            // is at least one.
            String examples[] = searchEngine.exampleQuery(xlator);

            if (examples != null && examples.length > 0) {
                    toUser.append("<tr><td>&nbsp;</td><td><font size=-2><b>")
                    .append(xlator.translate("Examples:"))
                    .append("</b>");
                for (int i = 0; i < examples.length; i++)
                 toUser.append("<br>").append(examples[i]);

                 toUser.append("</font></td></tr>\n");
            }

            toUser.append("</table>\n");

            toUser.append("<p><INPUT TYPE=SUBMIT VALUE=\"")
                    .append(xlator.translate("Search"))
                    .append("\"> <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
                    .append(xlator.translate("Cancel"))
                    .append("\" ONCLICK=history.back();>\n")
                    .append("</form>\n");

            postamble(toUser, template);
        }

        else if (mode.equalsIgnoreCase("advanced")) {
          // Only these two engine types leave their screen in toUser for output here. For any
          // other engine the buffer is discarded after the call.
          if (searchEngine instanceof PortalSearchEngine ||
              searchEngine instanceof VeritySearchEngine ) {
            doOutput = true;
          }
          else {
            doOutput = false;
          }

          searchEngine.getAdvancedSearchScreen(request, response, session, toUser);
        }
        else {
          // DEFAULT
          preamble(toUser, xlator, template);

          // First line - query term field
          toUser.append("<TABLE><TR><TD>\n")
                .append("<LABEL FOR=OFINTEREST>")
                .append(xlator.translate("Search For:"))
                .append("</LABEL>  ")
                .append("<input type=Text id=OFINTEREST name=OFINTEREST size=\"35\">\n")
                .append("&nbsp;<INPUT TYPE=SUBMIT VALUE=\"")
                .append(xlator.translate("Search"))
                .append("\">&nbsp; "
                   );
          // Help Icon
          toUser.append("<A HREF=\"")
                .append(PathUtility.getServletRootPath())
                .append("help?topic=search\" TARGET=\"help\"><IMG SRC=\"")
                .append(PathUtility.getMediaRootPath())
                .append("images/common/helpquestion.gif\" BORDER=0 VALIGN=BOTTOM HSPACE=0 VSPACE=0 ALT=\"")
                .append(session.getTranslator().translate("Help"))
                .append("\"></A>"
          );

          // The same example block as in refine mode, placed under the default search field.
          String[] examples = searchEngine.exampleQuery(xlator);

          if (examples != null && examples.length > 0) {
                  toUser.append("<br><br><font size=-2><b>")
                  .append(xlator.translate("Examples:"))
                  .append("</b>");
              for (int i = 0; i < examples.length; i++) {
               toUser.append("<br>").append(examples[i]);
              }
               toUser.append("</font></td></tr>\n");
          }

          // Second line - "Advanced Search" Link
          toUser.append("<tr><td>")
                .append("<A HREF=\"")
                .append(PathUtility.getServletRootPath())
                .append("search/advanced/?showtemplate=")
                .append(!template.isFrameset())
                .append("\" onmouseover=\"this.className='over';\" onmouseout=\"this.className='out';\">\n")
                .append(xlator.translate("Advanced Search"))
                .append("</A> &nbsp;")
                .append("</TD><TR>\n");

          // showtemplate is the negation of the template's frameset flag. A frameset template
          // therefore yields showtemplate=false here, in the preamble's hidden field and in the
          // Advanced Search link.
          toUser.append("  </TABLE>")
                .append("<input type=hidden name=showtemplate value=")
                .append(!template.isFrameset())
                .append(">\n")
                .append("</FORM>\n");

          postamble(toUser, template);
       }

       if (doOutput) {
          GlobalData.doOutput(response, toUser.toString(), session);
       }
   }

    /**
     * Opens a GET form posting to search/execute, so submitting the refine or default form reruns
     * process in execute mode. It adds a hidden charset field for the translator's locale and the
     * template's search header. Callers must close the form themselves and then call postamble.
     */
    public static void preamble(StringBuffer toUser, Translator xlator, Template template) {

        toUser.append(" <FORM NAME=FORM ACTION=\"")
              .append(PathUtility.getServletRootPath())
              .append("search/execute\" METHOD=GET>\n")
              .append(PortalHtmlHelper.putFormHiddenCharset( xlator.getLocale() ))
              .append("<input type=hidden name=showtemplate value=")
              .append(!template.isFrameset())
              .append(">\n")
              .append(template.getLookup(Template.T_SEARCHHEAD));
    }


    /**
     * Appends the template's search footer after the caller has closed the form.
     */
    public static void postamble(StringBuffer toUser, Template template) {
        toUser.append(template.getLookup(Template.T_SEARCHFOOT));
    }

    //----------------------------
    // Accessor and mutator methods
    //----------------------------
    public static SearchEngine getSearchEngine() {
        return searchEngine;
    }

    /**
     * Only a PortalSearchEngine turns off the proxy search stub. Installing any other engine
     * leaves that setting as it was.
     */
    public static void setSearchEngine(SearchEngine engine) {
        searchEngine = engine;

        if(searchEngine instanceof PortalSearchEngine) {
           ProxyCommand.setDoSearchStub(false);
        }
    }

    // canonicalize trims each comma-separated entry, optionally expands it, and
    // joins the entries with commas, putting the junction word before the last one.
    private static String canonicalize (String s, String junction, Translator xlator, Expander expander) {
        StringTokenizer st;
        StringBuffer buf = new StringBuffer();

        st = new StringTokenizer (s.trim(), ",");

        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            if( expander != null ) {
              buf.append( expander.expand(entry) );
            }
            else {
              buf.append( entry );
            }

            // countTokens counts the entries still to come. For "a, b, c" with junction "and", a
            // gets a comma (2 left), b gets " and " (1 left) and c gets nothing, giving "a, b and
            // c". With a null junction every entry, the last included, is followed by the
            // translated comma and a space.
            int countLeft = st.countTokens();
            if (countLeft > 1 || junction == null)
                buf.append (xlator.translate (",") + " ");
            else if (countLeft == 1 && junction != null)
                buf.append (" " + junction + " ");
        }

        return buf.toString();
    }

    /**
     * Each optional sentence is added only when its trimmed parameter is non-empty. The closing
     * sentence about item types, change type and time range is always added.
     */
    public static String describeSearch (HashMap qp, Translator xlator) {
        SearchDefs search = new SearchDefs (xlator);
        StringBuffer b = new StringBuffer();
        String query, subdiv, objtypes, temporal, time;
        query = safeGet (qp, "OFINTEREST");

        if (query.length() > 0) {
            query = canonicalize (query, xlator.translate ("and"), xlator, null);
            b.append (xlator.translate ("You are interested in seeing information about {0}.", new String[] { query }));
            b.append ("  ");
        }

        query = safeGet (qp, "NOTOFINTEREST");
        if (query.length() > 0) {
            query = canonicalize (query, xlator.translate ("and"), xlator, null);
            b.append (xlator.translate ("Information about {0} is never important to you.", new String[] { query }));
            b.append ("  ");
        }

        // NOTE: canonicalize is being used for group expansion.
        query = safeGet (qp, "GROUP");
        if (query.length() > 0) {
            query = canonicalize (query, xlator.translate ("or"), xlator, new GroupExpander());
            b.append (xlator.translate ("You want to see information from workgroup {0}.", new String[] { query }));
            b.append ("  ");
        }

        // NOTE: canonicalize is being used for MimeType expansion.
        subdiv = null;
        objtypes = safeGet (qp, "OBJECTTYPE");
        StringTokenizer st = new StringTokenizer (objtypes, ",");

        // The choice rests only on the count. If OBJECTTYPE lists as many entries as SearchDefs
        // defines, "All items" is shown; otherwise each entry is expanded into a MIME type name.
        if (st.countTokens() == search.getObjectTypes().length) {
            subdiv = xlator.translate ("All items");
        }
        else {
            subdiv = canonicalize (objtypes, xlator.translate("and"), xlator, new MimeTypeExpander (xlator));
        }

        // Only "both", "pub" and "mod" are recognized. Any other DEF_NEW value leaves temporal
        // null.
        temporal = null;
        query = safeGet (qp, "DEF_NEW");
        if (query.equals ("both"))
            temporal = xlator.translate ("published or modified");
        else if (query.equals ("pub"))
            temporal = xlator.translate ("published");
        else if (query.equals ("mod"))
            temporal = xlator.translate ("modified");

        query = safeGet (qp, "SINCE");
        int days = 0;
        // A missing SINCE becomes "" and fails to parse. The exception is logged and days stays 0,
        // which selects the "since portal inception" wording.
        try {
            days = Integer.parseInt (query);
        }
        catch (NumberFormatException e) {
            Log.log (e);
        }

        // Only these exact day counts have a phrase. For example, 3 or 90 falls to the default.
        switch (days) {
            case 1 :
                time = xlator.translate ("within the last day");
                break;
            case 2 :
                time = xlator.translate ("within the last two days");
                break;
            case 7 :
                time = xlator.translate ("within the last week");
                break;
            case 14 :
                time = xlator.translate ("within the last two weeks");
                break;
            case 30 :
                time = xlator.translate ("within the last month");
                break;
            case 365 :
                time = xlator.translate ("within the last year");
                break;
            case 1825 :
                time = xlator.translate ("within the last five years");
                break;
            default :
                time = xlator.translate ("since portal inception");
        }

        String[] args = { subdiv, temporal, time};
        b.append (xlator.translate ("{0} which have been {1} {2} are worth your attention.", args));
        b.append ("\n");

        return b.toString();
    }

    /**
     * First states how updates are delivered, then, only when email is chosen, the address,
     * schedule and time of day.
     */
    public static String describeNotify (HashMap qp, Translator xlator) {
        SearchDefs search = new SearchDefs (xlator);
        StringBuffer b = new StringBuffer();
        String hour, valueEmail, valueWorkplace;
        String how;
        valueEmail = safeGet (qp,  "USE_EMAIL");
        valueWorkplace = safeGet (qp,  "USE_NEWSPAGE");

        how = null;

        // Any non-empty value counts as selected. Both flags give the combined phrase.
        if (valueEmail.length() > 0 || valueWorkplace.length() > 0) {
            if (valueEmail.length() > 0 && valueWorkplace.length() > 0)
                how = xlator.translate ("via Email and on your Workplace");
            else if (valueEmail.length() > 0)
                how = xlator.translate ("via Email");
            else if (valueWorkplace.length() > 0)
                how = xlator.translate ("on your Workplace");

            b.append (xlator.translate ("MyInterests Updates will appear {0}.", new String[] { how }));
        }
        else {
            b.append (xlator.translate ("You have not specified a notification option for MyInterests information."));
            b.append ("  ");
        }

        if (valueEmail.length() > 0) {
            String email = "";
            String when = "";
            String at = "";
            email = safeGet (qp, "EMAIL");

            // ATTR2 is the frequency, ATTR3 is the detail.
            int schedule = 0;
            int details = 0;

            // If ATTR2 parses but ATTR3 does not, both are reset to 0, so the schedule falls back
            // to plain daily.
            try {
                schedule = Integer.parseInt (safeGet (qp, "ATTR2"));
                details = Integer.parseInt (safeGet (qp, "ATTR3"));
            }
            catch (NumberFormatException e) {
                Log.log (e);
                details = 0;
                schedule = 0;
            }

            // For a daily schedule, details of 128 or more selects the weekend-inclusive wording.
            if (schedule == 0) { // DAILY
                when = xlator.translate ("daily");
                    if (details >= 128)
                        when = xlator.translate ("daily (including weekends)");
            }
            else if (schedule == 1) {
                String day = null;
                String dow[] = search.getWeekdays();

                // The weekly day is found by matching details against one bit at a time. For
                // details=4 the match happens at count 2, giving dow[2]. A value of zero or with
                // several bits set matches nothing, and day stays null.
                int bit = 1;
                for (int count = 0; count < 7; count++) {
                    if (details == bit) {
                        day = dow[count];
                        break;
                    }
                    bit = bit << 1;
                }

                when = xlator.translate ("weekly on {0}", new String[] { day });
            }
            else if (schedule == 2) {
                String day = null;

                // Monthly details use codes 1, 2 and 3. Any other value leaves day null.
                if (details == 1)
                    day = xlator.translate ("the 1st of the month");
                else if (details == 2)
                    day = xlator.translate ("the 15th of the month");
                else if (details == 3)
                    day = xlator.translate ("the last day of the month");

                when = xlator.translate ("monthly on {0}", new String[] { day });
            }

            hour = safeGet (qp, "HOUR");
            String minute = safeGet (qp, "MINUTE");
            if (hour.length() > 0 && minute.length() > 0) {
                // Only an exact "0" is padded. Hour "0" and minute "30" give "at 00:30", while
                // minute "5" stays "5".
                if (hour.equals ("0"))
                    hour = "00";
                if (minute.equals ("0"))
                    minute = "00";

                at = xlator.translate ("at {0}:{1}", new String[] { hour, minute});
            }

            String[] args = { email, when, at };
            b.append (xlator.translate ("Email will be sent to {0} {1} {2}.", args));
        }

        return b.toString();
    }

    /**
     * Both descriptions are escaped before being placed in the table, so parameter text containing
     * markup is displayed literally. The two back-to-back row separators leave an empty row
     * between the sections.
     */
    public static String describe (HashMap qp, Translator xlator) {
        StringBuffer b = new StringBuffer();
        b.append ("<table width=500><tr><td>&nbsp;&nbsp;&nbsp;</td><td>\n");
        b.append (escapeMarkup (describeSearch (qp, xlator)));
        b.append ("</td></tr><tr><td>&nbsp;&nbsp;&nbsp;</td><td>\n");
        b.append ("</td></tr><tr><td>&nbsp;&nbsp;&nbsp;</td><td>\n");
        b.append (escapeMarkup (describeNotify (qp, xlator)));
        b.append ("</td></tr></table>\n");

        return (b.toString());
    }

    /**
     * Ampersands are escaped first so the entities added for brackets and quotes are not escaped
     * again. For example, "a&\"b\"" becomes "a&amp;&quot;b&quot;".
     */
    private static String escapeMarkup (String s) {
        s = StringUtil.replaceAll(StringUtil.replaceAll(escapeAmps(s), "<", "&lt;"), ">", "&gt;");
        return StringUtil.replaceAll(s, "\"", "&quot;");
    }

    /**
     * Tokens are compared exactly and without trimming. For example, "x, y" does not contain "y",
     * because the second token is " y".
     */
    private static boolean containsToken (String category, String test) {
        StringTokenizer st = new StringTokenizer (category, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals (test)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Absent keys read as an empty string and present values are trimmed, so callers can test
     * length() without null checks. A non-String value in the map fails the cast.
     */
    private static String safeGet (HashMap qp, String key) {
        String s = (String) qp.get (key);
        if (s == null) {
            s = "";
        }
        else {
            s = s.trim();
        }
        return s;
    }

    /**
     * Hands the task to the delayed task manager with a zero delay instead of running it on the
     * caller's thread.
     */
    public static void optimizeSearchEngine() {
        Runnable task = new OptimizeSearchEngine();
        DelayedRunnableTaskManager.run (task, 0L);
    }

    /**
     * Replaces every ampersand with &amp;amp;.
     */
    private static String escapeAmps(Object text) {
      // The argument is cast to String, so any other type throws ClassCastException.
      String s = (String)text;
      s = StringUtil.replaceAll(s,
        "&","&amp;");
      return (s);
    }

    private static class OptimizeSearchEngine implements Runnable {
        public OptimizeSearchEngine() {}

        public void run() {
            // Optimization runs only on the server whose key matches the global
            // "search.engine.portal" setting. If that setting is absent or not numeric, parseInt
            // throws NumberFormatException.
            if (Integer.parseInt (Global.getInstance().get ("search.engine.portal")) == Local.getServer().getServerKey()) {
                if (searchEngine!= null)
                    searchEngine.optimize();
            }
        }
    }
}
