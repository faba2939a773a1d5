/*
 * Gives a content handler what it needs for one request: document and user contexts, the HTTP
 * request and response, and a handle type name that can be reset.
 */
package com.ca.portal.base.api.handler.content;

import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.UserContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for request representation
 * 
 */
public interface ContentHandlerContext {
	
	public DocumentContext getDocumentCtx();
	
	public UserContext getUserCtx();
	
	public String getHandleTypeName();
	
	public void setHandleTypeName(String handleType);
	
	public HttpServletRequest getHttpRequest();
	
	public HttpServletResponse getHttpResponse();
}
