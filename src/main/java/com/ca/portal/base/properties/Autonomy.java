package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
* Utility class for managing property fields used in accessing and indexing with the Autonomy
* package.
* 
*/
public class Autonomy extends PropFile {  

    // The ip address of the autonomy server
    public static final String VALID_IP_ADDRESS         = "valid.ip.address"; 

    // Autonomy server
    public static final String AUTONOMY_SERVER          = "autonomy.server"; 
    // The auto indexer directory
    public static final String AUTOINDEXER_DIR          = "autoindexer.dir"; 

    /**
     * The key of the config file name for the search engine.
     */
    public static final String DRE_CFG                  = "dre.cfg"; 
    public static final String FILEINDEXER_CFG          = "fileindexer.cfg"; 
    // The http protocol 
    public static final String HTTP_PROTOCOL            = "http.protocol"; 

    // The wait time between auto indexing
    public static final String WAIT_TIME                = "wait.time"; 

    // Configuration file 
    public static final String HTTPFETCH_CFG            = "httpfetch.cfg"; 

    /**
     * The port keys below each name a separate service endpoint.
     */
    public static final String INDEX_SERVER_PORT        = "index.port"; 

    public static final String QUERY_SERVER_PORT        = "query.port"; 
    public static final String ACTION_SERVER_PORT       = "action.port"; 
    public static final String IDX_THREAD_PORT          = "idx.thread.port"; 
    public static final String DRE_SERVICE_PORT         = "dre.service.port"; 

    public static final String AUTOINDEXER_SERVICE_PORT = "autoindexer.service.port"; 

    // Default search type tag name
    public static final String DEFAULT_SEARCH_TYPE      = "default.search.type"; 

    // The file extension
    public static final String FILE_EXT                 = "file.ext"; 

    // Temp directory
    public static final String TEMP_DIR                 = "temp.directory"; 

    // Wait time to notify Job Schedule for Saved Search
    public static final String NOTIFY_WAIT_TIME         = "notify.wait.time"; 

    // Text file extension
    public static final String TXT_EXT                  = "txt.ext"; 

    // Summary type
    public static final String SUMMARY_TYPE             = "summary.type"; 

    // IdxThread encoding 
    public static final String IDX_THREAD_ENCODING      = "idx.thread.encoding"; 
    /**
     * The value is read as a flag for escaping metadata.
     */
    public static final String UNICODE_ESCAPE_METADATA  = "unicode.escape.metadata"; 
    public static final String DO_NOT_INDEX_MIMETYPES   = "do.not.index.mimetypes"; 

    // The start tag that will mark a highlighted string in the search results.
    public static final String HIGHLIGHTED_TEXT_STARTING_TAG = "highlighted.text.starting.tag";

    // This is the time delay before starting the IndexScheduledObjects thread
    // upon server startup.
    public static final String STARTUP_WAIT_TIME        = "startup.wait.time";

    /**
     * The collection number and name are read as a pair.
     */
    public static final String COLLECTION_NUM  = "autonomy.collection.number";
    public static final String COLLECTION_NAME = "autonomy.collection.name";
    
    /**
    * This field is used for determining how long to persist temp files(seconds).
    */
    public static final String TEMP_FILE_DELETE_INTERVAL = "temp.file.delete.interval";

    /**
    * Search type and summary type values.
    */
    public static final String TEXT_QUERY    = "text";   // normal text query
    /**
     * Fuzzy is the alternative to the default text query type.
     */
    public static final String FUZZY_QUERY   = "fuzzy";  // fuzzy query
    public static final String CONCEPT_SUMMARY = "concept";
    public static final String QUICK_SUMMARY = "quick";

    // The sole instance of this class.
    private static Autonomy instance = new Autonomy();    
	
    /**
     * Default constructor. 
     */
    private Autonomy() {
    // The directory property is joined to the file name with no separator, so it must end with
    // one. If the property is unset, the path starts with "null".
    super( System.getProperty( "portal.prop.dir" ) + "autonomy.properties" );
 }

    /**
     * getInstance method.
     * @return The instance of this class
     */
    public static Autonomy getInstance() {
        return instance;
    }
}
