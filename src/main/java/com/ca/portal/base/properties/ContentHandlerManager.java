package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.api.handler.content.ContentHandler;
import com.ca.portal.base.api.handler.content.ContentHandlerContext;
import com.ca.portal.base.api.handler.content.UnknownContentException;
import com.ca.portal.base.handler.content.ContentHandlerContextImpl;
import com.ca.portal.base.handler.content.ContentHandlerException;
import com.ca.portal.base.handler.content.ContentHandlerInfo;
import com.ca.portal.base.object.Document;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for properties file for the Content Handlers. The properties file (contenthandler.properties)
 * contains a list of ContentHandlers which are loaded into the instance of this class.
 */

public class ContentHandlerManager extends PropFile {

    public final static String NUM = "num";
    public final static String HANDLER_CLASS = "handler.class";
    public final static String HANDLER_ISDEFAULT = "handler.isdefault";

    /**
     * PropFile containing information about registering ContentHandlers.
     */
    private static ContentHandlerManager instance = new ContentHandlerManager();

    /**
     * HashMap used to store/access ContentHandlerInfo objects.
     * The key is the ContentHandler classname.
     */
    private HashMap handlerInfoMap;

    /**
     * HashMap used to store mimeType ContentHandlerInfo objects.
     * The key is the MimeType name.
     */
    private HashMap mimeMap;

    /**
     * HashMap used to store Extension ContentHandlerInfo objects.
     * The key is the Extension name.
     */
    private HashMap extMap;

    /**
     * HashMap used to store full name (mime type and extension) ContentHandlerInfo objects.
     * The key is the full name.
     */
    private HashMap fullMap;

    /**
     * ArrayList used to keep track of Default ContentHandlers.
     */
    private ArrayList defaultHandlers;

    /**
     * The default translator used to translate error messages.
     */
    private Translator translator;

    /**
     * Constructor is private for singleton pattern
     */
    private ContentHandlerManager() {
        super(System.getProperty("portal.prop.dir") + "contenthandler.properties");
        handlerInfoMap = new HashMap();
        mimeMap = new HashMap();
        extMap = new HashMap();
        fullMap = new HashMap();
        defaultHandlers = new ArrayList();
        translator = TranslatorController.getInstance().getDefaultTranslator();
    }

    /**
     * Return the instance of the ContentHandlerManager.
     */
    public static ContentHandlerManager getInstance() {
        return instance;
    }

    /**
     * Returns the specific property for the specified content handler.
     */
    public String getProperty( final String propertyName, final int num ) throws IOException {
        return get( propertyName  + "." + num );
    }

    /**
     * Registers all the ContentHandlers placed in the properties file.
     */
    public void registerContentHandlers() throws ClassNotFoundException, ClassCastException,
                                                 InstantiationException, IllegalAccessException,
                                                 ContentHandlerException {
        // Now read the properties
        try {
            // The bound re-reads and re-parses "num" on every pass, so a missing or non-numeric
            // value throws NumberFormatException before any handler is registered, and a value of
            // 0 registers nothing.
            for( int i = 0; i < Integer.parseInt( get( NUM ) ); i++ ) {
                String className  = getProperty( HANDLER_CLASS, i );
                String defaultHandler = getProperty( HANDLER_ISDEFAULT, i );

                // Bypass blank values.
                if( className.length() > 0 ) {
                    // Any class load, cast or instantiation failure propagates out and stops the
                    // loop, so handlers listed after a bad entry are never registered.
                    ContentHandler contentHandler =
                            (ContentHandler) ( ClassLoaderManager.loadClass( className ) ).newInstance();
                    boolean isDefaultHandler = false;
                    // Only the exact string "1" marks a handler as default; "true", "yes" or a
                    // missing value all leave it non-default.
                    if ("1".equals(defaultHandler)) {
                        isDefaultHandler = true;
                    }
                    // A later entry with the same class name replaces the earlier one in
                    // handlerInfoMap, but its handle types still collide with the earlier entry's
                    // names and throw.
                    registerContentHandler(contentHandler, className, isDefaultHandler);
                }
            }
        } catch( IOException e ) {
            Log.log( e );
        }
    }

    /**
     * Registers a new contentHandler and its available mimeTypes and extensions.
     */
    public void registerContentHandler(ContentHandler contentHandler,
                                       String className,
                                       boolean isDefaultHandler)
                                       throws ContentHandlerException {
        // The info is stored under the class name before any handle type is checked, so a
        // duplicate-name exception leaves this handler partly registered in handlerInfoMap and in
        // earlier type maps.
        ContentHandlerInfo info = new ContentHandlerInfo( contentHandler );
        handlerInfoMap.put( className, info );

        ContentHandleType[] handleTypes = info.getHandleTypes( );
        for( int i = 0; i < handleTypes.length; i++ ) {
            String mimeType = handleTypes[ i ].getMimeType();
            String extName  = handleTypes[ i ].getExtension();
            String name     = handleTypes[ i ].getName();
            HashMap infoMap = null;

            // Fall back to a catch-all name when the handle type has none
            if( name == null ) {
                // A handle type with only a mime type gets "MIME_CATCH_ALL" and one with only an
                // extension gets "EXT_CATCH_ALL"; these match the names lookupContentHandlerInfo
                // sets on the context when falling back.
                if( extName == null ) {
                    name = "MIME_CATCH_ALL";
                } else if( mimeType != null ) {
                    String[] args = { mimeType, extName };
                    throw new ContentHandlerException( translator.translate( "No name supplied for handle type: {0}, {1}", args ) );
                } else {
                    name = "EXT_CATCH_ALL";
                }
            }

            // Each handle type goes into exactly one of three maps: mime only, extension only, or
            // both (and also neither), keyed by mime type plus extension, e.g. "text/html" +
            // ".htm" gives "text/html.htm".
            if( mimeType != null && extName == null ) {
                infoMap = (HashMap) mimeMap.get( mimeType );
            } else if( mimeType == null && extName != null ) {
                infoMap = (HashMap) extMap.get( extName );
            } else {
                infoMap = (HashMap) fullMap.get( mimeType + extName );
            }

            // Create the map if missing, otherwise reject a name that is already registered
            if( infoMap == null ) {
                infoMap = new HashMap();
            } else {
                if( infoMap.get( name ) != null ) {
                    String[] args = { name, mimeType, extName };
                    throw new ContentHandlerException( translator.translate( "Name {0} is already registered for handle type: {1}, {2}", args ) );
                }
            }
            infoMap.put( name, info );

            if( mimeType != null && extName == null ) {
                if( GlobalData.debugMod( 32768 ) ) {
                    Log.log( "ContentHandler: Registering mimeType in mimeMap: name=" + name + " mimeType=" + mimeType );
                }
                mimeMap.put( mimeType, infoMap );
            } else if( mimeType == null && extName != null ) {
                if( GlobalData.debugMod( 32768 ) ) {
                    Log.log( "ContentHandler: Registering extension in extMap: name=" + name + " extName=" + extName );
                }
                extMap.put( extName, infoMap );
            } else {
                if( GlobalData.debugMod( 32768 ) ) {
                    Log.log( "ContentHandler: Registering mimeType and extension in fullMap: name=" + name + " lookup=" + mimeType + extName );
                }
                fullMap.put( mimeType + extName, infoMap );
            }
        }

        // Default handlers are kept by identity of this info object, which isDefaultHandler later
        // matches in the lookup fallbacks.
        if (isDefaultHandler) {
            defaultHandlers.add(info);
        }
    }

    /**
     * Unregisters the specified class as a ContentHandler
     */
    public void unregisterContentHandler( String className ) throws ContentHandlerException {
       if( GlobalData.debugMod( 32768 ) ) {
            Log.log( translator.translate( "ContentHandler: Unregistering {0}", new String [] { className } ) );
        }

        // Bypass blank values.
        if( className.length() > 0 ) {
            // Get the info
            ContentHandlerInfo info = (ContentHandlerInfo) handlerInfoMap.remove( className );

            // A class name that was never registered leaves info null here and fails with
            // NullPointerException.
            ContentHandleType[] handleTypes = info.getHandleTypes( );
            for( int i = 0; i < handleTypes.length; i++ ) {
                String mimeType = handleTypes[ i ].getMimeType();
                String extName  = handleTypes[ i ].getExtension();
                String name          = handleTypes[ i ].getName();
                HashMap infoMap = null;

                // Fall back to a catch-all name when the handle type has none
                if( name == null ) {
                    if( extName == null ) {
                        name = "MIME_CATCH_ALL";
                    } else if( mimeType != null ) {
                        String[] args = { mimeType, extName };
                        throw new ContentHandlerException( translator.translate( "No name supplied for handle type: {0}, {1}", args ) );
                    } else {
                        name = "EXT_CATCH_ALL";
                    }
                }

                if( mimeType != null && extName == null ) {
                    infoMap = (HashMap) mimeMap.get( mimeType );
                } else if( mimeType == null && extName != null ) {
                    infoMap = (HashMap) extMap.get( extName );
                } else {
                    infoMap = (HashMap) fullMap.get( mimeType + extName );
                }

                if( infoMap != null ) {
                    infoMap.remove( name );
                }

                if( mimeType != null && extName == null ) {
                    if( GlobalData.debugMod( 32768 ) ) {
                        Log.log( "ContentHandler: UnRegistering mimeType in mimeMap: name=" + name + " mimeType=" + mimeType );
                    }
                    // The entry for the mime type or extension is dropped only once no other
                    // handler names remain registered under the same key.
                    if( infoMap != null && infoMap.isEmpty() ) {
                        mimeMap.remove( mimeType );
                    }
                } else if( mimeType == null && extName != null ) {
                    if( GlobalData.debugMod( 32768 ) ) {
                        Log.log( "ContentHandler: UnRegistering extension in extMap: name=" + name + " extName=" + extName );
                    }
                    if( infoMap != null && infoMap.isEmpty() ) {
                        extMap.remove( extName );
                    }
                } else {
                    if( GlobalData.debugMod( 32768 ) ) {
                        Log.log( "ContentHandler: UnRegistering mimeType and extension in fullMap: name=" + name + " lookup=" + mimeType + extName );
                    }
                    if( infoMap != null && infoMap.isEmpty() ) {
                        fullMap.remove( mimeType + extName );
                    }
                }
            }
        }
    }

    /**
     * Return a ContentHandlerInfo object associated with the class name
     * passed in.
     * @param className The className
     * @return ContentHandlerInfo ContentHandlerInfo object.
     */
    public ContentHandlerInfo lookupContentHandlerInfo( String className ) {
        return (ContentHandlerInfo) handlerInfoMap.get( className );
    }

    /**
     * Return a ContentHandlerInfo object based on the mime-type and extension of the content.
     *
     * @param ctx       ContentHandler context object which has the document, handling parms, handler name,
     *                  and calling URL information.
     * @return          ContentHandler best match match based on mime type and extension.
     */
    private ContentHandlerInfo lookupContentHandlerInfo(ContentHandlerContext ctx) {
        DocumentContext documentCtx = ctx.getDocumentCtx();

        // Get the extension (if any)
        String extension = "";
        int idx;
        // The extension keeps its leading dot, e.g. "report.pdf" gives ".pdf"; a name starting
        // with its only dot, such as ".profile", gets no extension because the index must be above
        // 0.
        if (0 < (idx = documentCtx.getFileName().lastIndexOf('.'))) {
            extension = documentCtx.getFileName().substring(idx);
        }

        // Try to find in full name map

        HashMap infoMap = (HashMap) fullMap.get(documentCtx.getMimeType() + extension);
        if (infoMap != null) {
            // The most specific map is tried first, using the handle type name already on the
            // context; failing that, any default handler in the entry is accepted.
            Object maybeMatch = infoMap.get(ctx.getHandleTypeName());
            if (maybeMatch != null) {
                return (ContentHandlerInfo) maybeMatch;
            }
            // HashMap order is unspecified, so when several default handlers share an entry the
            // one returned is not predictable.
            Collection values = infoMap.values();
            Object[] objs = values.toArray();
            for (int i = 0; i < objs.length; i++) {
                ContentHandlerInfo info = (ContentHandlerInfo) objs[i];
                if (isDefaultHandler(info)) {
                    return info;
                }
            }
        }

        // If not found, try to find in mime type map

        infoMap = (HashMap) mimeMap.get(documentCtx.getMimeType());
        if (infoMap != null) {
            // Before the mime and extension fallbacks the context's handle type name is
            // overwritten, so a caller sees the catch-all name that actually matched.
            ctx.setHandleTypeName("MIME_CATCH_ALL");
            Object maybeMatch = infoMap.get(ctx.getHandleTypeName());
            if (maybeMatch != null) {
                return (ContentHandlerInfo) maybeMatch;
            }
            Collection values = infoMap.values();
            Object[] objs = values.toArray();
            for (int i = 0; i < objs.length; i++) {
                ContentHandlerInfo info = (ContentHandlerInfo) objs[i];
                if (isDefaultHandler(info)) {
                    return info;
                }
            }
        }

        // Try to find in file extension map

        if (extension.length() > 0) {
            infoMap = (HashMap) extMap.get(extension);
            if (infoMap != null) {
                ctx.setHandleTypeName("EXT_CATCH_ALL");
                Object maybeMatch = infoMap.get(ctx.getHandleTypeName());
                if (maybeMatch != null) {
                    return (ContentHandlerInfo) maybeMatch;
                }
                Collection values = infoMap.values();
                Object[] objs = values.toArray();
                for (int i = 0; i < objs.length; i++) {
                    ContentHandlerInfo info = (ContentHandlerInfo) objs[i];
                    if (isDefaultHandler(info)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method returns a boolean value to indicate whether the specified document has handled. A default
     * ContentHandler is used if no document-specific ContentHandler exists for the document.
     *
     * @param ctx       ContentHandler context object which has the document, handling parms, handler name,
     *                  and calling URL information.
     * @param req       The HttpServletRequest object.
     * @param res       The HttpServletResponse object containing the response used for rendering the html to
     *                  the client.
     * @return boolean  return(true) if the document is handled, otherwise return(false).
     */
    public boolean handleContent(final ContentHandlerContextImpl ctx, final HttpServletRequest req,
                                 final HttpServletResponse res) throws ContentHandlerException {

        ContentHandlerInfo contentHandlerInfo = lookupContentHandlerInfo( ctx );
        if (contentHandlerInfo == null) {
            // The handled flag is set before the handler runs, so it stays true even if the
            // handler itself returns false or throws.
            ctx.setHandled( false );
            return false;
        } else {
            ctx.setHandled( true );
            try {
                return contentHandlerInfo.getContentHandler().handleContent( ctx );
            } catch ( UnknownContentException e ) {
                // The original UnknownContentException is not passed on, so its message and cause
                // are lost to the caller.
                throw new ContentHandlerException();
            }
        }
    }

    /**
     * Creates the list on first use and skips handlers already present, so a handler found in
     * several maps appears once, in the order full, mime, extension.
     */
    private ArrayList addToList(ArrayList list, HashMap infoMap) {
        ArrayList retList = null;
        if (list == null) {
            retList = new ArrayList();
        } else {
            retList = list;
        }
        Collection values = infoMap.values();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            ContentHandlerInfo handlerInfo = (ContentHandlerInfo) iterator.next();
            if (!retList.contains(handlerInfo)) {
                retList.add(handlerInfo);
            }
        }
        return retList;
    }

    /**
     * Returns null rather than an empty list when no map matches; the extension is expected with
     * its leading dot, as lookupContentHandlerInfo builds it.
     */
    public ArrayList getContentHandlers(Document doc, String extension) {
        ArrayList list = null;
        if( GlobalData.debugMod( 32768 ) ) {
            Log.log( "ContentHandler: Looking in maps for mimetype: " + doc.getDocumentRec().getMimeType() +
                        ", ext: " + extension );
        }

        // Try to find in full name map
        HashMap infoMap = (HashMap) fullMap.get( doc.getDocumentRec().getMimeType() + extension );
        if( infoMap != null ) {
            if( GlobalData.debugMod( 32768 ) ) {
                Log.log( "ContentHandler: Found in fullMap: " + doc.getDocumentRec().getMimeType() + extension );
            }
            list = addToList(list, infoMap);
        }

        // Try to find in mimetype map
        infoMap = (HashMap) mimeMap.get( doc.getDocumentRec().getMimeType() );
        if( infoMap != null ) {
            if( GlobalData.debugMod( 32768 ) ) {
                Log.log( "ContentHandler: Found in mimeMap: " + doc.getDocumentRec().getMimeType() );
            }
            list = addToList(list, infoMap);
        }

        // Try to find in file extension map
        if( extension.length() > 0 ) {
            infoMap = (HashMap) extMap.get( extension );
            if( infoMap != null ) {
                if( GlobalData.debugMod( 32768 ) ) {
                    Log.log( "ContentHandler: Found in extMap: " + extension );
                }
                list = addToList(list, infoMap);
            }
        }

        return list;
    }
    /**
     * Return a boolean based on whether the ContentHandlerInfo object
     * is flagged as a default handler.
     * @param handler The ContentHandlerInfo object.
     * @return boolean Boolean value based on whether this handler is a default.
     */
    public boolean isDefaultHandler(ContentHandlerInfo handler) {
        return defaultHandlers.contains(handler);
    }

    /**
     * Returns the handle types from the ContentHandlerInfo object.
     * @param handlerInfo The ContentHandlerInfo object.
     * @return ContentHandleType array The array of handle types.
     */
    public ContentHandleType[] getHandleTypes(ContentHandlerInfo handlerInfo) {
        return handlerInfo.getHandleTypes();
    }

}
