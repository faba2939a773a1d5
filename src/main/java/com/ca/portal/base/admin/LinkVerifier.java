/*
 * Handles link-verifier admin requests according to the third URI segment. start creates a new
 * VerifierData unless one is running, stop asks the current one to stop, delete removes the chosen
 * documents and then starts afresh. Any other segment, or a shorter URI, shows the current state,
 * and every branch ends by forwarding to the verifier JSP.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class to start, stop, and display verifier information
 * 
 */

public class LinkVerifier implements PortalModule{
	
	public static final String START = "start";
	public static final String DISPLAY = "display";
	public static final String STOP = "stop";
	public static final String DELETE = "delete";
	public static final String RUNNING = "running";
	public static final String TOTAL_LINKS = "total_links";
	public static final String TOTAL_CHECKED = "total_checked";
	public static final String LIST_BUILT_ON = "list_built_on";
	public static final String VERIFIER_DATA = "VERIFIER_DATA";
	
	private static final String LINK_VERIFIER_JSP = "admin/linkverifier.jsp";
	
	/**
	 * Static, so all instances and requests share one verifier, while the synchronized block only
	 * serializes calls on the same instance.
	 */
	private static VerifierData data = null;
	
	public void process(HttpServletRequest request, HttpServletResponse response,
	PortalSession session, ServletContext context) throws PortalException
	{
		synchronized(this)
		{
			String[] uriparameters = ServletRequestUtility.getURIParameters(request);
			if(uriparameters.length >= 3)
			{
				if(uriparameters[2].equals(START))
				{
					// A second start while one is running only shows progress instead of replacing
					// it.
					if((data == null) || !data.isRunning())
						startVerifier(request, response, context);
					else
						displayVerifier(request, response, context);
				}
				else if(uriparameters[2].equals(STOP))
				{
					stopVerifier(request, response, context);
				}
				else if(uriparameters[2].equals(DELETE))
				{
					deleteLinks(request, response, context, session);
				}
				else
				{
					displayVerifier(request, response, context);
				}
					
			}
			else
				displayVerifier(request, response, context);
		}

	}
	
	private void startVerifier(HttpServletRequest request, HttpServletResponse response, ServletContext context)
	{
		data = new VerifierData();
		forwardJSP(data, request, response, context);
	}
	
	private void displayVerifier(HttpServletRequest request, HttpServletResponse response, ServletContext context)
	{
		forwardJSP(data, request, response, context);
	}
	
	private void stopVerifier(HttpServletRequest request, HttpServletResponse response, ServletContext context)
	{
		if(data != null)
			data.stopMonitor();
		forwardJSP(data, request, response, context);
	}
	
	private void deleteLinks(HttpServletRequest request, HttpServletResponse response, ServletContext context,
								PortalSession session)
	{
		// Each parameter whose name starts with DEL carries a document key. A bad key or a failed
		// delete is printed and skipped, so the remaining deletes still go ahead.
		Enumeration parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements())
		{
			String param = parameterNames.nextElement().toString();
			if(param.startsWith("DEL"))
			{
				try
				{
					Long docKey = new Long(request.getParameter(param));
					Document doc = DocumentDbAdapter.getDocument(docKey.longValue());
					DocumentDbAdapter.deleteFile(doc, session.getUserKey());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Always replaces the verifier data afterwards, even one that is still running.
		startVerifier(request, response, context);
	}
		
	private void forwardJSP(VerifierData data, HttpServletRequest request, HttpServletResponse response, ServletContext context)
	{
		// Before the first start, data is null and the JSP receives no attribute.
		if(data != null)
		{
			request.setAttribute(VERIFIER_DATA, data);
		}
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LINK_VERIFIER_JSP).toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
	}
}
