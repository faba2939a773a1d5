package com.ca.portal.util;

import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for the portal servlet's requests: the parts of the request URI after the servlet
 * root, and forwarding to a JSP view.
 */
public class ServletRequestUtility {

    private ServletRequestUtility() {
    }

    /**
     * Returns the parts of the request URI after the servlet root, in order and as they stand in
     * the URI (not URL-decoded). For "/servlet/portal/put/-1/publish/myinterests" this gives
     * {"put", "-1", "publish", "myinterests"}. Empty parts are kept, so "/servlet/portal/" gives
     * {""} and a trailing slash gives an empty last part.
     *
     * @param request the request
     * @return the URI parts; never empty
     */
    public static String[] getURIParameters(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        String root = contextPath + PathUtility.getServletRootPath();
        String rest;
        // For example, "/servlet/portal/put/-1" with root "/servlet/portal/" gives "put/-1".
        if (uri.startsWith(root)) {
            rest = uri.substring(root.length());
        }
        else {
            // a servlet mapped under another root: the part after the servlet path
            int start = Math.min(uri.length(), contextPath.length() + request.getServletPath().length());
            rest = uri.substring(start);
            if (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        // The limit -1 keeps trailing empty parts, and "" splits into {""}, so the result is never
        // empty.
        return rest.split("/", -1);
    }

    /**
     * Returns the URI part at the given position, URL-decoded, or null when the URI has no part
     * there.
     *
     * @param index position of the part, 0 being the command after the servlet root
     * @param uriParams the parts from getURIParameters
     * @return the decoded part or null
     */
    public static String uriParamToString(int index, String[] uriParams) {
        // A missing position gives null instead of an exception.
        if (uriParams == null || index < 0 || index >= uriParams.length || uriParams[index] == null) {
            return null;
        }
        try {
            // Each part is decoded on its own, so an encoded "%2F" stays inside its part. This
            // URLDecoder.decode uses the platform encoding and turns "+" into a blank.
            return URLDecoder.decode(uriParams[index]);
        }
        catch (IllegalArgumentException e) {
            // a malformed escape: the part is used as it stands
            return uriParams[index];
        }
    }

    /**
     * Forwards the request to the given URL of the web application, usually a JSP under
     * PathUtility.getJSPRootPath(). Failures are logged.
     *
     * @param url path of the target, relative to the web application's context
     * @param context the servlet context
     * @param request the request
     * @param response the response
     */
    public static void forwardURL(String url, ServletContext context, HttpServletRequest request,
                                  HttpServletResponse response) {
        try {
            RequestDispatcher dispatcher = context.getRequestDispatcher(url);
            // getRequestDispatcher gives null when the context cannot serve the path.
            if (dispatcher == null) {
                Log.log("ServletRequestUtility.forwardURL: no resource for " + url);
                return;
            }
            // forward fails once the response is committed. That failure is caught and logged
            // below.
            dispatcher.forward(request, response);
        }
        catch (Exception e) {
            Log.log(e);
        }
    }
}
