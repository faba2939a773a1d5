/*
 * Portal module that serves an explorer tree. process reads the tree parameters and copies them
 * into request attributes for the JSP it forwards to. It then takes one of three paths. A folder
 * or channel tree type loads that root document and forwards to the tree page. Otherwise, an
 * object id lists that object's child documents, paged or not, and forwards to the sub-folder page
 * or the empty-folder page. Paging is configured once, when the class loads.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NavigatorModule implements PortalModule
{
	// Debugging Information
	private static final boolean	DEBUG = false;
	
	// Document Array for Explorer Template
	public static final String	DOCUMENTS_ATTRIBUTE = "docs";
	public static final String	PARENTDIV_ATTRIBUTE = "parentDiv";
	public static final String	ROOT_FOLDER = "root";
	public static final String	TREE_PERMS = "treeperms";
	public static final String 	READ = "read";
	public static final String 	WRITE = "write";
	
	// template files
	public static final String	JSP_TREE = "explorer/tree_ie.jsp";
	public static final String	JSP_COMPONENT = "explorer/subfolder_ie.jsp";
	public static final String	JSP_EMPTY_COMPONENT = "explorer/emptyfolder_ie.jsp";
	
	// Default Display Amount
    public static final int		DISPLAY_ALL = -1;
	
	public static final String	TREEDEPTH = "treedepth";

	public static final String	TREETYPE = "treetype";
	public static final String	TREELOCATION = "treelocation";
	public static final String	TREECONTENT = "treecontent";
	public static final String	PREFIX_DIVNAME = "prefixdivname";

	public static final String	TREETYPE_IS_CHANNEL = "isChannel";
	public static final String	TREETYPE_IS_FOLDER = "isFolder";

	public static final String	TREELOCATION_IS_WORKPLACE = "workplace";
	public static final String	TREELOCATION_IS_KNOWLEDGE = "knowledge";
	public static final String	TREELOCATION_IS_POPUP = "popup";

	public static final String	TREECONTENT_CHANNELS = "channels";
	public static final String	TREECONTENT_FOLDERS = "folders";
	public static final String	TREECONTENT_ALL = "all";
    
    /**
     * Shared by every request; both values are fixed by the static block below.
     */
    private static boolean isPagingUsed = false;
    private static int pagingSize = 20;
    
    
    static
    {
        // Paging is turned on only when display.page.increment is set, and its value becomes the
        // page size. A value that is not an integer throws NumberFormatException during class
        // initialisation.
        String propPagingSize = Local.getInstance().get("display.page.increment");
        if (null != propPagingSize) 
        {
            isPagingUsed = true;
            pagingSize = Integer.parseInt(propPagingSize);
        }
    }
	
	/**
	* Entry / Exit Point for Module
	*/
	public void process( HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context )
		throws PortalException
	{		
		User me = session.getUser();

		// The object id is read from a request attribute, not from a request parameter.
		String key = (String)req.getAttribute( "objectid" );
		String treeType = Misc.getParameter( req, TREETYPE );
		String treeLocation = Misc.getParameter( req, TREELOCATION );
		String depth = Misc.getParameter( req, TREEDEPTH );
		String treeContent = Misc.getParameter( req, TREECONTENT );
		String prefixDivname = Misc.getParameter( req, PREFIX_DIVNAME );
        
        Misc.getParameter( req, "start" );
        // An end value of "-1" turns paging off for this request; a missing end leaves paging as
        // configured.
        String end = Misc.getParameter( req, "end" );
		// Set data in request for child module
		if( key != null ) req.setAttribute( "objectid", key );
		if( treeLocation != null ) req.setAttribute( TREELOCATION, treeLocation );
		if( prefixDivname != null ) req.setAttribute( PREFIX_DIVNAME, prefixDivname );
		
		// A missing or blank content parameter becomes "all" before it is stored and passed to the
		// listing.
		if ((treeContent == null) || (treeContent.trim().length() == 0))
		{
			treeContent = TREECONTENT_ALL;
		}
		if( treeContent != null ) req.setAttribute( TREECONTENT, treeContent );
		
		boolean definePerm = true;
		String perm = Misc.getParameter( req, TREE_PERMS );
		// A missing perm or "read" (in any case) stores "read" and sets definePerm to true. Any
		// other value, for example "write", is stored as given and sets definePerm to false.
		if (perm != null && !READ.equalsIgnoreCase( perm ) )
		{
			definePerm = false;
		}
		else
		{
			perm = READ;
			definePerm = true;
		}
		req.setAttribute( TREE_PERMS, perm );
		// check to see if this is first time into table, and if so, retrieve root folder.
		if( depth != null ) req.setAttribute( TREEDEPTH, depth );
		// Tree types are compared ignoring case, and the folder check comes first. A missing tree
		// type matches neither, so the request falls through to the object-id path.
		if( TREETYPE_IS_FOLDER.equalsIgnoreCase( treeType ) )
		{
			req.setAttribute( TREETYPE, treeType );
			sendInitialPage( req, res, context, ObjectRec.ROOT_FOLDER_KEY, JSP_TREE );
		}
		else if( TREETYPE_IS_CHANNEL.equalsIgnoreCase( treeType ) )
		{
			req.setAttribute( TREETYPE, treeType );
			sendInitialPage( req, res, context, ObjectRec.ROOT_CHANNEL_KEY, JSP_TREE );
		}
		else if( key != null )
		{
			// The id must parse as a long; otherwise Long.parseLong throws NumberFormatException.
			long objectkey = Long.parseLong( key );
			Document [] documents = null;
            if ((isPagingUsed == true) && (!"-1".equals(end)))
            {
                int page = 0;
                
                try
                {
                    // A missing or non-numeric page parameter is caught and leaves page at 0.
                    page = Integer.parseInt( Misc.getParameter( req, "page" ));
                }
                catch (Exception ignore)
                {
                }
                documents = ExplorerFolderList.list( objectkey, pagingSize, page, me, definePerm, 0, treeContent );
            }
            else
            {
                documents = ExplorerFolderList.list( objectkey, me, 0, definePerm, treeContent );    
            }

			// Both a null and an empty result forward to the empty-folder page.
			if( documents != null && documents.length != 0 )
            {
			    sendBackComponent( documents, req, res, context );
            }
            else
            {
            	sendBackEmptyComponent( req, res, context );
        	}
        }
	}

	private void sendInitialPage( HttpServletRequest req, HttpServletResponse res, 
		ServletContext context, long rootKey, String jspFilename )
	{
		Document root = null;
		try
		{
			// A failed lookup is only logged; the forward still happens, without the root
			// attribute.
			root = DocumentDbAdapter.getDocument( rootKey );
		}
		catch( PortalException e )
		{
			Log.log( e );
		}
		if( root != null ) req.setAttribute( ROOT_FOLDER, root );
		// The target is the JSP root path followed by the file name, for example the root path
		// plus "explorer/tree_ie.jsp".
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(jspFilename).toString();
		ServletRequestUtility.forwardURL( url, context, req, res );
	}

	private void sendBackComponent( Document [] documents, HttpServletRequest req, HttpServletResponse res, ServletContext context )
	{
		// The parent div is passed through only when the request supplies it.
		String parentDiv = Misc.getParameter( req, PARENTDIV_ATTRIBUTE );
		if( parentDiv != null ) req.setAttribute( PARENTDIV_ATTRIBUTE, parentDiv );
		req.setAttribute( DOCUMENTS_ATTRIBUTE, documents );
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(JSP_COMPONENT).toString();
		ServletRequestUtility.forwardURL( url, context, req, res );
	}

	private void sendBackEmptyComponent( HttpServletRequest req, HttpServletResponse res, ServletContext context )
	{
		String parentDiv = Misc.getParameter( req, PARENTDIV_ATTRIBUTE );
		if( parentDiv != null ) req.setAttribute( PARENTDIV_ATTRIBUTE, parentDiv );
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(JSP_EMPTY_COMPONENT).toString();
		ServletRequestUtility.forwardURL( url, context, req, res );
	}
}
