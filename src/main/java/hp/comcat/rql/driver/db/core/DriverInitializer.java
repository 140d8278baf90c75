package hp.comcat.rql.driver.db.core;

import hp.comcat.rql.driver.exception.RqlException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Acts as the Driver initializer.
 */
public class DriverInitializer {

	/**
	 * Loads the properties file into {@link DriverProperties}
	 * @param resourceUrl Resource file path
	 */
	public static void initialize(String resourceUrl) {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(resourceUrl)) {
			properties.load(input);
		} catch (IOException e) {
			throw new RqlException("Cannot read the properties file " + resourceUrl, e);
		}
		DriverProperties.setProperties(properties);
	}
}
