package hp.comcat.rql.fwk.client;

import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.core.RowType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.json.JSONException;

/**
 * A test class for rql framework..(Framework Unit testing to be moved to phase2 testing)
 * 
 * 
 */
public class RqlClient {

	private static RqlFwkClient rqlFwkClient;
	
	/**
	 * Worker method to invoke rql-framework exposed methods.
	 * TODO phase2
	 * @param args
	 * @throws JSONException
	 */
	public static void main(String[] args) throws JSONException {
		String resourceUrl = "C:\\Project\\Workspace\\B2B\\20150722\\RqlTestClient\\conf\\rql.properties";
		// An argument, when given, is the properties path.
		if (args.length > 0) resourceUrl = args[0];
		
		// Default console log4j setup, so the INFO query timings logged by DataLoader are printed.
		BasicConfigurator.configure();
		
		// Must run before getInstance, which hands the client the static query and filter maps set
		// during initialization.
		FwkInitializer.initialize(resourceUrl);
		
		/** instantiate the client class **/
		rqlFwkClient = RqlFwkClient.getInstance(FwkConstants.RQL_DB_DRIVER_MONGO, "itg");
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		/** populate the parameter map that is needed for query and filter **/
		parameters.put("tovalue", 35);
		parameters.put("bulletvalue", "TESTUPDATE");
		parameters.put("bullet2value", "TESTUPDATE21");
		parameters.put("order", 100);
		// eventId goes in as a Long, while the other numeric parameters are Integers.
		parameters.put("eventId", new Long("123456789"));
		parameters.put("locale", "en_US");
        
		List<String> skulist = new ArrayList<String>();
		skulist.add("819185-001");
		skulist.add("UR939E");
		// The sku parameter carries a list of values rather than a single string.
		parameters.put("sku",  skulist);
		
		rqlFwkClient.delete("delete_homepageinfo", parameters);
		System.exit(0);
		
		List<RowType> output = rqlFwkClient.select("get_enabled_partners", parameters, null);
		for(RowType row: output){
			System.out.println(row.getPrettifiedRow(2));
		}
	}
}
