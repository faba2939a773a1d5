package com.ca.portal.base.categorization;

import com.ca.portal.base.api.PortalException;

import java.io.InputStream;

/** Interface for categorization engine
 * 
 */
public interface CategorizationEngine {

	/** Returns an array of categories that the content
	 * in the input stream belongs to. 
	 * @param is The stream to categorize
	 * @param docId The document id, used for report logging 
	 * @return Array of categories (hierarchical using '/' as delimiter),
	 * or null,  
	 * @throws PortalException
	 */
	public String[] categorize(InputStream is, String docId) throws PortalException;
}
