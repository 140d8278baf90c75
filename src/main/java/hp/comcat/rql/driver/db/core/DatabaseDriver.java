package hp.comcat.rql.driver.db.core;

import java.util.List;

import org.json.JSONObject;

/**
 * A database as the framework sees it. Implementations have a public constructor taking the
 * environment, and are built by TransactionContext from the class named by the database type's
 * property.
 */
public interface DatabaseDriver {

	/**
	 * @return every stored row of tableName that passes the filter, each wrapped under the alias
	 */
	List<JSONObject> find(String tableName, String alias, String filter);

	/**
	 * @return the number of rows inserted
	 */
	long insert(String stage, String tableName, List<JSONObject> rows);

	/**
	 * Writes the object under the alias of each row back over the stored row.
	 * @return the number of rows changed
	 */
	long update(String stage, String tableName, String alias, List<JSONObject> rows);

	/**
	 * Deletes the stored row of the object under the alias of each row.
	 * @return the number of rows deleted
	 */
	long delete(String stage, String tableName, String alias, List<JSONObject> rows);

	/**
	 * @return the value as the framework compares it
	 */
	Object typecastToRqlType(Object value);

	/**
	 * Releases the connection.
	 */
	void destroy();
}
