/*
 * Holds an array of strings for a template view; the same array reference is stored and returned.
 */
package com.ca.portal.uidata;

public class TemplateStringData {
   
    public static String NAME = "portal.explorer.TemplateStringBean";

    private String[] strings;

    public TemplateStringData() {
    }

	public void setStrings(String[] strings) {
		this.strings = strings;
	}

	public String[] getStrings() {
		return strings;
	}
}
