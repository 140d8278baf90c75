package hp.comcat.rql.fwk.client;

import hp.comcat.rql.driver.db.core.DriverInitializer;
import hp.comcat.rql.fwk.core.CoreInitializer;

/**
 * Acts as the Framework initializer.
 *
 */
public class FwkInitializer {

	/**
	 * Initialize the Framework, including core and drivers
	 * @param resourceUrl Resource file path
	 */
	public static void initialize(String resourceUrl) {
		// Driver setup runs before the core, which reads its queries directory through
		// DriverProperties.
		DriverInitializer.initialize(resourceUrl);
		CoreInitializer.initialize();
	}
	
}
