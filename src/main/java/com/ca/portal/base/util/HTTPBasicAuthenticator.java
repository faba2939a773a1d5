/*
 * Checks a user's credentials by sending them in an HTTP Basic Authorization header to a URL read
 * from a properties file, counting a 200 response as success. The constructor loads that URL and
 * an optional retry count. authenticate then tries up to that many times, pausing one second after
 * each failed connection. A user named admin skips the remote check and is compared with the
 * stored portal password.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.api.Authenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPBasicAuthenticator implements Authenticator {
	
	// Constants
	public static final String PORTAL_DIRECTORY = "portal.dir";		
	public static final String AUTHENTICATOR_PROPERTIES = "properties/auth.properties";
	public static final String AUTHENTICATION_URL = "auth.url";
	public static final String NUM_TRIES = "num.tries";
	
	// Variables
	private URL url = null;
	private int numtries = 3; 
	
	public HTTPBasicAuthenticator() {

	// get the url string
		try {
			// The portal.dir property is joined to the relative path with no separator added, so
			// it must end with one: "/opt/portal" would give
			// "/opt/portalproperties/auth.properties".
			File file = new File( System.getProperty(PORTAL_DIRECTORY)+
						AUTHENTICATOR_PROPERTIES);
			if (!file.exists()) {
				throw new FileNotFoundException();
			}
			
			Properties props = new Properties(); 
			props.load(new FileInputStream(file));
			url = new URL((String)props.get(AUTHENTICATION_URL));

			// Number of tries
			try {
				// If num.tries is missing or not a number, the default of three tries is kept.
				numtries = Integer.parseInt((String)props.get(NUM_TRIES));
			}
			catch( Exception e ) {
				// Do not care.  We will just use the default
			}

		} catch (Exception e) {
			// After any failure here url stays null, so every connection attempt throws and
			// authenticate returns false once all tries are used.
			describeAuthenticator();
			System.err.println( e.getMessage() );		
		}
		
	}
	
	public boolean authenticate(String username, String enteredPassword,
								String portalPassword, long userKey) {

		if ("admin".equalsIgnoreCase(username)) {
			return ((enteredPassword != null) &&
				enteredPassword.equals(portalPassword));
		}

		for (int i=0; i < numtries; i++) {
			try {
				int status = getConnectionStatus(url,
						username, enteredPassword);
				// Any status other than 200, such as 401, returns false at once; only exceptions
				// lead to another try.
				return (status == 200);
			} catch (Exception e) {
				System.err.println("Error connecting to URL " + url +
						":" + e.getMessage());
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				// Do not need to handle
			}
		}
		return false;
	}
	
	public void handleLogin(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
	}

	public void userCleanup(String username, long userKey) {
	}
	
	private void describeAuthenticator() {
		System.out.println("HTTPBasicAuthenticator requires a file ");
		System.out.println("[INSTALL_DIR]/" + AUTHENTICATOR_PROPERTIES + " with the line:");
		System.out.println();
		System.out.println("   auth.url=http://server/auth.htm");
		System.out.println();
		System.out.println("where the URL is a secure resource accessible " +
						   "by HTTP Basic authentication.");
	}

	private static int getConnectionStatus(URL url,
			String username, String password)
	throws Exception {
		HttpURLConnection conn =
				(HttpURLConnection) url.openConnection();

		// Uses the platform default charset, so user "bob" with password "pw" sends "Ym9iOnB3".
		String unpw = java.util.Base64.getEncoder().encodeToString(
			(username + ":" + password).getBytes());
		conn.setRequestProperty("Authorization", "Basic " + unpw);

		return conn.getResponseCode();		
	}

}
