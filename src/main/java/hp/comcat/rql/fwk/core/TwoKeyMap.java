/*
 * Indexes values under a row key and a column key. put alone fills all three stores: a
 * column-keyed multimap, a row-keyed multimap and a set of cells. Lookups by row or column return
 * the stored multimap or a fresh empty one. close drops all three, so any later put or lookup
 * throws NullPointerException.
 */
package hp.comcat.rql.fwk.core;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Many values per (row, column) pair. columnMap is keyed by column and rowMap by row, so both
 * column() and row() are direct lookups.
 */
public class TwoKeyMap<R, C, V> {
	Map<C, Multimap<R, V>> columnMap = new HashMap<C, Multimap<R, V>>();

	Map<R, Multimap<C, V>> rowMap = new HashMap<R, Multimap<C, V>>();

	Set<Cell<R, C, V>> cells = new HashSet<>();

	public void put(R row, C column, V value) {

		if (columnMap.containsKey(column)) {
			columnMap.get(column).put(row, value);
		} else {
			// ArrayListMultimap keeps duplicates: calling put(r, c, v) twice leaves both
			// column(c).get(r) and row(r).get(c) as [v, v].
			Multimap<R, V> internalMap = ArrayListMultimap.create();
			internalMap.put(row, value);
			columnMap.put(column, internalMap);
		}

		if (rowMap.containsKey(row)) {
			rowMap.get(row).put(column, value);
		} else {
			Multimap<C, V> internalMap = ArrayListMultimap.create();
			internalMap.put(column, value);
			rowMap.put(row, internalMap);
		}

		cells.add(new Cell<R, C, V>(row, column, value));
	}

	public Set<Cell<R, C, V>> cellSet() {
		return cells;

	}

	public Multimap column(C columnKey) {

		if (columnMap.containsKey(columnKey)) {
			return columnMap.get(columnKey);
		} else {
			// The empty multimap is not stored, so adding to it leaves this map unchanged.
			return ArrayListMultimap.create();
		}

	}

	public Multimap row(R rowKey) {
		if (rowMap.containsKey(rowKey)) {
			return rowMap.get(rowKey);
		} else {
			return ArrayListMultimap.create();
		}
	}

	public void close() {

		columnMap = null;
		rowMap = null;
		cells = null;
	}

	class Cell<R, C, V> {
		private R row;
		private C column;
		private V value;

		public Cell(R row, C column, V value) {
			this.row = row;
			this.column = column;
			this.value = value;
		}

		public C getColumnKey() {
			return column;
		}

		public R getRowKey() {
			return row;
		}

		public V getValue() {
			return value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (obj == null || obj.getClass() != this.getClass())
				return false;
			else {
				@SuppressWarnings("unchecked")
				Cell<R, C, V> guest = (Cell<R, C, V>) obj;
				// All three parts must be equal; a null row, column or value in this cell throws
				// NullPointerException.
				if (row.equals(guest.row) && column.equals(guest.column) && value.equals(guest.value)) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
