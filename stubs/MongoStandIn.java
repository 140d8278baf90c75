/*
 * Stand-in for the MongoDB server, for running RqlClient by hand: starts mongo-java-server (an
 * in-memory server that speaks MongoDB's wire protocol, with its memory backend) on localhost at
 * the port given, and first loads each stubs/<COLLECTION>.json file (a JSON array of documents)
 * into that collection of the database given. Run it from the project folder (see README):
 *     java -cp <test classpath> stubs/MongoStandIn.java [port] [database]
 */
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		String databaseName = args.length > 1 ? args[1] : "marketplace";
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		try (MongoClient client = MongoClients.create("mongodb://localhost:" + port)) {
			MongoDatabase database = client.getDatabase(databaseName);
			for (File file : new File("stubs").listFiles((dir, name) -> name.endsWith(".json"))) {
				String collection = file.getName().substring(0, file.getName().length() - ".json".length());
				List<Document> documents = Document.parse("{\"rows\": " + Files.readString(file.toPath()) + "}")
						.getList("rows", Document.class);
				database.getCollection(collection).insertMany(documents);
				System.out.println("Loaded " + documents.size() + " documents into " + databaseName + "." + collection);
			}
		}
		System.out.println("MongoDB stand-in listening on localhost:" + port + " (Ctrl+C stops it)");
		Thread.currentThread().join();
	}
}
