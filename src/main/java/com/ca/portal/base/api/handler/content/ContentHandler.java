package com.ca.portal.base.api.handler.content;

import java.util.Locale;

/**
 * Interface to allow content or mime types to be represented in unique ways 
 * 
 */
public interface ContentHandler {
	
	public boolean handleContent(ContentHandlerContext cntxt) throws UnknownContentException;
	
	public ContentHandleType[] getHandleTypes();
	
	public String getDisplayView(ContentHandleType type, Locale locale);
	
	public String getDisplayExtension(ContentHandleType type);
}
