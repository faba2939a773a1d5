/*
 * Sorts a cube table's rows by a list of column orderings, then folds each run of rows that share
 * the same leading members into one aggregated view tuple, optionally pivoting so each fact member
 * gets its own tuple. getAggregateTuples expands the pivot orderings into viewOrdering, sorts the
 * cube's rows with a CubeComparator and caches the result. getViewTuples walks that sorted array,
 * aggregates each run and hands every finished group to a ViewOrderer that fills viewTuples. Both
 * results are cached per instance, and a CubeComparator reads whatever arrays createComparator set
 * last.
 */
package com.ca.portal.resources.pangaea.model;

import com.ca.portal.resources.pangaea.model.value.DoubleValue;
import com.ca.portal.resources.pangaea.model.value.NumberValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class CubeOrdering implements Serializable, Ordering {

	private Table cube;

	/**
	 * Orderings as given, possibly holding FACT and VALUE tables; the constructor keeps the first
	 * FACT one in factColumnOrdering.
	 */
	private ColumnOrdering[] viewFactPivotOrdering;
	/**
	 * Index into viewFactPivotOrdering; tables before it group tuples and the rest are aggregated.
	 * It becomes the view index firstAggregateTable.
	 */
	private int firstFactPivotAggregateTable;
	private int factPivotTableCount;

	private ColumnOrdering factColumnOrdering;

	/**
	 * viewFactPivotOrdering with FACT entries dropped and each VALUE entry replaced by the
	 * orderings held in the fact ordering's rows; dimensionCount is its length.
	 */
	private ColumnOrdering[] viewOrdering;
	private int firstAggregateTable;
	private int dimensionCount;
	private boolean performFactPivot;

	private Object[] aggregateTuples;
	/**
	 * Filled by ViewOrderer up to nextViewTuple; later slots stay null.
	 */
	private Object[] viewTuples;
	private int nextViewTuple = 0;

	/**
	 * These comparator settings belong to this instance. createComparator overwrites them for
	 * each sort.
	 */
	private transient int comparatorDimCount = -1;
	private transient int[] dimensionNums;
	private transient Comparator[] comparators;

	public CubeOrdering(
		Table _cube,
		ColumnOrdering[] _viewFactPivotOrdering,
		boolean _performFactPivot,
		int _firstFactPivotAggregateTable) {
		cube = _cube;
		viewFactPivotOrdering = _viewFactPivotOrdering;
		firstFactPivotAggregateTable = _firstFactPivotAggregateTable;
		factPivotTableCount = viewFactPivotOrdering.length;
		// Only the first FACT-typed ordering is kept; if there is none, factColumnOrdering stays
		// null.
		for (int i = 0; i < factPivotTableCount; i++) {
			if (viewFactPivotOrdering[i].getTable().getType() == Table.FACT) {
				factColumnOrdering = viewFactPivotOrdering[i];
				break;
			}
		}
		performFactPivot = _performFactPivot;
	}

	private void createViewOrderingFromViewFactPivotOrdering() {
		firstAggregateTable = 0;
		dimensionCount = 0;

		// This pass only sizes the array: a VALUE table adds one slot per row of the fact
		// ordering, a FACT table none, any other table one. For example, [dim, VALUE, FACT] with a
		// three-row fact ordering gives dimensionCount 4.
		for (int i = 0; i < factPivotTableCount; i++) {
			Table dim = viewFactPivotOrdering[i].getTable();
			switch (dim.getType()) {
				case Table.FACT :
					break;
				case Table.VALUE :
					if (factColumnOrdering == null) System.out.println("factColumnOrdering is null");
					if (factColumnOrdering.getOrdering() == null) System.out.println("factColumnOrdering.getOrdering() is null");
					dimensionCount += factColumnOrdering.getOrdering().size();
					break;
				default :
					dimensionCount += 1;
					break;
			}
		}
		viewOrdering = new ColumnOrdering[dimensionCount];

		int dimNum = 0;
		for (int i = 0; i < factPivotTableCount; i++) {
			Table dim = viewFactPivotOrdering[i].getTable();
			switch (dim.getType()) {
				case Table.FACT :
					break;
				case Table.VALUE :
					Iterator iter = factColumnOrdering.getOrdering().iterator();
					while (iter.hasNext()) {
						viewOrdering[dimNum++] =
							(ColumnOrdering) ((Row) iter.next()).getColumn(0);
						// Counts view slots that come from source tables before
						// firstFactPivotAggregateTable, so every slot expanded from an early VALUE
						// table is a grouping key.
						if (i < firstFactPivotAggregateTable)
							firstAggregateTable += 1;
					}
					break;
				default :
					viewOrdering[dimNum++] = viewFactPivotOrdering[i];
					if (i < firstFactPivotAggregateTable)
						firstAggregateTable += 1;
					break;
			}
		}
	}

	public Iterator getAggregateTuples() {
		if (aggregateTuples != null)
			return Arrays.asList(aggregateTuples).iterator();

		createViewOrderingFromViewFactPivotOrdering();

		// Rows are compared on the cube column of each non-FACT, non-VALUE view ordering, in view
		// order.
		Comparator comp = createComparator(viewOrdering, dimensionCount, false, CUBE_ORDERING);

		aggregateTuples = cube.getRows().toArray();

		Arrays.sort(aggregateTuples, comp);

		return Arrays.asList(aggregateTuples).iterator();
	}

	public Object[] getViewTuples() {
		if (viewTuples != null)
			return viewTuples;

		Iterator iter = getAggregateTuples();

		// The comparator built here is discarded. The call only resets this instance's arrays.
		createComparator(viewFactPivotOrdering, factPivotTableCount, performFactPivot, VIEW_ORDERING);

		viewTuples = new Object[aggregateTuples.length];

		ViewOrderer viewOrderer = new ViewOrderer();

		Object[] aggRows = null;

		// -1 marks a column whose zeros count toward the group size; 0 or more counts the group's
		// non-zero values when the ordering excludes zero.
		int[] aggNonZeroCount = new int[dimensionCount];
		for (int i = firstAggregateTable; i < dimensionCount; i++) {
			ColumnOrdering dimOrder = viewOrdering[i];
			if (dimOrder.getExcludeZero())
				aggNonZeroCount[i] = 0;
			else
				aggNonZeroCount[i] = -1;
		}

		int aggCount = 0;
		// Maps each view slot to its column index in the cube rows.
		int[] viewDims = new int[dimensionCount];
		for (int i = 0; i < dimensionCount; i++)
			viewDims[i] = cube.getColumnNum(viewOrdering[i].getTable());

		Row cell;
		Object[] members;
		boolean different;
		// Each pass reads one row. An exhausted iterator acts as a final differing row, so the
		// last group is flushed before the loop breaks.
		while (true) {
			if (iter.hasNext()) {
				cell = (Row) iter.next();
				members = cell.getColumns();
				if (aggCount > 0) {
					different = false;
					for (int i = 0; i < firstAggregateTable; i++) {
						// A row joins the current group only while every grouping slot holds the
						// identical member object as the group's first row.
						if (members[viewDims[i]] != aggRows[i]) {
							different = true;
							break;
						}
					}
				} else
					different = true;
			} else {
				cell = null;
				members = null;
				different = true;
			}

			if (different) {
				if (aggCount > 0) {
					for (int i = firstAggregateTable; i < dimensionCount; i++) {
						Table dim = viewOrdering[i].getTable();
						int count;
						// The divisor is the non-zero count when zeros are excluded, otherwise the
						// group's row count. For example, values 2, 0, 4 in a three-row group give
						// count 2 with exclusion and 3 without.
						if (aggNonZeroCount[i] >= 0)
							count = aggNonZeroCount[i];
						else
							count = aggCount;
						Object leader;
						if (aggRows[i] instanceof Row)
							leader = ((Row) aggRows[i]).getColumn(0);
						else
							leader = aggRows[i];
						switch (viewOrdering[i].getAggregationType()) {
							case Aggregation.AVERAGE : // average
								if (leader instanceof NumberValue) {
									// An average is looked up as a DoubleValue of the accumulated
									// value divided by count; a non-numeric accumulated value maps
									// to the "?" member.
									aggRows[i] = dim.assertedFind(
										new DoubleValue(
											((NumberValue) leader).doubleValue()
												/ (double) count));
								} else
									aggRows[i] = dim.assertedFind("?");
								break;
							case Aggregation.COUNT : // count
								aggRows[i] = dim.assertedFind(new Integer(count));
								break;
							default :
								aggRows[i] = dim.assertedFind(leader);
								break;
						}
					}
					// The whole array is handed over, and a new one is allocated for the next
					// group, so the tuple keeps these rows.
					viewOrderer.add(aggRows);
				}

				if (cell == null)
					break;

				aggCount = 1;
				aggRows = new Row[dimensionCount];

				// Counters of excluded-zero columns restart at zero; -1 markers stay, so whether
				// zeros are included never changes.
				for (int i = firstAggregateTable; i < dimensionCount; i++) {
					if (aggNonZeroCount[i] > 0)
						aggNonZeroCount[i] = 0;
				}

				int i;
				for (i = 0; i < firstAggregateTable; i++)
					aggRows[i] = members[viewDims[i]];
				for (; i < dimensionCount; i++) {
					Object val = members[viewDims[i]];
					if (val instanceof Row)
						val = ((Row) val).getColumn(0);
					// The first row seeds each aggregate slot with a fresh Row wrapping its value.
					// An excluded zero seeds Row(null) and is not counted.
					if (aggNonZeroCount[i] < 0)
						aggRows[i] = new Row(val);
					else if (val instanceof NumberValue
						&& ((NumberValue) val).intValue() == 0)
						aggRows[i] = new Row(null);
					else {
						aggRows[i] = new Row(val);
						aggNonZeroCount[i] += 1;
					}
				}
			} else {
				for (int i = firstAggregateTable; i < dimensionCount; i++) {
					int aggType = viewOrdering[i].getAggregationType();
					Object val = members[viewDims[i]];
					if (val instanceof Row)
						val = ((Row) val).getColumn(0);
					// Excluded zeros are skipped without touching the accumulator or the count;
					// every other value is folded in with the column's aggregation type.
					if (aggNonZeroCount[i] >= 0) {
						if (val instanceof NumberValue
							&& ((NumberValue) val).intValue() == 0)
							continue;
						else
							aggNonZeroCount[i] += 1;
					}
					((Row) aggRows[i]).setRow(
						0,
						Aggregation.aggregate(
							aggType,
							(Value) ((Row) aggRows[i]).getColumn(0),
							(Value) val));
				}
				aggCount += 1;
			}
		}

		return viewTuples;
	}

	/**
	 * Number of filled entries; the array can be longer because of growth, or because there are
	 * fewer groups than rows.
	 */
	public int getViewTupleCount() {
		return nextViewTuple;
	}

	/**
	 * Identity lookup in viewOrdering, returning -1 when absent; it needs viewOrdering built by
	 * getAggregateTuples first.
	 */
	public int getViewTableNum(ColumnOrdering dimOrder) {
		for (int i = 0; i < dimensionCount; i++) {
			if (viewOrdering[i] == dimOrder)
				return i;
		}
		return -1;
	}

	private class ViewOrderer {
		private Table valueTable = null;
		private int factPivotPos = -1;
		private int valuePivotPos = -1;
		private Collection factColumnOrdering = null;

		/**
		 * Records where the FACT and VALUE orderings sit in the pivot list; if a type occurs more
		 * than once, the last one wins. Without pivoting both positions stay -1.
		 */
		ViewOrderer() {
			if (performFactPivot) {
				for (int i = 0; i < factPivotTableCount; i++) {
					switch (viewFactPivotOrdering[i].getTable().getType()) {
						case Table.FACT :
							factPivotPos = i;
							factColumnOrdering = viewFactPivotOrdering[i].getOrdering();
							break;
						case Table.VALUE :
							valuePivotPos = i;
							valueTable = viewFactPivotOrdering[i].getTable();
							break;
					}
				}
			}
		}

		void add(Object[] members) {
			if (performFactPivot) {
				Iterator fiter = factColumnOrdering.iterator();
				while (fiter.hasNext()) {
					// Keys follow the layout of viewFactPivotOrdering, which is why
					// createComparator uses d = i when pivoting.
					Object[] keys = new Object[factPivotTableCount];

					for (int i = 0; i < factPivotTableCount; i++) {
						Table dim = viewFactPivotOrdering[i].getTable();
						if (dim.getType() == Table.FACT
							|| dim.getType() == Table.VALUE)
							continue;
						// Other tables copy their member from the group's view slot.
						keys[i] = members[getViewTableNum(viewFactPivotOrdering[i])];
					}

					Row member = (Row) fiter.next();
					keys[factPivotPos] = member;
					// valuePivotPos is -1 when there is no type-2 column, and no value key is set
					// then.
					if (valuePivotPos >= 0 && valuePivotPos < factPivotTableCount)
						keys[valuePivotPos] =
							valueTable.assertedFind(
								((Row) members[getViewTableNum(
									(ColumnOrdering) member.getColumn(0))])
									.getColumn(0));

					// Each group yields one tuple per fact member when pivoting. viewTuples starts
					// at the cube's row count and grows when that is not enough.
					if (nextViewTuple == viewTuples.length) {
						// Doubling plus one also grows an empty array, so a length of 0 becomes 1.
						Object[] grown = new Object[viewTuples.length * 2 + 1];
						System.arraycopy(viewTuples, 0, grown, 0, viewTuples.length);
						viewTuples = grown;
					}
					viewTuples[nextViewTuple++] = new Row(keys);
				}
			} else
				viewTuples[nextViewTuple++] = new Row(members);
		}
	}

	////////////////////////////////////////////////////////////////////
	// Compare Functions//

	private static final int CUBE_ORDERING = 0;
	private static final int VIEW_ORDERING = 1;

	//Creates the ComparatorArray from the all the columns
	private Comparator createComparator(
		ColumnOrdering[] ordering,
		int numTablesToSort,
		boolean performFactPivot,
		int orderingType
		) {
		// These instance arrays are read by every CubeComparator of this object, so a comparator
		// built earlier follows the latest call.
		dimensionNums = new int[numTablesToSort];
		comparators = new Comparator[numTablesToSort];
		int next = 0;
		for (int i = 0; i < numTablesToSort; i++) {
			int d;
			Table dim = ordering[i].getTable();
			Comparator comparator = null;
			// When pivoting, every ordering sorts on the key at its own index, FACT and VALUE
			// included. Otherwise those two types are skipped and the index is looked up in the
			// cube or the view.
			if (performFactPivot) {
				d = i;
				comparator = ordering[i].getComparator();
			} else {
				if (dim.getType() == Table.FACT || dim.getType() == Table.VALUE)
					continue;
				else {
					if (orderingType == CUBE_ORDERING)
						d = cube.getColumnNum(dim);
					else
						d = getViewTableNum(ordering[i]);
					// -1 means the table is absent from the cube or the view, and construction
					// fails here instead of at comparison time.
					if (d == -1)
						throw new RuntimeException(ordering[i] + ":" + ordering[i].getTable().getName());
					comparator = ordering[i].getComparator();
				}
			}
			comparators[next] = comparator;
			dimensionNums[next] = d;
			next++;
		}
		// Only the first comparatorDimCount entries are filled, so skipped tables leave null tails
		// that compare never reads.
		comparatorDimCount = next;

		return new CubeComparator();
	}
	// the CubeComparator

	private class CubeComparator implements Serializable, Comparator {

		/**
		 * The comparison is lexicographic over the configured columns using this ordering's
		 * settings. The first non-zero result decides.
		 */
		public int compare(Object o1, Object o2) {
			Object[] keys1 = ((Row) o1).getColumns();
			Object[] keys2 = ((Row) o2).getColumns();
			for (int i = 0; i < comparatorDimCount; i++) {
				int d = dimensionNums[i];
				int rslt = comparators[i].compare(keys1[d], keys2[d]);
				if (rslt != 0)
					return rslt;
			}
			return 0;
		}
	}
}
