/*
 * Handles an explorer tree request and renders it through a JSP. The trailing URI segments are
 * read as a path of document keys, for example /5/12/40, and a flat list of tree nodes is built
 * from it. The root document comes first, then each level's children, and a child on the path is
 * followed at once by its own children, so the result is a pre-order walk. The node array, the
 * permission value and the last-key attributes are stored on the request before the forward, and
 * the JSP reads them from there. Paging is set up once per class load from a local property.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * BaseTree
 *
 */
public class BaseTree implements PortalModule
{
    private static final boolean DEBUG = false;
    public static final String DOCUMENTS_ATTRIBUTE = "DOCUMENTS_ATTRIBUTE";
    public static final String TREE_NODES = "TREE_NODES";
    public static final String ROOT_DOCUMENTS_ATTRIBUTE = "ROOT_DOCUMENTS_ATTRIBUTE";
    public static final String JSP_TREE = "explorer/basetree.jsp";
    public static final String TREE_CONTENT = "treecontent";
    public static final String TREE_LOCATION = "TREE_LOCATION";
    public static final String READ = "read";
    public static final String TREECONTENT_ALL = "all";
    public static final String TREECONTENT_CHANNELS = "channels";
    public static final String TREECONTENT_FOLDERS = "folders";
    public static final String TREE_PERMS = "treeperms";
    public static final String WRITE = "write";
    private static boolean isPagingUsed;
    private static int pagingSize;
    
    /**
     * Paging is used only when the "display.page.increment" property is present, and its value
     * then becomes the page size. If the value is not numeric, parseInt throws during class
     * initialization.
     */
    static
    {
    	isPagingUsed = false;
    	pagingSize = 20;
    	String propPagingSize = Local.getInstance().get("display.page.increment");
    	if (propPagingSize!=null) {
    		isPagingUsed = true;
    		pagingSize = Integer.parseInt(propPagingSize);
    	}
    }
    
    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context)
        throws PortalException
    {
        Document document = null;
        User user = session.getUser();
        String[] uriparameters =
            ServletRequestUtility.getURIParameters(request);
        Misc.getParameter(request, BaseTree.TREE_LOCATION);
        String treeContent = Misc.getParameter(request, TREE_CONTENT);
        String end = Misc.getParameter(request, "end");
        
        try 
        {
        	// URI segment 2 set to "channelheader" short-circuits the request: only a translated
        	// header is written out, and no tree is built.
        	if ("channelheader".equalsIgnoreCase(uriparameters[2]))
        	{
        	    Personalization p = 
                       (Personalization)request.getAttribute("Personalization");
        		Translator translator = p.getTranslator();
            	String channelHeader = "<B><DIV CLASS=\"label\" ALIGN=LEFT>" +
            		translator.translate("Available Channels") + "</DIV></B>";
            	GlobalData.doOutput(response, channelHeader, session);
            	return;		
        	}
		}
		catch (Exception e) 
		{
		}

        
		boolean canRead = true;
                
        // Any treeperms value other than "read" (case-insensitive) turns canRead off, and that
        // value is kept as given. A missing value is replaced with "read".
        String permsValue = Misc.getParameter(request, TREE_PERMS);
        if (permsValue != null && !READ.equalsIgnoreCase(permsValue))
        {
            canRead = false;
        }
        else
        {
            permsValue = READ;
            canRead = true;
        }
        
        //Set permissions
        request.setAttribute(TREE_PERMS, permsValue);

        int length = uriparameters.length;
        int starting = 2;
        long rootKey = 5L;
		Vector dockeys = new Vector();

        // Every segment from index 2 onward that parses as a long becomes a path key. Segments
        // that are not numeric are skipped, so [a, b, "5", "x", "12"] yields the keys [5, 12].
        for (int i = starting; i < uriparameters.length; i++)
        {
			try
            {
				dockeys.add(new Long(uriparameters[i]));
			}
            catch (Exception e)
            {
			}
		}

		// Without any numeric segment, the tree starts at document 5.
		if (dockeys.size() == 0)
        {
			dockeys.add(new Long(rootKey));
		}

		rootKey = ((Long)dockeys.elementAt(0)).longValue();            
        
        LinkedList nodelist = new LinkedList();
        
        //Get root document of the tree
        Document rootdoc = DocumentDbAdapter.getDocument(rootKey);
        
        // The root node is expanded at depth 0, and its path includes its own key, for example
        // "/5/".
        nodelist.add(new BaseTreeNode(rootdoc,
            "/" + rootKey + "/", 0, true));
                
        long last = createNodeList(user, canRead, treeContent, nodelist, dockeys, 0, end);        
        // "last" holds the deepest key that was requested. "lastnode" holds the deepest key that
        // was actually reached, which is smaller in depth when a key on the path is not found
        // among its parent's children.
        request.setAttribute("last", dockeys.elementAt(dockeys.size() - 1));
        request.setAttribute("lastnode", new Long(last));
        BaseTreeNode[] nodes = new BaseTreeNode[nodelist.size()];
        nodelist.toArray(nodes);
        request.setAttribute(BaseTree.TREE_NODES, nodes);
        sendBackComponent(request, response, context);
    }
    
    /**
     * Lists the children of dockeys[index] at depth index+1 and recurses into the child whose key
     * equals dockeys[index+1]. It returns the deepest key reached on the path. With keys [5, 12,
     * 40]: 5's children get the path "/5/", 12 is expanded and its children get "/5/12/", and 40's
     * children get "/5/12/40/", so the result is 40. If listing throws, the error is logged and -1
     * is returned.
     */
    private long createNodeList(User user,
        boolean canRead, String treeContent, LinkedList nodelist, Vector dockeys,
        int index, String end)
    {
        long returnValue = -1L;
        
        //Recursive: linear search through current docset for nextdocid,
        //descending into it when found
        
        if (index >= dockeys.size()) 
        {
            // Past the end of the path, the last key is reported as the deepest one.
            return ((Long)dockeys.elementAt(index - 1)).longValue();
        }
        
        long currentdocid = ((Long) dockeys.elementAt(index)).longValue();
        long nextdocid = -1;
        
        // Only the final key has no next key; nextdocid stays -1 there, which marks the leaf
        // level.
        if (index != dockeys.size() - 1)
        {
            nextdocid = ((Long) dockeys.elementAt(index + 1)).longValue();
        }

        StringBuffer buf = new StringBuffer("/");
        for (int i = 0; i <= index; i++)
        {
            buf.append(dockeys.elementAt(i)).append("/");
        }
        String currentPath = buf.toString();            
        Document[] currentdoclist = null;
        try
        {
        	if (isPagingUsed && 
        		end==null && 
                nextdocid == -1)
        	{
    			// At the leaf with no "end" parameter, the first pagingSize entries are fetched.
    			currentdoclist =
    				ExplorerFolderList.list(currentdocid, pagingSize, 0, user, canRead, 0, treeContent);
        	}
			else if (isPagingUsed && 
					end!=null && 
					!end.equals("-1") && 
					nextdocid == -1)
            {
				// The "end" parameter widens the leaf page. For example, end=20 with a page size
				// of 20 fetches 40 entries.
				int pageSize = Integer.parseInt(end)+pagingSize;
				currentdoclist =
					ExplorerFolderList.list(currentdocid, pageSize, 0, user, canRead, 0, treeContent);
			}
            else if (isPagingUsed && 
                nextdocid != -1)
            {
				// Levels above the leaf pass nextdocid along, so the listing is tied to the child
				// that the path continues into.
				currentdoclist = 
					ExplorerFolderList.list(currentdocid, pagingSize, nextdocid, user, canRead, 0, treeContent);
			}
        	else 
        	{
        		// This branch is taken when paging is off, or at the leaf when end is "-1"; it
        		// uses the listing overload without a page size.
        		currentdoclist =
        			ExplorerFolderList.list(currentdocid, user, 0, canRead, treeContent);
        	}
            
            //normal default return value
            returnValue = currentdocid; 
                    
            for (int i = 0; i < currentdoclist.length; i++)
            {
                BaseTreeNode node = new BaseTreeNode(
                    currentdoclist[i],
                    currentPath, 
                    index + 1,
                    false);
                nodelist.add(node);
                
                //if current doc is the next folder then run recursively
                if (currentdoclist[i].getObjectKey() == nextdocid)
                {
                    // The matching child is marked expanded before recursing, so the nodes of the
                    // next level follow it directly in nodelist.
                    node.setExpanded(true);
                    returnValue = createNodeList(user, canRead, treeContent, nodelist, 
                        dockeys, index + 1, end);
                }
            }
        }
        catch (Exception e)
        {
            Log.log(e);
        }                        
        return returnValue;
    }

    private void sendBackComponent(HttpServletRequest request,
        HttpServletResponse response, ServletContext context)
    {
        String url =
            new StringBuffer().append(PathUtility.getJSPRootPath()).append(
                BaseTree.JSP_TREE).toString();
       
        ServletRequestUtility.forwardURL(url, context, request, response);
    }    
}
