package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.Dump;
import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A value describing how the tuples of a cube are ordered along one of its
 * columns. The ordering type is one of automatic (0), alphabetical (1),
 * sequential (2) or manual (3); it is combined with an aggregation type and
 * a flag telling whether tuples with a zero value are excluded from
 * aggregation. The ordering may be reversed unless it is manual.
 * <p>
 * Typically a ColumnOrdering is constructed by supplying just a table, in
 * which case the table's default ordering type, aggregation type and
 * exclude-zero flag are used.
 * @see CubeOrdering
 */

public class ColumnOrdering implements Comparable, Ordering, Serializable, Value {

	private static AutomaticComparator automaticComparator = new AutomaticComparator(false);
	private static AutomaticComparator reverseAutomaticComparator = new AutomaticComparator(true);

	private static class AutomaticComparator implements Serializable, Comparator {
		final boolean reverse;

		public AutomaticComparator(boolean _reverse) {
			reverse = _reverse;
		}

		/**
		 * Nested rows are unwrapped through column 0 until a non-Row value remains, and that value
		 * must be Comparable. A row holding a table in column 0 is compared through that table's
		 * compareTo.
		 */
		public int compare(Object o1, Object o2) {
			while (o1 instanceof Row)
				o1 = ((Row) o1).getColumn(0);
			while (o2 instanceof Row)
				o2 = ((Row) o2).getColumn(0);
			// The unwrapped values must be mutually comparable, or a ClassCastException is thrown
			// here.
			int comparison = ((Comparable) o1).compareTo(o2);
			// Reverse negates the result. A result of Integer.MIN_VALUE would stay negative, so
			// the reverse order relies on compareTo not returning it.
			return reverse ? 0 - comparison : comparison;
		}
	}

	private static AlphabeticComparator alphabeticalComparator = new AlphabeticComparator(false);
	private static AlphabeticComparator reverseAlphabeticalComparator = new AlphabeticComparator(true);

	private static class AlphabeticComparator implements Serializable, Comparator {
		final boolean reverse;

		public AlphabeticComparator(boolean _reverse) {
			reverse = _reverse;
		}

		/**
		 * Only column 0 of each row is used. Table values are ordered by name and everything else
		 * by its toString text, so numbers sort as text ("10" before "9").
		 */
		public int compare(Object o1, Object o2) {
			o1 = ((Row) o1).getColumn(0);
			o2 = ((Row) o2).getColumn(0);
			int comparison;
			if (o1 instanceof Table)
				comparison = ((Table) o1).getName().compareTo(((Table) o2).getName());
			else
				comparison = o1.toString().compareTo(o2.toString());
			return reverse ? 0 - comparison : comparison;
		}
	}

	private static SequentialComparator sequentialComparator = new SequentialComparator(false);
	private static SequentialComparator reverseSequentialComparator = new SequentialComparator(true);

	private static class SequentialComparator implements Serializable, Comparator {
		final boolean reverse;

		public SequentialComparator(boolean _reverse) {
			reverse = _reverse;
		}

		public int compare(Object o1, Object o2) {
			// Subtraction can overflow if the two sequence numbers are further apart than the int
			// range.
			int comparison = ((Row) o1).getSequence() - ((Row) o2).getSequence();
			return reverse ? 0 - comparison : comparison;
		}
	}

	private class ManualComparator
		implements Serializable, Comparator {
		private List ordering;

		ManualComparator(List _ordering) {
			ordering = _ordering;
		}

		/**
		 * Elements are matched by identity, not equals. Whichever of the two appears first in the
		 * list is smaller. If neither is listed, they compare equal, so unlisted items are treated
		 * as ties.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 == o2) return 0;
			// Each comparison is a linear scan, so sorting n items against a list of m costs about
			// n log n times m.
			Iterator iter = ordering.iterator();
			while (iter.hasNext()) {
				Object next = iter.next();
				if (next == o1)
					return -1;
				if (next == o2)
					return 1;
			}
			return 0;
		}
	}

	/**
	 * Manual (3) has no shared comparator, because it depends on each instance's list. It falls
	 * through to the exception like any unknown type.
	 */
	public static Comparator getComparator(int orderingType, boolean reverse) {
		switch (orderingType) {
			case AUTOMATIC : // automatic
				return reverse ? reverseAutomaticComparator : automaticComparator;
			case ALPHABETICAL : // alphabetical
				return reverse ? reverseAlphabeticalComparator : alphabeticalComparator;
			case SEQUENTIAL : // sequential
				return reverse ? reverseSequentialComparator : sequentialComparator;
			default :
				throw new IllegalArgumentException(BasePane.getTranslator().translate("Illegal ordering type"));
		}
	}

	public static Comparator getComparator(int orderingType) {
		return getComparator(orderingType, false);
	}

	private static String[] orderingNames =
		{
			BasePane.getTranslator().translate("Automatic"),
			BasePane.getTranslator().translate("Alphabetical"),
			BasePane.getTranslator().translate("Sequential"),
			BasePane.getTranslator().translate("Manual")
		};

	/**
	 * There is no range check: a type outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getOrderingName(int orderingType) {
		return orderingNames[orderingType];
	}

	/**
	 * The match is against the translated names and ignores case. Returns -1 when no name matches.
	 */
	public static int getOrderingType(String orderingName) {
		for (int i = 0; i < orderingNames.length; i++)
			if (orderingName.equalsIgnoreCase(orderingNames[i]))
				return i;
		return -1;
	}

	private List manualOrdering = null;
	private Comparator comparator;
	private Table table;
	private int orderingType;
	private int aggregationType;
	private boolean excludeZero;
	private boolean reverse;

	public String dump() {
		String result = "";
		// This throws NullPointerException if table is null.
		System.out.println("tableName=" + table.getName());
		System.out.println("tableValue=" + table.toString());
		result = result + Dump.fields(this);
		return result;
	}

	// Constructor
	public ColumnOrdering(Table _table, int _orderingType, int _aggregationType, boolean _excludeZero) {
		table = _table;
		orderingType = _orderingType;
		aggregationType = _aggregationType;
		excludeZero = _excludeZero;
		reverse = false;
		// Passing 3 here throws, because getComparator has no manual case. Manual orderings need
		// the List constructor.
		comparator = getComparator(orderingType, reverse);
	}

	public ColumnOrdering(
		Table _table,
		int _orderingType,
		int _aggregationType,
		boolean _excludeZero,
		boolean _reverse) {
		table = _table;
		orderingType = _orderingType;
		aggregationType = _aggregationType;
		excludeZero = _excludeZero;
		reverse = _reverse;
		comparator = getComparator(orderingType, reverse);
	}

	// Constructor that derives defaults from the given table
	public ColumnOrdering(Table _table) {
		table = _table;
		orderingType = table.getDefaultOrderingType();
		aggregationType = table.getDefaultAggregationType();
		excludeZero = table.getDefaultExcludeZero();
		// Throws if the table's default ordering type is 3.
		comparator = getComparator(orderingType);
		reverse = false;
	}

	/** Constructs a manual ColumnOrdering */
	public ColumnOrdering(Table _table, List _manualOrdering) {
		table = _table;
		orderingType = MANUAL;
		aggregationType = table.getDefaultAggregationType();
		excludeZero = table.getDefaultExcludeZero();
		reverse = false;
		// The caller's list is kept without copying. Later edits through orderBefore or swapOrder
		// change it in place.
		manualOrdering = _manualOrdering;
		comparator = new ManualComparator(manualOrdering);
	}

	// For cloning just internal use
	private ColumnOrdering() {
	}

	/**
	 * The reverse flag is not copied, so the clone is always non-reversed with a forward
	 * comparator. A manual list is copied, so edits to the clone do not affect this instance.
	 */
	public Object clone() {
		ColumnOrdering colOrder = new ColumnOrdering();
		colOrder.orderingType = orderingType;
		colOrder.aggregationType = aggregationType;
		colOrder.excludeZero = excludeZero;
		colOrder.table = table;
		if (orderingType == MANUAL) {
			colOrder.manualOrdering = new LinkedList();
			colOrder.manualOrdering.addAll(manualOrdering);
			colOrder.comparator = new ManualComparator(colOrder.manualOrdering);
		} else
			colOrder.comparator = getComparator(orderingType);
		return colOrder;
	}

	/**
	 * A manual ordering becomes automatic, because its list holds members of the old table. The
	 * reverse flag is dropped as it is in clone.
	 */
	public ColumnOrdering recast(Table newTable) {
		ColumnOrdering colOrder = new ColumnOrdering();
		colOrder.orderingType = orderingType;
		colOrder.aggregationType = aggregationType;
		colOrder.excludeZero = excludeZero;
		colOrder.table = newTable;
		colOrder.orderingType = orderingType;
		if (orderingType == MANUAL)
			colOrder.orderingType = AUTOMATIC;
		colOrder.comparator = getComparator(colOrder.orderingType);
		return colOrder;
	}

	public int compareTo(Object o2) {
		ColumnOrdering other = (ColumnOrdering) o2;
		// Tables are compared by identity. Different tables are then ordered by name; two distinct
		// tables with equal names give 0.
		if (getTable() != other.getTable())
			return getTable().getName().compareTo(other.getTable().getName());
		// For the same table the order comes from hash codes. Subtraction can overflow, and
		// distinct instances may compare equal.
		return (hashCode() - other.hashCode());
	}

	/* these functions make this class a Value */
	public Object getDisplayValue(boolean visible) {
		return this.getTable().getName();
	}

	public int getDisplayType() {
		return TYPE_HEADER;
	}

	public String getStringDisplayValue() {
		return this.getTable().getName();
	}

	public Table getTable() {
		return table;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public Collection getOrdering() {
		switch (orderingType) {
			case AUTOMATIC :
			case ALPHABETICAL :
			case SEQUENTIAL :
				// Types 0..2 take their ordering from the table. Only manual keeps its own
				// collection.
				return table.getOrdering(orderingType);
			case MANUAL :
				return manualOrdering;
			default:
				throw new RuntimeException(BasePane.getTranslator().translate("illegal ordering type"));
		}
	}

	public int getOrderingType() {
		return orderingType;
	}

	/**
	 * orderingType is assigned only after the switch. This lets case 3 read the previous type when
	 * copying the table's current ordering.
	 */
	public void setOrderingType(int _orderingType) {
		switch (_orderingType) {
			case AUTOMATIC :
			case ALPHABETICAL :
			case SEQUENTIAL :
				manualOrdering = null;
				// This always installs the forward comparator, so the reverse flag is cleared to
				// match it.
				reverse = false;
				comparator = getComparator(_orderingType);
				break;
			case MANUAL :
				// An existing manual list is kept as is rather than rebuilt.
				if (manualOrdering != null)
					break;
				// The previous type must be 0..2 here. A value of 3 with a null list reaches the
				// table's getOrdering with 3.
				Collection ordering = table.getOrdering(orderingType);
				manualOrdering = new LinkedList();
				// Copy the current ordering into the manual list.
				Iterator iter = ordering.iterator();
				while (iter.hasNext())
					manualOrdering.add(reverse ? 0 : manualOrdering.size(), iter.next());
				reverse = false;
				comparator = new ManualComparator(manualOrdering);
				break;
			default:
				throw new RuntimeException(BasePane.getTranslator().translate("Illegal ordering type"));
		}
		orderingType = _orderingType;
	}

	public int getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(int newAggregationType) {
		aggregationType = newAggregationType;
	}

	public boolean getExcludeZero() {
		return excludeZero;
	}

	public boolean getReverse() {
		return reverse;
	}

	public void setReverse(boolean _reverse) {
		// Manual orderings ignore reversal; the list order is the whole order.
		if (orderingType != MANUAL) {
			reverse = _reverse;
			comparator = getComparator(orderingType, reverse);
		}
	}

	public void toggleReverse() {
		if (orderingType != MANUAL) {
			reverse = !reverse;
			comparator = getComparator(orderingType, reverse);
		}
	}

	public void setExcludeZero(boolean newExcludeZero) {
		excludeZero = newExcludeZero;
	}

	/**
	 * The given dragged element is removed from its current position and
	 * inserted immediately before the given insertion element.
	 *
	 * @param o1 the dragged element
	 * @param o2 the insertion point
	 */
	public void orderBefore(Object o1, Object o2) {

		// The first edit converts the current lightweight order into an explicit list.
		if (manualOrdering == null)
			setOrderingType(MANUAL);

		Iterator iter = manualOrdering.iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			System.out.println("orderBefore: " + next);
		}

		ListIterator listIter = manualOrdering.listIterator();
		boolean inserted = false;
		boolean removed = false;
		// Both the removal of o1 and its insertion before o2 happen in one pass, in either order.
		// If o2 is absent, o1 is simply removed. If o1 is absent, o1 is still inserted before o2.
		while (listIter.hasNext()) {
			Object next = listIter.next();

			// if found drop, kick drop out
			if (next == o1) {
				listIter.remove();
				// if drop already found and inserted, done
				if (inserted)
					break;
				removed = true;
			}
			// else if found insertion point,
			else if (next == o2) {
				// insert drop at insertion point
				listIter.previous();
				listIter.add(o1);
				listIter.next();
				// if drop already found and removed, done
				if (removed)
					break;
				inserted = true;
			}
		}
		// After an edit, the explicit list may be dropped again if it matches an automatic,
		// alphabetical or sequential order.
		revertToLightweightOrderingIfPossible();
	}

	/**
	 * Swaps the positions of the two given elements in the manual ordering.
	 *
	 * @param o1 the first element
	 * @param o2 the second element
	 */
	public void swapOrder(Object o1, Object o2) {

		if (manualOrdering == null)
			setOrderingType(MANUAL);

		ListIterator iter = manualOrdering.listIterator();
		boolean swappedO1 = false;
		boolean swappedO2 = false;
		// Each match is replaced in place by the other object. If only one of the two is present,
		// it is replaced and the list ends up with a duplicate.
		while (iter.hasNext()) {
			Object next = iter.next();

			if (next == o1) {
				iter.remove();
				iter.add(o2);
				// if other object already swapped, done
				if (swappedO2)
					break;
				swappedO1 = true;
			} else if (next == o2) {
				iter.remove();
				iter.add(o1);
				if (swappedO1)
					break;
				swappedO2 = true;
			}
		}
		revertToLightweightOrderingIfPossible();
	}

	/**
	* Test the the current manual ordering to see if we can
	* revert to a more lightweight ordering type (automatic,
	* alphabetical, or sequential).
	*/
	private void revertToLightweightOrderingIfPossible() {
		boolean antiAutomatic = false;
		boolean antiAlphabetical = false;
		boolean antiSequential = false;

		// for each pair of objects in this manual ordering
		Iterator iter = manualOrdering.iterator();
		// Each adjacent pair is checked in forward direction. Any descending pair rules that order
		// out. The loop stops early once all three are ruled out.
		if (iter.hasNext()) {
			Object o1 = iter.next();
			while ((iter.hasNext())
				&& ((!antiAutomatic) || (!antiAlphabetical) || (!antiSequential))) {
				Object o2 = iter.next();
				// All three comparators must accept every element; rows without Comparable or
				// Table content in column 0 throw here.
				if (automaticComparator.compare(o1, o2) > 0)
					antiAutomatic = true;
				if (alphabeticalComparator.compare(o1, o2) > 0)
					antiAlphabetical = true;
				if (sequentialComparator.compare(o1, o2) > 0)
					antiSequential = true;
				// advance to the next pair
				o1 = o2;
			}
		}

		//now,see if you can switch to any of the 3 options
		if (!antiAutomatic)
			setOrderingType(AUTOMATIC);
		else if (!antiAlphabetical)
			setOrderingType(ALPHABETICAL);
		else if (!antiSequential)
			setOrderingType(SEQUENTIAL);

		switch (orderingType) {
			case AUTOMATIC :
				System.out.println("switched to automatic");
				break;
			case ALPHABETICAL :
				System.out.println("switched to alphabetical");
				break;
			case SEQUENTIAL :
				System.out.println("switched to sequential");
				break;
			case MANUAL :
				System.out.println("switched to manual");
				break;
			default :
				System.out.println("switched to unknown");
				break;
		}
	}
}
