/*
 * Applies HTTP proxy settings left in the post-install properties, persists them, and sets the
 * matching JVM system properties. When both host and port are present, the credentials become a
 * Basic Proxy-Authorization header in HttpHeaders, and host, port and exclusions go into
 * Environment. The five post-install keys are removed and that file saved only after both of those
 * saves succeed. Without host and port, the credentials are recovered by decoding the stored
 * header instead. Either way, http.proxyUser and http.proxyPassword are set at the end, to empty
 * strings when nothing was found.
 */
package com.ca.portal.base;

import com.ca.portal.base.properties.Environment;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.PostInstall;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.Base64;

public class PostInstallProcessor {


    private PostInstallProcessor() {
        super();
    }



    /**
     * Any exception from the setup is logged and never reaches the caller.
     */
    public static void process() {

        try {
            setupProxy();
        } catch (Exception ex) {
            Log.log(ex);
        }
    }

    private static void setupProxy() {

        PostInstall postInstall = PostInstall.getInstance();
        String httpProxyHost = postInstall.get("http.proxy.host");
        String httpProxyPort = postInstall.get("http.proxy.port");
        String httpNonProxyHosts = postInstall.get("http.non.proxy.hosts");
        String httpProxyUsername = postInstall.get("http.proxy.username");
        String httpProxyPassword = postInstall.get("http.proxy.password");

        //set everything up


        httpNonProxyHosts = (httpNonProxyHosts == null) ? "" : httpNonProxyHosts;
        // The empty-string defaults mean the header encodes ":" and the final setProperty calls
        // never get null, which System.setProperty rejects.
        httpProxyUsername = (httpProxyUsername == null) ? "" : httpProxyUsername;
        httpProxyPassword = (httpProxyPassword == null) ? "" : httpProxyPassword;

        // A blank or whitespace-only host or port sends control to the decode branch, even when a
        // username and password were supplied.
        boolean haveHostAndPort = ( (httpProxyHost != null) && (httpProxyHost.trim().length() > 0)
          && (httpProxyPort != null) &&  (httpProxyPort.trim().length() > 0));

        if (haveHostAndPort) {

            HttpHeaders headers = HttpHeaders.getInstance();
            Environment environment = Environment.getInstance();


            //build the basic authentication encoded string

            HttpHeaders.saveProxyAuthorizationHeader
              ( "Basic " + (new Base64().encode(new StringBuffer().append(httpProxyUsername).append(":").append(httpProxyPassword).toString().getBytes())) );


            //update the system properties

            environment.set("http.proxyHost", httpProxyHost, true);
            environment.set("http.proxyPort", httpProxyPort, true);
            environment.set("http.nonProxyHosts", httpNonProxyHosts, true);


            // If either save fails, the post-install keys stay in place, so a later run reads and
            // applies them again.
            boolean saveSuccess = true;

            try {
                headers.save();
            } catch (Exception ex) {
                saveSuccess = false;
                Log.log(ex);
            }
            try {
                environment.save();
            } catch (Exception ex) {
                saveSuccess = false;
                Log.log(ex);
            }

            if (saveSuccess) {

                //remove the line items from the post install file
                postInstall.remove("http.proxy.host");
                postInstall.remove("http.proxy.port");
                postInstall.remove("http.non.proxy.hosts");
                postInstall.remove("http.proxy.username");
                postInstall.remove("http.proxy.password");

                //save the properties so our temp line items will be gone in the
                //next part of the post install process
                try {
                    postInstall.save();
                } catch (Exception ex) {
                    Log.log(ex);
                }

            }


            // for the current context set them:
            System.setProperty("http.proxyHost", httpProxyHost);
            // These are set whether or not persistence succeeded, so the running JVM uses the
            // proxy either way.
            System.setProperty("http.proxyPort", httpProxyPort);
            System.setProperty("http.nonProxyHosts", httpNonProxyHosts);


        } else {
            // retrieve the stored headers and go from there...

            HttpHeaders.getInstance();
            String proxyAuthorizationHeader = HttpHeaders.getProxyAuthorizationHeader();

            if (proxyAuthorizationHeader != null) {

                String lookfor = "Basic ";
                // Only the text after "Basic " is decoded. The split happens at the first colon,
                // so stored credentials "bob:p:w" give user "bob" and password "p:w".
                int basic = proxyAuthorizationHeader.indexOf(lookfor);

                if (basic != -1) {
                    String encodedString = proxyAuthorizationHeader.substring
                      ( (basic + lookfor.length()) );


                    try {
                        String decodedString = new String ((new Base64()).decode(encodedString));

                        if (decodedString != null) {
                            // Decoded text without a colon makes substring(0, -1) throw. The catch
                            // absorbs this and leaves both values empty.
                            int colon = decodedString.indexOf(":");

                            httpProxyUsername = decodedString.substring(0,colon);
                            httpProxyPassword = decodedString.substring(colon+1);
                        }

                    } catch (Exception ex) {
                        // no good
                    }
                }
            }
        }

        // now set these for the current context based on where we came from:
        System.setProperty("http.proxyUser", httpProxyUsername);
        System.setProperty("http.proxyPassword", httpProxyPassword);
    }


}
