package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Outlines the serve flow: find the document, check access, open a local or remote stream and
 * respond.
 */
public class RedesignedServeModule implements PortalModule {

    public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext servletcontext) throws PortalException {

        String requestURI = request.getRequestURI();

        long documentKey = -1;

        //TODO:
        //Determine the document key based on the requestURI
        documentKey = identifyDocFromRequest(requestURI);

        Document document = null;

        //TODO:
        //Determine who is the user based on the session/request
        User user = null;

        //TODO:
        // if the user can view, continue, otherwise stop
        if (!isAllowedToView(user, document)) {
            return;
        }

        InputStream is = null;


        if (docCanBeHandledLocally(document)) {
            is = getStreamForLocalDoc(document);
        } else {
            is = getStreamForRemoteDoc(document);
        }

        respond(is, response);
    }

    private long identifyDocFromRequest(String requestURI) {
        // Always returns 1 regardless of the URI.
        return 1;
    }

    private boolean isAllowedToView(User user, Document document) {
        // Always allows, including for a null user or document.
        return true;
    }

    private boolean docCanBeHandledLocally(Document document) {
        return true;
    }

    private InputStream getStreamForLocalDoc(Document document) {
        // Returns null; the caller passes it to respond unchecked.
        InputStream is = null;
        //TODO: return a disk stream for this doc

        return is;
    }

    private InputStream getStreamForRemoteDoc(Document document) {
        InputStream is = null;
        //TODO: return a SAF stream for this doc

        return is;
    }

    private void respond(InputStream is, HttpServletResponse response) {
        //TODO: stream data to the user

    }
}
