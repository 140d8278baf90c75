package hp.comcat.rql.driver.db.core;

import java.util.Properties;

/**
 * Holds the properties loaded by {@link DriverInitializer}.
 */
public class DriverProperties {

	private static Properties properties = new Properties();

	/**
	 * @param key the property key
	 * @return the loaded value, or null
	 */
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	static void setProperties(Properties properties) {
		DriverProperties.properties = properties;
	}
}
