package hp.comcat.rql.fwk.core;

import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.domain.JoinColumn;
import hp.comcat.rql.fwk.domain.JoinTable;
import hp.comcat.rql.fwk.utility.RqlFwkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One segment of a query: the main one or a subquery. Text is stored as written in the query file,
 * and every getter that takes parameters substitutes them on each read.
 */
public class QueryObject {
	private String tables;
	private String join;
	private String filterInRql;
	private Map<String, String> filterInDatabaseMap = new LinkedHashMap<String, String>();
	private Map<String, String> aliasMap = new LinkedHashMap<String, String>();
	private String union;
	private String drivingOrder;
	private Map<String, String> projectionMap = new LinkedHashMap<String, String>();
	private boolean distinct;
	private boolean existence;
	private String existsJoin;
	private List<String> sortBy = new ArrayList<String>();
	private String sortOrder = FwkConstants.OPERATOR_SORT_BY_ASCENDING;
	private Map<String, List<UpdateElement>> updateMap = new HashMap<String, List<UpdateElement>>();
	private List<String> deleteTableList = new ArrayList<String>();

	public String getTables(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(tables, parameters);
	}

	public void setTables(String tables) {
		this.tables = tables;
	}

	public String getJoin(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(join, parameters);
	}

	public void setJoin(String join) {
		this.join = join;
	}

	public String getFilterInRql(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(filterInRql, parameters);
	}

	public void setFilterInRql(String filterInRql) {
		this.filterInRql = filterInRql;
	}

	/**
	 * A table to preload, with its alias and its filter in the database (null: every row).
	 */
	public void addFilterInDatabase(String table, String alias, String filter) {
		filterInDatabaseMap.put(table, filter);
		aliasMap.put(table, alias);
	}

	/**
	 * @return table -> filter in the database
	 */
	public Map<String, String> getFilterInDatabaseMap(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(filterInDatabaseMap, parameters);
	}

	/**
	 * @return table -> alias
	 */
	public Map<String, String> getAliasMap(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(aliasMap, parameters);
	}

	/**
	 * @return alias -> table
	 */
	public Map<String, String> getReverseAliasMap(Map<String, Object> parameters) {
		Map<String, String> reverseAliasMap = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : getAliasMap(parameters).entrySet()) {
			reverseAliasMap.put(entry.getValue(), entry.getKey());
		}
		return reverseAliasMap;
	}

	public String getUnion() {
		return union;
	}

	public void setUnion(String union) {
		this.union = union;
	}

	public String getDrivingOrder() {
		return drivingOrder;
	}

	public void setDrivingOrder(String drivingOrder) {
		this.drivingOrder = drivingOrder;
	}

	/**
	 * Column aliases are not declared in the query file, so the map is always empty.
	 */
	public Map<String, String> getColumnAliasMap() {
		return Collections.emptyMap();
	}

	/**
	 * @return column -> name in the output, in file order
	 */
	public Map<String, String> getProjectionMap() {
		return projectionMap;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isExistence() {
		return existence;
	}

	public void setExistence(boolean existence) {
		this.existence = existence;
	}

	/**
	 * @return the (master column, subquery column) pairs that correlate a subquery, read in the
	 * JoinTable format "a,b,c,d"
	 */
	public List<JoinColumn> getExistsJoin() {
		return new JoinTable(null, existsJoin, null).getJoinColumns();
	}

	public void setExistsJoin(String existsJoin) {
		this.existsJoin = existsJoin;
	}

	public List<String> getSortBy() {
		return sortBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * @return alias -> the update elements of that alias
	 */
	public Map<String, List<UpdateElement>> getUpdateMap() {
		return updateMap;
	}

	/**
	 * @return the aliases to delete from
	 */
	public List<String> getDeleteTableList() {
		return deleteTableList;
	}
}
