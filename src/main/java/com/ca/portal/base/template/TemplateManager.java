/*
 * Serves page templates from a process-wide cache keyed by template key, loading misses from
 * TemplateDbAdapter and dropping entries when the event broker reports a template update. Session
 * lookups go through an access check: if the user cannot read the session's template, the first
 * template they can read is substituted and written back into the session. The returned template
 * may then be a clone whose lookup strings have been run through Emacro.parse for that session,
 * when a local property enables it. It also builds the main page markup for a template from its
 * main.acs file, or from built-in HTML when that file can't be read.
 */
package com.ca.portal.base.template;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TemplateManager  {

	/**
	 * Maps Integer template key to Template; every read or write of it happens while holding the
	 * TemplateManager class lock, and reloadTemplates swaps in a new map rather than clearing the
	 * old one.
	 */
	private static HashMap templateCache = new HashMap();
	private static boolean personalizeEmacros = false;
	
	static {
		try {
			// Any failure reading the property leaves personalization off; only the exact string
			// "true" turns it on.
			personalizeEmacros = "true".equals(Local.getInstance().get
				("personalize.template.lookup.emacros"));
		} catch (Exception e) {}
		
		//we'll flush the template manager's template cache every time 
		//templates are updated
		EventBroker.getInstance().addListener( new TemplateEventListener() );
	}

	private TemplateManager() {}

	public static synchronized void reloadTemplates() throws PortalException {
		templateCache = new HashMap();
	}

	public static synchronized void reloadTemplate(int templateKey) throws PortalException {
		Integer key = new Integer(templateKey);
		templateCache.remove(key);
	}

	/**
	 * Returns the cached template as it is, with no read-access check and no personalization,
	 * unlike the session overload.
	 */
	public static Template getTemplate(int templateKey) throws PortalException {
		return loadAndCacheTemplate(templateKey);
	}

	public static Template getTemplate(PortalSession session)
		throws PortalException
	{
	// get template object
		int templateKey = session.getTemplateKey();
		Template template = loadAndCacheTemplate(templateKey);

	// make sure template can be read
		ObjectRec rec = template == null ? null : template.getObjectRec();
		OneToMany groups =
			template == null ? null : template.getGroupAssignments();

		User u = session.getUser();

		// A template that failed to load yields a null record and null groups, which are passed to
		// canRead unchanged.
		if (!u.canRead(rec, groups))
		{
			int alternate = getAlternateTemplateKey(u);
			// When no readable template exists at all the request ends with a PortalException.
			if (alternate == -1) throw new PortalException();

			template = loadAndCacheTemplate(alternate);

			// Storing the alternate key means later calls for this session start from a template
			// the user can read.
			session.setTemplateKey(alternate);
		}

		return personalizeTemplate(template, session);
	}

	/**
	 * Get the main.acs content for a template, or a backup if it's not available (main.acs).
	 */
	public static String getMainTemplate(int templateKey)
	{
		String main = "";
		try
		{
			// The directory is GlobalData.contentDir + "templates/" + key, so key 3 reads
			// templates/3/main.acs under the content directory.
			File mainFile = new File( GlobalData.contentDir + "templates/" + templateKey, "main.acs" );
			main = MiscIO.loadFileAsString( mainFile );
		}
		catch( IOException ie )
		{
			// Fallback page used whenever main.acs can't be read; it still contains EMACRO tags,
			// which parseTemplate below resolves for this template key.
			StringBuffer main_acs = new StringBuffer();
			main_acs.append("<HTML>\n");
			main_acs.append("<HEAD>\n");
			main_acs.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n");
			main_acs.append("<TITLE>COMPUTER ASSOCIATES - ").append(GlobalData.PRODUCT_NAME).append("</TITLE>\n");
			main_acs.append("<LINK REL=stylesheet TYPE=text/css HREF=\"").append(
				"<EMACRO TEMPLATE-DIR/>").append(
				"styles.css\" TITLE=TEMP_STYLES>\n");
			main_acs.append("<SCRIPT LANGUAGE=JavaScript>\n");
			main_acs.append("<!--\n");
			main_acs.append("if( document.all )\n");
			main_acs.append("{\n");
			main_acs.append("    document.write( \"<LINK REL=stylesheet TYPE=text/css HREF=\\\"").append(
				"<EMACRO TEMPLATE-DIR/>").append(
				"ie_styles.css\\\" TITLE=IE_STYLES>\" );\n");
			main_acs.append("}\n");
			main_acs.append("//-->\n");
			main_acs.append("</SCRIPT>\n");
			main_acs.append("</HEAD>\n");
			main_acs.append("<BODY BGCOLOR=#FFFFFF TEXT=BLACK MARGINHEIGHT=0 MARGINWIDTH=2 LEFTMARGIN=2 TOPMARGIN=0 RIGHTMARGIN=2 BOTTOMMARGIN=2>\n");
			main_acs.append("<!-- BEGIN CONTENT -->\n");
			main_acs.append("</BODY>\n");
			main_acs.append("</HTML>\n");
			main = main_acs.toString();
		}

		if (main != null)
			main = Emacro.parseTemplate( main, templateKey );

		return main;
	}

	public static Template[] getAllDefaultTemplates() throws PortalException {
		return getCachedTemplates(true);
	}

	public static Template[] getAllTemplates() throws PortalException {
		return getCachedTemplates(false);
	}

	private static Template[] getCachedTemplates(boolean state) throws PortalException {
	// get an array of template keys
		int[] templateKeys = TemplateDbAdapter.getTemplateKeys(state);

	// now load each item from the cache (or db if not in cache)
		Vector v = new Vector( 10 );
		// Each key goes through the cache, so listing templates also fills it.
		for (int i = 0; i < templateKeys.length; i++)
			v.add( loadAndCacheTemplate( templateKeys[i] ) );

		Template[] templates = new Template[v.size()];
		v.toArray(templates);

		// If the templates cannot be sorted, the array keeps the order in which the keys came
		// back.
		try {
			Arrays.sort( templates );
		} catch (Exception IGNORE) {}

		return templates;
	}

	private static int getAlternateTemplateKey(User user)
		throws PortalException
	{
		boolean found = false;
		Template[] templates = null;

		try
		{
			// Reads the templates straight from the database, bypassing the cache; any failure
			// means no alternate is offered.
			templates = TemplateDbAdapter.getTemplates(false);
		}
		catch (Exception e)
		{
			return -1;
		}

		for (int i = 0; i < templates.length; i++)
		{
			Template template = templates[i];

			int templateKey = template.getTemplateKey();
			ObjectRec rec = template.getObjectRec();
			OneToMany groups =
				template.getGroupAssignments();

			// The first readable template in the returned order wins.
			if (user.canRead(rec, groups)) return templateKey;
		}

		return -1;
	}

	private static Template personalizeTemplate(Template original, PortalSession session)
	{
		if (personalizeEmacros)
		{
			try
			{
				// Lookups are personalized on a clone, and the clone is what gets returned.
				Template copy = (Template) original.clone();

				Map lookups = copy.getLookups();
				Map originalLookups = copy.getOriginalLookups();

				// Each of the NUM_LOOKUPS slots is rebuilt from the unparsed original lookup, so
				// every session starts from the raw text rather than from an earlier session's
				// result.
				for(int lookupIndex = 0; lookupIndex < Template.NUM_LOOKUPS; lookupIndex++ )
				{
					Integer idx = new Integer(lookupIndex);
					String lookup = (String) originalLookups.get(idx);

					lookup = Emacro.parse(lookup, session);

					lookups.put(idx, lookup);
				}

				return copy;
			}
			catch (Exception e)
			{
				// fall back to the original template
			}
		}

		// Reached when personalization is off or any step of it threw, in which case the cached
		// template itself is returned.
		return original;
	}


	private static Template loadAndCacheTemplate(int templateKey)
		throws PortalException
	{
		Integer key = new Integer(templateKey);
		Template template;
		synchronized (TemplateManager.class) {
			template = (Template) templateCache.get(key);
		}
		// The database load runs outside the lock, so two threads missing on the same key can both
		// load it; the later put replaces the earlier entry.
		if (template == null)
		{
			template = TemplateDbAdapter.getTemplate(templateKey);

			synchronized (TemplateManager.class) {
				templateCache.put(key, template);
			}
		}

		return template;
	}

	private static class TemplateEventListener
		implements PortalEventListener
	{
		public TemplateEventListener() {}

		public void notify(PortalEvent event)
		{
			// only template update events are of interest
			if (event.getType() != PortalEvent.TYPE_TEMPLATE_UPDATE) return;

			try
			{
				// The event info is expected to be an Integer; anything else throws here and is
				// only logged.
				Integer t = (Integer) event.getInfo();
				int key = t.intValue();
				// An info value of -1 flushes the whole cache; any other key drops just that
				// template, which is reloaded on its next request.
				if (key == -1)
					TemplateManager.reloadTemplates();
				else
					TemplateManager.reloadTemplate(key);
			}
			catch (Exception e)
			{
				Log.log(e);
			}
		}
	}

// code to work with 508 compliant templates
	public static boolean is508Template(int templateKey)
	{
		// Builds install.directory + "content/templates/" + key + "/508.txt"; the template counts
		// as 508 only if that marker file exists, and any error while checking gives false.
		String path =
			new StringBuffer()
			.append(Local.getInstance().get("install.directory"))
			.append("content/templates/")
			.append(templateKey)
			.append("/508.txt")
			.toString();

		try
		{
			File markerFile = new File(path);
			if (markerFile.exists()) return true;
		}
		catch (Exception e) {}

		return false;
	}
}
