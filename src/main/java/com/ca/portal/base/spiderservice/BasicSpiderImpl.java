/*
 * Builds spider runs from spider.properties, which this class loads as a PropFile. The constructor
 * fills static settings shared by all runs: temp directory, user agent, text extensions, licensed
 * locale, the chosen search engine and the HTTP headers. It then prepares the engine: for Autonomy
 * it starts an indexer thread and registers the cleanup task once. For Verity it installs an
 * adapter as the content and start/stop observer. doSpider builds a new BasicSpider from these
 * statics and this instance's observer arrays, then runs it to the parsed depth.
 */
package com.ca.portal.base.spiderservice;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Verity;
import com.ca.portal.base.search.SpiderService;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/** This is a basic spider.
 * 
 * Based on properties found in the spider.properties file,
 * and the defined search engine, it provides all the basic
 * spider needs, so that only SpiderObserver objects need to be
 * defined to provide specific behaviors.
 */
public class BasicSpiderImpl extends PropFile implements SpiderService{
	//
	// statics
	//

	//
	// Types of search engines we support
	//
	public static final String AUTONOMY = "autonomy";
	/**
	 * Engine names are lowercase because they are compared with the lowercased search.engine
	 * value.
	 */
	public static final String VERITY = "verity";

	//
	// properties associated with this spider.
	//
	public static final String BASIC_SPIDER_TEMP_DIR = "basic.spider.temp.dir";
	/**
	 * Must parse as an int; a missing or non-numeric value makes the constructor throw
	 * SpiderServiceException.
	 */
	public static final String BASIC_SPIDER_AUTONOMY_PORT = "basic.spider.autonomy.port";
	public static final String BASIC_SPIDER_TEXT_EXTENSIONS = 
		"basic.spider.text.extensions";
    /**
     * Read by the cleanup task as a number of days.
     */
    public static final String BASIC_SPIDER_EXPIRE_INTERVAL =
        "spider.unused.link.expire.interval";
    /**
     * Read by the cleanup task as a number of hours.
     */
    public static final String BASIC_SPIDER_SCHEDULE_INTERVAL =
        "spider.unused.link.check.interval";
	public static final String BASIC_SPIDER_MAX_TIME =
		"basic.spider.max.time";	
    public static final String BASIC_SPIDER_USER_AGENT =
		"basic.spider.user.agent";


	//
	// public
	//
	public static String USER_AGENT_STRING = "CAPortalSpider";

	//
	// private statics
	//
	private static boolean useRobotsExclusionDirectives = true;
	/**
	 * These statics are overwritten by every constructor call, so the most recently built instance
	 * decides the settings for all later runs.
	 */
	private static Locale locale = null;
	private static String tempDir = "";
	private static String textExtensionsString = "";
    private static String searchImpl = "";
	
	// Some extensions that are likely to be bad to parse
	private static String[] ignoreFileExtensions = null;	
	private static String[] textExtensions = null;
    private static Thread indexer = null;

	//
    // Headers to send on each request
    //
    private static Map httpHeaders = null;
    
	
	//
	// observers handed to each spider run
	//
	public SpiderObserver[] contentObservers = new SpiderObserver[0];
	/**
	 * The arrays start empty, so a run with neither engine matched notifies no one; initVerity
	 * replaces only the content and start/stop arrays.
	 */
	public SpiderObserver[] startStopObservers = new SpiderObserver[0];
	public SpiderObserver[] errorObservers = new SpiderObserver[0];



	public BasicSpiderImpl() throws SpiderServiceException{
	    super(System.getProperty("portal.prop.dir")+"spider.properties");

		tempDir = super.get(BASIC_SPIDER_TEMP_DIR);
		// The default agent is replaced only by a non-blank value.
		if (get(BASIC_SPIDER_USER_AGENT) != null && get(BASIC_SPIDER_USER_AGENT).trim().length() != 0)
    		USER_AGENT_STRING = get(BASIC_SPIDER_USER_AGENT);
        
		
		File tempDirectory = new File(tempDir);
		// Creates only the last directory level; an existing directory is left as it is.
		tempDirectory.mkdir();
		textExtensionsString = super.get(BASIC_SPIDER_TEXT_EXTENSIONS);
			if ((textExtensionsString == null) || (textExtensionsString.trim().equals(""))){
				textExtensionsString = "txt,html,htm";
			}
			// Tokens are kept as written, so "txt, html" yields "txt" and " html" with its leading
			// space.
			StringTokenizer st = new StringTokenizer(textExtensionsString, ",");
			textExtensions = new String[st.countTokens()];
			for (int i=0; i<textExtensions.length;i++){
				textExtensions[i] = st.nextToken();
			}
			
		locale = EncodingManager.getLocale(
		    LicensedLanguageController.getLicensedServerLanguage());

    	// Lowercasing lets a configured "Autonomy" or "VERITY" match the constants.
    	searchImpl = Global.getInstance().get("search.engine").toLowerCase();

		httpHeaders = getHttpHeaders();
		
	    // The Autonomy or Verity engine is set up here, and the Autonomy cleanup task is registered
	    // only the first time, when readyToBeScheduled is still true.
	    if (searchImpl.equals(AUTONOMY)) {
	        // If this throws, the constructor ends before the cleanup task is registered.
	        initAutonomy();

            //Let's go ahead and schedule autonomy to remove spidered links
            BasicSpiderAutonomyCleanupTask bsact = BasicSpiderAutonomyCleanupTask.getInstance();
            // setStarted comes before registration, so every later constructor sees false and
            // skips adding the task again.
            if (bsact.readyToBeScheduled()) {
                bsact.setStarted(true);
                GlobalData.getScheduler().addScheduleEventListener(bsact);
            }
	    } else if (searchImpl.equals(VERITY)) {
	        initVerity();
	    }
	}

    private Map getHttpHeaders() {
        Map map = new HashMap();
        Properties props = HttpHeaders.getInstance().getProperties();
        try {
            // assumption made: header names will be numbered from 0 to number of headers
            for (int i = 0; i < props.size(); i++) {
                // Headers are read as header.0, header.1 and so on, and reading stops at the first
                // missing index.
                String header = (String)props.get(new StringBuffer().append("header.").append(i).toString());
                if (header == null) 
                    return map;
                
                int colon = header.indexOf(":");
                // For "Accept: text/html" the name is "Accept" and the value is " text/html",
                // space kept. Without a colon, substring throws; that is logged and the headers
                // read so far are returned.
                String name = header.substring(0, colon);
                String value = header.substring(colon + 1, header.length());
                map.put(name, value);
            }
        } catch (Exception e) {
            Log.log(e);
        }
        return map;
    }

	public void doSpider(String initialURL, String depth) {

		// ignoreFileExtensions is not assigned in this class, so it is passed as null.
		BasicSpider spiderImpl =  new BasicSpider(locale, httpHeaders, ignoreFileExtensions, 
			useRobotsExclusionDirectives, tempDir, textExtensions);

		//
		// add the various observers that we know about
		//
		for (int i=0;i<contentObservers.length;++i)
			spiderImpl.addContentObserver(contentObservers[i]);

		for (int i=0;i<startStopObservers.length;++i)
			spiderImpl.addStartStopObserver(startStopObservers[i]);

		for (int i=0;i<errorObservers.length;++i)
			spiderImpl.addErrorObserver(errorObservers[i]);

		int maxDepth = 0;

		//
		// convert depth
		//
		try {
			// A non-numeric depth leaves maxDepth at 0.
			maxDepth = Integer.parseInt(depth);
		} catch (NumberFormatException nfe) {}
			
		spiderImpl.doSpider(initialURL, maxDepth );
	}

	private void initVerity(){
		String searchEngineBinDir = Verity.getInstance().get("bin.folder");
		String contentServerCollection = GlobalData.contentDir + "share/search/portal_spider/";
		// The collection path is written with slashes and then converted to the platform
		// separator.
		contentServerCollection = StringUtil.replaceAll(contentServerCollection, "/", File.separator);
		String localeString = LicensedLanguageController.getLicensedServerLanguage();
		String localeOption = Verity.getInstance().get(localeString+".option");
		String permissions = Verity.getInstance().get("basicspider.permissions");
		String searchEngineLocaleOption = "";
		if (localeOption == null || localeOption.length() < 1){
			// Used when the licensed language has no locale option configured.
			searchEngineLocaleOption = "-locale englishx";
		}else searchEngineLocaleOption = "-locale " + localeOption;	
		BasicSpiderVerityAdapter v = new BasicSpiderVerityAdapter(tempDir, searchEngineBinDir, contentServerCollection, searchEngineLocaleOption, permissions);
		// One adapter gets both kinds of event: it queues content events and bulk loads them on
		// the stop event.
		contentObservers = new SpiderObserver[] {v};
		startStopObservers = new SpiderObserver[] {v};
	}
	
	private void initAutonomy() throws SpiderServiceException{
		try {
			String autonomyPort = super.get(BASIC_SPIDER_AUTONOMY_PORT);
			BasicSpiderAutonomyAdapter.setPort(Integer.parseInt(autonomyPort));
			// Each construction with Autonomy creates and starts a new adapter thread and
			// reassigns the static field.
			indexer =  new BasicSpiderAutonomyAdapter();
			indexer.start();
		}
		catch (NumberFormatException ne) {
			Log.log(ne);
			throw new SpiderServiceException(ne.getMessage());
		}
	}
}
