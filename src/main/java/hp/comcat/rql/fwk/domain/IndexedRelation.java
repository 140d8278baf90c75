/*
 * Wraps a Guava Multimap so that several rows can be indexed under one string key, and hands out
 * copies of each key's rows.
 */
package hp.comcat.rql.fwk.domain;

import com.google.common.collect.Multimap;

import hp.comcat.rql.fwk.core.RowType;

import java.util.ArrayList;
import java.util.List;

public class IndexedRelation {
	private Multimap<String, RowType> index;

	public IndexedRelation(Multimap<String, RowType> index) {
		this.index = index;
	}
	
	public boolean containsKey(String key) {
		return index.containsKey(key);
	}
	
	/**
	 * The key's rows are copied into a new ArrayList, so callers can change it without touching
	 * the index; an absent key gives an empty list.
	 */
	public List<RowType> get(String key) {
		return new ArrayList<RowType>(index.get(key));
	}
	
	public void add(String key, RowType row) {
		index.put(key, row);
	}
}
