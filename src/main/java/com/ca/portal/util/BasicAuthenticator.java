/*
 * Fetches a URL with an HTTP Basic Authorization header, then keeps the response content and
 * headers for later reading through the getters.
 */
package com.ca.portal.util;

import com.ca.portal.util.io.Base64;
import com.ca.portal.util.io.CharacterIO;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class BasicAuthenticator {

	private String content = null;
	/**
	 * Never cleared, so headers from repeated authenticate calls accumulate, with later values
	 * replacing earlier ones for the same key.
	 */
	private HashMap headers = new HashMap();
	
	public BasicAuthenticator() {

	}
	
	public void authenticate(String urlname, String username, String password) {	
		try {
			URL url = new URL(urlname);

			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);

			String auth = "Authorization";
			String basicValue = "Basic ";
			String unpw = new StringBuffer().append(username).append(":").append(password).toString();
			Base64 base64 = new Base64();
			// Credentials are joined as username:password and converted with the platform default
			// charset before encoding.
			String encodedUNPW = base64.encode(unpw.getBytes());
			basicValue = new StringBuffer().append(basicValue).append(encodedUNPW).toString();

			// This must come before the content is read, since request properties cannot be set
			// once the connection is made.
			conn.setRequestProperty(auth, basicValue);
			this.content = CharacterIO.readURLAsString(conn);
	
			int i = 0;
			while (true) {
				String key = conn.getHeaderFieldKey(i);
				String value = conn.getHeaderField(i);
				// Fields are read by index until both key and value are null. A null key, as for a
				// status line, is still stored.
				if ((key == null) && (value == null)) {
					break;
				}
				headers.put(key, value);
				i++;
			}
		}
		catch(Exception e) {
			// Any failure is only logged. content keeps its prior value, and headers may be only
			// partly filled.
			Log.log(e);
		}		
	}

	public HashMap getHeaders() {
		return this.headers;
	}
	
	public String getContent() {
		return this.content;
	}
}
