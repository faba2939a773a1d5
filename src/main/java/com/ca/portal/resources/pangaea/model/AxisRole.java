/*
 * Axis role constants, each a number with a name translated once at class load, that also serve as
 * header values. Lookup by untranslated English name or by number maps back only to the four
 * layout roles, which lets deserialized roles be swapped for the shared constants.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;

/**
* AxisRole is a class of value representing the input axis roles.
*
*/
public class AxisRole implements Serializable, Value
{
	/**
	 * MISSING, FACT and ALL use numbers that neither lookup recognises, so lookup never returns
	 * these three.
	 */
	public static final AxisRole
		CELL = new AxisRole(0, BasePane.getTranslator().translate("Cell")),
		COLUMN = new AxisRole(1, BasePane.getTranslator().translate("Column")),
		ROW = new AxisRole(2, BasePane.getTranslator().translate("Row")),
		SECTION = new AxisRole(3, BasePane.getTranslator().translate("Section")),
		MISSING = new AxisRole(97, BasePane.getTranslator().translate("Missing")),
		FACT = new AxisRole(98, BasePane.getTranslator().translate("Fact")),
		ALL = new AxisRole(99, BasePane.getTranslator().translate("All"));

	private int num;
	private String name;

	public AxisRole(int _num, String _name)
	{
		num = _num;
		name = _name;
	}

	public String toString()
	{
		return name;
	}

	/**
	* Compare two AxisRole objects.
	*
	*/
	public int compareTo(Object other)
	{
		// Orders roles by number, so CELL (0) sorts before SECTION (3).
		return getNum() - ((AxisRole) other).getNum();
	}

	/**
	* Return a value for display.
	*
	*/
	public Object getDisplayValue(boolean visible)
	{
		return getStringDisplayValue();
	}

	/**
	* Return a display type for the value.
	*
	*/
	public int getDisplayType()
	{
		return TYPE_HEADER;
	}

	/**
	* Return a string containing the value as a string to be displayed.
	*
	*/
	public String getStringDisplayValue()
	{
		// Checks identity, so only the shared MISSING constant shows the Remove label. Every other
		// role, including a copy numbered 97, shows its name inside angle brackets through the
		// translated "No {0}" template.
		return (this == MISSING) ? BasePane.getTranslator().translate("Remove") :
			"<"+BasePane.getTranslator().translate("No {0}", new String[] {getName()})+">";
	}

	public int getNum()
	{
		return num;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Matches fixed English words case-insensitively rather than translated names, so it does not
	 * depend on the translator. A null or unknown name returns null.
	 */
	public static AxisRole lookup(String name)
	{
		if ("Cell".equalsIgnoreCase(name)) return CELL;
		if ("Column".equalsIgnoreCase(name)) return COLUMN;
		if ("Row".equalsIgnoreCase(name)) return ROW;
		if ("Section".equalsIgnoreCase(name)) return SECTION;
		return null;
	}

	/**
	 * Returns null for any number other than 0 to 3.
	 */
	public static AxisRole lookup(int num)
	{
		if (num == CELL.getNum()) return CELL;
		if (num == COLUMN.getNum()) return COLUMN;
		if (num == ROW.getNum()) return ROW;
		if (num == SECTION.getNum()) return SECTION;
		return null;
	}
}
