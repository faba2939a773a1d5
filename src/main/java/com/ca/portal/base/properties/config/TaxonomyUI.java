/*
 * Serves the administrator page for query-based auto-categorization of portal channels. process
 * reads a sub-command from the "commands" request attribute. On "changepage" it first has
 * changePage write the submitted settings into the Taxonomy singleton, then it always calls
 * generateConfigPage. That method copies the stored settings, a sorted array of channel rows and a
 * page counter into request attributes and forwards to a JSP. The two steps share state only
 * through Taxonomy and the user context, so running changePage first lets the rendered page show
 * the values just entered.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Taxonomy;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.uidata.TaxonomyUIData;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.sort.NameComparator;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the configuration page for the "Auto-Categorization"
 * of Portal channels.
 */
public class TaxonomyUI implements PortalModule {

	/**
	 * The request parameter with this name holds comma-separated channel keys; the query for each
	 * key arrives in a parameter named "c" followed by that key.
	 */
	public static final String CHANNEL_ATTRIBUTES_PAIR = "pair";

	public static final String ITEMS_ATTRIBUTE = "items";

	public static final String CHANNELS_PER_PAGE = "channelsperpage";

	public static final String DELETE_EXISTING_NAME = "deleteshortcut";

	public static final String SHORTCUT_COUNT_NAME = "shortcutcount";

	public static final String PAGECOUNTER_NAME = "pagecounter";

	public static final String SCHEDULE_NAME = "schedulename";

	public static final String MESSAGE_NAME = "taxonomymessage";

	public static final String SPIDERLINKDIR_NAME = "spiderlinkdirname";

	public static final String SPIDEREXPIRE_NAME = "spiderexpirename";

	public static final String NEXT_NAME = "NEXT";

	public static final String PREVIOUS_NAME = "PREVIOUS";

	public static final String START_NAME = "START";

	public static final String END_NAME = "END";

	public static final String UPDATE_NAME = "UPDATE";

	public static final String PAGING_COMMAND_NAME = "pagingcommand";

	/**
	 * Page size used when "display.page.increment" is missing or is not an integer.
	 */
	public static final int DEFAULT_DISPLAY = 10;

	private static final String QUERY_BASED_TAXONOMY_JSP = "admin/querybasedtaxonomy.jsp";

	private static final boolean DEBUG = false;

	/**
	 * Constructor for TaxonomyUI.
	 */
	public TaxonomyUI() {
	}

	/**
	 * processes the request from the user to initialize the page or from the
	 * user pressing the UPDATE button.
	 * 
	 * @param req
	 * @param res
	 * @param session
	 * @throws PortalException
	 */
	public void process(
		HttpServletRequest req,
		HttpServletResponse res,
		PortalSession session,
		ServletContext context)
		throws PortalException {

		// obtain the user context
		session.getUserContext();

		// The caller must have set this attribute with the sub-command at index 1; a missing
		// attribute or shorter array throws here, before either guarded block runs.
		String[] commands =
			((String[]) req.getAttribute("commands"));

		String command = commands[1];

		// depending on the users request save updated system properties
		if (command.equalsIgnoreCase("changepage")) {
			// Save failures are only logged, so the page is still rendered below.
			try {
				changePage(req, res, session, context);
			} catch (Exception e) {
				Log.log(e);
			}
		}

		try {
			// Runs for every sub-command, including after a failed save.
			generateConfigPage(req, res, session, context);
		} catch (Exception e) {
			Log.log(e);
		}
	}

	/**
	 * saves the user entered values from the auto-categorization page
	 * 
	 * @param req
	 * @param res
	 * @param session
	 * @param context
	 * @throws IOException
	 * @throws PortalException
	 */
	private void changePage(
		HttpServletRequest req,
		HttpServletResponse res,
		PortalSession session,
		ServletContext context)
		throws IOException, PortalException {

		UserContext usercontext = session.getUserContext();

		Translator translator = session.getTranslator();

		StringBuffer feedbackMessage = new StringBuffer();

		String channelQueryPairList =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				CHANNEL_ATTRIBUTES_PAIR);
		String deleteExisting =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				DELETE_EXISTING_NAME);
		String scheduleInterval =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				SCHEDULE_NAME);
		String shortcutcount =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				SHORTCUT_COUNT_NAME);
		String spiderlinkdir =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				SPIDERLINKDIR_NAME);
		String spiderexpire =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				SPIDEREXPIRE_NAME);

		// An empty list yields no tokens, but a missing parameter or a non-numeric key throws out
		// of changePage; channels handled before that stay set in Taxonomy while save() is never
		// reached.
		StringTokenizer tokenizer =
			new StringTokenizer(channelQueryPairList, ",");

		Taxonomy tax = Taxonomy.getInstance();

		while (tokenizer.hasMoreElements()) {
			String channelkeyStr = tokenizer.nextToken();
			long channelkey = Long.parseLong(channelkeyStr);
			String query =
				com.ca.portal.resources.util.Misc.getParameter(
					req,
					"c" + channelkey);

			// For example, pair "12,34" with c12 blank and c34 "report" removes channel.key.12 and
			// sets channel.key.34 to "report".
			if (query == null || query.trim().length() == 0) {
				// empty indicates channel should be removed from being auto-categorized
				tax.remove("channel.key." + channelkey);
			} else {
				tax.set("channel.key." + channelkey, query, true);
			}
		}

		// Any non-empty value of the checkbox parameter is stored as "true"; absence stores
		// "false".
		tax.set(
			"delete.existing.shortcuts",
			(deleteExisting != null && deleteExisting.length() != 0)
				? "true"
				: "false",
			true);
		tax.set("schedule.interval", scheduleInterval, true);
		tax.set("shortcut.count", shortcutcount, true);

		boolean moreMessages = true;

		// Stays -1 when the field is blank or non-numeric, so the catch below neither reports an
		// error nor changes the stored directory key.
		long dirObjectKey = -1;

		try {
			dirObjectKey = Long.parseLong(spiderlinkdir);
			Document linksfolder = DocumentDbAdapter.getDocument(dirObjectKey);
			// Only a folder that is not itself a channel is accepted; a null document throws and
			// is handled by the catch as an invalid key.
			if (linksfolder.isFolder() && !linksfolder.isChannel()) {
				tax.set("spider.link.directory.key", spiderlinkdir, true);
			} else if (dirObjectKey != -1) {
				feedbackMessage.append(
					translator.translate("Invalid Directory Key."));
				tax.set("spider.link.directory.key", String.valueOf(-1), true);
				// Clearing this suppresses the success message so the user sees only the
				// invalid-key text.
				moreMessages = false;
			}
		} catch (Exception e) {
			if (dirObjectKey != -1) {
				feedbackMessage.append(
					translator.translate("Invalid Directory Key."));
				tax.set("spider.link.directory.key", String.valueOf(-1), true);
				moreMessages = false;
			}
		}

		tax.set("spider.expire.interval", spiderexpire, true);

		// Without a non-blank UPDATE parameter the values sit in Taxonomy but are neither saved
		// nor rescheduled.
		String update = req.getParameter(UPDATE_NAME);

		if (update != null && update.trim().length() != 0) {
			if (moreMessages) {
				feedbackMessage.append(
					translator.translate(
						"Automatic Categories Configuration Updated."));
			}

			// checking to see if the schedule interval has changed
			long scheduleEventInterval = tax.getInterval();
			// Converts the hours entered to milliseconds for comparison with tax.getInterval(),
			// e.g. "2" gives 2*60*60*1000 = 7,200,000. A non-numeric interval throws here, before
			// save().
			long requestedScheduleInterval =
				Long.parseLong(scheduleInterval)
					* 60L * 60L * 1000L;

			// The current interval was read above, before this save.
			tax.save();

			// re-schedule with new interval if the interval has changed
			if (scheduleEventInterval != requestedScheduleInterval
				|| (requestedScheduleInterval < 0)) {
				// Rescheduling is also forced when the requested interval is negative, even if it
				// equals the current one.
				tax.schedule();
			}
		}

		// Set even when empty, which replaces any earlier message.
		usercontext.setMsg(feedbackMessage.toString());
	}

	/**
	 * generates the auto-categorization page visible by the administrator
	 * 
	 * @param req
	 * @param res
	 * @param session
	 * @param context
	 * @throws PortalException
	 * @throws IOException
	 */
	private void generateConfigPage(
		HttpServletRequest req,
		HttpServletResponse res,
		PortalSession session,
		ServletContext context)
		throws IOException, PortalException {

		UserContext usercontext = session.getUserContext();

		Translator translator = session.getTranslator();

		String taxonomyMessage = null;

		// Only a warning for the JSP; the page is still built with the other search engines.
		if (!(SearchModule.getSearchEngine()
			instanceof AutonomySearchEngine)) {
			taxonomyMessage =
				translator.translate(
					"This functionality only works with the AutonomySearchEngine.");
		}

		if (taxonomyMessage != null) {
			req.setAttribute(MESSAGE_NAME, taxonomyMessage);
		}

		// A non-null result replaces the feedback message that changePage stored.
		String userMessage = GlobalData.buildMessages(session);
		if (userMessage != null)
			usercontext.setMsg(userMessage);

		int pagecounter = 1;

		String pagecounterstr =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				PAGECOUNTER_NAME);

		// A missing or non-numeric counter keeps the default of 1.
		try {
			pagecounter = Integer.parseInt(pagecounterstr);
		} catch (Exception e) {
			// can ignore because default value is already set
		}

		try {
			Taxonomy taxonomy = Taxonomy.getInstance();

			// perpareUIData returns an empty array rather than null, so data.length below is safe.
			TaxonomyUIData[] data = perpareUIData();

			if (data != null) {
				req.setAttribute(ITEMS_ATTRIBUTE, data);
			}

			String shortcutcount = taxonomy.get("shortcut.count");
			if (shortcutcount != null) {
				req.setAttribute(SHORTCUT_COUNT_NAME, shortcutcount);
			}

			String scheduleinterval = taxonomy.get("schedule.interval");
			if (scheduleinterval != null) {
				req.setAttribute(SCHEDULE_NAME, scheduleinterval);
			}

			String deleteexisting =
				taxonomy.get("delete.existing.shortcuts");
			if (deleteexisting != null) {
				req.setAttribute(DELETE_EXISTING_NAME, deleteexisting);
			}

			String spiderlinkdir =
				taxonomy.get("spider.link.directory.key");
			if (spiderlinkdir != null) {
				req.setAttribute(SPIDERLINKDIR_NAME, spiderlinkdir);
			}

			String spiderexpire =
				taxonomy.get("spider.expire.interval");
			if (spiderexpire != null) {
				req.setAttribute(SPIDEREXPIRE_NAME, spiderexpire);
			}

			// Paging runs after the settings are copied, and the counter is stored as a string for
			// the JSP.
			pagecounter = handlePaging(req, pagecounter, data.length);
			req.setAttribute(PAGECOUNTER_NAME, String.valueOf(pagecounter));
		} catch (Exception e) {
			Log.log(e);
		}

		String url = PathUtility.getJSPRootPath() + QUERY_BASED_TAXONOMY_JSP;
		ServletRequestUtility.forwardURL(url, context, req, res);
	}

	/**
	 * Moves a 1-based page counter according to the paging command. With 23 items and 10 per page
	 * there are ceil(2.3) = 3 pages: NEXT from page 3 stays at 3, END gives 3, and PREVIOUS never
	 * goes below 1. With zero items END yields 0. An absent or unknown command returns the counter
	 * unchanged.
	 */
	private static int handlePaging(
		HttpServletRequest req,
		int pagecounter,
		int numberofitems) {

		String command =
			com.ca.portal.resources.util.Misc.getParameter(
				req,
				PAGING_COMMAND_NAME);

		if (command != null && command.length() != 0) {
			if (command.equals(START_NAME)) {
				pagecounter = 1;
			} else if (command.equals(PREVIOUS_NAME)) {
				if (pagecounter > 1) {
					pagecounter--;
				}
			} else if (command.equals(NEXT_NAME)) {
				// The page size is looked up again in each branch, so a changed setting takes
				// effect on the next request.
				int channelsPerPage = DEFAULT_DISPLAY;
				try {
					channelsPerPage =
						Integer.parseInt(
							Local.getInstance().get("display.page.increment"));
				} catch (Exception e) {
				}
				// Increments only while the counter is below the page count.
				if (pagecounter
					< (int) Math.ceil(
						(double) numberofitems / channelsPerPage)) {
					pagecounter++;
				}
			} else if (command.equals(END_NAME)) {
				int channelsPerPage = DEFAULT_DISPLAY;
				try {
					channelsPerPage =
						Integer.parseInt(
							Local.getInstance().get("display.page.increment"));
				} catch (Exception e) {
				}
				pagecounter =
					(int) Math.ceil((double) numberofitems / channelsPerPage);
			}
		}

		return pagecounter;
	}

	/**
	 * prepares the data to be displayed on the auto-categorization page
	 * @return array of TaxonomyUIData objects
	 */
	private static TaxonomyUIData[] perpareUIData() {

		// A lookup failure is logged and leaves this null, which the check below turns into an
		// empty array.
		Document[] channels = null;

		try {
			channels =
				DocumentDbAdapter.getDocuments(
					"portal/channel");
		} catch (Exception e) {
			Log.log(e);
		}

		// One channel or fewer yields an empty array.
		if (channels == null || channels.length <= 1)
			return new TaxonomyUIData[0];

		Vector data = new Vector();

		for (int i = 0; i < channels.length; i++) {
			long channelobjectkey = channels[i].getObjectKey();
			String channelname = channels[i].getObjectName();
			// skip channel key 5 and shortcuts
			if (channelobjectkey == ObjectRec.ROOT_CHANNEL_KEY
				|| channels[i].isShortcut()) {
				continue;
			}

			// A channel with no stored query gets an empty string, so every remaining channel
			// appears on the page.
			String querystring =
				Taxonomy.getInstance().get(
					"channel.key." + channelobjectkey);

			if (querystring == null)
				querystring = "";

			data.add(
				new TaxonomyUIData(
					channelobjectkey,
					channelname,
					querystring));
		}

		TaxonomyUIData[] taxdata = new TaxonomyUIData[data.size()];

		for (int i = 0; i < data.size(); i++) {
			taxdata[i] = (TaxonomyUIData) data.get(i);
		}

		// Rows are ordered by NameComparator before being returned.
		Arrays.sort(taxdata, new NameComparator());

		return taxdata;
	}

}
