package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A PortalModule is a process that is invoked within the context of a page view 
 * of the Portal.  Modules may be generic in nature, or customer-defined.
 * 
 */
public interface PortalModule {
	/**
	   Processes the functionality required of this module.
	   
	   @param request the request being processed
	   @param response the response being returned
	 * @param context the servlet context for this request
	   @param session the portal user session
	 * @throws PortalException this will occur when a module attempts to run 
	 * that should not be allowed for the user or system state.  It should be 
	 * used to indicate a non-system-level-error to the exception handler, and 
	 * generated the module's user message
	   
	 */
	public void process( HttpServletRequest request, HttpServletResponse response, 
	  PortalSession session, ServletContext context ) throws PortalException;

}
