package com.ca.portal.util.sort;

import java.util.Comparator;

//---------------------------------------------------------------------------------------

/**
 *  DateComparator compares objects of type DateComparable
 */
public class DateComparator implements Comparator {
//---------------------------------------------------------------------------------------
	private boolean ascending = true;

	//---------------------------------------------------------------------------------------

	/**
	 * Standard Constructor - ascending order.
	 */
	public DateComparator() {}

	//---------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param ascending true for ascending sort.
	 */
	public DateComparator (boolean ascending) {this.ascending = ascending;}

	//---------------------------------------------------------------------------------------
	/**
	 * Compare the dates of two objects.  Objects not implementing DateComparable are sorted last
	 * @param o1 First object to compare.
	 * @param o2 Second object to compare.
	 */
	public int compare (Object o1, Object o2) {

		// Objects without DateComparable sort after those that have it, in both directions, and
		// two such objects compare equal.
		if (!(o1 instanceof DateComparable)) return (o2 instanceof DateComparable) ? 1 : 0;
		if (!(o2 instanceof DateComparable)) return -1;

		long s1 = ((DateComparable)o1).getComparableDate();
		long s2 = ((DateComparable)o2).getComparableDate();

		// Explicit comparisons instead of subtracting, since the difference of two longs can
		// overflow and flip the sign.
		if (ascending) {
			// Ascending sort.
			if (s1 > s2){return 1;} else if (s1 < s2){return -1;}else{return 0;}
		}else{
			// Descending sort.
			if (s2 > s1){return 1;} else if (s2 < s1){return -1;}else{return 0;}
		}
	}

}
