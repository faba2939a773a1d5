/*
 * Values are fixed at construction, except the handle type name and the handled flag. The handled
 * flag starts false until a handler calls setHandled.
 */
package com.ca.portal.base.handler.content;

import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.api.handler.content.ContentHandlerContext;
import com.rallalin.eureka.portal.api.ObjectStore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one request's document, user, handle type and HTTP objects for a content handler; it
 * implements both the com.ca and the com.rallalin.eureka context interfaces.
 */
public class ContentHandlerContextImpl
implements ContentHandlerContext, com.rallalin.eureka.portal.api.handler.content.ContentHandlerContext {
    private DocumentContext docCtx;
    private UserContext usrCtx;
    private String handleTypeName;
    private HttpServletRequest req;
    private HttpServletResponse res;
    /**
     * Defaults to false.
     */
    private boolean handled;
    public ContentHandlerContextImpl( DocumentContext _docCtx, UserContext _usrCtx, String _handleTypeName,
            HttpServletRequest _req, HttpServletResponse _res ){

        docCtx = _docCtx;
        usrCtx = _usrCtx;
        handleTypeName = _handleTypeName;
        req = _req;
        res = _res;
    }
    public ObjectStore getObjectStore(){
        // Always null here; this context supplies no object store.
        return null;
    }

    public DocumentContext getDocumentCtx(){
        return docCtx;
    }

    public UserContext getUserCtx(){
        return usrCtx;
    }

    public String getHandleTypeName(){
        return handleTypeName;
    }

    /**
     * Lets the handle type name change after construction, unlike the document, user and HTTP
     * objects.
     */
    public void setHandleTypeName( String handleTypeName ){
        this.handleTypeName = handleTypeName;
    }

    public HttpServletRequest getHttpRequest(){
        return req;
    }

    public HttpServletResponse getHttpResponse(){
        return res;
    }

    public boolean getHandled() {
        return handled;
    }

    public void  setHandled( boolean _handled ) {
        handled = _handled;
    }


}
