/*
 * Static helpers that append HTML and JavaScript fragments to a caller-supplied StringBuffer, or
 * return them as strings, for portal pages. They cover date and time selects, permission
 * selectors, library breadcrumbs, content icon paths and alt text, table wrappers, group selects
 * and labelled form rows. The class holds no mutable state, so output order is simply call order:
 * start/end table helpers must be paired, and permsScript output needs an enclosing script element
 * from the caller. For permissions, selectPerms renders <name>_VIEW and <name>_MOD selects,
 * permsScript keeps the modify list in step with the view choice, and calcPerms reads both fields
 * back into one mask.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.Mask;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.struct.HierarchyNode;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Portal Helper object
 
 */

public class PortalHtmlHelper {




	/**
	 * Base field name for the permission controls; with the suffixes below, the form fields become
	 * PERMS_VIEW and PERMS_MOD, which calcPerms reads back.
	 */
	public static final String defaultTextName = "PERMS";

	/**
	 * Permission mask that the short selectPerms and permsScript overloads use to decide which
	 * options start out selected.
	 */
	public static final int defaultSelected = 0x1ED;

	/**
	 * Suffixes appended to a text name to build the view and modify field names; selectPerms,
	 * showPerms, permsScript and calcPerms must all use the same pair.
	 */
	public static final String viewExt = "_VIEW";
	public static final String modExt = "_MOD";

	/**
	 * Option values posted for the three view levels; the bits nest, since 0x124 holds every bit
	 * of 0x120, which holds 0x100.
	 */
	private static final int worldRead = 0x124;
	/**
	 * Option values posted for the three modify levels; these nest the same way, with 0x92 holding
	 * 0x90, which holds 0x80.
	 */
	private static final int worldWrite = 0x92;
	private static final int groupRead  = 0x120;
	private static final int groupWrite = 0x90;
	private static final int ownerRead  = 0x100;
	private static final int ownerWrite = 0x80;

	public static String dateTable(String desc, Translator translator) {
		return dateTable(desc, translator, false);
	}
	
	/**
	 * Builds the date table into a fresh buffer and returns it, so callers that need a String
	 * avoid managing a StringBuffer.
	 */
	public static String dateTable(String desc, Translator translator, boolean preamble) {
		StringBuffer buf = new StringBuffer();
		dateTable(buf, desc, translator, preamble);
		return buf.toString();
	}

	public static void dateTable(StringBuffer toUser, String desc, Translator translator) {
		 dateTable(toUser, desc, translator, false);
	} 
	
	/**
	 * Preselects today's date and derives the field names from desc, so desc "START" gives
	 * START_YEAR, START_MONTH and START_DAY; no hour or minute row and no "---" option are
	 * emitted.
	 */
	public static void dateTable(StringBuffer toUser, String desc, 
							     Translator translator, boolean preamble) {
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);

		dateTable(translator, toUser, desc + "_YEAR", desc + "_MONTH", desc + "_DAY",
										null, null, cal, false, preamble);
	}

	/**
	 * Full form: cal supplies the preselected values (null selects nothing), selected adds a "---"
	 * option with value -1 to every select, and preamble tells it the caller has already opened
	 * the table and row.
	 */
	public static void dateTable(Translator translator, StringBuffer out,
								 String yearVar, String monthVar, String dayVar,
								 String hourVar, String minuteVar, Calendar cal,
								 boolean selected, boolean preamble) {
		// Field order comes from the locale's GUI date format, lowercased so that upper- and
		// lower-case pattern letters are treated alike.
		String dateFmt = EncodingManager.getGuiDateFormatFromLocale(translator.getLocale()).toLowerCase();

		// With preamble set, the opening tags are skipped, but the closing tags below are always
		// written, so the caller must have opened exactly one table and row.
		if(!preamble) {
			out.append("<TABLE><TR>");
		}
		try
		{
			for(int i=0; i < dateFmt.length(); i++)
			{
				// Every character of the format gets its own cell; 'm', 'd' and 'y' emit the
				// matching select, any other character leaves the cell empty, and a letter
				// repeated in the format emits its select again.
				char token = dateFmt.charAt(i);
				out.append("<TD ALIGN=\"RIGHT\">");
				// Calendar.MONTH is zero-based, so one is added to line up with the 1 to 12 option
				// values. The year range runs from 1999 to the largest of 2010, ten years past the
				// current year and the calendar's own year, so a stored year outside the usual
				// window can still be selected.
				if (token == 'm')
					 select(translator.translate("Month"), monthVar, 1, 12, out, cal != null ? cal.get(Calendar.MONTH) + 1 : -1, selected);
				else if (token == 'd')
					 select(translator.translate("Day"), dayVar, 1, 31, out, cal != null ? cal.get(Calendar.DATE) : -1, selected);
				else if (token == 'y')
					 select(translator.translate("Year"), yearVar, 1999, Math.max(2010, Math.max(Calendar.getInstance().get(Calendar.YEAR) + 10, cal != null ? cal.get(Calendar.YEAR) : 0)), out, cal != null ? cal.get(Calendar.YEAR) : -1, selected);
				out.append("</TD>");
			}
		}
		catch (Exception e)
		{ Log.log(e); }
		// The time row is added only when both hour and minute names are given; passing just one
		// of them leaves the table with the date row only.
		if ((hourVar != null) && (minuteVar != null)) {
			out.append("</TR><TR><TD ALIGN=\"RIGHT\">");
			select(translator.translate("Hour"), hourVar, 0, 23, out, cal != null ? cal.get(Calendar.HOUR_OF_DAY) : -1, selected);
			out.append("</TD><TD ALIGN=\"RIGHT\">");
			select(translator.translate("Minute"), minuteVar, 0, 59, out, cal != null ? cal.get(Calendar.MINUTE) : -1, selected);
			out.append("</TD></TR></TABLE>");
		} else {
			// Exceptions in the date loop are logged rather than thrown, and the table is closed
			// here either way.
			out.append("</TR></TABLE>");
		}
	}

	/**
	 * Emits a label plus a numeric select over lower..upper inclusive; value marks the matching
	 * option, and -1 (used when there is no calendar) matches nothing unless includeDefault adds
	 * the -1 "---" option.
	 */
	public static void select(String display, String name, int lower, int upper, StringBuffer toUser, int value, boolean includeDefault) {
		toUser.append("<LABEL FOR=\"").append(name).append("\">").append(display).append(":</LABEL>");
		// The label and the select sit in separate cells, so this closes the caller's current cell
		// and opens a new one; the caller must already be inside a TD.
		toUser.append("</TD><TD ALIGN=\"RIGHT\">");
		toUser.append("<SELECT ID=\"").append(name).append("\" NAME=\"").append(name).append("\">\n");
		if (includeDefault) toUser.append("<OPTION VALUE=\"-1\">---");
		for (int i=lower; i <= upper; ++i) {
			toUser.append("<OPTION VALUE=\"").append(i).append("\"");
			if (value == i) toUser.append(" SELECTED");
			toUser.append(">");
			// Labels are zero-padded below ten, so 5 shows as "05" while its posted value stays
			// "5".
			if (i < 10) toUser.append("0");
			toUser.append(i);
		}
		toUser.append("</SELECT>");
	}

	/**
	 * Uses the default field name and the default selected mask.
	 */
	public static void selectPerms(StringBuffer page, Translator translator) {
		selectPerms(page, translator, defaultTextName, defaultSelected);
	}

	public static void selectPerms(StringBuffer page, Translator translator, String textName) {
		selectPerms(page, translator, textName, defaultSelected);
	}

	/**
	 * Renders a two-row table with the View and Modify selects. The levels to preselect come from
	 * selected, and the Modify list offers only levels no broader than the chosen View level.
	 */
	public static void selectPerms(StringBuffer page, Translator translator, String textName, int selected) {
		boolean enterViewSel, enterModSel;
		enterViewSel = enterModSel = false;
		boolean groupViewSel, groupModSel;
		groupViewSel = groupModSel = false;
		boolean ownerViewSel, ownerModSel;
		ownerViewSel = ownerModSel = false;

		page.append("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0 WIDTH=\"100%\"><TR><TD WIDTH=\"25%\">");
		page.append("<LABEL FOR=\"" + textName + viewExt + "\">" + translator.translate("View:") + "</LABEL>" +
					"&nbsp;</TD><TD WIDTH=\"75%\">");
		// Changing the view select calls the change_<textName> function that permsScript
		// generates, so both must use the same textName.
		page.append("<SELECT ID=\"" + textName + viewExt +
			"\" NAME=\"" + textName + viewExt +
			"\" ONCHANGE=\"change_" + textName + "('" + translator.translate("Public") + "','" +
									 		       	translator.translate("Workgroup") + "','" +
									 				translator.translate("Owner") + "')\" CLASS=\"selectlist\">\n");

		// When several read bits are set, the broadest level wins, in the order enterprise, group,
		// owner; with none set, no view option is marked and the browser shows the first.
		if ( ( selected & ObjectRec.ENTERPRISEREAD ) > 0 ) {
			enterViewSel = true;
			groupViewSel = false;
			ownerViewSel = false;
		} else if ( ( selected & ObjectRec.GROUPREAD ) > 0 ) {
			enterViewSel = false;
			groupViewSel = true;
			ownerViewSel = false;
		} else if ( ( selected & ObjectRec.OWNERREAD ) > 0 ) {
			enterViewSel = false;
			groupViewSel = false;
			ownerViewSel = true;
		}

		// Option values are the nested read constants, so the posted value is what calcPerms adds
		// into the final mask.
		page.append("<OPTION VALUE=\"" + worldRead + "\"" + (enterViewSel ? " SELECTED>" : ">") + translator.translate("Public"));
		page.append("\n<OPTION VALUE=\"" + groupRead + "\"" + (groupViewSel ? " SELECTED>" : ">") + translator.translate("Workgroup"));
		page.append("\n<OPTION VALUE=\"" + ownerRead + "\"" + (ownerViewSel ? " SELECTED>" : ">") + translator.translate("Owner"));
		page.append("</SELECT>\n");

		page.append( "</TD></TR><TR><TD>" +
					 "<LABEL FOR=\"" + textName + modExt + "\">" + translator.translate("Modify:") + "</LABEL>" +
					 "&nbsp;</TD><TD>" );
		page.append("\n<SELECT ID=\"" + textName + modExt +
			"\" NAME=\"" + textName + modExt +
			"\" CLASS=\"selectlist\">\n");

		// The preselected modify level is chosen the same way as the view level, broadest write
		// bit first.
		if ( ( selected & ObjectRec.ENTERPRISEWRITE ) > 0 ) {
			enterModSel = true;
			groupModSel = false;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.GROUPWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = true;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.OWNERWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = false;
			ownerModSel = true;
		}

		// The modify list is filtered by the view level: Public modify appears only with Public
		// view, Workgroup modify with Public or Workgroup view, and Owner always. This matches the
		// three branches of the script permsScript generates.
		if (enterViewSel)
			page.append("\n<OPTION VALUE=\"" + worldWrite + "\"" + (enterModSel ? " SELECTED>" : ">") + translator.translate("Public"));
		if (enterViewSel || groupViewSel)
			page.append("\n<OPTION VALUE=\"" + groupWrite + "\"" + (groupModSel ? " SELECTED>" : ">") + translator.translate("Workgroup"));

		//always have a choice for the owner
		page.append("\n<OPTION VALUE=\"" + ownerWrite + "\"" + (ownerModSel ? " SELECTED>" : ">") + translator.translate("Owner"));
		page.append( "\n</SELECT></TD></TR></TABLE>\n" );
	}

	/**
	 * Read-only counterpart of selectPerms: prints the broadest view and modify level as text and,
	 * when textName is given, writes hidden fields so the same values post back through calcPerms.
	 */
	public static void showPerms(StringBuffer page, Translator translator, String textName, int perms) {
		// Keeps only the read bits and only the write bits of perms; these masked values feed the
		// level text below and the hidden fields.
		int viewPerms = (perms & ObjectRec.ENTERPRISEREAD) + (perms & ObjectRec.GROUPREAD) + (perms & ObjectRec.OWNERREAD);
		int modPerms = (perms & ObjectRec.ENTERPRISEWRITE) + (perms & ObjectRec.GROUPWRITE) + (perms & ObjectRec.OWNERWRITE);

		page.append(translator.translate("View:")).append("&nbsp;");
		// The broadest level is shown; if no bit matches, the label is followed by no level text.
		if ((viewPerms & ObjectRec.ENTERPRISEREAD) > 0)
			page.append(translator.translate("Public"));
		else if ((viewPerms & ObjectRec.GROUPREAD) > 0)
			page.append(translator.translate("Workgroup"));
		else if ((viewPerms & ObjectRec.OWNERREAD) > 0)
			page.append(translator.translate("Owner"));
		page.append("&nbsp;&nbsp;&nbsp;\n");

		page.append(translator.translate("Modify:")).append("&nbsp;");
		if ((modPerms & ObjectRec.ENTERPRISEWRITE) > 0)
			page.append(translator.translate("Public"));
		else if ((modPerms & ObjectRec.GROUPWRITE) > 0)
			page.append(translator.translate("Workgroup"));
		else if ((modPerms & ObjectRec.OWNERWRITE) > 0)
			page.append(translator.translate("Owner"));

		// With a null textName, only the text is written and nothing posts back.
		if (textName != null) {
			page.append("<INPUT TYPE=\"HIDDEN\" NAME=\"" + textName + viewExt + "\" VALUE=\"").append(viewPerms).append
			("\">\n");
			page.append("<INPUT TYPE=\"HIDDEN\" NAME=\"" + textName + modExt + "\" VALUE=\"").append(modPerms).append
			("\">\n");
		}
	}

	public static void permsScript(StringBuffer page, Translator translator) {
		permsScript(page, translator, defaultTextName, defaultSelected);
	}

	public static void permsScript(StringBuffer page, Translator translator, String textName) {
		permsScript(page, translator, textName, defaultSelected);
	}

	/**
	 * Generates the JavaScript function change_<textName>, which rebuilds the modify select
	 * whenever the view select changes. It is emitted without script tags, so the caller must wrap
	 * it.
	 */
	public static void permsScript(StringBuffer page, Translator translator, String textName, int selected) {
		// The generated code addresses the fields as document.FORM.<name>, so the enclosing form
		// must be named FORM; the overload below takes arbitrary expressions instead.
		String master = "document.FORM." + textName + viewExt;
		String slave = "document.FORM." + textName + modExt;

		boolean enterModSel, groupModSel, ownerModSel;
		enterModSel = groupModSel = ownerModSel = false;

		// The server decides here which modify level the generated script will mark selected,
		// broadest write bit first, as in selectPerms.
		if ( ( selected & ObjectRec.ENTERPRISEWRITE ) > 0 ) {
			enterModSel = true;
			groupModSel = false;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.GROUPWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = true;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.OWNERWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = false;
			ownerModSel = true;
		}

		// Setting options.length truncates or extends the list, after which each slot's text and
		// value are overwritten. A view value with the enterprise read bit gives three choices,
		// the group read bit gives two, and anything else gives Owner only.
		page.append( "  function change_" + textName + "() {\n" +
			" 	view = " + master + ".options[" + master + ".selectedIndex].value;\n" +
			" 	mod = " + slave + ";\n" +
			" 	if ( view & " + ObjectRec.ENTERPRISEREAD + " ) {\n" +
				" 		mod.options.length = 3;\n" +
				" 		mod.options[0].text = \"" + translator.translate("Public") + "\";\n" +
				" 		mod.options[0].value = \"" + worldWrite + "\";\n" +
				( enterModSel ?  " 		mod.options[0].selected=1;\n" : "" ) +
				" 		mod.options[1].text = \"" + translator.translate("Workgroup") + "\";\n" +
				" 		mod.options[1].value = \"" + groupWrite + "\";\n" +
				( groupModSel ? " 		mod.options[1].selected=1;\n" : "" ) +
				" 		mod.options[2].text = \"" + translator.translate("Owner") + "\";\n" +
				" 		mod.options[2].value = \"" + ownerWrite + "\";\n" +
				( ownerModSel ? " 		mod.options[2].selected=1;\n" : "" ) +
			"   } else if ( view & " + ObjectRec.GROUPREAD + " ) {\n" +
				" 		mod.options.length = 2;\n" +
				" 		mod.options[0].text = \"" + translator.translate("Workgroup") + "\";\n" +
				" 		mod.options[0].value = \"" + groupWrite + "\";\n" +
				( groupModSel ? " 		mod.options[0].selected=1;\n" : "" ) +
				" 		mod.options[1].text = \"" + translator.translate("Owner") + "\";\n" +
				" 		mod.options[1].value = \"" + ownerWrite + "\";\n" +
				( ownerModSel ? " 		mod.options[1].selected=1;\n" : "" ) +
			"   } else {\n" +
				" 		mod.options.length = 1;\n" +
				" 		mod.options[0].text = \"" + translator.translate("Owner") + "\";\n" +
				" 		mod.options[0].value = \"" + ownerWrite + "\";\n" +
				( ownerModSel ? " 		mod.options[0].selected=1;\n" : "" ) +
			"   }\n" +
			"}\n");
	}


	/**
	 * Same script as above, but master and slave are JavaScript expressions supplied by the
	 * caller, so forms not named FORM or fields with other names can be targeted.
	 */
	public static void permsScript(StringBuffer page, Translator translator, String textName, int selected, String master, String slave) {
		boolean enterModSel, groupModSel, ownerModSel;
		enterModSel = groupModSel = ownerModSel = false;

		if ( ( selected & ObjectRec.ENTERPRISEWRITE ) > 0 ) {
			enterModSel = true;
			groupModSel = false;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.GROUPWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = true;
			ownerModSel = false;
		} else if ( ( selected & ObjectRec.OWNERWRITE ) > 0 ) {
			enterModSel = false;
			groupModSel = false;
			ownerModSel = true;
		}

		page.append( "  function change_" + textName + "() {\n" + " 	view = " + master + ".options[" + master + ".selectedIndex].value;\n" + " 	mod = " + slave + ";\n" + " 	if ( view & " + ObjectRec.ENTERPRISEREAD + " ) {\n" + " 		mod.options.length = 3;\n" + " 		mod.options[0].text = \"" + translator.translate("Public") + "\";\n" + " 		mod.options[0].value = \"" + worldWrite + "\";\n" + ( enterModSel ? " 		mod.options[0].selected=1;\n" : "" ) + " 		mod.options[1].text = \"" + translator.translate("Workgroup") + "\";\n" + " 		mod.options[1].value = \"" + groupWrite + "\";\n" + ( groupModSel ? " 		mod.options[1].selected=1;\n" : "" ) + " 		mod.options[2].text = \"" + translator.translate("Owner") + "\";\n" + " 		mod.options[2].value = \"" + ownerWrite + "\";\n" + ( ownerModSel ? " 		mod.options[2].selected=1;\n" : "" ) + 			"   } else if ( view & " + ObjectRec.GROUPREAD + " ) {\n" + " 		mod.options.length = 2;\n" + " 		mod.options[0].text = \"" + translator.translate("Workgroup") + "\";\n" + " 		mod.options[0].value = \"" + groupWrite + "\";\n" + ( groupModSel ? " 		mod.options[0].selected=1;\n" : "" ) + " 		mod.options[1].text = \"" + translator.translate("Owner") + "\";\n" + " 		mod.options[1].value = \"" + ownerWrite + "\";\n" + ( ownerModSel ? " 		mod.options[1].selected=1;\n" : "" ) + 			"   } else {\n" + " 		mod.options.length = 1;\n" + " 		mod.options[0].text = \"" + translator.translate("Owner") + "\";\n" + " 		mod.options[0].value = \"" + ownerWrite + "\";\n" + ( ownerModSel ? " 		mod.options[0].selected=1;\n" : "" ) + "   }\n" + "}\n");
	}

	public static int calcPerms(Object req) {
		return calcPerms(req, defaultTextName);
	}

	/**
	 * Reads the posted view and modify values named <textName>_VIEW and <textName>_MOD from either
	 * a servlet request or an upload handler and combines them with execute bits into one
	 * permission mask.
	 */
	public static int calcPerms(Object req, String textName) {
		// Owner-only defaults apply if parsing fails; since the two parses run in sequence, a good
		// view value followed by a bad modify value keeps the parsed view with the owner-write
		// default.
		int viewPerm = ownerRead;
		int modPerm = ownerWrite;

		// A missing parameter reaches Integer.parseInt as null, which also throws
		// NumberFormatException, so absent fields fall back to the defaults too.
		try {
			if (req instanceof HttpServletRequest) {
				viewPerm = Integer.parseInt(Misc.getParameter(((HttpServletRequest) req), textName + viewExt));
				modPerm = Integer.parseInt(Misc.getParameter(((HttpServletRequest) req), textName + modExt));
			} else {
				// Any request that is not an HttpServletRequest is cast to FormUploadHandler; a
				// ClassCastException from another type is not caught here.
				FormUploadHandler u = (FormUploadHandler) req;
				viewPerm = Integer.parseInt(u.getParam(textName + viewExt));
				modPerm = Integer.parseInt(u.getParam(textName + modExt));
			}
		} catch (NumberFormatException e) {
			Log.log(e);
		}
		// The read and write constants have no bits in common (0x124 and 0x92, for example), so
		// adding them gives the same result as OR; with both defaults the sum is 0x100 + 0x80 =
		// 0x180.
		int perms = viewPerm + modPerm;
		perms += ObjectRec.OWNEREXECUTE;
		// Owner execute is always added; the group and enterprise execute bits are added only when
		// some bit in 0x38 or 0x7, respectively, is already set.
		if ((perms & 0x38) > 0)
			perms += ObjectRec.GROUPEXECUTE;
		if ((perms & 0x7) > 0)
			perms += ObjectRec.ENTERPRISEEXECUTE;
		return perms;
	}

	/**
	 * Writes a breadcrumb of links from the library root down to objectRec. It recurses into the
	 * parent first, so ancestors are appended before the object itself, and each level costs one
	 * parent lookup and one record fetch.
	 */
	public static void generateLibraryPathToObject(StringBuffer out,
												   ObjectRec objectRec,
												   int objectType,
												   Translator translator)
												   throws PortalException
	{
		boolean isRoot = false;
		long parentKey = PortalDatabase.getInstance().getParentFolder(objectRec.getObjectKey());
		// A parent key of -1 marks the root, which is written without a leading separator.
		if (parentKey != -1L) {
			ObjectRec parentObjRec = ObjectRecDbAdapter.getObject(parentKey);
			if (parentObjRec != null) {
				// parents are always folders (type 2)
				generateLibraryPathToObject(out, parentObjRec, ObjectRec.TYPE_FOLDER, translator);
			}
		} else {
			isRoot = true;
		}
		// Every non-root level is preceded by " : ", including one whose parent record came back
		// null and so had nothing appended before it.
		if (!isRoot)
			out.append(" : ");
		// Documents link to the serve path and every other type links to the folder listing, both
		// keyed by the object key.
		String urlpart = "serve/";
		// type 3 is content, everything else is listed as a folder
		if( objectType != ObjectRec.TYPE_DOCUMENT )
			urlpart = "explorer/listfolder/";

		out.append("<A HREF=\"").append(PathUtility.getServletRootPath()).append(urlpart).append(objectRec.getObjectKey()).append("\" onmouseover=\"this.stylename='over';\" onmouseout=\"this.stylename='out';\">")
		.append(escapeHtml(objectRec.getObjectName())).append("</A>");
	}

	/**
	 * Writes the breadcrumb of objectRec's ancestors without the object itself, so a root object
	 * produces no output.
	 */
	public static void generateLibraryPathToObjectStub (StringBuffer out,
														ObjectRec objectRec,
														Translator translator)
														throws PortalException {

		long parentKey = PortalDatabase.getInstance().getParentFolder(objectRec.getObjectKey());
		if (parentKey != -1L) {
			ObjectRec parentObjRec = ObjectRecDbAdapter.getObject(parentKey);
			if (parentObjRec != null) {
				generateLibraryPathToObject(out, parentObjRec, ObjectRec.TYPE_FOLDER, translator);
			}
		}
	}

	/**
	 * Escapes the five HTML-special characters so names and values can go inside text or quoted
	 * attributes. A null input returns null, which StringBuffer.append writes as the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a complete 16x16 IMG tag for an object's icon; the checks run in a fixed order, so
	 * "portal/folder" wins over the general "portal" prefix.
	 */
	private static void genImg(StringBuffer out, int objectType, String docType, String fileName, boolean isLink) {
		out.append("<IMG SRC=\"").append(PathUtility.getMediaRootPath()).append("images/");
		// object types: 4 channel, 3 content, 2 folder, 9/11 discussion, 5 message
		if (objectType == ObjectRec.TYPE_CHANNEL) {
			out.append("common/chicon.gif");
		} else if (objectType == ObjectRec.TYPE_DOCUMENT) {
			// In this branch docType must not be null once it reaches the "portal" prefix test,
			// and fileName must not be null once it reaches the extension step.
			if ("portal/folder".equalsIgnoreCase(docType)) {
				out.append("common/cfolder.gif");
			} else if ("iacs/iqdoc".equalsIgnoreCase(docType)) {
				out.append("ext/iqo.gif");
			} else if (isLink) {
				out.append("ext/url.gif");
			} else if ("portal/discussion".equalsIgnoreCase(docType)) {
				out.append("common/discussion.gif");
			} else if (docType.startsWith("portal")) {
				out.append("common/jas.gif");
			} else {	//Look at the file extension and determine the icon to use
				// The icon is named after the text after the last dot, lowercased, so "Report.PDF"
				// gives "ext/pdf.gif"; a name with no dot gives "ext/unknown.gif".
				int extOffset = fileName.lastIndexOf(".");
				out.append("ext/");
				if (extOffset > -1) {
					out.append(fileName.toLowerCase().substring(extOffset + 1)).append(".gif");
				} else {
					out.append("unknown.gif");
				}
			}
		} else if (objectType == ObjectRec.TYPE_FOLDER) {
			out.append("common/cfolder.gif");
		} else if (objectType == ObjectRec.TYPE_MESSAGE || objectType == ObjectRec.TYPE_DISCUSSION) {
			out.append("common/discussion.gif");
		} else if (objectType == ObjectRec.TYPE_MESSENGER) {
			out.append("common/mesicon.gif");
		} else {
			out.append("ext/unknown.gif");
		}
		out.append("\" BORDER=0 ALT=\"\" WIDTH=16 HEIGHT=16>\n");
	}
	
	/**
	 * Returns the location of the specific server side Image for the passed in
	 * parameters
	 * 
	 * @param out
	 * @param objectType
	 * @param docType
	 * @param fileName
	 * @param isLink
	 */
	public static void getContentImgPath( StringBuffer out, int objectType, String docType, String fileName, boolean isLink ) {
		// Appends only the URL, with no IMG tag. Unlike genImg, it checks the saved-search type,
		// tests the "portal" prefix before the iqdoc and link cases, treats text/htm types as
		// HTML, and is null-checked on docType.
		out.append( PathUtility.getMediaRootPath() ).append( "images/" );
		if ( objectType == ObjectRec.TYPE_CHANNEL ) {
			out.append( "common/chicon.gif" );
		} else if ( objectType == ObjectRec.TYPE_DOCUMENT ) {
			if ( "portal/folder".equalsIgnoreCase( docType ) ) {
				out.append( "common/cfolder.gif" );
			} else if ( "portal/search".equalsIgnoreCase( docType ) ) {
				out.append( "common/search.gif" );
			} else if ("portal/discussion".equalsIgnoreCase(docType)) {
				out.append("common/discussion.gif");
			}  else if ( ( docType != null ) && docType.startsWith( "portal" ) ) {
				out.append( "common/jas.gif" );
			} else if ( "iacs/iqdoc".equalsIgnoreCase( docType ) ) {
				out.append( "ext/iqo.gif" );
			} else if ( isLink ) {
				out.append( "ext/url.gif" );
			} else if ( ( docType != null ) && ( docType.toLowerCase().startsWith( "text/htm" ) ) ) {
				out.append( "ext/html.gif" );
			} else {	// Look at the file extension and determine the icon to use
				// fileName must not be null once a document reaches this step.
				int extOffset = fileName.lastIndexOf( "." );
				out.append( "ext/" );
				if ( extOffset > -1 ) {
					String extension = fileName.toLowerCase().substring( extOffset + 1 );
					// A query string after the extension is cut off, so "a.pdf?x=1" gives "pdf";
					// the last dot is found before the cut, so a dot inside the query string moves
					// the start of the extension there.
					if ( extension != null && extension.length() > 0 && extension.indexOf("?")!=-1){
						extension = extension.substring(0, extension.indexOf("?"));
					}
					out.append( extension ).append( ".gif" );
				} else {
					out.append( "unknown.gif" );
				}
			}
		} else if ( objectType == ObjectRec.TYPE_FOLDER ) {
			out.append( "common/cfolder.gif" );
		} else if ( objectType == ObjectRec.TYPE_MESSAGE || objectType == ObjectRec.TYPE_DISCUSSION ) {
			out.append( "common/discussion.gif" );
		} else if ( objectType == ObjectRec.TYPE_MESSENGER ) {
			out.append( "common/mesicon.gif" );
		} else {
			out.append( "ext/unknown.gif" );
		}
	}
	

	/**
	 * Opens a grey solid table whose single cell and FONT are left open; endSolidTable closes
	 * them.
	 */
	public static void startSolidTable(StringBuffer out) {
		startSolidTable(out, "#CCCCCC", "");
	}

	/**
	 * bgcolor and stylename are inserted unquoted, so values containing spaces would split the
	 * attribute; the leading hr is what distinguishes this from startTopTable.
	 */
	public static void startSolidTable(StringBuffer out, String bgcolor, String stylename) {
		out.append("<hr>" +
			"<TABLE WIDTH=100% BORDER=0 CELLSPACING=0 CELLPADDING=2>\n" +
			"<TR>" +
			"<TD BGCOLOR=").append( bgcolor ).append( " CLASS=" ).append( stylename ).append( ">\n" +
			"<FONT SIZE=+1>\n");
	}

	/**
	 * Closes the FONT, cell, row and table opened by the start methods; it writes the same markup
	 * as endHollowTable, so either one can close any start method here.
	 */
	public static void endSolidTable(StringBuffer out) {
		out.append("</FONT>" 
				+ "</TD></TR></TABLE>\n");
	}
	
	public static void startTopTable(StringBuffer out) {
		startTopTable(out, "#CCCCCC", "");
	}

	/**
	 * Same markup as startSolidTable but without the leading hr.
	 */
	public static void startTopTable(StringBuffer out, String bgcolor, String stylename) {
		out.append("<TABLE WIDTH=100% BORDER=0 CELLSPACING=0 CELLPADDING=2>\n" +
			"<TR>" +
			"<TD BGCOLOR=").append(bgcolor).append(" CLASS=").append(stylename).append(">\n" +
			"<FONT SIZE=+1>\n");
	}
	
	public static void startHollowTable(StringBuffer out) {
		startHollowTable(out, false);
	}

	/**
	 * Writes exactly the same markup as the three-argument startTopTable.
	 */
	public static void startTableWithStyle(StringBuffer out, String bgcolor, String stylename) {
		out.append("<TABLE WIDTH=100% BORDER=0 CELLSPACING=0 CELLPADDING=2>\n" +
			"<TR>" +
			"<TD BGCOLOR=").append(bgcolor).append(" CLASS=").append(stylename).append(">\n" +
			"<FONT SIZE=+1>\n");
	}

	/**
	 * The selected flag picks the darker background; the cell and FONT stay open until an end
	 * method is called.
	 */
	public static void startHollowTable(StringBuffer out, boolean selected) {
		out.append("<hr>" +
			"<TABLE WIDTH=100% BORDER=0 CELLSPACING=0 CELLPADDING=2>\n" +
			"<TR>" +
			"<TD BGCOLOR=\"#").append( selected ? "CCCCCC" : "EEEEEE" ).append("\">" +
			"\n<FONT SIZE=+1>\n");
	}

	/**
	 * Closing markup identical to endSolidTable.
	 */
	public static void endHollowTable(StringBuffer out) {
		out.append("</FONT>" +
			"</TD>" +
			"</TR></TABLE>\n");
	}

	public static void groupCombo(User user, StringBuffer toUser, Translator translator, long[] selectedKeys){
		groupCombo(user, toUser, translator,selectedKeys,"GROUP",true);	
		}

	/**
	 * Builds a select of the workgroup tree indented by depth. Admins see every group and other
	 * users only groups they belong to, and a single "None" option with value -1 is drawn when
	 * nothing qualifies.
	 */
	public static void groupCombo(User user, StringBuffer toUser, Translator translator, long[] selectedKeys,String selectName, boolean multiSelect) {
		boolean first = true;
		boolean adminUser = user.isAdmin();
		boolean comboIsDrawn = false;
		// A null selection is treated as an empty array, so nothing is preselected.
		if (selectedKeys == null) selectedKeys = new long[0];

		LinkedList treeList = GlobalData.groupTree.getTreeList();
		// The first node of the tree list is dropped before listing and never offered; removeFirst
		// throws NoSuchElementException if the list is empty.
		treeList.removeFirst();
		
		for (Iterator i = treeList.iterator(); i.hasNext(); ) {
			HierarchyNode hn = (HierarchyNode)i.next();
			long objectKey = hn.getObjectKey();
			
			if (adminUser || user.isMemberOf(objectKey)) {
				// The select is opened lazily at the first visible group, so a user with no
				// visible groups gets only the fallback below.
				if (first) {
					comboIsDrawn = true;
					if (multiSelect) {
						toUser.append("<SELECT ID=" + selectName + " NAME=" + selectName + " SIZE=4");
						toUser.append(" MULTIPLE");
					} else {
						toUser.append("<SELECT ID=" + selectName + " NAME=" + selectName + " SIZE=1");
					}
					toUser.append(" CLASS=\"selectlist\">");
					first = false;
				}

				toUser.append("<OPTION VALUE=\"").append(objectKey).append("\"");
	
				// Linear search of the selected keys; a duplicate key still marks the option only
				// once because of the break.
				for (int k=0; k < selectedKeys.length; k++) {
					if (selectedKeys[k] == objectKey) {
						toUser.append(" SELECTED");
						break;
					}
				}
	
				toUser.append(">");
	
				// Three non-breaking spaces per level, so a group at depth 2 is indented by six.
				for (int j=0; j < hn.getDepth(); j++)
					toUser.append("&nbsp;&nbsp;&nbsp;");
	
				toUser.append(escapeHtml(hn.getName())).append("</OPTION>\n");
			}
		}

		if (!first)
			toUser.append("</SELECT>\n");

		// The fallback keeps a field with the same name on the page, so the form always posts a
		// value, -1 meaning none.
		if (!comboIsDrawn) {
			toUser.append("<SELECT ID=" + selectName + " NAME=" + selectName + " SIZE=1 CLASS=\"selectlist\">\n");
			toUser.append("<OPTION VALUE=\"-1\">");
			toUser.append(translator.translate("None"));
			toUser.append("</OPTION>\n");
			toUser.append("</SELECT>\n");
		}
	}

	/**
	 * Single-select list of the user's own groups from their relationship records, with the same
	 * lazy opening, preselection and "None" fallback as groupCombo.
	 */
	public static void defaultGroupSelect(User user, StringBuffer toUser, Translator translator, long[] selectedKeys,String selectName) {
		boolean first = true;
		boolean adminUser = user.isAdmin();
		boolean comboIsDrawn = false;
		if (selectedKeys == null) selectedKeys = new long[0];
		List groups = user.getGroups();
		
		for (Iterator i = groups.iterator(); i.hasNext(); ) {
			RelationshipRec group = (RelationshipRec)i.next();
			
			// The option value is the relationship's parent key, which is the group's object key.
			long objectKey = group.getParentKey();
			
			if (first) {
				comboIsDrawn = true;
			
				toUser.append("<SELECT ID=" + selectName + " NAME=" + selectName + " SIZE=1");
				toUser.append(" CLASS=\"selectlist\">");
				first = false;
			}

			toUser.append("<OPTION VALUE=\"").append(objectKey).append("\"");

			for (int k=0; k < selectedKeys.length; k++) {
				if (selectedKeys[k] == objectKey) {
					toUser.append(" SELECTED");
					break;
				}
			}

			toUser.append(">").append(escapeHtml(group.getName())).append("</OPTION>\n");
			
		}
		
		if (!first)
			toUser.append("</SELECT>\n");

		if (!comboIsDrawn) {
			toUser.append("<SELECT ID=" + selectName + " NAME=" + selectName + " SIZE=1 CLASS=\"selectlist\">\n");
			toUser.append("<OPTION VALUE=\"-1\">");
			toUser.append(translator.translate("None"));
			toUser.append("</OPTION>\n");
			toUser.append("</SELECT>\n");
		}
	}

	/**
	 * Writes a Yes/No pair of radios that share radioName and post "true" or "false"; the ids get
	 * Yes and No suffixes so each label can point at its own radio.
	 */
	public static void radioTableRow(StringBuffer page, Translator translator, String displayName, String radioName, boolean bool) {
		page.append("<TR><TD><B>" + displayName + "</B></TD>" +
					 "<TD>" +
					 "<LABEL FOR=\"" + radioName + "Yes\">" + translator.translate("Yes:") + "</LABEL>" +
					 "<INPUT TYPE=RADIO ID=\"" + radioName + "Yes" + "\" " + "NAME=\"" + radioName + "\" VALUE=\"true\"" + (bool ? " CHECKED" : "") + ">&nbsp;&nbsp;&nbsp;" + 
					 "<LABEL FOR=\"" + radioName + "No\">" + translator.translate("No:") + "</LABEL>" +
					 "<INPUT TYPE=RADIO ID=\"" + radioName + "No" + "\" " + "NAME=\"" + radioName + "\" VALUE=\"false\"" + (!bool ? " CHECKED" : "") + ">" +
					 "</TD></TR>\n");
	}

	/**
	 * The whole row is skipped when value is null, so callers pass an empty string to show an
	 * empty field; the value is escaped inside the quoted attribute.
	 */
	public static void textTableRow(StringBuffer page, String displayName, String textName, int length, String value) {
		if (value != null) {
			page.append("<TR><TD><B>" + 
						"<LABEL FOR=\"" + textName + "\">" + displayName + "</LABEL>" +
						"</B></TD><TD>" +
						"<INPUT TYPE=TEXT ID=\"" + textName + "\" " + "NAME=\"" + textName + "\" SIZE=" + length + " VALUE=\"" + escapeHtml(value) + "\"></TD></TR>\n");
		}
	}
	
	/**
	 * Unlike textTableRow, the row is always written; a null value only leaves the text area
	 * empty.
	 */
	public static void textAreaTableRow(StringBuffer page, String displayName, String textAreaName, int rows, int cols, String value) {
		page.append("<TR><TD><B>" + 
					"<LABEL FOR=\"" + textAreaName + "\">" + displayName + "</LABEL>" +
					"</B></TD><TD>" +
					"<TEXTAREA ID=\"" + textAreaName + "\" NAME=\"" + textAreaName + "\" ROWS=" + rows + " COLS=" + cols + ">");
		if (value != null)
			page.append(escapeHtml(value));
		page.append("</TEXTAREA></TD></TR>\n");
	}
	
    public static void labelTableRow(StringBuffer page, String displayName, String value)
    {
        if(value != null)
        {
            // The value is appended as given, not escaped, and a null value omits the row.
            page.append((new StringBuffer()).append("<TR><TD><B>").append(displayName).append("</B></TD><TD>").append(value).append("</TD></TR>").toString());
        }
    }

	/**
	 * Same as textTableRow but as a password input, and the row ends without a newline.
	 */
	public static void passwordTableRow(StringBuffer page, String displayName, String textName, int length, String value) {
		if (value != null) {
		    page.append("<TR><TD><B>" + 
		                "<LABEL FOR=\"" + textName + "\">" + displayName + "</LABEL>" +
		                "</B></TD><TD>" +
		                "<INPUT TYPE=PASSWORD ID=\"" + textName + "\" " + "NAME=\"" + textName + "\" SIZE=" + length + " VALUE=\"" + escapeHtml(value) + "\"></TD></TR>");
		}
	}
	
	/**
	 * Renders a multi-select with one option per bit of a Mask class loaded by name; option i
	 * posts the value 1 << i and is preselected when that bit is set in selectedStr.
	 */
	public static void maskTableRow(StringBuffer page, Translator translator, String displayName, String textName, String className, String selectedStr) {
		int selected = 0;



		try {

			// A null or non-numeric selectedStr leaves the mask at 0, so nothing is preselected.
			selected = Integer.parseInt(selectedStr);

		} catch (NumberFormatException ignore) {}
		Mask mask = null;

		try
		{

			// className must name a Mask with a public no-argument constructor; any failure is
			// logged and no row is written, though a failure after the first append leaves a
			// partial row.
			mask = (Mask) Class.forName(className).newInstance();
			page.append("<TR><TD><B>" +
					"<LABEL FOR=\"" + textName + "\">" + displayName + "</LABEL>" +
					"</B></TD>\n<TD>");

			page.append("<SELECT ID=\"" + textName + "\" NAME=\"" + textName + "\" MULTIPLE>\n");
			String[] desc = mask.bitDescriptions();
			for (int i = 0; i < desc.length; i++) {
				// For example, selectedStr "5" preselects the options at i = 0 and i = 2, whose
				// values are 1 and 4.
				int next = 1 << i;
				boolean isSelected = (selected & next) > 0;
				page.append("<OPTION VALUE=\"").append(next).append("\"").append(isSelected ? " SELECTED>" : ">").append(translator.translate(desc[i])).append("</OPTION>\n");
			}
			page.append("</SELECT>\n");

			page.append("</TD></TR>\n");
		}
		catch (Exception e)
		{ Log.log(e); }
	}

	/**
	 * Same as the previous overload, but skips options whose bit index appears in exclude; exclude
	 * must not be null, since the resulting exception is only logged after the row has been
	 * opened.
	 */
	public static void maskTableRow(StringBuffer page, Translator translator, String displayName, String textName, String className, String selectedStr, int[] exclude) {
		int selected = 0;

		try {

			selected = Integer.parseInt(selectedStr);

		} catch (NumberFormatException ignore) {}
		Mask mask = null;

		try
		{

			mask = (Mask) Class.forName(className).newInstance();
			page.append("<TR><TD><B>" +
					"<LABEL FOR=\"" + textName + "\">" + displayName + "</LABEL>" +
					"</B></TD>\n<TD>");

			page.append("<SELECT ID=\"" + textName + "\" NAME=\"" + textName + "\" MULTIPLE>\n");
			String[] desc = mask.bitDescriptions();
			for (int i = 0; i < desc.length; i++) {
				int next = 1 << i;
				boolean isSelected = (selected & next) > 0;
				boolean excludeoption = false;

				// exclude holds bit indexes, not values, so {1} hides the option with value 2.
				for (int j = 0; j < exclude.length; j++) {
					if (i == exclude[j]) 
						excludeoption = true;
				}
				if (!excludeoption)
					page.append("<OPTION VALUE=\"").append(next).append("\"").append(isSelected ? " SELECTED>" : ">").append(translator.translate(desc[i])).append("</OPTION>\n");

			}
			page.append("</SELECT>\n");

			page.append("</TD></TR>\n");
		}
		catch (Exception e)
		{ Log.log(e); }
	}

	/**
	 * Sums comma-separated integers, such as maskTableRow option values, into one mask; tokens
	 * that are not numbers are skipped, so "1,4,x" gives 5.
	 */
	public static int maskValue(String param) {
		int total = 0;

		if (param != null) {
			StringTokenizer tknr = new StringTokenizer(param, ",");
			while (tknr.hasMoreTokens()) {
				String token = tknr.nextToken();
				try {
					// Values are added, not ORed, so a repeated value counts twice: "4,4" gives 8.
					total += Integer.parseInt(token);
				} catch (NumberFormatException ignore) {}
			}
		}
		return total;
	}

	/**
	 * Writes unpadded options for start..end inclusive with the matching one selected; start
	 * greater than end writes nothing.
	 */
	public static void enumOptions(StringBuffer page, int start, int end, int selected) {
		for(int i=start; i<=end; i++) {
			page.append("<OPTION VALUE=\"").append(i).append("\"");
			if(i==selected) page.append(" SELECTED");
			page.append(">").append(i).append("\n");
		}
	}

	/**
	 * Returns large spacer divs only when the user agent is detected as Netscape, and an empty
	 * string for every other browser.
	 */
	public static String addScrollBarForNetscape(String meAgent) {
		StringBuffer sb = new StringBuffer();
		// browser type 2 is Netscape
		if (BrowserDetector.BROWSER_TYPE_NETSCAPE == BrowserDetector.getBrowserType(meAgent)) {
			sb.append("<DIV NAME=\"hspacer\" STYLE=\"position:relative;visibility:visible;width:1000;height:1000;\">\n");
			sb.append("<IMG SRC=\"");
			sb.append(PathUtility.getMediaRootPath());
			sb.append("images/common/blank.gif\" WIDTH=1000 HEIGHT=5>");
			sb.append("</DIV>\n" + "<DIV ID=\"vspacer\" STYLE=\"position:relative;height:800;\"></DIV>\n");
		}
		return sb.toString();
	}

    public static String putFormHiddenCharset(Locale locale) 
    {
        // A hidden CHARSET field is emitted when the locale maps to a charset, except when the
        // locale string is exactly "en_US"; other English locales such as en_GB still get the
        // field.
        String charset  = EncodingManager.getCharsetFromLocale(locale);
        if(charset != null && !locale.toString().equals("en_US"))
            return (new StringBuffer())
            .append("<INPUT TYPE=HIDDEN NAME=CHARSET VALUE=\"")
            .append(charset).append("\">\n").toString();
        else return "";
    }

	//This method implements logic similar to that in getContentImgPath, and needs to be modified if that logic changes
	public static String getContentImageAlt(String fileName, int objectType, String docType, boolean isLink, Translator tr) {
		// Returns translated alt text that follows the same branch order as getContentImgPath,
		// except that it has no iqdoc or messenger case; those objects fall through to the later
		// branches or to "Content".
		if (objectType == ObjectRec.TYPE_CHANNEL) {
			return tr.translate("Channel");
		} else if (objectType == ObjectRec.TYPE_DOCUMENT) {
			if ("portal/folder".equalsIgnoreCase(docType)) {
				return tr.translate("Folder");
			} else if ("portal/search".equalsIgnoreCase(docType)) {
				return tr.translate("Saved Search");
			} else if ("portal/discussion".equalsIgnoreCase(docType)) {
				return tr.translate("Discussion Board");
			} else if ((docType != null) && docType.startsWith("portal")) {
				return tr.translate("Portal Content");
			} else if (isLink) {
				return tr.translate("Link");
			} else if ((docType != null) && (docType.toLowerCase().startsWith("text/htm"))) {
				return tr.translate("HTML Document");
			} else {	//Use the file extension as the type
				// fileName must not be null once a document reaches this step.
				int extOffset = fileName.lastIndexOf(".");
				if (extOffset > -1) {
					String extension = fileName.toLowerCase().substring(extOffset + 1);
					// The extension is returned lowercased and untranslated with any query string
					// cut off, so "Memo.DOC?v=1" gives "doc".
					if (extension != null && extension.length() > 0 && extension.indexOf("?")!=-1){
						extension = extension.substring(0, extension.indexOf("?"));
					}
					return 	extension;
				} else {
					return tr.translate("Content");
				}
			}
		} else if (objectType == ObjectRec.TYPE_FOLDER) {
			return tr.translate("Folder");
		} else if (objectType == ObjectRec.TYPE_MESSAGE || objectType == ObjectRec.TYPE_DISCUSSION) {
			return tr.translate("Discussion Board");
		} else {
			// Unknown object types fall back to the generic "Content" text.
			return tr.translate("Content");
		}
	}
}
