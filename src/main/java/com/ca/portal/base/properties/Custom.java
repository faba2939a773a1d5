package com.ca.portal.base.properties;

import com.ca.portal.base.custom.PortalListener;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;

import java.io.File;

/**
 * This class accesses the custom properties from the custom.properties file.
 */
public class Custom extends PropFile
{
	/**
	 * Created during class initialization, before the static initializers below run. The
	 * constructor must therefore not set isEnabled, checkedEnabled, customGroup or checkedGroup,
	 * because those initializers would then reset them.
	 */
	private static Custom instance = new Custom();

	// set by the constructor, so it must not have an initializer of its own
	private static PortalListener listener;

	private static boolean isEnabled     = false;
	private static boolean checkedEnabled = false;

	private static long    customGroup  = -1;
	private static boolean checkedGroup = false;

	/** Property keys in custom.properties */
	public static final String CUSTOM_CONFIGURE_HIDDEN   = "custom.configure.hidden";
	public static final String CUSTOM_ENABLED            = "custom.enabled";
	public static final String CUSTOM_HEADERS_HIDDEN     = "custom.headers.hidden";
	/** Directory that is created on load if missing */
	public static final String CUSTOM_OUTPUT_DIRECTORY   = "custom.output.directory";
	/** Class name of the PortalListener to instantiate */
	public static final String CUSTOM_PORTAL_LISTENER    = "custom.portal.listener";
	public static final String CUSTOM_TEMPLATE_DIRECTORY = "custom.template.directory";
	public static final String CUSTOM_WORKGROUP          = "custom.designer.workgroup.name";
	public static final String CUSTOM_COMPONENT_PADDING  = "custom.component.padding";
	public static final String CUSTOM_NEWSPAGE_IMAGE_PATH= "custom.newspage.image.path";

	/** File names used for the news page */
	public static final String NEWS_TEMPLATE_FILENAME    = "news_template.html";
	public static final String COMP_TEMPLATE_FILENAME    = "comp_template.html";
	public static final String NEWS_OUTPUT_FILENAME      = "newspage_";

	private Custom()
	{
		super(System.getProperty("portal.prop.dir") + "custom.properties");

        // Creates the output directory if missing. A failed mkdirs is not reported.
        String dir = get (CUSTOM_OUTPUT_DIRECTORY);
		if (dir != null && dir.length() > 0)
		{
			try
			{
				File file = new File (dir);
				if (!file.exists())
					file.mkdirs();
			}
			catch (Exception e)
			{
				Log.log (e);
			}
		}

		String classname = get (CUSTOM_PORTAL_LISTENER);
		if (classname != null && classname.length() > 0)
		{
			try
			{
				// A class that is not a PortalListener, or one that cannot be loaded or
				// instantiated, is logged, and listener keeps its previous value.
				listener = (PortalListener) Class.forName (classname).newInstance();
			}
			catch (ClassCastException doh)
			{
				Log.log (doh);
			}
			catch (Exception screwIt)
			{
				Log.log (screwIt);
			}
		}
	}
	/**
	 * Get the custom workgroup enabled field from the custom.properties file.
	 * @return boolean If the custom workgroup is enabled or not
	 */
	public boolean isCustomEnabled()
	{
		// The result is cached in a static field until reload clears the flag.
		if (!checkedEnabled)
		{
			checkedEnabled = true;
			isEnabled = "true".equals (getInstance().get (CUSTOM_ENABLED));
		}
		return isEnabled;
	}


	/**
	 * Get the portal listener from the custom.properties file
	 * @return      The PortalListener value
	 */
	public PortalListener getPortalListener()
	{
		return listener;
	}

	/**
	 * Get the custom workgroup field from the custom.properties file
	 * @return long customGroup The custom workgroup
	 */
	public long getCustomWorkgroup()
	{
		// Looked up once. The value stays -1 if custom mode is disabled, the name is unset, or the
		// lookup throws.
		if (!checkedGroup)
		{
			checkedGroup = true;
			String group = getInstance().get (CUSTOM_WORKGROUP);
			if (isCustomEnabled() && group != null)
			{
				try
				{
					customGroup = GroupDbAdapter.getGroupKey (group);
				}
				catch (Exception e)
				{
					Log.log (e);
				}
			}
		}
		return customGroup;
	}

	/**
	 * Reload the custom properties
	 */
	public static void reload()
	{
		// Constructing the instance re-reads the file, re-creates the output directory and
		// re-instantiates the listener. The cached flags are then cleared so both getters
		// recompute.
		instance = new Custom();
		checkedEnabled = false;
		checkedGroup = false;
		customGroup = -1;
	}
	/**
	 * Get the instance of the Custom properties
	 * @return Custom The custom property
	 */
	public static Custom getInstance()             {return instance;}
}
