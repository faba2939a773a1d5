/*
 * Classifies a browser user-agent string into a type constant and a platform constant; both
 * methods are static and keep no state.
 */
package com.ca.portal.util;

public class BrowserDetector {
	public static final int BROWSER_TYPE_UNKNOWN = 0;
	public static final int BROWSER_TYPE_NETSCAPE = 2;
	public static final int BROWSER_TYPE_IE = 3;
	public static final int BROWSER_TYPE_IE_DHTML = 4;
	
	public static final int BROWSER_PLATFORM_UNKNOWN = 6;
	public static final int BROWSER_PLATFORM_WINDOWS = 7;
	public static final int BROWSER_PLATFORM_UNIX = 8;
	public static final int BROWSER_PLATFORM_MAC = 9;

	/**
	 * Returns one of:
	 * <UL>
	 * <LI> BROWSER_TYPE_UNKNOWN
	 * <LI> BROWSER_TYPE_NETSCAPE
	 * <LI> BROWSER_TYPE_IE
	 * <LI> BROWSER_TYPE_IE_DHTML
	 * </UL>
	 */
	static public int getBrowserType(String userAgent) {
		int type = BROWSER_TYPE_UNKNOWN;
		// UNKNOWN is returned only for null. Any non-null agent without MSIE after its first
		// character counts as NETSCAPE.
		if (userAgent != null) {
			int idx = userAgent.indexOf("MSIE");
			// idx > 0 excludes a match at position 0. idx + 5 skips MSIE and the character after
			// it, reaching the first digit of the version. In MSIE 6.0 that digit is 6, giving
			// IE_DHTML, while MSIE 10.0 gives 1 and plain IE. An agent that ends right after MSIE
			// throws StringIndexOutOfBoundsException.
			if (idx > 0) {
				if ((userAgent.charAt(idx + 5) == '6') || 
				(userAgent.charAt(idx + 5) == '5') ||
				(userAgent.charAt(idx + 5) == '4')) {
					type = BROWSER_TYPE_IE_DHTML;
				}
				else {
					type = BROWSER_TYPE_IE;
				}
			}
			else {
				type = BROWSER_TYPE_NETSCAPE;
			}
		}

		return type;
	}

	/**
	 * Returns one of:
	 * <UL>
	 * <LI> BROWSER_PLATFORM_UNKNOWN
	 * <LI> BROWSER_PLATFORM_WINDOWS
	 * <LI> BROWSER_PLATFORM_UNIX
	 * <LI> BROWSER_PLATFORM_MAC
	 * </UL>
	 */
	static public int getBrowserPlatform(String userAgent) {
		int platform = BROWSER_PLATFORM_UNKNOWN;
		if (userAgent != null) {
			userAgent = userAgent.toLowerCase();
			// Checks run in order (win, then mac, then the Unix markers), so an agent containing
			// several markers gets the first one matched. An agent with none stays UNKNOWN.
			if (userAgent.indexOf("win") != -1) {
				platform = BROWSER_PLATFORM_WINDOWS;
			}
			else if (userAgent.indexOf("mac") != -1) {
				platform = BROWSER_PLATFORM_MAC;
			}
			else if (userAgent.indexOf("linux") != -1 || userAgent.indexOf("sun") != -1 || userAgent.indexOf("sol") != -1 || userAgent.indexOf("nix") != -1) {
				platform = BROWSER_PLATFORM_UNIX;
			}				
		}

		return platform;
	}
}
