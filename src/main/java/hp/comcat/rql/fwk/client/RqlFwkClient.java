package hp.comcat.rql.fwk.client;

import hp.comcat.rql.fwk.core.DataLoader;
import hp.comcat.rql.fwk.core.DataWriter;
import hp.comcat.rql.fwk.core.Query;
import hp.comcat.rql.fwk.core.QueryProcessor;
import hp.comcat.rql.fwk.core.QuickQuery;
import hp.comcat.rql.fwk.core.Relation;
import hp.comcat.rql.fwk.core.TransactionContext;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * RQL Framework can exposes 4 operations currently.
 * 
 * 1. select
 * 2. insert
 * 3. update
 * 4. delete
 * 
 * TODO - How many of these are supported? what is no. of tables supported
 * 
 * Two static variables are set prior to instantiation of a framework client. The static maps are queryMap and filterMap.
 * The queries and filters associated with the client's instantiation are obtained from the map prior to use.. 
 * TODO doubt - is it necessary to have multiple queries.. only 1 query should suffice.
 * More about RQL Queries:
 * 
 * Typically a query has a main segment and X number of filter segments. The main segment contains query tables and their associated filters.
 * The query also includes a SELECT clause, SORT clause, WHERE clause, initialization basic elements for parameters and so on.
 * 
 * {@link CoreInitializer#initialize()}
 * 
 * @see 'resources/conf/rql.xml' for more details regarding how to write queries to make it compatible for RQL framework.
 *
 */
public class RqlFwkClient {

	private QueryProcessor rqlQueryProcessor;
	private DataLoader rqlDataLoader;
	private DataWriter rqlDataWriter;

	/**
	 * Shared by every client and set by CoreInitializer. getInstance passes the current
	 * references, so a client built before they are set gets null maps.
	 */
	private static Map<String, Query> queryMap;
	private static Map<String, QuickQuery> filterMap;
	
	private String databaseType;
	private String environment;
	
	/**
	 * The loader and writer keep the map references given here. Replacing the static maps later
	 * does not reach clients that already exist.
	 */
	private RqlFwkClient(String databaseType, String environment, 
			Map<String, Query> queryMap, Map<String, QuickQuery> filterMap){
		this.databaseType = databaseType;
		this.environment = environment;
		this.rqlQueryProcessor = QueryProcessor.getInstance(queryMap, filterMap);
		this.rqlDataLoader = DataLoader.getInstance(queryMap, filterMap);
		this.rqlDataWriter = DataWriter.getInstance(queryMap, filterMap);
	}
	
	/**
	 * Gets an instance of the RQL-client in framework
	 * @param databaseType - Type of the database from which the RQL framework is to be used eg. mongo, database
	 * @param environment - Environment parameter denotes the system for which the data the framework would be invoked on
	 * @return An instance of rql client to use it
	 */
	public static RqlFwkClient getInstance(String databaseType, String environment){
		// A new client is built on every call. The loader and writer are new too, so no per-client
		// state is shared.
		return new RqlFwkClient(databaseType, environment, queryMap, filterMap);
	}
	
	/**
	 * A transaction context is unique per request; it is the job of the user of RQL to ensure that this is the case.
	 * @return Denotes an unique request
	 */
	private TransactionContext createTransactionContext(){
		// A new context for each select, update, delete or insert call. Tables preloaded for one
		// call are not seen by another.
		return TransactionContext.create(databaseType, environment);
	}
	
	/**
	 * Internal select query; user would want to call {@link #select(String, Map, Class)}
	 * @param transactionContext - the 'unique' request for this particular query executed
	 * @param queryId - the identifier for the query that is to be executed
	 * @param parameters - the map of parameters that is fed into the query. Also includes the where clause, and various segments contributing to the query.
	 * @return An internal 'Relation' representation as known to the RQL framework.
	 */
	private Relation selectAsRelation(TransactionContext transactionContext, String queryId
			, Map<String, Object> parameters){
		Relation relation;
		/** logically queryId should be lowercase - as our identifiers only contain lowercase ids **/
		queryId = queryId.toLowerCase();
		// Preloading fills the context with the tables for this query, so it must come before
		// executeRql reads them.
		rqlDataLoader.preloadDataFromDatabase(queryId, parameters, transactionContext);
		
		relation = rqlQueryProcessor.executeRql(queryId, transactionContext, parameters);
		// Sorting runs on the finished relation, after the query has been executed.
		rqlQueryProcessor.sort(relation,queryId, transactionContext);
		return relation;
	}
	
	/**
	 * {@link #selectAsRelation}
	 * @param queryId - the identifier for the query that is to be executed
	 * @param parameters - the map of parameters that is fed into the query. Also includes the where clause, and various segments contributing to the query.
	 * @param classtype - The generic template in which the report is to be returned. Currently the only supported class type is
	 * {@link RowType}. Any other class type would result in a {@link ClassCastException} when the client would try to read that particular type. 
	 * @return List of the underlying items fetched from the query ids. Returns an empty list, if no element is found from the query
	 */
	public List select(String queryId, Map<String, Object> parameters, Class classtype ){
		List genericTemplateList;
		/** logically queryId should be lowercase - as our identifiers only contain lowercase ids **/
		queryId = queryId.toLowerCase();
		
		// The context exists only for this call. It is destroyed once the rows have been
		// converted.
		TransactionContext transactionContext = createTransactionContext();
		Relation relation = selectAsRelation(transactionContext, queryId, parameters);
		
		// Conversion happens before destroy(), while the context and its utilities are still live.
		genericTemplateList = transactionContext.rqlFwkUtils.relationToGenericTemplateList(relation, classtype);
		transactionContext.destroy();
		return genericTemplateList;
	}

	/**
	 * Writes the rows straight to tableName. There is no query lookup or preload, and the name is
	 * used as given, not lowercased.
	 */
	public long insert(String tableName, List<JSONObject> jsonlist){
		long count = 0;
		TransactionContext transactionContext = createTransactionContext();
		
		count = rqlDataWriter.insert(tableName, jsonlist, transactionContext);
		transactionContext.destroy();
		return count;
	}
	
	/**
	 * <p>Updates the entity associated with the map of the parameter's declared in the 'update' segment of the query.
	 * The values to be used to update the entity can also be passed as arguments in the parameter map. 
	 * The parameter that is used to identify the query is used to invoke this particular 
	 * route of logic for this particular call of update.</p>
	 * 
	 * <p>TODO Mongo Database: Framework doesn't generate queries for nosql databases. It just issues an update call for the entity
	 * TODO Multiple parameters and update: For multiple parameter update, pass in all the multiple update parameters, and the update element thus associated would be updated accordingly.
	 * </p>
	 * 
	 * <p>
	 * 
	 * Sample Query:
	 * <p>
	 * <br>
		<code>		
	        &lt;update&gt;<br>
	            &lt;SERVICE_PACKAGE pk='SERVICE_PACKAGE'&gt;
				&lt;SERVICE_KEY name='SERVICE_KEY'/&gt; &lt;SERVICE_TAX name='SERVICE_TAX'/&gt;
				&lt;FEES name='price1,price2'/&gt; &lt;CONTENT_URL name='CONTENT_URL'
				c='[IS NULL]'/&gt; &lt;CONTENT_URL name='CONTENT_URL'
				c='[DOAMINS]'/&gt; &lt;/SERVICE_PACKAGE&gt;<br>
	        &lt;/update&gt;<br>
	    </code><br>		
	 * </p>
	 *  
	 * </p>
	 * @param queryId - the identifier for the query that is to be executed
	 * @param parameters - the map of parameters that is fed into the query. Also includes the where clause, and various segments contributing to the query.
	 * @return Returns the number of rows updated - identifying that the database(or at least mongo :) ) was able to correctly update correct number of rows.
	 */
	public long update(String queryId, Map<String, Object> parameters) {
		long dmlCount = 0L;
		
		// Query ids are stored lowercase, so mixed-case ids from callers still match.
		queryId = queryId.toLowerCase();
		
		TransactionContext transactionContext = createTransactionContext();
		// The update first selects the affected rows with the same query. DataWriter changes these
		// rows and then writes them back.
		Relation relation = selectAsRelation(transactionContext, queryId, parameters);
		
		// An empty or null selection skips the writer entirely, and 0 is returned.
		if(relation!=null && relation.size()>0){
			dmlCount = rqlDataWriter.update(queryId, relation, parameters, transactionContext);
		}
		transactionContext.destroy(); // should this occur only on success?
		return dmlCount;
		
	}
	
	/**
	 * The method would primarily be called on queryId, depicting a delete action for the entity from the database 
	 * @param queryId - the identifier for the query that is to be executed
	 * @param parameters - the map of parameters that is fed into the query. Also includes the where clause, and various segments contributing to the query.
	 * @return Returns the number of rows deleted if the request was correctly fullfilled by Framework to Database's Interpretation
	 */
	
	public long delete(String queryId, Map<String, Object> parameters) {
		long dmlCount = 0L;
		
		// lower case it.
		queryId = queryId.toLowerCase();
		
		TransactionContext transactionContext = createTransactionContext();
        Relation relation = selectAsRelation(transactionContext, queryId, parameters);

		// Nothing is deleted unless the query selects at least one row. Otherwise the count stays
		// 0.
		if(relation!=null && relation.size()>0){
			dmlCount = rqlDataWriter.delete(queryId, relation, parameters, transactionContext);
		}
		transactionContext.destroy();//  should this occur only on success?
		return dmlCount;
		
	}
	
	/**
	 * @param Used to internally set the static frameworkQueryMap
	 */
	public static void setQueryMap(Map<String, Query> queryMap){
		// Affects only clients created after this call. Existing clients keep the map they were
		// built with.
		RqlFwkClient.queryMap = queryMap;
	}
	
	/**
	 * @param Used to internally set the static filterQueryMap
	 */
	public static void setFilterMap(Map<String, QuickQuery> filterMap){
		RqlFwkClient.filterMap = filterMap;
	}

}
