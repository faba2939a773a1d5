package com.ca.portal.base.categorization;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Categorization;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * CategorizationListener. handles categorization events by queueing
 * categorization tasks
 *  
 */
public class CategorizationListener  implements PortalEventListener {
	
    /** Delimiter used for categories
     */
	public static String CATEGORY_DELIMITER = Categorization.getInstance().get("nested.category.delimiter");
     
    /**
     * Stays -1 only until the constructor runs; afterwards it holds either the configured
     * categorizer user key or the fallback 2.
     */
    private long userKey = -1;
    
    static {
        // A missing or blank delimiter property would leave StringTokenizer without a usable
        // separator, so "/" is substituted, matching the delimiter the engine's contract
        // describes.
        if ( CATEGORY_DELIMITER == null || 
        		CATEGORY_DELIMITER.trim().length() == 0 ) {
            CATEGORY_DELIMITER = "/";
        }
    }
	
	public CategorizationListener() {
        try {
            // A missing or non-numeric property makes parseLong throw; the catch then falls back
            // to user key 2 and logs the error.
            userKey = Long.parseLong(Categorization.getInstance().get("categorizer.userkey"));
        } catch (Exception e) {
            userKey = 2L;
            Log.log(e);
        }
	}
    
    /**
     * Call @see invokeTask() method for each document found to be categorize.
     */
    public void invokeTask( String[] objKeys ) {
        int i ;
        // A null array throws NullPointerException here; each element is handled on its own by the
        // single-key overload.
        for ( i = 0 ; i < objKeys.length ; i++ ) {
            invokeTask( objKeys[i] );
        }
    }
    
	/**
	 * Call a Categorization Task through Thread Manager, 
	 * @see CategorizationListener.CategorizationTask
	 * @param objKey The key of the object to categorize
	 */
	public void invokeTask( String objKey ) {
				
		// Stays null when the key is null, is not a number, or the lookup fails, and then nothing
		// is queued.
		Document catDocument = null;

		try {
			try {
				if ( objKey!= null ) {
					long dockey = Long.parseLong(objKey);
			  		catDocument = DocumentDbAdapter.getDocument(dockey);
				}
			} catch (NumberFormatException e) {
			} catch (Exception e ) {
				Log.log(e);
			}
			if ( catDocument != null ) {
				// Only plain documents are categorized; folders, shortcuts, discussions and
				// channels are skipped.
				if ( !catDocument.isFolder() && 
					!catDocument.isShortcut() &&
					!catDocument.isDiscussion() &&
					!catDocument.isChannel() ) {					

					Runnable task = new CategorizationTask(catDocument, userKey);
					// A delay of 0 queues the task to run as soon as the manager allows, keeping
					// categorization off the event thread.
					DelayedRunnableTaskManager.run(task, 0);
				}				
			} // end document !=null
		} catch (Exception e) {
			Log.log(e);
		}
	}
	
	
    /** Listener for categorization events, we use this listener to 
     * asynchronously process categorization in seperate thread
     * (non-Javadoc)
     * @see com.ca.portal.base.event.PortalEventListener#notify(com.ca.portal.base.event.PortalEvent)
     */    
    public void notify( PortalEvent pe ) {        
    	
        // Event type 11 carries one key as a String, 12 carries nothing, and 14 carries a String
        // array; any other type is ignored.
        switch ( pe.getType() ) {
            case PortalEvent.TYPE_CATEGORIZE_DOC :
            	String objKey = (String)pe.getInfo();
                invokeTask( objKey );            
                break;

            case PortalEvent.TYPE_CATEGORIZE_ALL :
            	/** move the call to categorize all to a thread so that 
            	 * if required, it can run compute intensive job
            	 */
            	categorizeAll();
            	break;
            	
			case PortalEvent.TYPE_CATEGORIZE_MULTIPLE_DOCS : {
				String[] catDocs = (String[])pe.getInfo();
				//Call the method which internally does categorization if required
				invokeTask(catDocs);
				break;
			}
        }
    }

	/** Fire a job that gets all docs needing categorization
	 * and queues them in the thread pool
	 */
	public static void categorizeAll() {
		RunnableTaskManager.run(new CategorizeDocsTask());
    }

    /** Task to handle categorization processing.
     */
    private static class CategorizationTask implements Runnable {
    	private Document catDocument = null;
    	private long userKey = -1;
		/**
		 * The lock is static, so all tasks share it, and two tasks cannot both see a category as
		 * missing and create it twice.
		 */
		private static Object lock=new Object();

    	public CategorizationTask(Document catDocument, long userKey) {
    		this.catDocument = catDocument;
    		this.userKey = userKey;
    	}
    	
    	
		public void run() {
			try {																													
				CategorizationEngine ce = GlobalData.getCategorizationEngine();
				String[] categories;
				// A null result means the engine found no categories, and the document is left
				// unfiled.
				InputStream docStream = catDocument.getInputStream();
				try {
					categories = ce.categorize(docStream, catDocument.getUID());
				} finally {
					if (docStream != null) {
						try {
							docStream.close();
						} catch (IOException e) {
							Log.log(e);
						}
					}
				}
				
				if (categories != null) {
                            StringTokenizer tokenizer = null;
                            // create or find channels that are nested and then create shortcut into the leaf
                            for (int i = 0; i < categories.length; i++) {
                                tokenizer = new StringTokenizer(categories[i], CATEGORY_DELIMITER);
                                // leading delimitter is label for the set top for auto generated categories
                                long parentKey = ObjectRec.ROOT_CHANNEL_KEY;
                                long categoryKey = -1;

                                // Empty tokens are dropped, so "/a//b" walks the same path as
                                // "a/b". A category made only of delimiters leaves categoryKey at
                                // -1.
                                while (tokenizer.hasMoreTokens()) {
                                    String category = tokenizer.nextToken();
                                    // check that the finalCategory is not already present in DB
                                    // if it is not present in DB create it 
                                    synchronized (lock) {
                                        // The lookup, the create and the step to the parent all
                                        // happen under the lock, so a channel is only created
                                        // after the check inside the same critical section.
                                        categoryKey = DocumentDbAdapter.getChannelKey(parentKey, category);
                                        if (categoryKey == -1) {
                                            categoryKey = createChannel(parentKey, category, userKey);
                                        }
                                        parentKey = categoryKey;            
                                    }
                                }
                                // last category is the one we need a short cut to.                       
                                
                                Document shortCutDoc = null;
                                long ownerKey = -1;
                                try {                                	
                                	// The document is fetched again so that the shortcut is built
                                	// from a separate copy rather than the document being
                                	// categorized.
                                	shortCutDoc = DocumentDbAdapter.getDocument(catDocument.getObjectKey());
                                    ownerKey = catDocument.getOwnerKey();                                    
                                } catch (Exception e) {
                                    shortCutDoc = null;
                                    // If the copy cannot be loaded, this returns from run(), and
                                    // the remaining categories are not processed either.
                                    return;
                                }
                                // A shortcut to this document under the leaf channel is only
                                // created when none exists, so running this again does not
                                // duplicate it.
                                if ((DocumentDbAdapter.getShortcutKey(categoryKey, catDocument.getObjectKey())) == -1) {                                                                                                            
                                    try {
                                        String uniqueName = MiscUtils.getFirstAvailableObjectname(catDocument.getObjectName(),-1,categoryKey);
                                        shortCutDoc.setObjectName(uniqueName);
                                        shortCutDoc.getDocumentRec().setShortcut(catDocument.getObjectKey());
                                        shortCutDoc.getDocumentRec().setLocation(categoryKey);
                                        // The key is reset to -1 so that saving inserts a new
                                        // object instead of overwriting the original document.
                                        shortCutDoc.setObjectKey(-1);
                                        shortCutDoc.getRelationshipRec().setParentKey(categoryKey);
                                        shortCutDoc.getObjectRec().setOwnerKey(ownerKey);
                                        shortCutDoc.getObjectRec().setMessageCount(0);
                                        
                                        DocumentDbAdapter.saveDocument(shortCutDoc,ownerKey);
                                    } catch (Exception e) {
                                        Log.log(e);
                                    }
                                } 
                            }					
				} 
			} catch (Exception e) {
				Log.log(e);
			} 
		}
        
        /**
         * Create a category. Used only by categorization for creating channels
         * @param parentKey
         * @param channelName
         * @param creatorKey
         * @throws PortalException
         */
        private long createChannel(long parentKey, String channelName, long creatorKey ) throws PortalException {
            // A channel is stored as a document with object type 2 and mime type "portal/channel",
            // parented by relationship type 1.
            Document channel = DocumentDbAdapter.getNewDefaultedDocument();
            channel.setObjectName(channelName);
            ObjectRec channelObjectRec = channel.getObjectRec();
            channelObjectRec.setObjectTypeKey(ObjectRec.TYPE_FOLDER);
            channelObjectRec.setCreator(creatorKey);
            // Timestamps are stored in whole seconds, not milliseconds.
            channelObjectRec.setLastModifiedDateTime(System.currentTimeMillis()/1000);
            channelObjectRec.setLastModifiedBy(creatorKey);
            channelObjectRec.setOwnerKey(creatorKey);
            DocumentRec channelDocRec = channel.getDocumentRec();
            channelDocRec.setMimeType("portal/channel");
            channelDocRec.setLocation(parentKey);
            
            RelationshipRec channelRelationshipRec = channel.getRelationshipRec();
            channelRelationshipRec.setParentKey(parentKey);
            channelRelationshipRec.setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
            channelRelationshipRec.setSortOrder(0);
            
            DocumentDbAdapter.saveDocument(channel, creatorKey);
            
            // The key is read after saveDocument, which is expected to assign it.
            return channel.getObjectKey();
        }
        
        public String toString() {
        	return new StringBuffer().
        	append("CategorizationTask:[catObject=").
        	append(catDocument).toString();
        }   
    }
    
    /** Task that inserts the objects needing categorization
     */
    private static class CategorizeDocsTask implements Runnable {
    	public CategorizeDocsTask() {    		
    	}
        public void run() {
        	// This only inserts the objects that need categorization; any queueing after that
        	// happens outside this task.
        	PortalDatabase.getInstance().insertCategorizationObjects();
        }
    }
}
