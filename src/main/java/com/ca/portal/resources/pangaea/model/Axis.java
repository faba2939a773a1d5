/*
 * Pairs an AxisRole with an ordered list of column orderings and is itself a header value that
 * displays the role's name. Axes compare by role number. clone copies each ordering, while recast
 * rebuilds the orderings against a new focus table. After deserialization, the role can be swapped
 * back to the matching shared constant.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.Dump;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Axis is an ordered list of columns.
*
* <p>An axis is identified by its (constant <code>AxisRole</code>) name.
*
*/
public class Axis implements Comparable, Serializable, Value
{
	private List orderedTables = new ArrayList();
	private AxisRole role;

	public Axis(ColumnOrdering[] _orderedTables, AxisRole _role)
	{
		for (int i = 0; i < _orderedTables.length; i++)
		{
			orderedTables.add(_orderedTables[i]);
		}
		role = _role;
	}

	public Axis(AxisRole _role)
	{
		role = _role;
	}

	public String toString()
	{
		return role.getName();
	}

	/**
	 * Subtracts role numbers, so a ROW axis (2) against a COLUMN axis (1) gives 1, which puts
	 * columns first.
	 */
	public int compareTo(Object other)
	{
		return role.getNum() - ((Axis) other).getRole().getNum();
	}

	public Object getDisplayValue(boolean visible)
	{
		return getRole().getName();
	}

	public int getDisplayType()
	{
		return TYPE_HEADER;
	}

	public String getStringDisplayValue()
	{
		return getRole().getName();
	}

	public String dump()
	{
		String result = "";
		result += Dump.fields(this);
		return result;
	}

	/**
	 * lookup(int) knows only CELL, COLUMN, ROW and SECTION. For any other number, such as 98, the
	 * deserialized role object is kept as is.
	 */
	public void reconstituteAxisRolesAfterSerialization()
	{
		AxisRole newRole = AxisRole.lookup(role.getNum());
		if (newRole != null)
		{
			role = newRole;
		}
	}

	/**
	 * Each ordering in the new list is replaced by its clone, but the role object is shared rather
	 * than copied.
	 */
	public Object clone()
	{
		Axis axis = new Axis(role);
		Iterator iter = orderedTables.iterator();
		while (iter.hasNext())
		{
			axis.addColumnOrdering((ColumnOrdering) ((ColumnOrdering) iter.next()).clone());
		}
		return axis;
	}

	/**
	 * Fact and value tables recast themselves onto the new focus. Any other table is replaced by
	 * the focus column found through the old table's source, and the order of the orderings is
	 * preserved.
	 */
	public Axis recast(Table newFocus)
	{
		Axis axis = new Axis(role);
		Iterator iter = orderedTables.iterator();
		while (iter.hasNext())
		{
			ColumnOrdering colOrder = (ColumnOrdering) iter.next();
			Table table = colOrder.getTable();
			Table colTable;
			switch (table.getType())
			{
			case Table.FACT:
			case Table.VALUE:
				colTable = table.recast(newFocus);
				break;
			default:
				//Columns are rebound to the focus.
				colTable = newFocus.lookupColumn(colOrder.getTable().getSource());
				break;
			}
			axis.addColumnOrdering(colOrder.recast(colTable));
		}
		return axis;
	}

	public void addColumnOrdering(ColumnOrdering orderedTable)
	{
		orderedTables.add(orderedTable);
	}

	public int getTableCount()
	{
		return orderedTables.size();
	}

	public ColumnOrdering getColumnOrdering(int index)
	{
		return (ColumnOrdering) orderedTables.get(index);
	}

	public void setColumnOrdering(int index, ColumnOrdering columnOrdering)
	{
		orderedTables.set(index, columnOrdering);
	}

	public Table getTable(int index)
	{
		return getColumnOrdering(index).getTable();
	}

	/**
	 * Compares by identity, not equals, so an equal but distinct ordering is not found.
	 */
	public boolean containsColumnOrdering(ColumnOrdering dimOrder)
	{
		Iterator iter = orderedTables.iterator();
		while (iter.hasNext())
		{
			if (iter.next() == dimOrder) return true;
		}
		return false;
	}

	/**
	 * Also compares by identity and scans from the end, so an ordering listed twice reports its
	 * last index. Returns -1 when the ordering is absent.
	 */
	public int getPositionOfColumnOrdering(ColumnOrdering dimOrder)
	{
		int size = orderedTables.size();
		for (int i = size - 1; i >= 0; i--)
		{
			if (orderedTables.get(i) == dimOrder) return i;
		}
		return -1;
	}

	public AxisRole getRole()
	{
		return role;
	}
}
