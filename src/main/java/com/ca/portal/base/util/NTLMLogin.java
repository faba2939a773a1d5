package com.ca.portal.base.util;

import com.ca.portal.base.Portal;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements an Authenticator that redirects to the login page configured as
 * "login.href".  The portal host, port and requested path (including query
 * string) are passed as query string variables on the login url.
 */
public class NTLMLogin implements com.ca.portal.base.api.Authenticator {

    public NTLMLogin() {
    }

    /**
     * Always returns false, whatever credentials are passed.
     */
    public boolean authenticate(String username, String enteredPassword, String portalPassword, long userKey) {
        return false;
    }

    public void handleLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String aspUrl = com.ca.portal.base.properties.Local.getInstance().get("login.href");
        String host = com.ca.portal.base.properties.Local.getInstance().get("host.name");
        String port = com.ca.portal.base.properties.Local.getInstance().get("host.port");

        // Host and port are appended unencoded. The path and query string below are URL-encoded
        // with the platform default charset, e.g. path /a/b becomes %2Fa%2Fb.
        aspUrl = aspUrl + "?host=" + host + "&port=" + port;

        String servletPath = request.getServletPath();
        String extraPath = request.getPathInfo();
        String queryString = request.getQueryString();

        String path = "";
        if (servletPath != null) {
            path = path + servletPath;
        }
        if (extraPath != null) {
            path = path + extraPath;
        }

        aspUrl += "&path=" +java.net.URLEncoder.encode(path);

        // The qstring parameter is added only when the request had a query string.
        if (queryString != null) {
            aspUrl += "&qstring=" + java.net.URLEncoder.encode(queryString);
        }

        Portal.topRedirect(response, aspUrl);
    }

    public void userCleanup(String username, long userKey) {
    }

}
