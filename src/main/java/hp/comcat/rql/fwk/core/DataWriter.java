package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.exception.RqlException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * This class is responsible for performing update, insert, and delete operations into the database
 * based on a Relation that has already been created.
 * 
 * 
 */

public class DataWriter {

	private static final Logger logger = Logger.getLogger(DataWriter.class);
	
    /**
     * The #placeholders are filled with replaceFirst; the table name and column text are quoted,
     * so a '$' or '\' in them is copied as it is.
     */
    private static final String ACTION_UPDATE = " (ACTION = UPDATE #table #column)";
    private static final String ACTION_INSERT = " (ACTION = INSERT into #table)";
    private static final String ACTION_DELETE = " (ACTION = DELETE from #table)";
    
    /** ******************************************************************************************************************************************************* **/
    // Instance Methods
    /** ******************************************************************************************************************************************************* **/
    
    private Map<String, Query> queryMap = new HashMap<String, Query>();
    private Map<String, QuickQuery> filterMap = new HashMap<String, QuickQuery>();
    
    /**
     * Stores the caller's map references, so the field initializers never remain in use.
     */
    private DataWriter(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap) {
        this.filterMap = filterMap;
        this.queryMap = queryMap;
    }
    
    public static DataWriter getInstance(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap) {
        return new DataWriter(queryMap, filterMap);
    }
	
	/**
	 * The entries are updated in the database with this method, based on whether the Map contains elements for update
	 * or not.
	 * @param queryId The id of the query as stored in queries.xml
	 * @param relation The Relation containing the result set
	 * @param parameters Map containing parameters passed by the user to RQL
	 * @param transactionContext The context containing the data and other information for the current transaction
	 * @return Count of the number of updated records
	 */
	public long update(String queryId, Relation relation, Map<String, Object> parameters,
					   TransactionContext transactionContext) {
		
		long dmlCount = 0;
		try {
	        // An unknown queryId throws NullPointerException here. The catch below rethrows it as
	        // RqlException.
	        QueryObject mainQuery = queryMap.get(queryId).getMainQuery();
	        
	        String stage;
	        
	        // Log prefix such as "[my_query]"; the action text is appended per table.
	        stage = new StringBuilder("[").append(queryId).append("]").toString();
	        
	        /** Update the database tables only if the map has data in it **/
	        if (mainQuery.getUpdateMap()!=null && mainQuery.getUpdateMap().size()>0){
	        	Map<String, List<UpdateElement>> updateMap = mainQuery.getUpdateMap();
	        	for(String tableAlias: updateMap.keySet()){
	        		long startTime = System.currentTimeMillis();
	        		// Update entries are keyed by alias, and the reverse alias map gives the real
	        		// table name.
	        		String tableName = mainQuery.getReverseAliasMap(parameters).get(tableAlias);

	        		List<UpdateElement> updateElements = updateMap.get(tableAlias);
	        		
	        		/**
	        		 * For every row in relation
	        		 * 		- check if matchMap matches, if yes, then update the columns
	        		 */
	        		for(RowType tuple: relation.getTuples()){
	        			// Every update element is applied to every tuple. The match map decides
	        			// whether a given row actually receives the value.
	        			for(UpdateElement updateElement: updateElements){
	        				tuple.setValue(updateElement.getColumnName(parameters), 
	        						updateElement.getColumnValue(parameters), updateElement.getMatchMap(parameters), false);
	        			}
	        		}
	        		
	        		// The whole relation is sent for each alias. dmlCount is overwritten on each
	        		// pass, so the result is the count for the last alias only.
	        		dmlCount = transactionContext.databaseDriver.update(stage + ACTION_UPDATE.replaceFirst("#table", 
	        				Matcher.quoteReplacement(tableName)).replaceFirst("#column", Matcher.quoteReplacement(updateElements.toString())), tableName, tableAlias, 
	        				transactionContext.rqlFwkUtils.relationToJsonlist(relation));
	            }
	        }
			
		} catch (Exception exception) {
			// Any failure, including lookup and cast errors, reaches callers as RqlException.
			throw new RqlException("Exception from database driver", exception);
		}
		return dmlCount;
	}
	
	/**
	 * Inserts rows in a database table identified by the tableName. Inserts the JSONList
	 * @param tableName The name of the table into which the rows are inserted
	 * @param jsonlist The rows to be inserted
     * @param transactionContext
	 * @return Returns the number of rows inserted.
	 */
	public long insert(String tableName, List<JSONObject> jsonlist, TransactionContext transactionContext) {
	    // ACTION_INSERT starts with a space, so the stage reads "[direct_insert]  (ACTION = INSERT
	    // into t)" with two spaces.
	    String stage = new StringBuilder("[direct_insert] ").append(ACTION_INSERT.replaceFirst("#table", 
                Matcher.quoteReplacement(tableName))).toString();
        long count = 0;
        try {
            count = transactionContext.databaseDriver.insert(stage, tableName, jsonlist);
        } catch (Exception exception) {
            throw new RqlException("Exception from database driver", exception);
        }
        return count;
	}
	
	

	
	/**
	 * Delete the rows from the tables
	 * @return Returns the number of rows deleted.
	 */
	public long delete(String queryId, Relation relation, Map<String, Object> parameters, 
					   TransactionContext transactionContext) {
		
		long dmlCount = 0;
		try {
	        QueryObject mainQuery = queryMap.get(queryId).getMainQuery();
	
	        // Only the tables listed for deletion in the query are touched. Each one is sent the
	        // same full relation.
	        for(String tableAlias: mainQuery.getDeleteTableList()){
            String tableName = mainQuery.getReverseAliasMap(parameters).get(tableAlias);
            String stage = new StringBuilder("[").append(queryId).append("]").append(ACTION_DELETE.replaceFirst("#table",
                Matcher.quoteReplacement(tableName))).toString();
            // The count is replaced per table, so the result reflects the last table deleted from.
            dmlCount = transactionContext.databaseDriver.delete(stage, tableName, tableAlias,
                transactionContext.rqlFwkUtils.relationToJsonlist(relation));
	        }
		} catch	(Exception exception) {
			throw new RqlException("Exception from database driver", exception);
		}
		return dmlCount;
	}

}
