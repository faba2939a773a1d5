package com.ca.portal.base.admin;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides HTML interface to server logs
 * 
 */
public class LogViewer implements PortalModule
{
	/**
	 * Logging jsp 
	 */
	public static final String LOG_VIEWER_JSP = "admin/logviewer.jsp";
	/**
	 * Used by JSP to get the list of log files
	 */
	public static final String LOG_FILE_NAMES = "logfilenames";
	/**
	 * System property naming the portal directory
	 */
	public static final String PORTAL_DIR = "portal.dir";
	
	
	/**
	 * Serves the requested log, or forwards to the log list
	 * @param request
	 * @param response
	 * @param session
	 * @param servletcontext
	 * @throws PortalException
	 */
	public void process(HttpServletRequest request, HttpServletResponse response,
						PortalSession session,ServletContext servletcontext) throws PortalException
	{
		String[] uriparameters = ServletRequestUtility.getURIParameters(request);
		if(uriparameters.length >= 3 && uriparameters[2] != null && !uriparameters[2].trim().equals("")){
			// The log file is the name taken from the URI, resolved under portal.dir plus "logs/"
			// with ".log" added.
			File theLog = new File(new StringBuffer().append(System.getProperty(PORTAL_DIR)).append("logs/").append(uriparameters[2]).append(".log").toString());
			// only plain names inside the logs directory may be served
			boolean plainName = uriparameters[2].indexOf("..") == -1 && uriparameters[2].indexOf('/') == -1
					&& uriparameters[2].indexOf('\\') == -1;
			// A name that is not plain, or a file that does not exist, shows the log list instead
			// of an error.
			if (plainName && theLog.exists()){
				serveLog(response,theLog);
			}else{
				String[] logFiles = getLogList();
				forwardJSP(logFiles, request, response, servletcontext);				
			}
		}else{
			String[] logFiles = getLogList();
			forwardJSP(logFiles, request, response, servletcontext);
		}
	}
	/**
	 * Return the names, without extension, of the .log files in the logs directory of the portal directory
	 * @return array of log names
	 */
	public String[] getLogList(){
        // Returns only the names of files ending in ".log", with that ending removed. For example,
        // "server.log" becomes "server".
        File logs = new File(new StringBuffer().append(System.getProperty(PORTAL_DIR)).append("logs").toString());
        String[] logDirectory = logs.list();
        ArrayList logList = new ArrayList();		
        for(int i = 0 ; i < logDirectory.length ; i++){
        	if (logDirectory[i].endsWith(".log")){
        		int extension = logDirectory[i].lastIndexOf(".log");
        		String logEntry = logDirectory[i].substring(0,extension);
	        	logList.add(logEntry);	
        	}
        }
        String[] logNameArray = new String[logList.size()];
        logList.toArray(logNameArray);
		return logNameArray;
	}
	/**
	 * Serves the specified log thru a BufferedWriter
	 * @param res HttpServletResponse
	 * @param theLog the log to be served
	 */
	private void serveLog(HttpServletResponse res, File theLog){
		res.setContentType( "text/plain" );
		try{
			BufferedWriter bw = new BufferedWriter(res.getWriter());
			BufferedReader in = new BufferedReader(new FileReader(theLog));
			DataPump.pump(in, bw);
			in.close();
			bw.flush();
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	private void forwardJSP(String[] logFiles,HttpServletRequest request,HttpServletResponse response,ServletContext context)
	{
		// With no logs, the JSP gets no LOG_FILE_NAMES attribute.
		if(logFiles != null && logFiles.length > 0)
		{
			request.setAttribute(LOG_FILE_NAMES, logFiles);
		}
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(LOG_VIEWER_JSP).toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
		return;
	}	
}
