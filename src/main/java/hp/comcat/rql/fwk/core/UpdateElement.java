/*
 * Holds one column assignment of an update as templates: a column name, a value and a map of keys
 * to match. Each getter resolves its template through RqlFwkUtils.substituteParameters with the
 * caller's parameters on every call, and the stored templates stay unchanged.
 */
package hp.comcat.rql.fwk.core;

import hp.comcat.rql.fwk.utility.RqlFwkUtils;

import java.util.HashMap;
import java.util.Map;

class UpdateElement {
	private String columnName;
	private String columnValue;
	/**
	 * Starts empty, so an element never given a match map carries no match conditions.
	 */
	private Map<String, String> matchMap = new HashMap<String, String>();

	public UpdateElement(String columnName, String columnValue) {
		this.columnName = columnName;
		this.columnValue = columnValue;
	}

	public String getColumnName(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(columnName, parameters);
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnValue(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(columnValue, parameters);
	}

	public void setColumnValue(String columnvalue) {
		this.columnValue = columnvalue;
	}

	public Map<String, String> getMatchMap(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(matchMap, parameters);
	}

	public void setMatchMap(Map<String, String> matchMap) {
		this.matchMap = matchMap;
	}

	@Override
	public String toString() {
		// Returns the raw column name, before any parameter substitution.
		return columnName;
	}
}
