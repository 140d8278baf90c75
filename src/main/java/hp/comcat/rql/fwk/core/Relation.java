/*
 * Holds an in-memory list of rows (RowType) and applies relational-algebra operators to them:
 * selection by filter values and LIKE patterns, semi-joins and anti-joins on key columns,
 * projection, union, hash equi-joins and outer joins, plus comparison, indexing and sorting
 * helpers. Most operators read this relation's live tuples and build a new Relation with the same
 * TransactionContext. They copy each qualifying row into a fresh RowType and, when a stage name is
 * given, log the row count and elapsed time through LoggerUtils.queryLog. Joins and set operators
 * group rows in Guava multimaps keyed by text built from column values, so rows match when those
 * strings are equal. removeTuple moves rows into orphanTuples tagged "DELETE", and enableCallerId
 * sets the static flags that callerId reads.
 */
package hp.comcat.rql.fwk.core;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import hp.comcat.rql.driver.logging.LoggerUtils;
import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.domain.FilterData;
import hp.comcat.rql.fwk.domain.IndexedRelation;
import hp.comcat.rql.fwk.domain.JoinColumn;
import hp.comcat.rql.fwk.domain.JoinTable;
import hp.comcat.rql.fwk.utility.RelationUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class Relation extends Observable implements Cloneable, Serializable {
	/**
	 * Shared by every operator for the stage messages built by LoggerUtils.queryLog from a stage
	 * name, a row count and a start time.
	 */
	private static final Logger logger = Logger.getLogger(Relation.class);

	// Transactional context of the relation
	private TransactionContext transactionContext;
	/**
	 * Live rows. getTuples returns this list itself, not a copy, so callers that add to or remove
	 * from it change this relation directly.
	 */
	private List<RowType> tuples;
	/**
	 * Rows taken out through removeTuple, each tagged "DELETE". clear empties this list, but reset
	 * leaves it as it is.
	 */
	private List<RowType> orphanTuples;
	/**
	 * Column names recorded through addUpdateColumn. The field is package-private, so classes in
	 * this package can also reach the set directly.
	 */
	Set<String> updateColumns;
	Set<String> dateColumns;
	/**
	 * Starts at 0. No method in this class assigns it, and getState only reads it.
	 */
	int state = 0;
	String tableName;
	/**
	 * These three statics are shared by all relations and are set together by enableCallerId.
	 * callerList is compared against lower-cased simple class names, so its entries must be lower
	 * case to match.
	 */
	private static boolean callerIdEnabled = false;
	private static boolean keyLogEnabled = false;
	private static Set<String> callerList = new HashSet<String>();

	public List<RowType> getTuples() {
		return tuples;
	}

	public List<RowType> getOrphanTuples() {
		return orphanTuples;
	}

	public int getState() {
		return state;
	}

	/**
	 * Every operator passes this same context to the relations it creates, so derived results stay
	 * in the transaction of their source.
	 */
	public Relation(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
		tuples = new ArrayList<RowType>();
		orphanTuples = new ArrayList<RowType>();
		updateColumns = new HashSet<String>();
		dateColumns = new HashSet<String>();
	}

	public void addTuple(RowType newTuple) {
		tuples.add(newTuple);
	}

	/**
	 * List.remove drops the first element that equals the argument. Only on success is the row
	 * tagged "DELETE" and kept in orphanTuples; an absent row is left untouched and false is
	 * returned.
	 */
	public boolean removeTuple(RowType tuple) {
		if (tuples.remove(tuple)) {
			tuple.setAction("DELETE");
			orphanTuples.add(tuple);
			return true;
		} else
			return false;
	}

	/**
	 * Counts live tuples only; rows in orphanTuples are not included.
	 */
	public int size() {
		return tuples.size();
	}

	public Set<String> getUpdateColumns() {
		return updateColumns;
	}

	public void addUpdateColumn(String column) {
		updateColumns.add(column);
	}

	public String getTableName() {
		return tableName;
	}

	void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Set<String> getDateColumns() {
		return dateColumns;
	}

	public void addDateColumn(String column) {
		dateColumns.add(column);
	}

	// Relational algebra operators

	// Operator: selection (relation)[attribute = value]
	public Relation in(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// A row passes when, for every FilterData, at least one of its filter values equals one of
		// the row's values in that column; dataStore is not read. Example: with filters status in
		// [A,B] and type in [X], a row with status B and type X reaches truth 2, which equals
		// filterSize 2, so it is kept. Values are compared with Object.equals, so an Integer 5
		// does not match the String "5".
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		// On an empty relation the filter list is never read and an empty result is returned.
		if (tuples1.size() > 0) {
			// With an empty filter list truth stays 0, which equals filterSize, so every row
			// passes.
			int filterSize = filterDataList.size();
			int innerTruth = 0;
			int truth = 0;
			for (RowType tuple1 : tuples1) {
				 truth = 0;
				for (FilterData filterData : filterDataList) {
					innerTruth = 0;
					for (Object filter : filterData.getValues()) {
						boolean passed = false;
						// getValue returns a list because one column can hold several values;
						// matching any one of them is enough.
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {
							if (filter != null) {
								if (nvl(value, "").equals(filter)) {
									innerTruth = 1;
									passed = true;
								}
							} else {
								// A null filter value matches only a row value that is the text
								// "null". A null row value turns into "" through nvl, so it
								// matches only an empty-string filter.
								if (nvl(value, "").equals("null")) {
									innerTruth = 1;
									passed = true;
								}
							}
						}
					
						// Once one filter value has matched, the remaining values of this
						// FilterData cannot change innerTruth, so the loop stops.
						if (passed)
							break;
					}
					if (innerTruth == 1)
						truth++;
				}
							
			if (truth == filterSize) {
					// The row's entries go into a new RowType, so the result does not hold this
					// relation's RowType objects.
					RowType res = new RowType(transactionContext);
					res.putAll(tuple1.getRow());
					result.addTuple(res);
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;

	}

	// Operator: selection (relation)[attribute = value]
	public Relation like(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// Each FilterData contributes only its first value, which RelationUtils.sql2regex turns
		// into a regular expression. String.matches then requires the whole value text to match
		// it. As in the other selection operators, a row is kept only when every FilterData
		// counts, so an empty filter list keeps every row.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		if (tuples1.size() > 0) {
			int filterSize = filterDataList.size();
			int innerTruth = 0;
			int truth = 0;
			

			for (RowType tuple1 : tuples1) {
				 truth = 0;
				for (FilterData filterData : filterDataList) {
					innerTruth = 0;
					//it is going to have only single value for like operator
					Object filter = filterData.getValues().get(0);

					// convert the SQL wildcards of the pattern into a regular expression
					filter = RelationUtils.sql2regex(filter.toString());

					// A row with no values in the column leaves innerTruth at 0, so that
					// FilterData fails whether it tests equality or not.
					if (filter != null) {
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {

							// When isEquality is true, one matching value suffices. When it is
							// false, one value that does not match suffices.
							if (filterData.isEquality()
									&& nvl(value, "").toString().matches(filter.toString())) {
								// Example for a multi-valued column ["x","y"] when the pattern
								// matches only "x": with isEquality true, "x" sets innerTruth;
								// with isEquality false, "y" sets it. The FilterData therefore
								// counts in both cases.
								innerTruth = 1;
							} else if (!filterData.isEquality()
									&& !nvl(value, "").toString().matches(filter.toString())) {
								innerTruth = 1;
							}
						}
					}
					if (innerTruth == 1) {
						truth++;
					}
				}
				if (truth == filterSize) {
					RowType res = new RowType(transactionContext);
					res.putAll(tuple1.getRow());
					result.addTuple(res);
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;

	}


	// Operator: selection (relation)[attribute = value]
	public Relation filter(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// Works like in, but supports negation. An equality FilterData counts when any of its
		// values equals a row value. A non-equality FilterData counts only when none of its values
		// equals any row value. Example: for a filter of status not in [A,B], a row with status C
		// leaves innerTruth at 0, so the filter counts and the row can pass.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		if (tuples1.size() > 0) {
			int filterSize = filterDataList.size();
			int innerTruth = 0;
			int truth = 0;
			
			for (RowType tuple1 : tuples1) {
				 truth = 0;
				for (FilterData filterData : filterDataList) {
					innerTruth = 0;
					for (Object filter : filterData.getValues()) {
						boolean passed = false;
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {
							if (filter != null) {
								if (nvl(value, "").equals(filter)) {
									innerTruth = 1;
									passed = true;
								}
							} else {
								if (nvl(value, "").equals("null")) {
									innerTruth = 1;
									passed = true;
								}
							}
						}
					
						if (passed)
							break;
					}
					// innerTruth records whether any value matched; isEquality decides whether a
					// match or the absence of a match satisfies this FilterData.
					if (filterData.isEquality() && innerTruth == 1) {
						truth++;
					} else if (!filterData.isEquality() && innerTruth != 1) {
						truth++;
					}
				}
							
			if (truth == filterSize) {
					RowType res = new RowType(transactionContext);
					res.putAll(tuple1.getRow());
					result.addTuple(res);
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;

	}

	public boolean inCheck(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// Uses the same matching as in, but only reports whether at least one row satisfies every
		// FilterData. The scan carries on after a hit, and outcome is never reset. An empty
		// relation gives false. Nothing is added to result, so the logged row count is 0.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		boolean outcome = false;
		if (tuples1.size() > 0) {
			int filterSize = filterDataList.size();
			int innerTruth = 0;
			int truth = 0;
			
			for (RowType tuple1 : tuples1) {
				 truth = 0;

				for (FilterData filterData : filterDataList) {
					innerTruth = 0;

					for (Object filter : filterData.getValues()) {
						boolean passed = false;
						//key has multiple arguments
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {
							if (filter != null) {
								if (nvl(value, "").equals(filter)) {
									innerTruth = 1;
									passed = true;
								}
							} else {
								if (nvl(value, "").equals("null")) {
									innerTruth = 1;
									passed = true;
								}
							}
					
							// This break leaves only the loop over the row's column values; the
							// remaining filter values are still tried, which cannot change a
							// result that is already a match.
							if (passed)
								break;
						}
					}
					if (innerTruth == 1) {
						truth++;
					}
				}

				if (truth == filterSize) {
					outcome =  true;
				}
			}
			
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return outcome;

	}

	// Operator: selection (relation)[attribute = value]
	public Relation notIn(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// Keeps rows where, for every FilterData, none of its values equals any of the row's
		// values in that column. Example: for a filter with status [A,B], a row with status C gets
		// truth 1, which equals filterSize 1, so it is kept; a row with status A is dropped.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		if (tuples1.size() > 0) {
			int filterSize = filterDataList.size();
			int constantSize = 0;
			int innerTruth = 0;
			int truth =0;
			
			for (RowType tuple1 : tuples1) {
				 truth = 0;
				for (FilterData filterData : filterDataList) {
					innerTruth = 0;
					constantSize = filterData.getValues().size();

					for (Object filter : filterData.getValues()) {
						boolean passed = false;
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {
							if (filter != null) {
								if (nvl(value, "").equals(filter)) {
									innerTruth = 1;
									passed = true;
								}
							} else {
								if (nvl(value, "").equals("null")) {
									innerTruth = 1;
									passed = true;
								}
							}
					
							if (passed)
								break;
						}
					}
					if (innerTruth != 1) {
						truth++;
					}
				
				// This check sits inside the loop over FilterData. truth can reach filterSize only
				// after the last filter, so each row is added at most once. With an empty filter
				// list the loop body never runs and no row is added, unlike in, where an empty
				// list keeps every row.
				if (truth == filterSize) {
					RowType res = new RowType(transactionContext);
					res.putAll(tuple1.getRow());
					result.addTuple(res);
				}
				
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;

	}	// Operator: selection (relation)[attribute = value]
	public boolean notInCheck(TransactionContext dataStore, List<FilterData> filterDataList,
			String stage) {
		// Returns true when at least one row has none of the filter values in every filtered
		// column. An empty relation or an empty filter list gives false, because the check runs
		// only inside the filter loop. result stays empty, so the logged count is 0.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		Relation result = new Relation(transactionContext);
		boolean outcome = false;
		if (tuples1.size() > 0) {
			int filterSize = filterDataList.size();
			int constantSize = 0;
			int innerTruth = 0;
			int truth =0;
			
			for (RowType tuple1 : tuples1) {
				 truth = 0;
				for (FilterData filterData : filterDataList) {
					innerTruth = 0;
					constantSize = filterData.getValues().size();

					for (Object filter : filterData.getValues()) {
						boolean passed = false;
						for (Object value : tuple1.getValue(filterData
								.getColumn())) {
							if (filter != null) {
								if (nvl(value, "").equals(filter)) {
									innerTruth = 1;
									passed = true;
								}
							} else {
								if (nvl(value, "").equals("null")) {
									innerTruth = 1;
									passed = true;
								}
							}
						}
					
						if (passed)
							break;
					}
					if (innerTruth != 1) {
						truth++;
					}
				
				if (truth == filterSize) {
					outcome = true;
				}
				
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return outcome;

	}

	// Operator: (relation1)[attribute] intersect (relation2)[attribute]
	public Relation exists(TransactionContext dataStore, Relation rel2, List<JoinColumn> joinColumns,
			String stage) {
		// Semi-join. This relation's rows are keyed by the text of their column1 value lists, and
		// rel2's rows by their column2 value lists. Rows of this relation whose key also occurs in
		// rel2 are copied. Several matching rel2 rows do not multiply the output, so each kept row
		// appears once. The result is grouped by key in the multimap's key-set order, not in the
		// input order.
		long startTime = System.currentTimeMillis();

		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();
		Relation result = new Relation(transactionContext);
		// If either side is empty, no key can match, so the empty result is returned.
		if (tuples1.size() > 0 && tuples2.size() > 0) {

			Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
			Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

			for (RowType tup : tuples1) {
				StringBuilder key = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					// The whole value list is appended as text, so keys only match when both sides
					// hold the same values in the same order.
					key.append(tup.getValue(joinColumn.getColumn1()));
				}
				mtuples1.put(key.toString(), tup);
			}

			for (RowType tup : tuples2) {
				StringBuilder key = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					key.append(tup.getValue(joinColumn.getColumn2()));
				}
				mtuples2.put(key.toString(), tup);
			}
			List<RowType> relTup1 = null;
			for (String key : mtuples1.keySet()) {
				if (mtuples2.containsKey(key)) {
					relTup1 = new ArrayList<RowType>(mtuples1.get(key));

					for (RowType rtup1 : relTup1) {
						RowType res = new RowType(transactionContext);
						res.putAll(rtup1.getRow());
						result.addTuple(res);
					}
				}
			}
		}

		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	// Operator: (relation1)[attribute] minus (relation2)[attribute]
	public Relation notExists(TransactionContext dataStore, Relation rel2, List<JoinColumn> joinColumns,
			String stage) {
		// Anti-join. Copies this relation's rows whose key, built from the column1 value lists,
		// does not occur among rel2's keys built from column2. If rel2 is empty, every row is
		// kept, grouped by key.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();
		Relation result = new Relation(transactionContext);
		// When this relation is empty, the empty result is returned without a log message; logging
		// happens only inside this branch.
		if (tuples1.size() > 0) {

			Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
			Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

			for (RowType tup : tuples1) {
				StringBuilder key = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					key.append(tup.getValue(joinColumn.getColumn1()));
				}
				mtuples1.put(key.toString(), tup);
			}

			for (RowType tup : tuples2) {
				StringBuilder key = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					key.append(tup.getValue(joinColumn.getColumn2()));
				}
				mtuples2.put(key.toString(), tup);
			}
			List<RowType> relTup1 = null;
			for (String key : mtuples1.keySet()) {
				if (!mtuples2.containsKey(key)) {
					relTup1 = new ArrayList<RowType>(mtuples1.get(key));

					for (RowType rtup1 : relTup1) {
						RowType res = new RowType(transactionContext);
						res.putAll(rtup1.getRow());
						result.addTuple(res);
					}
				}
			}
			if (stage != null)
				logger.log(Level.INFO,
						LoggerUtils.queryLog(stage, result.size(), startTime));
			return result;
		}

		return result;

	}

	// Operator: projection of relation[attributes]
	public Relation project(TransactionContext dataStore, Map<String, String> projectionMap,
			String stage) {
		// Builds each result row from scratch with only the columns named in projectionMap, each
		// stored under its alias, or under its own name when the alias is null. Example: the map
		// {a=x, b=null} turns a row into one holding a's values under x and b's values under b,
		// and drops every other column.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples = this.getTuples();
		Relation result = new Relation(transactionContext);
		Iterator iter;
		if (tuples.size() > 0) {
			for (iter = tuples.iterator(); iter.hasNext();) {
				RowType replaceWithTuple = new RowType(transactionContext);
				RowType tuple = (RowType) iter.next();
				for (String projection : projectionMap.keySet()) {
					String alias = projectionMap.get(projection);
					if (alias == null)
						alias = projection;
					replaceWithTuple.setValue(alias, tuple.getValue(projection),
							null, true);
				}
				result.addTuple(replaceWithTuple);
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	// Operator: (relation)[(fromattr AS toattr)]
	public Relation alias_redesign_this(TransactionContext dataStore, String from, String to,
			String stage) {
		// Returns a relation holding a fresh RowType with a copy of each row's entries, in the
		// same order as this relation's tuples.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples = this.getTuples();
		Relation result = new Relation(transactionContext);
		Iterator iter;
		if (tuples.size() > 0) {
			for (iter = tuples.iterator(); iter.hasNext();) {
				RowType replaceWithTuple = new RowType(transactionContext);
				RowType tuple = (RowType) iter.next();
				replaceWithTuple.putAll(tuple.getRow());
				result.addTuple(replaceWithTuple);
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	public Relation alias_redesign_this(TransactionContext dataStore, String alias, String stage) {
		// The alias text is a comma-separated list of "from AS to" pairs. Example: "a AS x,b AS y"
		// gives fromalias [a,b] and toalias [x,y]. A pair without " AS " makes elements[1] throw
		// ArrayIndexOutOfBoundsException before any row is read.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples = this.getTuples();
		Relation result = new Relation(transactionContext);
		Iterator iter;
		int i = 0;
		String[] fromalias = new String[alias.split(",").length];
		String[] toalias = new String[alias.split(",").length];
		for (String s : alias.split(",")) {
			String[] elements = s.split(" AS ");
			fromalias[i] = elements[0];
			toalias[i] = elements[1];
			i++;
		}

		if (tuples.size() > 0) {
			for (iter = tuples.iterator(); iter.hasNext();) {
				RowType replaceWithTuple = new RowType(transactionContext);
				RowType tuple = (RowType) iter.next();
				replaceWithTuple.putAll(tuple.getRow());
				for (int j = 0; j < fromalias.length; j++) {
				}
				result.addTuple(replaceWithTuple);
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	public Set<String> getAttributes_redesign_this() {
		if (size() > 0) {
		} else {
			if (orphanTuples.size() > 0) {
			}
		}
		return null;
	}

	// Returns a copy of this relation holding clones of its tuples
	public Relation clone() {
		// Each live tuple is duplicated through RowType.clone. orphanTuples, updateColumns,
		// dateColumns and tableName are not carried into the copy; only the transaction context is
		// shared.
		Iterator iter;
		RowType cloneTuple, thisTuple;
		Relation cloneRelation = new Relation(transactionContext);
		if (this.size() > 0) {
			for (iter = tuples.iterator(); iter.hasNext();) {
				thisTuple = (RowType) iter.next();
				cloneTuple = thisTuple.clone();
				cloneRelation.addTuple(cloneTuple);
			}
			return cloneRelation;

		}
		return cloneRelation;
	}

	// Utilities

	public void removeDuplicateTuples() {
		// Duplicates are found through RowType's equals and hashCode. The rows are put back in
		// HashSet iteration order, so the original order is not kept. The same list object is
		// refilled, so references from getTuples see the change.
		Set<RowType> uniqueTuples = new HashSet<RowType>(tuples);
		this.tuples.clear();
		this.tuples.addAll(uniqueTuples);
	}

	public static String getSysdate() {
		// Formats the current time with FwkConstants.RQL_DATE_FORMAT. Creating a new
		// SimpleDateFormat on each call avoids sharing that class, which is not thread-safe,
		// across threads.
		DateFormat dateFormat = new SimpleDateFormat(FwkConstants.RQL_DATE_FORMAT);
		Date date = new Date();
		return dateFormat.format(date);
	}

	// equivalent to the nvl function in RDBMS
	protected static Object nvl(Object source, String onNull) {
		// The selection operators use this so that a null row value compares as "" instead of
		// failing on equals.
		return source != null ? source : onNull;
	}

	// Operator: (relation1)[attribute] union (relation2)[attribute]
	public Relation union2_redesign_this(TransactionContext dataStore, Relation rel2, String stage) {
		// Rows are keyed by their own text form. The result first takes this relation's RowType
		// objects themselves, not copies. It then adds copies of rel2's rows whose text does not
		// match any row here. Example: this {A,B} and rel2 {B,C} give A, B, C. If rel2 holds a new
		// row twice, both copies are added.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1, tuples2;
		if (this.size() < rel2.size()) {
			tuples1 = getTuples();
			tuples2 = rel2.getTuples();
		} else {
			tuples2 = rel2.getTuples();
			tuples1 = getTuples();
		}
		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();
		Relation result = new Relation(transactionContext);
		for (RowType tup : tuples1) {
			result.addTuple(tup);
			StringBuilder key = new StringBuilder().append(tup);
			mtuples1.put(key.toString(), tup);
		}
		for (RowType tup : tuples2) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples2.put(key.toString(), tup);
		}
		List<RowType> relTup1 = null;
		List<RowType> relTup2 = null;
		for (String key : mtuples2.keySet()) {
			relTup1 = null;
			relTup2 = null;
			relTup1 = new ArrayList<RowType>(mtuples2.get(key));
			if (!mtuples1.containsKey(key)) {
				for (RowType rtup1 : relTup1) {
					RowType res = new RowType(transactionContext);
					res.putAll(rtup1.getRow());
					result.addTuple(res);
				}
			}
		}

		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	// Operator: (relation1)[attribute] intersection (relation2)[attribute]
	public Relation intersection_redesign_this(TransactionContext dataStore, Relation rel2,
			String stage) {
		// Rows are keyed by their text form. The result holds a copy of each rel2 row whose text
		// equals that of some row in this relation. Duplicate matches in rel2 are each kept, while
		// duplicates in this relation do not multiply the output.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples1, tuples2;
		if (this.size() < rel2.size()) {
			tuples1 = getTuples();
			tuples2 = rel2.getTuples();
		} else {
			tuples2 = rel2.getTuples();
			tuples1 = getTuples();
		}
		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();
		Relation result = new Relation(transactionContext);
		for (RowType tup : tuples1) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples1.put(key.toString(), tup);
		}
		for (RowType tup : tuples2) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples2.put(key.toString(), tup);
		}
		List<RowType> relTup = null;
		for (String key : mtuples2.keySet()) {
			relTup = new ArrayList<RowType>(mtuples2.get(key));
			if (mtuples1.containsKey(key)) {
				for (RowType rtup : relTup) {
					RowType res = new RowType(transactionContext);
					res.putAll(rtup.getRow());
					result.addTuple(res);
				}
			}
		}
		for (String key : mtuples1.keySet()) {
			relTup = new ArrayList<RowType>(mtuples1.get(key));
			if (!mtuples1.containsKey(key) && mtuples2.containsKey(key)) {
				for (RowType rtup : relTup) {
					RowType res = new RowType(transactionContext);
					res.putAll(rtup.getRow());
					result.addTuple(res);
				}
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;

	}

	// Operator: (relation1)[attribute] union (relation2)[attribute]
	public Relation union(TransactionContext dataStore, Relation withRelation, String stage) {
		// The result starts as a clone of this relation and then receives withRelation's own
		// RowType objects, not clones, so those rows are shared with withRelation. Nothing is
		// deduplicated, and neither input is changed.
		long startTime = System.currentTimeMillis();
		RowType tuple;
		Relation unionRel = this.clone();
		Iterator iter = withRelation.tuples.iterator();
		while (iter.hasNext()) {
			tuple = (RowType) iter.next();
			unionRel.addTuple(tuple);
		}
		if (stage != null) {
			logger.log(
					Level.INFO,
					LoggerUtils.queryLog(stage, unionRel.size(), startTime));
		}
		return unionRel;
	}

	// Operator: (relation1)[attribute] join (relation2)[attribute]
	public Relation join(TransactionContext dataStore, Relation rel2, List<JoinColumn> joinColumns,
			String stage) {
		// Hash equi-join. The smaller relation becomes tuples1; on a tie, rel2 does. Each row is
		// bucketed under the concatenated first value of each join column, and every pair of rows
		// sharing a key is merged. Example: id 7 and type A give the key "7A". Merging puts the
		// tuples1 row first and then the tuples2 row, so on a shared column name the larger
		// relation's value wins.
		long startTime = System.currentTimeMillis();

		List<RowType> tuples1, tuples2;
		if (this.size() >= rel2.size()) {
			tuples1 = rel2.getTuples();
			tuples2 = this.getTuples();

			//switch join columns, since we are switching relation order; a cross product has none
			if (joinColumns != null)
				for (JoinColumn jc : joinColumns) {
					// swap is called on the caller's own JoinColumn objects, not on copies.
					jc.swap();
				}
		} else {
			tuples1 = getTuples();
			tuples2 = rel2.getTuples();
		}
		Relation result = new Relation(transactionContext);
		// An empty side ends the join here with a logged count of 0, after any swap has already
		// been applied.
		if (tuples1.size() == 0 || tuples2.size() == 0) {
			if (stage != null)
				logger.log(Level.INFO,
						LoggerUtils.queryLog(stage, 0, startTime));
			return result;
		}

		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

		if (joinColumns != null) {
			for (RowType tup : tuples1) {
				StringBuilder key = new StringBuilder();
				boolean allKeyJsonNodesPresent = true;
				for (JoinColumn joinColumn : joinColumns) {
					List<Object> keyList = tup.getValue(joinColumn.getColumn1());
					if (keyList.size() > 0)
						key.append(keyList.get(0));
					else {
						// A row lacking a value in any join column cannot get a complete key. It
						// is left out of the multimap and so drops out of this inner join.
						allKeyJsonNodesPresent = false;
						break;
					}
				}
				if (allKeyJsonNodesPresent) {
					mtuples1.put(key.toString(), tup);
				}
			}

			for (RowType tup : tuples2) {
				StringBuilder key = new StringBuilder();
				boolean allKeyJsonNodesPresent = true;
				for (JoinColumn joinColumn : joinColumns) {
					List<Object> keyList = tup.getValue(joinColumn.getColumn2());
					if (keyList.size() > 0)
						key.append(keyList.get(0));
					else {
						allKeyJsonNodesPresent = false;
						break;
					}
				}
				if (allKeyJsonNodesPresent) {
					mtuples2.put(key.toString(), tup);
				}
			}
		} else {
			for (RowType tup : tuples1) {
				// With no join columns, every row shares one key, so the loop below pairs each row
				// with each row of the other side. Example: 3 rows and 4 rows give 12.
				mtuples1.put("NOKEYDEFINED", tup);
			}

			for (RowType tup : tuples2) {
				mtuples2.put("NOKEYDEFINED", tup);
			}
		}
		List<RowType> relTup1 = null;
		List<RowType> relTup2 = null;
		for (String key : mtuples1.keySet()) {
			relTup1 = null;
			relTup2 = null;
			relTup1 = new ArrayList<RowType>(mtuples1.get(key));
			// Guava returns an empty collection for a key absent from mtuples2, so keys without a
			// partner produce no rows.
			relTup2 = new ArrayList<RowType>(mtuples2.get(key));
			for (RowType rtup1 : relTup1) {
				for (RowType rtup2 : relTup2) {
					RowType res = new RowType(transactionContext);
					res.putAll(rtup1.getRow());
					res.putAll(rtup2.getRow());
					result.addTuple(res);
				}
			}
		}
		if (stage != null) {
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		}
		return result;
	}

	// Operator: equi join
	// (relation1)[attribute] join (relation2)[attribute] [attribute] join
	// (relation3)[attribute]
	public static Relation multiJoin(TransactionContext dataStore, List<JoinTable> joinTables,
			String stage) {
		// Folds the list from the left. It starts with the first table and joins each next one,
		// using the join columns and stage stored on the previous JoinTable. Example with T0, T1,
		// T2: (T0 joined with T1 on T0's columns) joined with T2 on T1's columns. An empty list
		// makes get(0) throw. A single table is returned as the same object.
		long startTime = System.currentTimeMillis();

		Relation result = joinTables.get(0).getTable();
		Relation input;

		for (int index = 1; index < joinTables.size(); index++) {
			input = joinTables.get(index).getTable();
			boolean outerjoin = false;
			// The join columns for table[index] come from table[index-1]. A pair marked "(+)"
			// makes it an outer join; no join columns at all make it a cross product.
			if (joinTables.get(index - 1).getJoinColumns() != null)
				for (JoinColumn j : joinTables.get(index - 1).getJoinColumns()) {
					if (j.getColumn1().contains("(+)")
							|| j.getColumn2().contains("(+)")) {
						outerjoin = true;
						break;
					}
				}
			if (!outerjoin)
				result = result.join(dataStore, input, joinTables.get(index - 1)
						.getJoinColumns(), joinTables.get(index - 1).getStage());
			else
				result = result.outerJoin_redesign_this(dataStore, input, joinTables.get(index - 1)
						.getJoinColumns(), joinTables.get(index - 1).getStage());
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	// Operator: non-equi-join
	public Relation nonEquiJoin(TransactionContext dataStore,
			List<JoinColumn> joinColumns, String stage) {
		// Despite the name, this filters one relation. A row is kept when, for every JoinColumn,
		// the value lists of column1 and column2 are equal under List.equals, meaning the same
		// values in the same order. An empty joinColumns list keeps every row.
		long startTime = System.currentTimeMillis();
		Relation result = new Relation(transactionContext);
		int truth = 0;
		for (RowType sourceTuple : this.getTuples()) {
			 truth = 0;
			for (JoinColumn joinColumn : joinColumns) {
				if (sourceTuple.getValue(joinColumn.getColumn1()).equals(
						sourceTuple.getValue(joinColumn.getColumn2())))
					truth++;
			}
			if(truth == joinColumns.size()) {
				RowType resultTuple = new RowType(transactionContext);
				resultTuple.putAll(sourceTuple.getRow());
				result.addTuple(resultTuple);
			}
		}
		if (stage != null)
			logger.log(Level.INFO, LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	// Operator: non-equi-join
	public Relation nonEquiJoinChoice(TransactionContext dataStore,
			List<JoinColumn> joinColumns, String stage) {
		// Keeps a row as soon as any one JoinColumn has equal value lists in its two columns. An
		// empty joinColumns list keeps no row.
		long startTime = System.currentTimeMillis();
		Relation result = new Relation(transactionContext);
		int truth = 0;
		for (RowType sourceTuple : this.getTuples()) {
			 truth = 0;
			for (JoinColumn joinColumn : joinColumns) {
				if (sourceTuple.getValue(joinColumn.getColumn1()).equals(
						sourceTuple.getValue(joinColumn.getColumn2()))) {
					truth=1;
					break;
				}
			}
			if(truth == 1) {
				RowType resultTuple = new RowType(transactionContext);
				resultTuple.putAll(sourceTuple.getRow());
				result.addTuple(resultTuple);
			}
		}
		if (stage != null)
			logger.log(Level.INFO, LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}


	// Operator: self-join (relation)[attribute][attribute][comparison
	// operator]([attribute, value])
	public Relation selfJoin(TransactionContext dataStore, String condition, String stage) {
		// The condition is "colA,colB". A row is kept when the value lists of those two columns
		// are equal. An empty relation returns before logging.
		long startTime = System.currentTimeMillis();
		List<RowType> tuples = this.getTuples();
		Relation result = new Relation(transactionContext);

		if (tuples.size() == 0)
			return result;

		String[] conditionElements = condition.split(",");

		for (RowType tuple : tuples) {
			if (tuple.getValue(conditionElements[0]).equals(
					tuple.getValue(conditionElements[1]))) {
				RowType res = new RowType(transactionContext);
				res.putAll(tuple.getRow());
				result.addTuple(res);
			}
		}
		if (stage != null)
			logger.log(Level.INFO,
					LoggerUtils.queryLog(stage, result.size(), startTime));

		return result;
	}

	public Map<String, String> string2Map(String s) {
		// Reads alternating keys and values. Example: "a,1,b,2" gives {a=1, b=2}. An odd number of
		// items makes array[index + 1] throw, and a repeated key keeps its last value.
		Map<String, String> map = new HashMap<String, String>();
		String[] array = s.split(",");
		for (int index = 0; index < array.length; index += 2) {
			map.put(array[index], array[index + 1]);
		}
		return map;
	}


	public boolean equals_redesign_this(Object rel) {
		// Returns true when the text of every row here occurs among rel2's rows. Sizes are not
		// compared, so extra rows in rel2 are allowed. Example: {A,A} against {A,B} gives true. A
		// non-Relation argument throws ClassCastException.
		Relation rel2 = (Relation) rel;
		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();

		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

		for (RowType tup : tuples1) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples1.put(key.toString(), tup);
		}

		for (RowType tup : tuples2) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples2.put(key.toString(), tup);
		}
		int i = 0;
		for (String key : mtuples1.keySet()) {
			if (!mtuples2.containsKey(key))
				i = 1;
		}

		if (i == 1)
			return false;

		return true;
	}

	/**
	 * Every Relation has hash code 1, so hash-based collections put all relations in the same
	 * bucket.
	 */
	public int hashCode() {
		return 1;
	}

	public boolean equals_redesign_this(Relation rel2, List<String> dateColumnsToCompare) {
		// Requires equal row counts, and then requires the text of every distinct row here to
		// occur in rel2. Example: {A,A} against {A,B} passes, because both have 2 rows and A is
		// present.
		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();

		if (tuples1.size() != tuples2.size())
			return false;

		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

		for (RowType tup : tuples1) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples1.put(key.toString(), tup);
		}

		for (RowType tup : tuples2) {
			StringBuilder key = new StringBuilder().append(tup);
			mtuples2.put(key.toString(), tup);
		}

		for (String key : mtuples1.keySet()) {
			if (!mtuples2.containsKey(key))
				return false;
		}

		return true;
	}

	public boolean equalsOnlyOn_redesign_this(Relation rel2, List<String> columnsToCompare) {
		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();

		if (tuples1.size() != tuples2.size())
			return false;

		// Rows are keyed on the values of the compared columns only.
		String[] columns = columnsToCompare.toArray(new String[0]);
		// Both maps are built by generateMap from the same column order, so keys are comparable
		// across the two relations.
		Multimap<String, RowType> mtuples1 = generateMap(columns);
		Multimap<String, RowType> mtuples2 = rel2.generateMap(columns);
		for (String key : mtuples1.keySet()) {
			if (!mtuples2.containsKey(key))
				return false;
		}

		return true;
	}

	public boolean equalsExceptOn_redesign_this(Relation rel2, List<String> columnsToCompare) {
		List<RowType> tuples1 = getTuples();
		List<RowType> tuples2 = rel2.getTuples();

		if (tuples1.size() != tuples2.size())
			return false;

		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		Multimap<String, RowType> mtuples2 = ArrayListMultimap.create();

		for (RowType tup : tuples1) {
			StringBuilder key = new StringBuilder();
			mtuples1.put(key.toString(), tup);
		}

		for (RowType tup : tuples2) {
			StringBuilder key = new StringBuilder();
			mtuples2.put(key.toString(), tup);
		}

		for (String key : mtuples1.keySet()) {
			if (!mtuples2.containsKey(key))
				return false;
		}

		return true;

	}

	private Multimap<String, RowType> generateMap(String... columns) {
		// Each key is the text of every named column's value list, appended in the given order
		// without a separator. Rows with equal keys share one entry list. createIndex and
		// equalsOnlyOn_redesign_this depend on this key format.
		Multimap<String, RowType> map = ArrayListMultimap.create();
		for (RowType tup : getTuples()) {
			StringBuilder key = new StringBuilder();
			for (String column : columns) {
				key.append(tup.getValue(column));
			}
			map.put(key.toString(), tup);
		}
		return map;
	}


	/* ---------------Table Extensions--------------------- */

	// Operator: ((relation1)[attribute] outer join (relation2)[attribute])
	public Relation outerJoin_redesign_this(TransactionContext dataStore, Relation rel2, List<JoinColumn> joinColumns,
			String stage) {
		// A "(+)" suffix marks the outer side of a join column. Example: column1 "a.id(+)" becomes
		// "a.id", and isLeft is set to true. This edits the caller's JoinColumn objects, so the
		// markers are gone after the call. Markers on both sides give null, and no markers give an
		// ordinary join.
		long startTime = System.currentTimeMillis();
		boolean left = false, right = false;
		for (JoinColumn j : joinColumns) {
			if (j.getColumn1().contains("(+)")) {
				j.setLeft(true);
				j.setColumn1(j.getColumn1().substring(0,
						j.getColumn1().indexOf("(+)")));
				left = true;
			}
			if (j.getColumn2().contains("(+)")) {
				j.setRight(true);
				j.setColumn2(j.getColumn2().substring(0,
						j.getColumn2().indexOf("(+)")));
				right = true;
			}
		}

		// outer join on both sides is not supported
		if (left && right)
			return null;
		// inner join
		if (!left && !right) {
			return join(dataStore, rel2, joinColumns, stage);
		}
		List<RowType> tuples1, tuples2;
		// As in join, the smaller relation becomes tuples1. The left and right flags are exchanged
		// along with the relations, so the outer side stays attached to the same rows.
		if (this.size() >= rel2.size()) {
			tuples1 = rel2.getTuples();
			tuples2 = this.getTuples();

			//switch join columns, since we are switching relation order
			for (JoinColumn jc : joinColumns) {
				jc.swap();
			}
			// The outer side moves with its relation.
			boolean outer = left;
			left = right;
			right = outer;
		} else {
			tuples1 = getTuples();
			tuples2 = rel2.getTuples();
		}

		Map<String, RowType> leftInnerJoin = new HashMap<String, RowType>();
		if (right && tuples1.size() > 0) {
		}
		if (left && tuples2.size() > 0) {
		}

		// Each row is stored under two keys. The row key holds the values of all join columns. The
		// column key holds only the unmarked columns' values, or "NO INNER KEY" when every join
		// column carries a marker.
		TwoKeyMap<String, String, RowType> table1 = new TwoKeyMap<String, String, RowType>();
		TwoKeyMap<String, String, RowType> table2 = new TwoKeyMap<String, String, RowType>();

		Relation result = new Relation(transactionContext);

		if (joinColumns != null) {
			for (RowType tup : tuples1) {
				StringBuilder key1 = new StringBuilder();
				StringBuilder key2 = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					key1.append(tup.getValue(joinColumn.getColumn1()));
					if (!joinColumn.isLeft() && !joinColumn.isRight())
						key2.append(tup.getValue(joinColumn.getColumn1()));
				}
				if (key2.toString().equals(""))
					key2.append("NO INNER KEY");
				table1.put(key1.toString(), key2.toString(), tup);
			}

			for (RowType tup : tuples2) {
				StringBuilder key1 = new StringBuilder();
				StringBuilder key2 = new StringBuilder();
				for (JoinColumn joinColumn : joinColumns) {
					key1.append(tup.getValue(joinColumn.getColumn2()));
					if (!joinColumn.isLeft() && !joinColumn.isRight())
						key2.append(tup.getValue(joinColumn.getColumn2()));
				}
				if (key2.toString().equals(""))
					key2.append("NO INNER KEY");
				table2.put(key1.toString(), key2.toString(), tup);
			}

		} else {
			for (RowType tup : tuples1) {
				table1.put("NOKEYDEFINED", "NOKEYDEFINED", tup);
			}

			for (RowType tup : tuples2) {
				table2.put("NOKEYDEFINED", "NOKEYDEFINED", tup);
			}
		}

		Multimap<String, RowType> relTup1 = null;
		Multimap<String, RowType> relTup2 = null;
		// Each table1 cell is first matched on the full key. Every table2 row found there yields a
		// merged row, with table1's entries first and table2's entries overriding them.
		if (left) {
			Set<TwoKeyMap<String, String, RowType>.Cell<String, String, RowType>> cellSet = table1
					.cellSet();
			for (TwoKeyMap<String, String, RowType>.Cell<String, String, RowType> cell : cellSet) {
				// join[key1,key2] row
				relTup2 = null;

				relTup2 = table2.row(cell.getRowKey());
				// meaning => outer tuple (in table1) does not have any matches
				// in table2
				if (relTup2.size() == 0) {
					// if the columnkey equals "NO INNER KEY" then add the
					// entire table1 tuple to be in outerjoin
					if (cell.getColumnKey().equals("NO INNER KEY")) {
						RowType res = new RowType(transactionContext);
						res.putAll(cell.getValue().getRow());
						result.addTuple(res);
					} else {
						// look at whether partial match is possible in any row
						// in table2
						relTup2 = table2.column(cell.getColumnKey());
						// Without a full match, the outer row is kept alone only when some table2
						// row shares the unmarked columns' key, or when there is no unmarked
						// column at all.
						if (relTup2.size() > 0) {
							RowType res = new RowType(transactionContext);
							res.putAll(cell.getValue().getRow());
							result.addTuple(res);
						}

					}

					continue;
				}

				for (String keyset : relTup2.keySet()) {
					for (RowType tup : relTup2.get(keyset)) {
						RowType res = new RowType(transactionContext);
						res.putAll(cell.getValue().getRow());
						res.putAll(tup.getRow());
						result.addTuple(res);
					}
				}

			}
		}

		else if (right) {
			// Mirror of the left branch with the roles swapped. table2 rows are the outer side and
			// are looked up in table1, and merging puts table2's entries first, so matching table1
			// values override them.
			Set<TwoKeyMap<String, String, RowType>.Cell<String, String, RowType>> cellSet = table2
					.cellSet();
			for (TwoKeyMap<String, String, RowType>.Cell<String, String, RowType> cell : cellSet) {
				// join[key1] row
				relTup1 = null;

				relTup1 = table1.row(cell.getRowKey());
				// meaning => outer tuple (in table2) does not have any matches
				// in table1
				if (relTup1.size() == 0) {

					// if the columnkey equals "NO INNER KEY" then add the
					// entire table2 tuple to be in outerjoin
					if (cell.getColumnKey().equals("NO INNER KEY")) {
						RowType res = new RowType(transactionContext);
						res.putAll(cell.getValue().getRow());
						result.addTuple(res);
					} else {
						// look at whether partial match is possible in any row
						// in table1
						relTup1 = table1.column(cell.getColumnKey());
						if (relTup1.size() > 0) {
							RowType res = new RowType(transactionContext);
							res.putAll(cell.getValue().getRow());
							result.addTuple(res);
						}

					}

					continue;
				}
				// As in the left branch, each matching table1 row gives one result row.
				for (String keyset : relTup1.keySet()) {
					for (RowType tup : relTup1.get(keyset)) {
						RowType res = new RowType(transactionContext);
						res.putAll(cell.getValue().getRow());
						res.putAll(tup.getRow());
						result.addTuple(res);
					}
				}

			}

		}

		if (stage != null)
			logger.log(Level.INFO, LoggerUtils.queryLog(stage, result.size(), startTime));
		return result;
	}

	public IndexedRelation createIndex(final String... key) {
		// The index is keyed exactly as generateMap builds keys, so lookups must use the same text
		// of the key columns' value lists, in the same order.
		return new IndexedRelation(this.generateMap(key));
	}

	public void reset() {
		// Replaces the collections with new ones instead of emptying them. Lists or sets obtained
		// earlier keep their old contents, and orphanTuples is not touched.
		this.tuples = new ArrayList<RowType>();
		this.updateColumns = new HashSet<String>();
		this.dateColumns = new HashSet<String>();
	}

	public void clear() {
		// Empties the existing collections in place, orphanTuples included, so references obtained
		// earlier see them empty.
		this.tuples.clear();
		this.updateColumns.clear();
		this.dateColumns.clear();
		this.orphanTuples.clear();
	}

	private String callerId() {

		// When enabled, walks the current stack from its top until a frame's lower-cased simple
		// class name is in callerList. It reports that frame as "Class.method.line", and returns
		// "" when disabled. If no frame matches, the walk runs to the bottom and reports the
		// outermost frame. An exception is swallowed, and whatever text was built is returned.
		int depth = 0;
		String classname = null;
		StringBuilder caller = new StringBuilder();

		if(!callerIdEnabled)
			return caller.toString();

		try {
			StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();

			int max = stackTraceElement.length;
			classname = "";

			while (!callerList.contains(classname.toLowerCase()) && (depth < 6 || depth < max)) {
				classname = stackTraceElement[depth].getClassName();
				classname = classname.substring(classname.lastIndexOf(".")+1);
				depth++;
			} 
			
			// depth was incremented after the matching frame was read, so it is stepped back to
			// point at that frame.
			depth--;
			caller.append(classname);
			caller.append(".");
			caller.append(stackTraceElement[depth].getMethodName());
			caller.append(".");
			caller.append(stackTraceElement[depth].getLineNumber());
						
		} catch (Exception e) {
		}
		return caller.toString();
	}

	/**
	 * Static, so the setting applies to every Relation. The given set is stored as is, and later
	 * changes made to it by the caller take effect.
	 */
	public static void enableCallerId(Set<String> callers, boolean callerId, boolean keyLog) {
		callerIdEnabled = callerId;
		keyLogEnabled = keyLog;
		callerList = callers;
	}

	public void setTuples(List<RowType> tuples) {
		// Stores the list itself, so later changes through either reference are seen by both.
		this.tuples = tuples;
		
	}

	/*
	 * Sorts the tuples in ascending order of the integer key formed by
	 * concatenating the values of the given sort columns
	 * @parameters The sort order columns that need to be sorted by
	 */
	public void sortAscending_redesign_this(String...sortcolumns) {
		// Sorts in place by turning the concatenated values of the sort columns into an int.
		// Example: year 20 and seq 5 give the key "205", which becomes 205. Rows with the same key
		// keep their relative order. A non-numeric or out-of-range key, or an empty sortcolumns
		// list, makes parseInt throw NumberFormatException.
		List<RowType> list = this.tuples;
		
		Map<String, Integer> maxLength = new HashMap<String, Integer>();
		for (String sortcolumn : sortcolumns) {
			maxLength.put(sortcolumn, 0);
		}
		
		
		for(RowType tuple: list) {
			for (String sortcolumn : sortcolumns) {
			}
		}
	
		
		Multimap<Integer, RowType> mtuples1 = ArrayListMultimap.create();
		for (RowType tup : list) {
			StringBuilder key = new StringBuilder();
			for (String sortcolumn : sortcolumns) {
				for (Object value : tup.getValue(sortcolumn))
					key.append(value);
		    }
		       
			mtuples1.put(Integer.parseInt(key.toString()), tup);
		}

			
		
		List<RowType> returnList = new ArrayList<RowType>();
		List<Integer> keys = new ArrayList<Integer>(mtuples1.keySet());
		Collections.sort(keys);
		Set<Integer> usedKeys = new HashSet<Integer>(); 
		
		
		for (Integer key : keys) {
			if(!usedKeys.contains(key)) {
				usedKeys.add(key);
				returnList.addAll(mtuples1.get(key));
			}
		}
		
		// tuples is replaced, not refilled, so a list obtained earlier from getTuples keeps the
		// old order.
		tuples = returnList;
	}
	

	/*
	 * Returns the tuples in ascending text order of the values of the sort column
	 * @parameters The list of RowType that needs to be sorted
	 * @parameters The sort order column
	 */
	public static List<RowType> sortAscendingBKP_redesign_this(List<RowType> list,
			String sortcolumn) {
		// Returns a new list and leaves the input unchanged. Keys are compared as text, so "10"
		// sorts before "9". Rows with the same key keep their input order.
		Multimap<String, RowType> mtuples1 = ArrayListMultimap.create();
		
		
		for (RowType tup : list) {
			StringBuilder key = new StringBuilder();
			for (Object value : tup.getValue(sortcolumn))
				key.append(value);
			mtuples1.put(key.toString(), tup);
		}
		
		List<RowType> returnList = new ArrayList<RowType>();
		List<String> keys = new ArrayList<String>(mtuples1.keySet());
		Collections.sort(keys);
		Set<String> usedKeys = new HashSet<String>(); 
		
		
		for (String key : keys) {
			if(!usedKeys.contains(key)) {
				usedKeys.add(key);
				returnList.addAll(mtuples1.get(key));
			}
		}
		
		return returnList;
		
	}
	
	/*
	 * Function to print out the tuple list in a prettified manner
	 * @param indentFactor This is the indent factor of the JSON print. Number of spaces between each indent
	 */
	public String getPrettifiedRelation(int indentFactor) {
		// Only live tuples are printed, each row's map becoming one array element. On a
		// JSONException the stack trace is printed and "" is returned.
		JSONArray returnArray = new JSONArray();
		for(RowType tuple: tuples) {
			returnArray.put(tuple.getRow());
		}
		String returnText = "";
		try {
			returnText = returnArray.toString(indentFactor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnText;
}
}
