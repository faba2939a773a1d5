package com.ca.portal.util.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

//---------------------------------------------------------------------------------------

/**
 *  NameComparator compares objects of type NameComparable
 */
public class NameComparator implements Comparator {
//---------------------------------------------------------------------------------------

	private static Collator defaultCollator = Collator.getInstance();
	private boolean ascending = true;
	private Locale locale = null;
//---------------------------------------------------------------------------------------

	/**
	 * Standard Constructor - ascending order.
	 */
	public NameComparator() {}
//---------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param loc Locale to use for comparison.
	 * @param ascending true for ascending sort.
	 */
	public NameComparator(Locale loc, boolean ascending) {
		locale = loc;
		this.ascending = ascending;
	}
//---------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param ascending true for ascending sort.
	 */
	public NameComparator(boolean ascending) { 
                if (ascending) {
                        this.ascending = true;
                } else {
                        this.ascending = false;
                }
        }

//---------------------------------------------------------------------------------------
	/**
	 * Compare the names of two objects using Collator.compare().
	 * Objects not implementing NameComparable are sorted last
	 * @param o1 First object to compare.
	 * @param o2 Second object to compare.
	 */
	public int compare (Object o1, Object o2) {

		// Objects without NameComparable sort after those that have it, in both directions, and
		// two such objects compare equal.
		if (!(o1 instanceof NameComparable)) return (o2 instanceof NameComparable) ? 1 : 0;
		if (!(o2 instanceof NameComparable)) return -1;

		String s1 = ((NameComparable)o1).getComparableName();
		String s2 = ((NameComparable)o2).getComparableName();


		// A null name sorts after any non-null name in both directions, so null never reaches the
		// collator.
		if (s1 == null) return (s2 == null) ? 0 : 1;
		if (s2 == null) return -1;

		if (locale == null){
			// No locale given: use the collator of the default locale.
			if (ascending){
				// Descending order swaps the arguments rather than negating the result.
				return defaultCollator.compare(s1,s2);
			}else{
				return defaultCollator.compare(s2,s1);
			}
		}else {
			// A new Collator is obtained on every call for the given locale; the shared static
			// collator is used only when no locale was set.
			Collator c = Collator.getInstance(locale);
			if (ascending){
				return c.compare(s1,s2);
			}else{
				return c.compare(s2,s1);
			}
		}
	}

}
