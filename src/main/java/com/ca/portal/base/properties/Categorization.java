package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
 * Utility class for managing property fields used for document categorization.
 * 
 */
public class Categorization extends PropFile {
   
    // The flag to  enable and disable categorization
    public static final String CATEGORIZATION_ENABLED    = "categorization.enabled";

    // The name of the single-instance categorizer implemenation to use.
    public static final String DEFAULT_CATEGORIZER_IMPL  = "default.categorizer.impl";

    // The host property of the categorization system
    public static final String CATEGORIZER_HOST          = "categorizer.host";
    
    // The user key property of the categorization system
    public static final String CATEGORIZER_USERKEY       = "categorizer.userkey";

    // The category delimiter property for the categorization system
    // To denote nested categories.
    public static final String NESTED_CATEGORY_DELIMITER = "nested.category.delimiter";

    // Port property
    public static final String CATEGORIZER_INDEX_PORT    = "categorizer.index.port";
    /**
     * The query port is separate from the index port above, so they may differ.
     */
    public static final String CATEGORIZER_QUERY_PORT    = "categorizer.query.port";

    // Database property
    public static final String CATEGORIZER_DATABASE      = "categorizer.database";

    // The property representing the categorizer polling time.
    public static final String CATEGORIZER_POLLING_TIME  = "categorizer.polling.time";

    // How many categories to return.
    public static final String NUMBER_OF_CATEGORIES      = "number.of.categories";

    // The field to set category name on
    public static final String CATEGORY_NAME_FIELD       = "category.field.value";

    // The field to set category weight on
    public static final String CATEGORY_WEIGHT_FIELD     = "category.weight.field";

    // To communicate with the authoritative categorizer service.
    public static final String CATEGORIZER_PORT          = "categorizer.port";

    // Where the temp files are to be stored.
    public static final String CATEGORIZER_TEMP_DIR      = "categorizer.temp.dir";

    // The maximum amount of documents to be sent to the authoritative categorizer for processing.
    public static final String CATEGORIZER_MAX_BUFFER_SIZE = "categorizer.max.buffer.size";

    // The maximum amount of time allowed for the authoritative categorizer to make good on the request.
    public static final String CATEGORIZER_MAX_BLOCKING_TIME = "categorizer.max.blocking.time";
    
    
    
    // The sole instance of this class.
    private static Categorization instance = new Categorization();    
	
    /**
     * Default constructor. 
     */
    private Categorization() {
    // The directory property must end with a separator, because the file name is appended
    // directly. An unset property gives a path starting with "null".
    super( System.getProperty( "portal.prop.dir" ) + "categorization.properties" );
 }

    /**
     * getInstance method.
     * @return The instance of this class
     */
    public static Categorization getInstance() {
        return instance;
    }
}
