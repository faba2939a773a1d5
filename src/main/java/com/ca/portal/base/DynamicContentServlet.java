/*
 * Redirects each GET request to the put servlet's class-based publish path for the requested
 * folder.
 */
package com.ca.portal.base;

import com.ca.portal.util.PathUtility;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicContentServlet extends HttpServlet  {

	public void doGet( HttpServletRequest request, HttpServletResponse response)
    {
		String location=request.getParameter("FolderKey");
		// A missing FolderKey parameter becomes the literal text null in the path.
		String url=PathUtility.getServletRootPath()+"put/"+location+"/publish/classbased";


		try { response.sendRedirect(url); } catch(IOException ioe){}

	}

}
