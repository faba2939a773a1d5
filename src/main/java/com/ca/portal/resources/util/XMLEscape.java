package com.ca.portal.resources.util;

/**
 * Holds the XML escape table; escaping itself is not implemented.
 *
 */
public class XMLEscape implements Escape {
	private char[] mChar = null;

	private String[] mString = null;

	private int mLength = 0;

	public XMLEscape() {
		// Each char mChar[x] corresponds to the entity mString[x].
		mChar = new char[] { '&', '<', '>', '\'', '"'};

		mString = new String[] { "&amp", "&lt", "&gt", "&apos", "&quot"};

		// mLength is taken from mChar, so both arrays must keep the same length and order.
		mLength = mChar.length;
	}

	/**
	 * Implementation of the Escape.escape API. Not implemented; always
	 * returns null.
	 *
	 * @param in The string to escape.
	 *
	 */
	public String escape(String in) {
		return null;
	}

	/**
	 * Implementation of the Escape.unescape API. Not implemented; always
	 * returns null.
	 *
	 * @param in
	 *            The string to unescape.
	 */
	public String unescape(String in) {
		return null;
	}
}
