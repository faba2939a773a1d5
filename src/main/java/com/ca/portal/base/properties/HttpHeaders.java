/*
 * Keeps extra HTTP request headers in headers.properties as numbered entries header.0, header.1
 * and so on, each written as name:value, in one eagerly created instance. addHeaders copies them
 * onto a URLConnection, and the two proxy methods look up or store the Proxy-Authorization entry,
 * with the store path writing the file back. Every scan starts at index 0 and stops at the first
 * missing number, so entries after a gap are never seen.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;

import java.net.URLConnection;
import java.util.Properties;

public class HttpHeaders extends PropFile {
	private static HttpHeaders instance = new HttpHeaders();

	/**
	 * Cleared by addHeaders once it finds no header.0, and nothing in this class sets it back, so
	 * later calls return at once for the rest of the run.
	 */
	private static boolean hasHeaders = true;

	private static String PROXY_AUTHORIZATION = "Proxy-Authorization";
	
	private HttpHeaders() {
		super(System.getProperty("portal.prop.dir") + "headers.properties");
	}

	public static HttpHeaders getInstance() {
		return instance;
	}
	
	public static String getProxyAuthorizationHeader() {
		Properties props = HttpHeaders.getInstance().getProperties();
		int i = 0;
		while (true) {
			String name = null;
			String value = null;
			String thisHeader = (String) props.get("header." + i);
			if(thisHeader == null){
				return null;
			}
			i++;
			int colon = thisHeader.indexOf(":");
			name = thisHeader.substring(0, colon);
			// The value is everything after the first colon and is not trimmed, so
			// Proxy-Authorization: Basic x yields a value with a leading space.
			value = thisHeader.substring(colon + 1, thisHeader.length());
		    if(PROXY_AUTHORIZATION.equals(name)){
		    	return value;
		    }
		}
	}

	public static void saveProxyAuthorizationHeader(String valueToSave){
		Properties props = HttpHeaders.getInstance().getProperties();
		int i = 0;
		while (true) {
			String name = null;
			String value = null;
			String thisHeader = (String) props.get("header." + i);
			if (thisHeader == null) {
				// The new entry goes to the first free index, so with header.0 and header.1
				// present it lands at header.2.
				props.setProperty("header." + i, PROXY_AUTHORIZATION + ":" + valueToSave);
				break;
			}
			int colon = thisHeader.indexOf(":");
			name = thisHeader.substring(0, colon);
			value = thisHeader.substring(colon + 1, thisHeader.length());
			if(PROXY_AUTHORIZATION.equals(name)){
				props.setProperty("header." + i, PROXY_AUTHORIZATION + ":" + valueToSave);
				break;
			}
			i++;
		}
		try {
			HttpHeaders.getInstance().save();
		} catch (Exception e) {
			Log.log(e);
		}
	}

	public static void addHeaders(URLConnection conn) {
		if (!hasHeaders || HttpHeaders.getInstance().getFile() == null || !HttpHeaders.getInstance().getFile().exists())
			return;

		Properties props = HttpHeaders.getInstance().getProperties();

		try {
			int i = 0;
			while (true) {
				String name = null;
				String value = null;
				String thisHeader = (String) props.get("header." + i);
				if (thisHeader == null)
					break;

				i++;

				int colon = thisHeader.indexOf(":");
				name = thisHeader.substring(0, colon);
				value = thisHeader.substring(colon + 1, thisHeader.length());
				conn.setRequestProperty(name, value);
			}
			if (i == 0) {
				hasHeaders = false;
			}
		}
		catch (Exception e) {
			Log.log(e);
		}
	}
}
