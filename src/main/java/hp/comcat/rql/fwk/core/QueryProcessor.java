package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.exception.RqlException;
import hp.comcat.rql.driver.utils.DriverUtils;
import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.domain.FilterData;
import hp.comcat.rql.fwk.domain.JoinColumn;
import hp.comcat.rql.fwk.domain.JoinTable;
import hp.comcat.rql.fwk.utility.RelationUtils;
import hp.comcat.rql.fwk.utility.RqlDbUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class builds the Query Output from the underlying relations.
 * This class provides method to generate resulset for a query id based on parameter map
 * passed.  It translates the query expressions into relational algebra operations
 * (filters, joins, exists checks, projections) applied on the relations of the data store.
 */
public class QueryProcessor implements Cloneable {
    private Map<String, Query> queryMap = new HashMap<String, Query>();
    private Map<String, QuickQuery> filterMap = new HashMap<String, QuickQuery>();

    private QueryProcessor(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap) {
        this.filterMap = filterMap;
        // The maps are stored as given, not copied, so later changes by the caller are seen.
        // Lookups lowercase the id, so keys must be lowercase.
        this.queryMap = queryMap;
    }

    /**
     * This is an initializer method which creates and returns an instance of this class.
     * @param queryMap Contains an instance to fetch objects based on Query ID.
     * @param filterMap Contains the quick queries based on Query ID.
     * @return The QueryProcessor instance.
     */
    public static QueryProcessor getInstance(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap) {
        return new QueryProcessor(queryMap, filterMap);
    }

    /**
     * This method executes the Join operations under RQL and computes the resulting dataset.
     * @param queryId Identifier corresponding to a query in the rql configuration.
     * @param dataStore The transaction context holding the tables.
     * @param parameters Map object for the query parameters.
     * @return The dataset.
     */
    public Relation executeRql(String queryId, TransactionContext dataStore, Map<String, Object> parameters) {
        // Ids are lowercased, so queryMap keys must be lowercase. An unknown id fails with
        // NullPointerException at getMainQuery; a table that is not loaded with RqlException.
        queryId = queryId.toLowerCase();
        // Retrieve the query and execute...
        Query query = queryMap.get(queryId);
        List<String> parentList = new ArrayList<String>();
        Relation result = null;
        // Validate the existence of all the table names first
        // and then proceed.
        boolean tableListValidity = false;
        String tables = query.getMainQuery().getTables(parameters);
        tableListValidity = this.validateTables(tables, dataStore);
        for (int i = 0; i < query.getSubqueryLength(); i++) {
            tables = (query.getSubquery(i)).getTables(parameters);
            if (!this.validateTables(tables, dataStore)) {
                tableListValidity = false;
            }
        }
        if (!tableListValidity) {
            throw new RqlException("[" + queryId + "] A table of the query is not loaded", null);
        }
        // A union query returns right after unioning its comma-separated tables left to right.
        // Joins, subqueries, projection and distinct are not applied.
        if (query.getMainQuery().getUnion() != null) {
            String s[] = query.getMainQuery().getUnion().split(",");
            result = dataStore.getTable(s[0]);
            if (s.length > 1) {
                for (int i = 1; i < s.length; i++) {
                    result = result.union(dataStore, dataStore.getTable(s[i]),
                            "[" + queryId + "] " + "(ACTION = UNION BETWEEN " + s[i - 1] + "AND " + s[i]);
                }
            }
            this.destroy(parentList, dataStore);
            return result;
        }
        result = this.executeJoin(query.getMainQuery(), dataStore, parameters, "[" + queryId + "] ");
        // Each subquery narrows the previous result in turn.
        for (int i = 0; i < query.getSubqueryLength(); i++) {
            result = this.executeExists(result, query.getSubquery(i), dataStore, parameters, "[" + queryId + "] ");
        }

        // Then perform a projection
        Map<String, String> projectionMap = query.getMainQuery().getProjectionMap();
        if (projectionMap != null &&  projectionMap.size() > 0) {
            result = result.project(dataStore, projectionMap,"["+queryId+"] (ACTION = COLUMN PROJECTION)");
        }
        // Distinct runs after projection, so duplicates are judged on the projected columns only.
        // It changes result in place.
        if (query.getMainQuery().isDistinct()) {
            result.removeDuplicateTuples();
        }
        this.destroy(parentList, dataStore);
        return result;
    }

    /**
     * This method validates the existence of tables which constitute the view.  It a table is missing then
     * the value is returned as false.
     * @param tables String containing a comma separated strings of tables.
     * @param dataStore The transaction context holding the tables.
     * @return True if all the tables are available.  Else returns false.
     */
    private boolean validateTables(String tables, TransactionContext dataStore) {
        boolean outcome = true;
        for (String entry : tables.split(",")) {
            // Only the first space-separated token of each trimmed entry is the table name; the
            // alias is ignored. All entries are checked, even after a miss.
            String table = (entry.trim().split(" "))[0].trim();
            if (!dataStore.contains(table)) {
                outcome = false;
            }
        }
        return outcome;
    }

    /**
     * This method creates a join condition using table names and join clause.
     * @param wherePart where clause part of the query.
     * @param leftAlias String arrays containing the table aliases.
     * @param rightAlias String containing the next driving table alias.
     * @return A string containing the join condition.
     */
    private String constructJoinCondition(String[] wherePart, String[] leftAlias, String rightAlias) {
        String condition = "";
        for (String left : leftAlias) {
            for (String where : wherePart) {
                // Both aliases must appear followed by a dot. Every earlier driving alias is
                // tried, so the new table may join to any of them.
                if (where.contains(left + ".") && where.contains(rightAlias + ".")) {
                    //Determine which part of the expression contains the driving table first
                    if((where.substring(0,where.indexOf("."))).equals(left)) {
                        condition += where.substring(0, where.indexOf("=")) + "," +
                                where.substring(where.indexOf("=") + 1) + ",";
                    }else{
                        condition += where.substring(where.indexOf("=") + 1) + "," +
                                where.substring(0, where.indexOf("=")) + ",";
                    }
                }
            }
        }
        // Pairs are flat and comma separated, e.g. 'a.x,b.y,a.z,b.w'. The trailing comma is
        // dropped. An empty string means no clause linked the two aliases.
        if(condition.length() > 0)
        {
            return condition.substring(0, (condition.length() - 1));
        }else{
            return condition;
        }
    }

    /**
     * This method processes the Query Object and performs the join operation.
     * @param query Instance of query object.
     * @param rqlDataSet The transaction context holding the tables.
     * @param parameters Map object for the query parameters.
     * @param stage String value representing the stage of operation
     * @return A dataset intermediate presenting the join operation.
     */
    private Relation executeJoin(QueryObject query, TransactionContext rqlDataSet, Map<String, Object> parameters, String stage) {
        // Each from entry must be 'TABLE alias', with no space after the comma. The table is the
        // text before the first space and the alias is everything after it. An entry without a
        // space throws StringIndexOutOfBoundsException.
        String fromPart[] = query.getTables(parameters).split(",");
        String joinPart[] = new String[0];
        String filterInRqlPart[] = new String[0];
        String join = query.getJoin(parameters);
        String filterInRql = query.getFilterInRql(parameters);
        if (join != null) {
            // Join and filter clauses are split on ' AND ' exactly: upper case, single spaces.
            joinPart = join.split(" AND ");
        }
        if (filterInRql != null) {
            filterInRqlPart = filterInRql.split(" AND ");
        }
        Map<String, Relation> relationInstances = new HashMap<String, Relation>();

        String drivingOrder[] = new String[fromPart.length];
        for (int i = 0; i < fromPart.length; i++) {
            drivingOrder[i] = fromPart[i].substring(fromPart[i].indexOf(" ") + 1);
            Relation relation = rqlDataSet.getTable(fromPart[i].substring(0, fromPart[i].indexOf(" ")));
            if(query.getColumnAliasMap().containsKey(drivingOrder[i])) {
                String aliaslist = query.getColumnAliasMap().get(drivingOrder[i]);
                StringBuilder alias = new StringBuilder();
                for(String aliasName : aliaslist.split(",")) {
                    alias.append(",");
                    alias.append(aliasName);
                    alias.append(" AS ");
                    alias.append(drivingOrder[i]);
                    alias.append("_");
                    alias.append(aliasName);
                }
            }
            // Relations are keyed by alias, not by table name, so one table can appear twice under
            // different aliases.
            relationInstances.put(drivingOrder[i], relation);
        }
        // An explicit driving order replaces the from-clause order. Its names must be aliases from
        // the from clause, or get returns null for them.
        if (query.getDrivingOrder() != null) {
            drivingOrder = query.getDrivingOrder().split(",");
        }

        //Process Filter criteria.
        for (int i = 0; i < filterInRqlPart.length; i++) {
            this.executeFilterCriteria(filterInRqlPart[i], relationInstances, rqlDataSet, stage);
        }

        List<JoinTable> joinTables = new ArrayList<JoinTable>();
        String leftAlias[] = new String[drivingOrder.length];
        String rightAlias = null;
        // leftAlias grows by one alias per step, so the condition for table i+1 covers join
        // clauses against any earlier table. The last table gets a null condition and keeps the
        // previous rightAlias in its label.
        for (int i = 0; i < drivingOrder.length; i++) {
            String condition = null;
            if (i < drivingOrder.length - 1) {
                leftAlias[i] = drivingOrder[i];
                rightAlias = drivingOrder[i + 1];
                condition = this.constructJoinCondition(joinPart, leftAlias, rightAlias);
            }
            joinTables.add(new JoinTable(relationInstances.get(drivingOrder[i]), condition,
                    stage + "(ACTION = JOIN BETWEEN " + leftAlias[i] + " AND " + rightAlias + " ON " + condition + ")"));
        }
        return Relation.multiJoin(rqlDataSet, joinTables, null);
    }

    /**
     * Applies one filter part to the relation of its alias, the text before the first dot. The
     * filtered relation replaces that entry. A part matching no operator leaves the relations
     * unchanged.
     */
    private void executeFilterCriteria(String filterInRqlPart, Map<String, Relation> relationInstances, TransactionContext rqlDataSet, String stage) {
        List<FilterData> filterDataList;
        try {
            // '!=' is tested before '=' because it also contains '='.
            if (filterInRqlPart.contains("!=")) {
                filterDataList = new ArrayList<FilterData>();
                filterDataList.add(RelationUtils.prepareFilterData(
                        filterInRqlPart.substring(0, filterInRqlPart.indexOf("!=")) + "," +
                                filterInRqlPart.substring(filterInRqlPart.indexOf("!=") + 2)));
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .notIn(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-NOTIN ON " + RqlDbUtils.toString(filterDataList) + ") "));
            } else if (filterInRqlPart.contains("=")) {
                filterDataList = new ArrayList<FilterData>();
                filterDataList.add(RelationUtils.prepareFilterData(filterInRqlPart.substring(0, filterInRqlPart.indexOf("=")) + "," +
                        filterInRqlPart.substring(filterInRqlPart.indexOf("=") + 1)));
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .in(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-IN ON " + RqlDbUtils.toString(filterDataList) + ") "));
            } else if (filterInRqlPart.contains(" NOT IN ")) {
                // ' NOT IN ' is tested before ' IN ' because it also contains ' IN '.
                filterDataList = new ArrayList<FilterData>();
                FilterData filterData = new FilterData();
                // The column keeps its alias prefix, as in every branch.
                filterData.setColumn(filterInRqlPart.substring(0, filterInRqlPart.indexOf(" NOT IN ")));
                // ' NOT IN ' is 8 characters; +9 also skips the opening parenthesis and length()-1
                // drops the closing one, so 'a.X NOT IN (1,2)' yields '1,2'.
                String filter = filterInRqlPart.substring(filterInRqlPart.indexOf(" NOT IN ") + 9, filterInRqlPart.length() - 1);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterDataList.add(filterData);
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .notIn(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-NOTIN ON " + RqlDbUtils.toString(filterDataList) + ") "));
            } else if (filterInRqlPart.contains(" IN ")) {
                filterDataList = new ArrayList<FilterData>();
                FilterData filterData = new FilterData();
                filterData.setColumn(filterInRqlPart.substring(0, filterInRqlPart.indexOf(" IN ")));
                // ' IN ' is 4 characters; +5 also skips '(' and length()-1 drops ')': 'a.X IN
                // (1,2)' yields '1,2'.
                String filter = filterInRqlPart.substring(filterInRqlPart.indexOf(" IN ") + 5, filterInRqlPart.length() - 1);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterDataList.add(filterData);
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .in(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-IN ON " + RqlDbUtils.toString(filterDataList) + ") "));
            } else if (filterInRqlPart.contains(" NOT LIKE ")) {
                // ' NOT LIKE ' is tested before ' LIKE ' for the same reason.
                filterDataList = new ArrayList<FilterData>();
                FilterData filterData = new FilterData();
                filterData.setColumn(filterInRqlPart.substring(0, filterInRqlPart.indexOf(" NOT LIKE ")));
                // NOT LIKE goes through like with equality false; LIKE sets it to true.
                filterData.setEquality(false);
                // ' NOT LIKE ' is 10 characters, so the value is the whole rest of the part, with
                // no bracket stripping.
                String filter = filterInRqlPart.substring(filterInRqlPart.indexOf(" NOT LIKE ") + 10);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterDataList.add(filterData);
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .like(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-NOTLIKE ON " + RqlDbUtils.toString(filterDataList) + ") "));
            } else if (filterInRqlPart.contains(" LIKE ")) {
                filterDataList = new ArrayList<FilterData>();
                FilterData filterData = new FilterData();
                filterData.setColumn(filterInRqlPart.substring(0, filterInRqlPart.indexOf(" LIKE ")));
                filterData.setEquality(true);
                String filter = filterInRqlPart.substring(filterInRqlPart.indexOf(" LIKE ") + 6);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterDataList.add(filterData);
                relationInstances.put(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")),
                        relationInstances.get(filterInRqlPart.substring(0, filterInRqlPart.indexOf(".")))
                                .like(rqlDataSet, filterDataList, stage + "(ACTION = FILTER-LIKE ON " + RqlDbUtils.toString(filterDataList) + ") "));
            }
        } catch (StringIndexOutOfBoundsException e) {
            // Index errors come from malformed filter text and are reported as parse errors. Any
            // other failure is wrapped as an execution error.
            throw new RqlException(stage + "Exception while parsing filter criteria [" + filterInRqlPart + "] ", e);
        } catch (Exception e) {
            throw new RqlException(stage + "Exception executing filter criteria [" + filterInRqlPart + "] ", e);
        }
    }

    /**
     * The subquery is joined on its own first. Its result then keeps or removes master tuples
     * according to isExistence, and that outcome replaces the master.
     */
    private Relation executeExists(Relation masterRelation, QueryObject query, TransactionContext rqlDataSet, Map<String, Object> parameters, String stage) {
        Relation result = this.executeJoin(query, rqlDataSet, parameters, stage + "(ACTION = BEFORE EXISTS) ");
        List<JoinColumn> joinColumns = query.getExistsJoin();
        if (query.isExistence()) {
            result = masterRelation.exists(rqlDataSet, result, joinColumns, stage + "(ACTION = EXISTS) ");
        } else {
            result = masterRelation.notExists(rqlDataSet, result, joinColumns, stage + "(ACTION = NOT EXISTS) ");
        }
        return result;
    }

    /**
     * Returns the close position matching startIndex. parenthesis holds all positions in order; an
     * entry found in closeParenthesis counts as a close and every other entry as an open. With
     * parenthesis {2,5,9,12}, closes {9,12} and startIndex 2, the 5 raises the depth to 1, the 9
     * brings it back to 0, and 12 is returned. If startIndex is absent, the scan starts after the
     * first entry. When nothing matches, 0 is returned.
     */
    private int findNextIndex(int[] openParenthesis, int[] closeParenthesis, int[] parenthesis, int startIndex) {
        int start = 0, deduct = 0, match = 0;
        for (int i = 0; i < parenthesis.length; i++) {
            if (parenthesis[i] == startIndex) {
                start = i;
                break;
            }
        }
        for (int i = start + 1; i < parenthesis.length; i++) {
            if (ArrayUtils.contains(closeParenthesis, parenthesis[i])) {
                if (deduct == 0) {
                    match = parenthesis[i];
                    break;
                } else {
                    deduct--;
                    continue;
                }
            } else {
                deduct++;
                continue;
            }
        }
        return match;
    }

    /**
     * This method processes the input condition using datastore and previous
     * relation
     *
     * @param dataStore the transaction context
     * @param relation the relation to filter
     * @param condition the condition to apply
     * @param stage String value representing the stage of operation
     * @return the filtered relation
     */
    private Relation filter(TransactionContext dataStore, Relation relation, String condition, String stage) {
        // The number of dots picks the form. None passes the condition as is, one strips the
        // alias, and two builds an upper-cased column pair for a self join. Any other count
        // returns null.
        String srcCondition = condition;
        Relation result = null;
        int dotCount = StringUtils.countMatches(condition, ".");
        if (dotCount == 0) {
            result = this.addonFilter(dataStore, relation, condition, stage);
        } else if (dotCount == 1) {
            condition = condition.substring(condition.indexOf(".") + 1);
            result = this.addonFilter(dataStore, relation, condition, stage);
        } else if (dotCount == 2) {
            // condition has to be of form Tableone.field1= Tabletwo.field2. Build
            // the column pair for the self join.
            condition = condition.substring(condition.indexOf(".") + 1, condition.indexOf("=")) + ","
                    + condition.substring(condition.indexOf(".", 2) + 1);
            result = relation.selfJoin(dataStore, condition.toUpperCase(), stage + "(ACTION = SELF-JOIN ON " + srcCondition + ") ");
        }
        return result;
    }

    private Relation addonFilter(TransactionContext dataStore, Relation relation, String condition, String stage) {
        List<FilterData> filterDataList;
        // '=' is tested first; '<>' holds no '=', so it reaches its own branch. Column names are
        // upper-cased for '=' and '<>' only. A condition matching nothing returns the relation
        // unchanged.
        if (condition.contains("=")) {
            // A sample filter column will be like TableOne.Filed1=30. pick the
            // table column and the value
            filterDataList = new ArrayList<FilterData>();
            filterDataList.add(RelationUtils.prepareFilterData(
                    StringUtils.upperCase(condition.substring(condition.indexOf(".") + 1, condition.indexOf("=")))
                            + "," + condition.substring(condition.indexOf("=") + 1)));
            relation = relation.in(dataStore, filterDataList, stage + "(ACTION = FILTER-IN ON " + RqlDbUtils.toString(filterDataList) + ") ");
        } else if (condition.contains("<>")) {
            filterDataList = new ArrayList<FilterData>();
            filterDataList.add(RelationUtils.prepareFilterData(
                    StringUtils.upperCase(condition.substring(condition.indexOf(".") + 1, condition.indexOf("<>"))) + ","
                            + condition.substring(condition.indexOf("<>") + 2)));
            relation = relation.notIn(dataStore, filterDataList, stage + "(ACTION = FILTER-NOTIN ON " + RqlDbUtils.toString(filterDataList) + ") ");
        } else if (condition.contains(" NOT IN ")) {
            filterDataList = new ArrayList<FilterData>();
            FilterData filterData = new FilterData();
            filterData.setColumn(condition.substring(condition.indexOf(".") + 1, condition.indexOf(" NOT IN ")));
            String filter = condition.substring(condition.indexOf(" NOT IN ") + 9, condition.length() - 1);
            List<Object> constantData = DriverUtils.translateConstantFilter(filter);
            filterData.setValues(constantData);
            filterDataList.add(filterData);
            relation = relation.notIn(dataStore, filterDataList, stage + "(ACTION = FILTER-NOTIN ON " + RqlDbUtils.toString(filterDataList) + ") ");
        } else if (condition.contains(" IN ")) {
            filterDataList = new ArrayList<FilterData>();
            FilterData filterData = new FilterData();
            filterData.setColumn(condition.substring(condition.indexOf(".") + 1, condition.indexOf(" IN ")));
            String filter = condition.substring(condition.indexOf(" IN ") + 5, condition.length() - 1);
            List<Object> constantData = DriverUtils.translateConstantFilter(filter);
            filterData.setValues(constantData);
            filterDataList.add(filterData);
            relation = relation.in(dataStore, filterDataList, stage + "(ACTION = FILTER-IN ON " + RqlDbUtils.toString(filterDataList) + ") ");
        }
        return relation;
    }

    /**
     * This method executes the call to filter object.
     * @param dataStore the data store
     * @param queryId the query id
     * @param parameters the parameters
     * @param context the calling context
     * @return the filtered relation
     */
    public Relation quickFilter(TransactionContext dataStore, String queryId, Map<String, Object> parameters, String context) {
        queryId = queryId.toLowerCase();
        // Criteria read as 'TABLE;conditions'. Without ';', index 1 throws
        // ArrayIndexOutOfBoundsException.
        String criteria = filterMap.get(queryId).getFiltercriteria(parameters);
        String criteriaelements[] = criteria.split(";");
        String conditionstring = criteriaelements[1];//The condition which is to be applied.
        Relation relation = dataStore.getTable(criteriaelements[0]); //Table name.
        boolean entered = false;
        List<FilterData> filterDataList = new ArrayList<FilterData>();
        // process inequality and non equality condition.
        for (String s : conditionstring.split(" AND ")) {
            if (s.contains("<>")) {
                filterDataList.add(RelationUtils.prepareFilterData(s.substring(0, s.indexOf("<>")) + "," +
                        s.substring(s.indexOf("<>") + 2),false));
                entered = true;
            } else if (s.contains(" NOT IN ")) {
                FilterData filterData = new FilterData();
                filterData.setColumn(s.substring(0, s.indexOf(" NOT IN ")));
                String filter = s.substring(s.indexOf(" NOT IN ") + 9, s.length() - 1);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterData.setEquality(false);
                filterDataList.add(filterData);
                entered = true;
            }else if (s.contains("=")) {
                filterDataList.add(RelationUtils.prepareFilterData(s.substring(0, s.indexOf("=")) + "," + s.substring(s.indexOf("=") + 1),true));
                entered = true;
            } else if (s.contains(" IN ")) {
                FilterData filterData = new FilterData();
                filterData.setColumn(s.substring(0, s.indexOf(" IN ")));
                String filter = s.substring(s.indexOf(" IN ") + 5, s.length() - 1);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterData.setEquality(true);
                filterDataList.add(filterData);
                entered = true;
            }
        }
        //Apply the inequality and non inequality filters.
        if (entered) {
            relation = relation.filter(dataStore, filterDataList, "[" + queryId + "] (QUICK-ACTION = FILTER - EQUALITY/NON-EQUALITY ON " +
                    RqlDbUtils.toString(filterDataList) + ") ");
        }
        // Process like and not like condition.
        entered = false;
        filterDataList = new ArrayList<FilterData>();
        // This is a second pass over the same parts. LIKE forms are applied after the equality
        // filter, on its output.
        for (String s : conditionstring.split(" AND ")) {
            if (s.contains(" NOT LIKE ")) {
                FilterData filterData = new FilterData();
                filterData.setColumn(s.substring(0, s.indexOf(" NOT LIKE ")));
                String filter = s.substring(s.indexOf(" NOT LIKE ") + 10);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterData.setEquality(false);
                filterDataList.add(filterData);
                entered = true;
            } else if (s.contains(" LIKE ")) {
                FilterData filterData = new FilterData();
                filterData.setColumn(s.substring(0, s.indexOf(" LIKE ")));
                String filter = s.substring(s.indexOf(" LIKE ") + 6);
                List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                filterData.setValues(constantData);
                filterData.setEquality(true);
                filterDataList.add(filterData);
                entered = true;
            }
        }
        //Apply the like and not like filters.
        if (entered) {
            relation = relation.like(dataStore, filterDataList,
                    "[" + queryId + "] (QUICK-ACTION = FILTER - LIKE/NOT LIKE ON " + RqlDbUtils.toString(filterDataList) + ") ");
        }
        return relation;
    }

    /**
     * This method executes the call to exists object.
     * @param dataStore the data store
     * @param queryId the query id
     * @param parameters the parameters
     * @param context the calling context
     * @return true if every condition group is satisfied
     */
    public boolean quickExists(TransactionContext dataStore, String queryId, Map<String, Object> parameters, String context) {
        queryId = queryId.toLowerCase();
        String criteria = filterMap.get(queryId).getFiltercriteria(parameters);
        String criteriaelements[] = criteria.split(";");
        String conditionstring = criteriaelements[1];//The condition which is to be applied.
        Relation relation = dataStore.getTable(criteriaelements[0]); //Table name.
        //Split the filter into " | " separated groups; every group has to pass.
        for (String condition : conditionstring.split(" \\| ")) {
            List<FilterData> filterDataList;
            //We need to evaluate if both negation and equality condition is present.
            if (condition.contains("<>") || condition.contains(" NOT IN ")) {
                filterDataList = new ArrayList<FilterData>();
                for (String s : condition.split(" AND ")) {
                    if (s.contains("<>")) {
                        filterDataList.add(RelationUtils.prepareFilterData(
                                StringUtils.upperCase(s.substring(0, s.indexOf("<>")))
                                        + "," + s.substring(s.indexOf("<>") + 2)));
                    } else {
                        FilterData filterData = new FilterData();
                        filterData.setColumn(s.substring(0, s.indexOf(" NOT IN ")));
                        String filter = s.substring(s.indexOf(" NOT IN ") + 9, s.length() - 1);
                        List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                        filterData.setValues(constantData);
                        filterDataList.add(filterData);
                    }
                }
                if (!relation.notInCheck(dataStore, filterDataList,
                        "[" + queryId + "] (QUICK-ACTION = FILTER - NON EQUALITY ON " + RqlDbUtils.toString(filterDataList) + ") ")) {
                    return false;
                }
            } else if (condition.contains("=") || condition.contains(" IN ")) {
                filterDataList = new ArrayList<FilterData>();
                for (String s : condition.split(" AND ")) {
                    if (s.contains("=")) {
                        filterDataList.add(RelationUtils.prepareFilterData(
                                StringUtils.upperCase(s.substring(0, s.indexOf("=")))
                                        + "," + s.substring(s.indexOf("=") + 1)));
                    } else {
                        FilterData filterData = new FilterData();
                        filterData.setColumn(s.substring(0, s.indexOf(" IN ")));
                        String filter = s.substring(s.indexOf(" IN ") + 5, s.length() - 1);
                        List<Object> constantData = DriverUtils.translateConstantFilter(filter);
                        filterData.setValues(constantData);
                        filterDataList.add(filterData);
                    }
                }
                if (!relation.inCheck(dataStore, filterDataList,
                        "[" + queryId + "] (QUICK-ACTION = FILTER - EQUALITY ON " + RqlDbUtils.toString(filterDataList) + ") ")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This method does a quick join between two tables where join condition
     * does not contain any constants.
     */
    public Relation quickJoin(TransactionContext dataStore, String queryId, String context) {
        queryId = queryId.toLowerCase();
        // Criteria take no parameters here and read as 'T1,T2;conditions'.
        String criteria = filterMap.get(queryId).getFiltercriteria(null);
        String criteriaelements[] = criteria.split(";");
        String condition = criteriaelements[1];//The condition which is to be applied.
        String tables[] = criteriaelements[0].split(","); //Table names.
        // ' AND ' must become a comma before whitespace is stripped, or the keyword would merge
        // into the column names. 'X = Y AND P=Q' becomes 'X=Y,P=Q', giving the pairs (X,Y) and
        // (P,Q).
        condition = condition.replaceAll(" AND ", ",");
        condition = condition.replaceAll("\\s+", "");

        List<JoinColumn> joinColumns = new ArrayList<JoinColumn>();
        for (String joincondition : condition.split(",")) {
            //Split the join condition by equality.
            String pair[] = joincondition.split("=");
            joinColumns.add(new JoinColumn(pair[0], pair[1]));
        }
        // The first table is the left side and the second the right side; further names are
        // ignored.
        return dataStore.getTable(tables[0]).join(dataStore, dataStore.getTable(tables[1]), joinColumns, "[" + queryId + "] (QUICK-ACTION = JOIN ON " + condition + ") ");
    }

    private void destroy(List<String> parentList, TransactionContext dataStore) {
        for (String s : parentList) {
            dataStore.removeResult(s);
        }
    }

    public void sort(Relation relation, String queryId, TransactionContext dataStore) {
        queryId = queryId.toLowerCase();
        QueryObject query = queryMap.get(queryId).getMainQuery();
        List<String> sortByFields = query.getSortBy();
        // Sorting is skipped when there are no sort fields or fewer than two tuples.
        if (sortByFields.size() > 0 && relation.size() > 1) {
            // Only the exact string 'Descending' reverses the order; any other value sorts
            // ascending. A null sort order throws once sort fields are present.
            if (query.getSortOrder().equals(FwkConstants.OPERATOR_SORT_BY_DESCENDING)) {
                Collections.sort(relation.getTuples(), Collections.reverseOrder(new RowTypeComparator(sortByFields)));
            } else {
                // Sort order is ascending...
                Collections.sort(relation.getTuples(), new RowTypeComparator(sortByFields));
            }
        }
    }

}
