package com.ca.portal.resources.util;

import java.util.HashMap;

 /* An IniLine contains information about a line in an .ini file.  The information is a 
  * line name and a value associated with that name.
  * If it is a section line the value will be a Hashmap that contains the value pairs
  * of that section.
  * @param type indicates if the IniLine is a SECTION, VALUEPAIR, UNKNOWN (comment or blank)
  * or NOP (removed, not written when saving)
  * @param name if the IniLine is a SECTION, name is the section name; if it is a VALUEPAIR,
  * name represents the key
  * @param value if the IniLine is a SECTION, value is a HashMap of its value pairs.  If it is
  * a VALUEPAIR, value represents the value of this key
  */
class IniLine {
	public final static int SECTION = 0;
	public final static int VALUEPAIR = 1;
	public final static int UNKNOWN = 2;
	public final static int NOP = 3;
	
	private int type;
	private String name;
	private Object value;
	
	/**
	 * The line is trimmed first. Section needs both brackets; ';' lines are comments. Only the
	 * first '=' splits the key from the value, and neither part is trimmed further.
	 */
	IniLine(String line) {
		line = line.trim();
		int index = 0;
		
		if (line.length() == 0) {
			type = UNKNOWN;
			// Blank lines keep "" as their value so that print writes an empty line.
			value = "";
		} else if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
			type = SECTION;
			name = line.substring(1, line.length() - 1);
			value = new HashMap();
		} else if (line.charAt(0) == ';') {
			type = UNKNOWN;
			value = line;
		} else if ((index = line.indexOf('=')) != -1) {
			type = VALUEPAIR;
			name = line.substring(0, index);
			value = line.substring(index + 1, line.length());
		} else {
			type = UNKNOWN;
			value = line;
		}
	}
	/**
	 * Prints section and pair lines from their name and value, so changes made by set are written
	 * out; other lines are written back as read.
	 */
	public String print() {
		String retString;
		if (type == SECTION) {
			retString =  "[" + name + "]";
		} else if (type == VALUEPAIR) {
			retString = name + "=" + (String) value;
		} else {
			retString = (String) value;
		}
		return retString;
	}
	
	public String getName() { return name; }
	public Object getValue() { return value; }
	public void setValue(Object newValue) { value = newValue; }
	public void setName(String newName) { name = newName; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }	
}
