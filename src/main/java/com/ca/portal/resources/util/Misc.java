/*
 * Static helpers for servlet and file code: an extension-to-content-type table filled by
 * loadContentTypes and read by guessContentType, request parameter decoding that re-reads
 * container strings in the request's licensed-language charset and can HTML-escape them, Base64
 * wrappers, random tokens, sleeping and recursive deletion. The content-type map and the
 * SecureRandom are static and shared by every caller, so loadContentTypes must run before
 * guessContentType can return anything but the default.
 */
package com.ca.portal.resources.util;

import com.ca.portal.base.properties.Local;
import com.ca.portal.util.HtmlEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public class Misc {
	/**
	 * Holds 62 symbols; randomString picks characters from it by index.
	 */
	private final static String alphaNum =
		"abcdefghijklmnopqrstuvwxyz" +
		"0123456789" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random random = new SecureRandom();
	/**
	 * Keys are the extension text exactly as written in the mapping file, so lookups are
	 * case-sensitive.
	 */
	private static HashMap contentTypes = new HashMap();
    private static boolean DEBUG = false;

	/**
	 * Each line is split at its first comma, so "pdf,application/pdf" maps "pdf" to
	 * "application/pdf". Lines without a comma are skipped, and a repeated key keeps the later
	 * value. Entries add to whatever earlier calls loaded.
	 */
	public static void loadContentTypes(File ctFile) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(ctFile));
			String s;
			while ((s = br.readLine()) != null) {
				int pos = s.indexOf(",");
				if (pos != -1) {
					contentTypes.put(
						s.substring(0, pos),
						s.substring(pos + 1));
				}
			}

		} finally {
			if (br != null)
				br.close();
		}
	}

	public static String guessContentType(String fileName, String defaultType) {
		String contentType = defaultType;
		try {
			// For "report.tar.gz" the key is "gz". With no dot, lastIndexOf gives -1 and the whole
			// name becomes the key. An unmapped key gives null, which the return turns into
			// defaultType. The stream sniff below runs only when this lookup throws.
			contentType = (String)(contentTypes.get(
				fileName.substring(
					fileName.lastIndexOf('.') + 1)));
		} catch (Exception e1) {
			// fall back to sniffing the file contents
			try {
				contentType = URLConnection.guessContentTypeFromStream(
					new BufferedInputStream(
						new FileInputStream(fileName)));
			} catch (Exception e2) {
				contentType = defaultType;
			}
		}
		return (contentType == null ? defaultType : contentType);
	}

	/**
	 * Retrieves a parameter value from the given HttpServletRequest,
	 * using the character set associated with the licensed language
	 * of the request.
	 */

	public static String getParameter(HttpServletRequest req, String name) {
    	// Converts the licensed language string to a Locale, then to a charset name. A null
    	// charset makes the conversion return the raw value unchanged.
    	String charset = EncodingManager.getEncodingFromLocale(LocaleUtility.parseLocaleStr(LicensedLanguageController.getLicensedLanguage(req)));
    	if (DEBUG)
    		System.out.println("com.ca.portal.resources.util.Misc charset=" + charset);
    	return getParameter(req, name, charset);
	}

	/**
	 * Retrieves an array of parameter values from the given
	 * HttpServletRequest, using the character set associated with
	 * the licensed language of the request.
	 */

	public static String[] getParameterValues(HttpServletRequest req, String name) {
		String charset = EncodingManager.getEncodingFromLocale(LocaleUtility.parseLocaleStr(LicensedLanguageController.getLicensedLanguage(req)));
		// Converted values are written back into the array obtained from the request. A null array
		// (no such parameter) is returned as is.
		String[] values = req.getParameterValues(name);
		if(values != null) {
			for(int i=0; i < values.length; i++) {
				values[i] = getParameter(name, values[i], charset);
			}
			return values;
		} else {
			return values;
		}
	}

	// Do character set conversion for parameter

	private static String getParameter(
		String name,
		String value,
		String charset) {

		if (value != null && charset != null) {
			try {
				StringBuffer retStr = new StringBuffer();
				// The container decoded the raw bytes as ISO-8859-1, so taking those bytes back
				// and decoding them with charset recovers the intended text.
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(
						new ByteArrayInputStream(
							value.getBytes("8859_1")), charset));

				// Normalize line endings to "\n"
				int numLines = 0;
				String s;
				// readLine splits on \n, \r or \r\n and drops the final terminator, so
				// "a\r\nb\r\n" becomes "a\nb".
				while ((s = reader.readLine()) != null) {
					if(++numLines>1) retStr.append("\n");
					retStr.append(s);
				}

				String retString = retStr.toString();

				// Escaping applies only when the make.safe.html property equals "true", ignoring
				// case.
				if("true".equalsIgnoreCase(Local.getInstance().get("make.safe.html"))){
					retString = HtmlEscape.escape(retString);
				}
				return retString;
			} catch (Exception e1) {

				// The fallback repeats the charset conversion without line-ending normalization.
				// If this also throws, the first exception is logged and whatever value holds at
				// that point is returned.
				try {
					value =
						new String(value.getBytes("8859_1"), charset);
					if("true".equalsIgnoreCase(Local.getInstance().get("make.safe.html"))){
						value = HtmlEscape.escape(value);
					}
				} catch (Exception e2) {
					Log.log(e1);
				}
			}
		}

		return value;
	}

	/**
	 * Retrieves a parameter value from the given HttpServletRequest,
	 * using the passed-in character set.
	 */

	public static String getParameter(
		HttpServletRequest req,
		String name,
		String charset) {

		String value = req.getParameter(name);
		return getParameter(name, value, charset);

	}

	public static String encode(String value) {
		return Base64.encode(value);
	}

	/**
	 * Any exception from the decoder, such as on malformed input, yields null.
	 */
	public static String decode(String value) {
		try {
			return Base64.decode(value);
		} catch (Exception e) { }

		return null;
	}

	public static void sleep(int seconds) {
		try {
			// The product is an int, so values above 2,147,483 wrap around. An interrupt ends the
			// wait early and is swallowed.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException ignore) { }
	}

	public static String randomString(int size) {
		char[] c = new char[size];
		int len = alphaNum.length();
		for (int i = 0; i < size; i++) {
			// nextDouble is in [0,1), so the index runs from 0 to 61. A size of 0 gives an empty
			// string.
			c[i] = alphaNum.charAt((int)(random.nextDouble() * len));
		}
		return String.copyValueOf(c);
	}

	/**
	 * Removes everything under dir depth-first, emptying each subdirectory before deleting it, but
	 * leaves dir itself in place. A missing dir is a no-op.
	 */
	public static void deleteDirectory(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}

		String[] entries = dir.list();
		for (int i = 0; i < entries.length; i++) {
			File f = new File(dir, entries[i]);
			if (f.isDirectory()) {
				deleteDirectory(f);
			}
			f.delete();
		}
	}
}
