/*
 * Combines two cell values under a numbered aggregation type. Sum, minimum and maximum look up a
 * predicate in a two-level map keyed by the runtime classes of both values. The static blocks
 * register only pairs of the same class. Automatic resolves to sum for integer or double values
 * and to concatenation otherwise. Any failed typed lookup yields a shared "?" string value. The
 * display names are translated once, at class load, and indexed by type number.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.value.DoubleValue;
import com.ca.portal.resources.pangaea.model.value.IntegerValue;
import com.ca.portal.resources.pangaea.model.value.NAValue;
import com.ca.portal.resources.pangaea.model.value.NullValue;
import com.ca.portal.resources.pangaea.model.value.StringValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.util.HashMap;
import java.util.Map;

/**
* Aggregation is an utility class for creating and displaying aggregations.
*
*/
public class Aggregation
{
	/**
	 * These numbers index aggregationNames, so the order of the constants must match the order of
	 * that array.
	 */
	public static final int
		AUTOMATIC = 0, SUM = 1,
		AVERAGE = 2, MINIMUM = 3,
		MAXIMUM = 4, CONCATENATE = 5,
		COUNT = 6;

	/**
	 * Shared result returned whenever a sum, minimum or maximum lookup or predicate throws.
	 */
	private static StringValue unknownStringValue = new StringValue("?");
	private static String[] aggregationNames = new String[]
	{
		BasePane.getTranslator().translate("Automatic"),
		BasePane.getTranslator().translate("Sum"),
		BasePane.getTranslator().translate("Average"),
		BasePane.getTranslator().translate("Minimum"),
		BasePane.getTranslator().translate("Maximum"),
		BasePane.getTranslator().translate("Concatenate"),
		BasePane.getTranslator().translate("Count")
	};

	public static String getAggregationName(int aggregationType)
	{
		return aggregationNames[aggregationType];
	}

	/**
	 * Matches case-insensitively against the translated names, not the English words, and returns
	 * -1 when nothing matches. Because it scans from the end, the higher number wins if two names
	 * translate alike.
	 */
	public static int getAggregationType(String aggregationName)
	{
		for (int i = aggregationNames.length - 1; i >= 0; i--)
			if (aggregationName.equalsIgnoreCase(aggregationNames[i]))
				return i;
		return -1;
	}

	/**
	 * Start as null and are filled by the first ternary that needs each one. Static blocks run in
	 * textual order, so the sum block loads the double and integer classes, and the min block
	 * loads the string class.
	 */
	static Class doubleValueClass, integerValueClass, stringClass;

	/**
	* sumMap is a double dictionary: first by type of augend, then by type
	* of addend.
	*
	*/
	static Map sumMap = new HashMap();
	/**
	 * Only DoubleValue with DoubleValue and IntegerValue with IntegerValue are registered. For
	 * example, IntegerValue 3 and 4 give IntegerValue 7, while an integer paired with a double
	 * finds no predicate and ends as "?". Integer sums wrap on overflow as Java int arithmetic
	 * does.
	 */
	static
	{
		Map map = new HashMap();
		map.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new DoubleValue(
					((DoubleValue) first).doubleValue() +
					((DoubleValue) second).doubleValue());
			}
		});
		sumMap.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, map);

		map = new HashMap();
		map.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new IntegerValue(
					((IntegerValue) first).intValue() +
					((IntegerValue) second).intValue());
			}
		});
		sumMap.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, map);
	}

	/**
	* minMap is a double dictionary: first by type of augend, then by type
	* of addend.
	*
	*/
	static Map minMap = new HashMap();
	/**
	 * Besides the numeric pairs, this map also registers StringValue with StringValue.
	 */
	static
	{
		Map map = new HashMap();
		map.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new DoubleValue(Math.min(
					((DoubleValue) first).doubleValue(),
					((DoubleValue) second).doubleValue()));
			}
		});
		minMap.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, map);

		map = new HashMap();
		map.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new IntegerValue(Math.min(
					((IntegerValue) first).intValue(),
					((IntegerValue) second).intValue()));
			}
		});
		minMap.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, map);

		map = new HashMap();
		map.put(stringClass == null ? (stringClass = classForName("com.ca.portal.resources.pangaea.model.value.StringValue")) : stringClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				// Compares display strings with String.compareTo, which orders by character code.
				// So "10" counts as smaller than "9", and uppercase sorts before lowercase.
				String s1 = ((StringValue) first).getStringDisplayValue();
				String s2 = ((StringValue) second).getStringDisplayValue();
				// When the two strings are equal, second is returned.
				return (s1.compareTo(s2) < 0) ? first : second;
			}
		});
		minMap.put(stringClass == null ? (stringClass = classForName("com.ca.portal.resources.pangaea.model.value.StringValue")) : stringClass, map);
	}

	/**
	* maxMap is a double dictionary: first by type of augend, then by type
	* of addend.
	*
	*/
	static Map maxMap = new HashMap();
	static
	{
		Map map = new HashMap();
		map.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new DoubleValue(Math.max(
					((DoubleValue) first).doubleValue(),
					((DoubleValue) second).doubleValue()));
			}
		});
		maxMap.put(doubleValueClass ==  null ?
			(doubleValueClass = classForName("com.ca.portal.resources.pangaea.model.value.DoubleValue")) :
			doubleValueClass, map);

		map = new HashMap();
		map.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				return new IntegerValue(Math.max(
					((IntegerValue) first).intValue(),
					((IntegerValue) second).intValue()));
			}
		});
		maxMap.put(integerValueClass ==  null ?
			(integerValueClass = classForName("com.ca.portal.resources.pangaea.model.value.IntegerValue")) :
			integerValueClass, map);

		map = new HashMap();
		map.put(stringClass == null ? (stringClass = classForName("com.ca.portal.resources.pangaea.model.value.StringValue")) : stringClass, new AggregatePredicate()
		{
			public Object aggregate(Object first, Object second)
			{
				String s1 = ((StringValue) first).getStringDisplayValue();
				String s2 = ((StringValue) second).getStringDisplayValue();
				// Mirrors the minimum rule: equal strings also return second.
				return (s1.compareTo(s2) > 0) ? first : second;
			}
		});
		maxMap.put(stringClass == null ? (stringClass = classForName("com.ca.portal.resources.pangaea.model.value.StringValue")) : stringClass, map);
	}

	/**
	 * Wraps the checked ClassNotFoundException in an Error, because the static initializers that
	 * call this cannot throw checked exceptions.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * A null first returns second unchanged, so a fold that starts from null takes its first value
	 * as is. A null second under sum, minimum or maximum fails the class lookup and yields "?".
	 */
	static Object aggregate(int aggregationType, Value first, Value second)
	{
		if (first == null) return second;
		// Automatic is decided from first's class alone. For example, an IntegerValue first with a
		// StringValue second becomes SUM and yields "?".
		if (aggregationType == AUTOMATIC)
		{
			if ((first instanceof IntegerValue) ||
				(first instanceof DoubleValue))
			{
				aggregationType = SUM;
			}
			else
			{
				aggregationType = CONCATENATE;
			}
		}
		switch (aggregationType)
		{
		case SUM:
		// Average shares the sum path, so this method returns the plain sum and does no division.
		case AVERAGE:
				try
				{
					AggregatePredicate aggregatePredicate =
						(AggregatePredicate) ((Map) sumMap.get(first.getClass())).get(second.getClass());
					return aggregatePredicate.aggregate(first, second);
				}
				catch (RuntimeException rte)
				{
					// A missing inner map or predicate surfaces here as a RuntimeException from
					// the null dereference, which turns into "?".
					return unknownStringValue;
				}
		case MINIMUM:
				try
				{
					AggregatePredicate aggregatePredicate =
						(AggregatePredicate) ((Map) minMap.get(first.getClass())).get(second.getClass());
					return aggregatePredicate.aggregate(first, second);
				}
				catch (RuntimeException rte)
				{
					return unknownStringValue;
				}
		case MAXIMUM:
				try
				{
					AggregatePredicate aggregatePredicate =
						(AggregatePredicate) ((Map) maxMap.get(first.getClass())).get(second.getClass());
					return aggregatePredicate.aggregate(first, second);
				}
				catch (RuntimeException rte)
				{
					return unknownStringValue;
				}
		// Count yields null from this method.
		case COUNT:
				return null;
		// An NA or null value on either side is dropped, and if both sides are, second is
		// returned. Otherwise the display strings are joined with ";", so folding "a", "b", "c"
		// gives "a;b;c".
		case CONCATENATE:

				//combine string values
				if (first instanceof NAValue || first instanceof NullValue)
				{
					return second;
				}
				else if (second instanceof NAValue || second instanceof NullValue)
				{
					return first;
				}
				else
				{
					return new StringValue(
						first.getStringDisplayValue()+";"+second.getStringDisplayValue());
				}

		// Any type outside 0 to 6 throws an unmessaged RuntimeException.
		default:
			throw new RuntimeException();
		}
	}
}
