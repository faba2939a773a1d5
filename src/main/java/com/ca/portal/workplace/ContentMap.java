package com.ca.portal.workplace;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.Translator;

import java.util.HashMap;
import java.util.Map;

//---------------------------------------------------------------------------

/**
 *  Association between a WorkplaceElement and Content
 *  @see Content
 */
public class ContentMap {

	private Map map;
//---------------------------------------------------------------------------

	/**
	 * Constructs a new ContentMap.
	 */
	private ContentMap(){

		map = new HashMap();
	}

//---------------------------------------------------------------------------

	private void putContent(WorkplaceElement element, Content content){

		// Keyed by document ID, so two elements with the same ID share one entry and the later
		// Content replaces the earlier one.
		Long key = new Long(element.getDocumentID());
		map.put(key, content);
	}

//---------------------------------------------------------------------------

	/**
	 * Gets the content for the specified WorkplaceElement.
	 * Blocks until the content has been determined
	 */
	public String getContent(WorkplaceElement element){

		// Same placeholder as the initial buffer of Content, returned for elements that are not in
		// the map.
		String result = "<h1>No content.</h1>";
		Long key = new Long(element.getDocumentID());
		Content content = (Content)map.get(key);
		if(content != null){
			// Blocks until that Content's run has finished, since both methods synchronize on the
			// Content.
			result = content.getContent();
		}
		return result;
	}

//---------------------------------------------------------------------------

	/**
	 * Return a new ContentMap for the specified Workplace.
	 * Queues threads to retrieve the documents of all elements that are not minimized.
	 * The results should be retrieved
     * later using contentMap.getContent(element) for each element.
	 * @param user The User associated with this Workplace.
	 * @param translator The Translator to be used for the content.
	 * @param serverURL The server to be used for the content.
	 * @param session The PortalSession associated with this user.
	 * @param workplace The Workplace.
	 * @param userAgent The user agent of the client.
     * @return A new ContentMap
	 */
	public static ContentMap getContent(User          user, 
							            Translator    translator, 
							            String        serverURL, 
							            PortalSession session,
									    Workplace     workplace,
                                        String        userAgent){

		ContentMap result = new ContentMap();
		WorkplaceElementColumn[] columns = workplace.getColumns();
		for(int i=0; i<columns.length; i++){
			WorkplaceElementColumn column = columns[i];
            WorkplaceElement[] elements = column.getComponents();
            for(int j=0; j<elements.length; j++){
               WorkplaceElement element = elements[j]; 
               // An element is active unless it can be minimized and is minimized; inactive
               // elements still get a Content, but it is never run, so they show the placeholder.
               boolean active = !element.isMinimizable() || !element.isMinimized();
			   Content content = new Content(element.getDocumentID(), 
											 user, 
											 translator, 
											 serverURL, 
				 					         session,
                                             userAgent);
               if(active){
				  // Returns once the task has started, so the documents of several elements are
				  // fetched concurrently while this loop goes on.
				  content.retrieveContentThreaded();
               }  
               result.putContent(element, content);
            }
		}
		return result;
	}
}
