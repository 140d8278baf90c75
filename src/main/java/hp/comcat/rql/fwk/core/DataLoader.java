package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.logging.LoggerUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is responsible for pre-loading data from the database
 * And inserting it in-memory Relations.
 * 
 */


public class DataLoader {
	
	private static final Logger logger = Logger.getLogger(DataLoader.class);
	
	/** ******************************************************************************************************************************************************* **/
	// Instance Methods
	/** ******************************************************************************************************************************************************* **/
	
	private Map<String, Query> queryMap = new HashMap<String, Query>();
	private Map<String, QuickQuery> filterMap = new HashMap<String, QuickQuery>();
	
	/**
	 * Keeps the given references rather than copies, so the field initializers are always
	 * replaced.
	 */
	private DataLoader(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap) {
		this.filterMap = filterMap;
		this.queryMap = queryMap;
	}
	
	public static DataLoader getInstance(Map<String, Query> queryMap, Map<String, QuickQuery> filterMap){
		return new DataLoader(queryMap, filterMap);
	}
	
	/**
	 * This method loads data from the database into in-memory objects, and stores the same in the transaction context.
	 * It uses the queryId to identify the tables that are a part of the query object, and then applies filters
	 * on them. The filters would be a combination of parameters controlled by the user, and a default filter that is
	 * applied on the statement level.
	 * @param queryId The query which is to be looked for.
	 * @param parameters The parameter map which defines the request
	 * @param transactionContext The transaction context that holds a unique request
	 */
	/* TODO [Mt]-Run Explain Query on the sql - establish a certain line to be crossed and if query is beyond line, fail immediately*/
	public void preloadDataFromDatabase(String queryId, Map<String, Object> parameters, 
			TransactionContext transactionContext){
		
		// An unknown queryId makes queryMap.get return null. The dereference then throws
		// NullPointerException.
		QueryObject mainQuery; 
		/** Main query loading from database **/
		mainQuery = queryMap.get(queryId).getMainQuery();
		
		// The filter map is rebuilt from parameters on every call. Keys and values must come out
		// the same each time for the lookup below to match.
		for(String tableName: mainQuery.getFilterInDatabaseMap(parameters).keySet()){
			String filter = mainQuery.getFilterInDatabaseMap(parameters).get(tableName);
	        // Start time for the per-table duration written to the log below.
	        long startTime = System.currentTimeMillis();
			
	        // Each table is fetched with its alias and filter, turned into a Relation and stored
	        // in the context under tableName. A table listed again would replace the earlier one.
	        transactionContext.addTable(tableName, transactionContext.rqlFwkUtils.jsonlistToRelation(
	        		transactionContext.databaseDriver.find(
                        tableName,
                        mainQuery.getAliasMap(parameters).get(tableName),
                        filter)));
	        // The logged row count is read back from the context, so it reflects what was actually
	        // stored.
	        logger.log(Level.INFO, LoggerUtils.queryLog(new StringBuilder("[").append(queryId).append("]")
                    .append(" (ACTION = GET DATA FROM DATABASE for ").append(tableName).append(")").toString(),
                    transactionContext.getTable(tableName).size(), startTime));
			
		}
		
		/* TODO [RQL] Load the filters from the DB, in case they are not available in the cache or external cache */
	}
}
