package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.db.core.DriverProperties;
import hp.comcat.rql.fwk.client.RqlFwkClient;

import java.util.Map;

/**
 * Method to initialize the core components for the RQL framework.
 *
 */
public class CoreInitializer {

	/** Initializes the RQL Framework core. **/
	public static void initialize() {

		// The query and filter maps are both read from this one directory.
		String rqlQueriesDir = DriverProperties
				.getProperty("marketplace.rql.queries.dir");
		Map<String, Query> queryMap = QueryLoaderHelper.getQueryMap(rqlQueriesDir);
		Map<String, QuickQuery> filterMap = QueryLoaderHelper.getFilterMap(rqlQueriesDir);

		// Both maps must be set before any RqlFwkClient.getInstance call. Otherwise clients
		// receive null maps.
		RqlFwkClient.setFilterMap(filterMap);
		RqlFwkClient.setQueryMap(queryMap);
	}

}
