/*
 * Holds the settings for one document's explorer menu: post-session flag, template key, zip mode,
 * content URL and portal path. It also builds two parallel arrays of content-handler names and
 * views that match the document's mime type and extension. Both arrays are computed once, on the
 * first call to either getter. Set the handler info, mime type, extension and locale before that
 * first call; later changes to them do not refresh the arrays.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.handler.content.ContentHandlerInfo;
import com.ca.portal.base.object.Document;

import java.util.Locale;
import java.util.Vector;

/**
* Transferable Menu Data
*/
public class ExplorerMenuData
{
	// Menu Data Indicies
	public static String MENU_DATA = "MENU_DATA";
	public static String DOCUMENT = "DOCUMENT";
	public static String USER = "USER";
	public static String ACTION = "ACTION";
	private Locale locale = null;
	// Members
	private boolean postSession = false;
	private int templateKey = -1;
	private boolean zipValue = false;
	private String[] htmlTemplateStrings = null;
	private String mimeType = null;
	private String extension = null;
	private String target = null;
	private String[] pathlist = null;
	/**
	 * Defaults to an empty string, not null, so getContentURL returns "" until a URL is set.
	 */
	private String contentURL = "";
	// content handlers available for the document
	private ContentHandlerInfo[] handlerInfo = null;
	// these are extracted from handlerInfo based on mime type and extension
	private String[] contentHandlerDisplayNames = null; // handleType.getName()
	private String[] contentHandlerDisplayViews = null; // handler.getDisplayView(
	// handleType, locale )
	// calculated is used here for lazy evaluation
	private boolean calculatedContentHandlerInfo = false;

      	public void setPathList( Document doc )
    	{
         		// Keeps whatever array doc.getPortalPath() returns; a null doc throws
         		// NullPointerException.
         		pathlist = doc.getPortalPath();
    	}
    	public String[] getPathList()
    	{
		// Never returns null: a missing path becomes an empty array, so callers can loop over it
		// without a check.
		if( pathlist == null  ) return new String[0];
         		return pathlist;
     	}

	public void setLocale( Locale locale )
	{
		this.locale = locale;
	}
    public void setContentHandlerInfo( ContentHandlerInfo [] handlerInfo ){
        this.handlerInfo = handlerInfo;
    }
    public String [] getContentHandlerDisplayNames(){
        calculateContentHandlerItems();
        return contentHandlerDisplayNames;
    }
    public String [] getContentHandlerDisplayViews(){
        calculateContentHandlerItems();
        return contentHandlerDisplayViews;
    }
    public void setDocumentMimeType( String mimeType ){
        this.mimeType = mimeType;
    }
    public void setDocumentExtension( String extension ){
        this.extension = extension;
    }

    // calculate contentHandlerDisplayNames and contentHandlerDisplayViews for given mime type and extension
    private void calculateContentHandlerItems(){
        // The flag is set before any work, so the filtering below runs at most once per instance.
        if( calculatedContentHandlerInfo ) return;
        calculatedContentHandlerInfo = true;
        // With no handler info, both results are empty arrays rather than null.
        if( handlerInfo == null ){
            contentHandlerDisplayNames = new String[ 0 ];
            contentHandlerDisplayViews = new String[ 0 ];
            return;
        }
        Vector names = new Vector();
        Vector views = new Vector();
        for( int i = 0; i < handlerInfo.length; i ++ ){
            ContentHandleType [] handleTypes = handlerInfo[ i ].getHandleTypeMatch( mimeType, extension );
            for( int j = 0; j < handleTypes.length; j ++ ){
                // The result depends only on handlerInfo[i], so a default handler adds nothing,
                // whatever number of its types match.
                boolean isDefaultHandler = GlobalData.contentHandlerManager.isDefaultHandler( handlerInfo[ i ] );
				
                if (!isDefaultHandler) {
                	String view = handlerInfo[ i ].getView( handleTypes[ j ], locale );
                	String name = handleTypes[ j ].getName();
                	// Names and views are added only in pairs, so both arrays keep the same length
                	// and index k of one belongs to index k of the other. For example, a handler
                	// with two matching types, one of which has a null view, adds one entry.
                	if( view != null && name != null ){
                		names.add( name );
                		views.add( view );
                	}	
                }
                
            }
        }
        // Copies the collected vectors into plain String arrays in the order they were found.
        contentHandlerDisplayNames = new String[ names.size() ];
        for( int i = 0; i < names.size(); i ++ ){
            contentHandlerDisplayNames[ i ] = (String) names.elementAt( i );
        }
        contentHandlerDisplayViews = new String[ views.size() ];
        for( int i = 0; i < views.size(); i ++ ){
            contentHandlerDisplayViews[ i ] = (String) views.elementAt( i );
        }
    }

    public boolean getPostSession(){
        return postSession;
    }
    public void setPostSession( boolean value ){
        postSession = value;
    }
    public String getTemplateKey(){
        // Returned as text; when no key was ever set, this gives "-1".
        return Integer.toString(templateKey);
    }
    public void setTemplateKey( int templateId ){
        templateKey = templateId;
    }
    public boolean getZipMode(){
        return zipValue;
    }
    public void setZipMode( boolean value ){
        zipValue = value;
    }
    public String getContentURL(){
        return contentURL; }
    public void setContentURL( String contentURL ){
        this.contentURL = contentURL;
    }
}
