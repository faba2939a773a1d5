/*
 * Builds the data for the library menu page of one object. With an "objectid" request attribute,
 * it loads the document, checks read access and builds a serve URL that carries the session id. It
 * then chooses the "listfolder" action for user, group and folder objects, or "servefile" for the
 * rest, which also gets content handlers, the file extension and the MIME type. Without an id the
 * action is "listfolder" and there is no document. The results are put in request attributes, and
 * the request is forwarded to the library menu JSP.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.handler.content.ContentHandlerInfo;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletContainerHelper;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExplorerMenu
  implements PortalModule {
    private static final String	LIBRARY_MENU_JSP = "explorer/librarymenu.jsp";
    /**
     * Read once when the class loads and passed to the JSP unchanged. It is null if the property
     * is not set.
     */
    private static String displaycontentbydefault = Local.getInstance().get("knowledge.display.content.by.default");

   /**
    * PortalModule for processing
    * @see	PortalModule#process(HttpServletRequest, HttpServletResponse, PortalSession, ServletContext)
    */

   public void process(HttpServletRequest request,
                       HttpServletResponse response,
                       PortalSession session,
		       ServletContext servletContext) throws PortalException {
    
       User user = session.getUser();
       Translator tr = session.getTranslator();

        // determine desired action based upon given object type
      String action = null;

      ExplorerMenuData dataItem = new ExplorerMenuData();
      Document doc = null;

      String id = (String) request.getAttribute("objectid");

      // Long.parseLong runs outside the try below, so a non-numeric id throws
      // NumberFormatException rather than PortalException.
      if (id != null) { // its some kind of document
          long docKey = Long.parseLong(id);
          try
          {
              doc = DocumentDbAdapter.getDocument(docKey);
              
              // A missing document ends the request with no attributes set and no forward.
              if (doc == null)
                return;
          }
          catch (Exception e)
          {
              Log.log(e);
              throw new PortalException();
          }

          if (! user.canRead(doc))
          {
              throw new PortalException(
                  tr.translate("You do not have permission to view " +
                  "the requested contents.")
              );
          }
           
           String encodedFilename = ServletContainerHelper.encodeURL(doc.getFileName(), doc.isLink());

           StringBuffer url = new StringBuffer(PathUtility.getServletRootPath())
               .append("serve/");
					
             // Folders and channels are served by key plus encoded file name. Every other document
             // is served by its encoded relative URI.
             if (doc.isFolder() || doc.isChannel())
                 url.append(doc.getObjectKey()).append("/").append(encodedFilename);
             else
                 url.append(ServletContainerHelper.encodeURL(doc.getRelativeURI(), doc.isLink()));

	
	// Looks for both a raw '?' and its encoded form %3F to decide which separator the session
	// parameter needs. For example, "serve/12/a.txt" becomes "serve/12/a.txt?SESSION=<id>", while
	// a URI that already holds "?x=1" gets "&SESSION=<id>".
	if ( (url.toString().indexOf("?") == -1) && (url.toString().indexOf("%3F") == -1) )
            url.append("?SESSION=").append(session.getId());
	else
            url.append("&SESSION=").append(session.getId());

          dataItem.setContentURL(url.toString());

	  if (isDisplayedAsList(doc)) {
              action = "listfolder";
          }
          else
          {
              
              action = "servefile";
              dataItem.setContentHandlerInfo(getContentHandlers(doc));

              // determine the file extension
	      DocumentRec docRec = doc.getDocumentRec();
              
              String extension = "";            
	      int index = -1;
              
              // The test is > 0, so a name that starts with its only dot, such as ".profile", gets
              // no extension. "report.pdf" gives ".pdf", with the dot included.
              if ((index = docRec.getFileName().lastIndexOf('.')) > 0)
                 extension = docRec.getFileName().substring(index);                

              dataItem.setDocumentExtension(extension);
              dataItem.setDocumentMimeType(docRec.getMimeType());
          }

          // Runs for both actions, so the page always gets the path of an existing document.
          dataItem.setPathList(doc);

      } else
      {
          action = "listfolder";
      }

      dataItem.setLocale(tr.getLocale());

      request.setAttribute(ExplorerMenuData.MENU_DATA, dataItem);
      request.setAttribute(ExplorerMenuData.USER, user);
      request.setAttribute(ExplorerMenuData.ACTION, action);
      request.setAttribute(ExplorerMenuData.DOCUMENT, doc);
      request.setAttribute("displaycontentbydefault", displaycontentbydefault);

      // forward to the library menu page
      String jsp = PathUtility.getJSPRootPath() + LIBRARY_MENU_JSP;

      ServletRequestUtility.forwardURL(jsp, servletContext, request, response);

      return;

  } // end of process()
  
  /**
   * Uses the same extension rule as process. It returns null, not an empty array, when the manager
   * returns null or an empty list, so the menu data may hold null handlers.
   */
  private ContentHandlerInfo[] getContentHandlers(Document doc) {
      String extension = "";
      
      DocumentRec docRec = doc.getDocumentRec();
      int idx = 0;
              
      if (0 < (idx = docRec.getFileName().lastIndexOf('.')))
          extension = docRec.getFileName().substring(idx);                
        
      ArrayList handlerList = GlobalData.contentHandlerManager.getContentHandlers(doc, extension);
      
      ContentHandlerInfo[] handlerInfo = null;
        
      if ((handlerList != null) && (handlerList.size() > 0))
      {
          handlerInfo = new ContentHandlerInfo[handlerList.size()];
          handlerList.toArray(handlerInfo);
      }

      return handlerInfo;
  }
  
  
  /**
   * A null document counts as a list, which matches the no-id case in process. Only user, group
   * and folder types return true, so channels and plain documents take the "servefile" action.
   */
  public boolean isDisplayedAsList(Document doc) {  
    if (doc == null)
        return true;
    
    int objectType = doc.getObjectType();
    
    if (objectType == ObjectRec.TYPE_USER)
        return true;

    if (objectType == ObjectRec.TYPE_GROUP)
        return true;

    if (objectType == ObjectRec.TYPE_FOLDER)
        return true;
    
    return false;
 }

 } // end of class
