package hp.comcat.rql.driver.db.mongo;

import hp.comcat.rql.driver.db.core.DatabaseDriver;
import hp.comcat.rql.driver.db.core.DriverProperties;
import hp.comcat.rql.driver.logging.LoggerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

/**
 * The MongoDB driver. A table is a collection of the database named by the connection string in
 * property rql.db.mongo.&lt;environment&gt;.url; each row that find returns is the stored
 * document wrapped under the table's alias.
 */
public class MongoDatabaseDriver implements DatabaseDriver {

	private static final Logger logger = Logger.getLogger(MongoDatabaseDriver.class);

	private MongoClient mongoClient;
	private MongoDatabase database;

	public MongoDatabaseDriver(String environment) {
		ConnectionString connectionString = new ConnectionString(
				DriverProperties.getProperty("rql.db.mongo." + environment + ".url"));
		mongoClient = MongoClients.create(connectionString);
		database = mongoClient.getDatabase(connectionString.getDatabase());
	}

	/**
	 * @param filter a MongoDB query document in JSON; null or blank selects every document
	 */
	@Override
	public List<JSONObject> find(String tableName, String alias, String filter) {
		Document query = (filter == null || filter.trim().isEmpty()) ? new Document() : Document.parse(filter);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Document document : database.getCollection(tableName).find(query)) {
			rows.add(new JSONObject().put(alias, new JSONObject(document.toJson())));
		}
		return rows;
	}

	@Override
	public long insert(String stage, String tableName, List<JSONObject> rows) {
		long startTime = System.currentTimeMillis();
		List<Document> documents = new ArrayList<Document>();
		for (JSONObject row : rows) {
			documents.add(Document.parse(row.toString()));
		}
		database.getCollection(tableName).insertMany(documents);
		logger.log(Level.INFO, LoggerUtils.queryLog(stage, documents.size(), startTime));
		return documents.size();
	}

	/**
	 * Replaces the stored document with the same _id by the object under the alias of each row.
	 */
	@Override
	public long update(String stage, String tableName, String alias, List<JSONObject> rows) {
		long startTime = System.currentTimeMillis();
		MongoCollection<Document> collection = database.getCollection(tableName);
		long count = 0;
		for (JSONObject row : rows) {
			Document document = Document.parse(row.getJSONObject(alias).toString());
			count += collection.replaceOne(Filters.eq("_id", document.get("_id")), document).getModifiedCount();
		}
		logger.log(Level.INFO, LoggerUtils.queryLog(stage, (int) count, startTime));
		return count;
	}

	/**
	 * Deletes the stored documents with the _id of the object under the alias of each row.
	 */
	@Override
	public long delete(String stage, String tableName, String alias, List<JSONObject> rows) {
		long startTime = System.currentTimeMillis();
		List<Object> ids = new ArrayList<Object>();
		for (JSONObject row : rows) {
			ids.add(Document.parse(row.getJSONObject(alias).toString()).get("_id"));
		}
		long count = database.getCollection(tableName).deleteMany(Filters.in("_id", ids)).getDeletedCount();
		logger.log(Level.INFO, LoggerUtils.queryLog(stage, (int) count, startTime));
		return count;
	}

	/**
	 * Objects and arrays are returned unchanged; any other value as its text, so a stored null is
	 * "null".
	 */
	@Override
	public Object typecastToRqlType(Object value) {
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return value;
		}
		return String.valueOf(value);
	}

	@Override
	public void destroy() {
		mongoClient.close();
	}
}
