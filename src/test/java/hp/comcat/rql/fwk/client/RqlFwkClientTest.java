/*
 * Runs the client and the framework classes end to end against an in-memory MongoDB server that is
 * started once for the class. startDatabase binds the server, writes a temporary properties file
 * naming MongoDatabaseDriver under the driver key, points environment "test" at database
 * marketplace, and loads the file through FwkInitializer. Before each test, loadDocuments drops
 * and reseeds four collections and takes a fresh client, so every test starts from the same
 * documents. Queries come from the /queries test resource directory. Values read through rows are
 * compared as text such as "10", while ids() returns the stored integers.
 */
package hp.comcat.rql.fwk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hp.comcat.rql.driver.db.core.DriverProperties;
import hp.comcat.rql.driver.db.mongo.MongoDatabaseDriver;
import hp.comcat.rql.driver.exception.RqlException;
import hp.comcat.rql.fwk.core.DataLoader;
import hp.comcat.rql.fwk.core.Query;
import hp.comcat.rql.fwk.core.QueryLoaderHelper;
import hp.comcat.rql.fwk.core.QueryProcessor;
import hp.comcat.rql.fwk.core.QuickQuery;
import hp.comcat.rql.fwk.core.Relation;
import hp.comcat.rql.fwk.core.RowType;
import hp.comcat.rql.fwk.core.RowTypeComparator;
import hp.comcat.rql.fwk.core.TransactionContext;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bson.Document;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Runs the client, as RqlClient does, against an in-process MongoDB stand-in.
 */
public class RqlFwkClientTest {

	/**
	 * The property key naming the driver class; it is also passed as the database type to
	 * getInstance and TransactionContext.create.
	 */
	private static final String DRIVER = "rql.db.driver.mongo";
	private static MongoServer server;
	private static MongoDatabase database;
	private static String queriesDir;
	private static String url;
	private RqlFwkClient client;

	/**
	 * Ignoring unknown properties lets a row that carries more fields than name and status still
	 * map to this bean.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Partner {
		public String name;
		public String status;
	}

	/**
	 * This bean lacks the annotation, so a row with any other field fails to map;
	 * aRowThatDoesNotFitTheBeanIsReportedNotDropped relies on this.
	 */
	public static class PartnerName {
		public String name;
	}

	@BeforeClass
	public static void startDatabase() throws Exception {
		// bind() without an address picks a free local port, and the URL is built from the address
		// it returns.
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		url = "mongodb://" + address.getHostString() + ":" + address.getPort();
		// The resource must sit in a directory on the classpath, not inside a jar, because it is
		// turned into a file path.
		queriesDir = new File(RqlFwkClientTest.class.getResource("/queries").toURI()).getPath();
		File properties = File.createTempFile("rql", ".properties");
		properties.deleteOnExit();
		// The /marketplace path in the URL is the database name that MongoDatabaseDriver reads
		// from the connection string.
		Files.writeString(properties.toPath(), DRIVER + "=" + MongoDatabaseDriver.class.getName()
				+ "\nrql.db.mongo.test.url=" + url + "/marketplace\nmarketplace.rql.queries.dir=" + queriesDir + "\n");
		// This must run before any client is built, because the driver reads its URL from the
		// static DriverProperties.
		FwkInitializer.initialize(properties.getPath());
		// This is a separate connection used only to seed and inspect collections, independent of
		// the driver's own client.
		MongoClient mongoClient = MongoClients.create(url);
		database = mongoClient.getDatabase("marketplace");
	}

	@AfterClass
	public static void stopDatabase() {
		server.shutdownNow();
	}

	@Before
	public void loadDocuments() {
		// Dropping the whole database keeps one test's inserts, updates and deletes from reaching
		// the next test.
		database.drop();
		// Partners A and C are ENABLED with locale en_US, B is DISABLED, and D is ENABLED with
		// fr_FR; several tests rely on this mix.
		load("PARTNER", "[{_id: 1, code: 'A', name: 'Acme', status: 'ENABLED', locale: 'en_US'},"
				+ "{_id: 2, code: 'B', name: 'Beta', status: 'DISABLED', locale: 'en_US'},"
				+ "{_id: 3, code: 'C', name: 'Acorn', status: 'ENABLED', locale: 'en_US'},"
				+ "{_id: 4, code: 'D', name: 'Delta', status: 'ENABLED', locale: 'fr_FR'}]");
		load("PARTNER_ARCHIVE", "[{_id: 9, code: 'Z', name: 'Zeta', status: 'DISABLED', locale: 'en_US'}]");
		// Page 10 has an untyped bullet, a primary bullet and a secondary bullet for the update
		// test; pages 10, 13 and 14 share sku UR939E.
		load("HOMEPAGEINFO", "[{_id: 10, partner: 'A', sku: 'UR939E',"
				+ " bullets: [{text: 'plain'}, {type: 'primary', text: 'old1'}, {type: 'secondary', text: 'old2'}]},"
				+ "{_id: 11, partner: 'C', sku: '819185-001'}, {_id: 12, partner: 'A', sku: 'OTHER'},"
				+ "{_id: 13, partner: 'B', sku: 'UR939E'}, {_id: 14, partner: 'D', sku: 'UR939E'}]");
		load("ORDERS", "[{_id: 20, PARTNER: 'A', STATE: 'OPEN'}, {_id: 21, PARTNER: 'B', STATE: 'CLOSED'},"
				+ "{_id: 22, PARTNER: 'C', STATE: 'OPEN'}, {_id: 23, PARTNER: 'A', STATE: 'CLOSED'}]");
		// The client is built after seeding, once per test.
		client = RqlFwkClient.getInstance(DRIVER, "test");
	}

	private static void load(String collection, String json) {
		for (JSONObject row : rows(json)) {
			database.getCollection(collection).insertOne(Document.parse(row.toString()));
		}
	}

	private static List<JSONObject> rows(String json) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	/**
	 * Takes keys and values alternately; an odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, Object> parameters(Object... keysAndValues) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	/** The first value of the column in each row, in row order. */
	private static List<Object> column(List<RowType> rows, String column) {
		List<Object> values = new ArrayList<Object>();
		for (RowType row : rows) {
			// get(0) throws when a row has no value for the column, so this helper is only used
			// where every row has one.
			values.add(row.getValue(column).get(0));
		}
		return values;
	}

	private List<Object> partnersWhere(String condition) {
		// The whole condition is passed as parameter condition to query partners_where, and the
		// p.name values come back in row order.
		return column(client.select("partners_where", parameters("condition", condition), null), "p.name");
	}

	/**
	 * Reads ids straight from the collection, so they keep their stored integer type.
	 */
	private static Set<Object> ids(String collection) {
		Set<Object> ids = new HashSet<Object>();
		for (Document document : database.getCollection(collection).find()) {
			ids.add(document.get("_id"));
		}
		return ids;
	}

	@Test
	public void initializeLoadsThePropertiesAndNamesAPathItCannotRead() {
		assertEquals(MongoDatabaseDriver.class.getName(), DriverProperties.getProperty(DRIVER));
		try {
			// The RqlException must name the unreadable path.
			FwkInitializer.initialize("missing/rql.properties");
			fail();
		} catch (RqlException e) {
			assertTrue(e.getMessage().contains("missing/rql.properties"));
		}
	}

	@Test
	public void insertWritesRowsThatASelectReadsBack() {
		// Insert returns the number of rows written: 1, then 2.
		assertEquals(1, client.insert("PARTNER", rows("[{_id: 5, code: 'E', name: 'Echo', status: 'ENABLED', locale: 'en_US'}]")));
		assertEquals(2, client.insert("HOMEPAGEINFO", rows("[{_id: 15, partner: 'E', sku: 'UR939E'}, {_id: 16, partner: 'E', sku: 'X'}]")));
		List<RowType> rows = client.select("get_partner_pages", parameters("locale", "en_US", "sku", Arrays.asList("UR939E")), null);
		// Page 13 (partner B, DISABLED) and page 14 (partner D, fr_FR) are expected to drop out,
		// leaving 10 and the new 15.
		assertEquals(new HashSet<Object>(Arrays.asList("10", "15")), new HashSet<Object>(column(rows, "h._id")));
	}

	@Test
	public void selectJoinsFiltersAndSortsIntoEachResultType() {
		Map<String, Object> parameters = parameters("locale", "en_US", "sku", Arrays.asList("819185-001", "UR939E"));
		// The mixed-case id is expected to reach the query that QueryLoaderHelper stored under its
		// lower-cased id.
		List<RowType> rows = client.select("Get_Partner_Pages", parameters, null);
		// Page 12 drops out by sku and pages 13 and 14 by partner, leaving Acme's page 10 ahead of
		// Acorn's page 11.
		assertEquals(Arrays.asList("UR939E", "819185-001"), column(rows, "h.sku"));
		assertEquals(Arrays.asList("Acme", "Acorn"), column(rows, "p.name"));
		// A null result type and RowType.class are expected to give the same rows.
		assertEquals(rows.toString(), client.select("Get_Partner_Pages", parameters, RowType.class).toString());
		List<JSONObject> json = client.select("Get_Partner_Pages", parameters, JSONObject.class);
		assertEquals("Acorn", json.get(1).getJSONObject("p").getString("name"));
		List<String> text = client.select("Get_Partner_Pages", parameters, String.class);
		assertEquals("819185-001", new JSONObject(text.get(1)).getJSONObject("h").getString("sku"));
		// The same rows mapped through Jackson to a bean, with name and status filled from each
		// row.
		List<Partner> partners = client.select("Get_Partner_Pages", parameters, Partner.class);
		assertEquals("Acme", partners.get(0).name);
		assertEquals("ENABLED", partners.get(1).status);
	}

	@Test
	public void updateWritesTheChangedDocumentsBack() {
		Map<String, Object> parameters = parameters("sku", Arrays.asList("UR939E"), "bulletvalue", "NEW", "title", "Sale");
		// Three stored pages carry sku UR939E (10, 13 and 14), and setting title changes each of
		// them.
		assertEquals(3, client.update("homepage_by_sku", parameters));
		MongoCollection<Document> pages = database.getCollection("HOMEPAGEINFO");
		Document page = pages.find(new Document("_id", 10)).first();
		assertEquals("Sale", page.getString("title"));
		List<Document> bullets = page.getList("bullets", Document.class);
		assertEquals("plain", bullets.get(0).getString("text"));
		// Only the bullet whose type is primary takes the new text; the untyped and secondary
		// bullets keep theirs.
		assertEquals("NEW", bullets.get(1).getString("text"));
		assertEquals("old2", bullets.get(2).getString("text"));
		// Page 11 has another sku, so it gains no title.
		assertNull(pages.find(new Document("_id", 11)).first().get("title"));
		// A plain string sku that matches no page leaves the count at 0.
		assertEquals(0, client.update("homepage_by_sku", parameters("sku", "NONE", "title", "Sale")));
	}

	@Test
	public void deleteRemovesJustTheSelectedDocuments() {
		assertEquals(3, client.delete("homepage_by_sku", parameters("sku", Arrays.asList("UR939E"))));
		// Pages 10, 13 and 14 are removed, leaving 11 and 12.
		assertEquals(new HashSet<Object>(Arrays.asList(11, 12)), ids("HOMEPAGEINFO"));
	}

	private QueryProcessor processor;

	/** A context holding the tables that partners_with_open_orders preloads: PARTNER and ORDERS. */
	private TransactionContext loadedContext() {
		Map<String, Query> queryMap = QueryLoaderHelper.getQueryMap(queriesDir);
		Map<String, QuickQuery> filterMap = QueryLoaderHelper.getFilterMap(queriesDir);
		TransactionContext context = TransactionContext.create(DRIVER, "test");
		// Only the tables that partners_with_open_orders names for preloading are read into the
		// context, with no parameters.
		DataLoader.getInstance(queryMap, filterMap).preloadDataFromDatabase("partners_with_open_orders", null, context);
		processor = QueryProcessor.getInstance(queryMap, filterMap);
		return context;
	}

	@Test
	public void quickFilterAppliesEqualityThenLikeConditions() {
		TransactionContext context = loadedContext();
		assertEquals(Arrays.asList("Acorn"), column(processor.quickFilter(context, "Enabled_Partners", null, null).getTuples(), "p.name"));
	}

	@Test
	public void quickExistsTellsWhetherARowMatches() {
		TransactionContext context = loadedContext();
		// Partner A has open order 20, while B's only order, 21, is CLOSED.
		assertTrue(processor.quickExists(context, "open_orders", parameters("partner", "A"), null));
		assertFalse(processor.quickExists(context, "open_orders", parameters("partner", "B"), null));
	}

	@Test
	public void quickJoinJoinsTwoLoadedTables() {
		TransactionContext context = loadedContext();
		List<RowType> rows = processor.quickJoin(context, "partner_orders", null).getTuples();
		// Each of the four orders appears once, paired with the partner whose code equals its
		// PARTNER field.
		assertEquals(new HashSet<Object>(Arrays.asList("20", "21", "22", "23")), new HashSet<Object>(column(rows, "O._id")));
		for (RowType row : rows) {
			assertEquals(row.getValue("O.PARTNER"), row.getValue("p.code"));
		}
	}

	@Test
	public void filterOperatorsSelectTheMatchingRows() {
		// The expected names are in alphabetical order, not in the seeding order Acme, Beta,
		// Acorn, Delta.
		assertEquals(Arrays.asList("Beta"), partnersWhere("p.status!='ENABLED'"));
		assertEquals(Arrays.asList("Acorn", "Delta"), partnersWhere("p.code NOT IN ('A','B')"));
		assertEquals(Arrays.asList("Acme", "Acorn"), partnersWhere("p.name LIKE 'Ac%'"));
		assertEquals(Arrays.asList("Beta", "Delta"), partnersWhere("p.name NOT LIKE 'Ac%'"));
		assertEquals(Arrays.asList("Acme", "Acorn", "Beta"), partnersWhere("p.locale LIKE 'en/_%'"));
	}

	@Test(expected = RqlException.class)
	public void aRowThatDoesNotFitTheBeanIsReportedNotDropped() {
		// The mapping failure must surface as RqlException rather than as a shorter or empty list.
		client.select("Get_Partner_Pages", parameters("locale", "en_US", "sku", Arrays.asList("UR939E")), PartnerName.class);
	}

	@Test
	public void joinsWithoutAConditionOrWithAnOuterSideKeepEveryRow() {
		// With no join condition, 4 partners times 4 orders give 16 rows.
		assertEquals(16, client.select("partner_order_pairs", null, null).size());
		List<RowType> rows = client.select("partners_and_orders", null, null);
		// Acme appears twice (orders 20 and 23), and Delta, which has no order, comes last.
		assertEquals(Arrays.asList("Acme", "Acme", "Acorn", "Beta", "Delta"), column(rows, "p.name"));
		assertEquals(new HashSet<Object>(Arrays.asList("20", "21", "22", "23")), new HashSet<Object>(column(rows.subList(0, 4), "O._id")));
		for (RowType row : rows.subList(0, 4)) {
			assertEquals(row.getValue("O.PARTNER"), row.getValue("p.code"));
		}
		// Delta's row holds no order values, so getValue returns an empty list.
		assertTrue(rows.get(4).getValue("O._id").isEmpty());
	}

	@Test
	public void relationSetOperationsAndSortsReadTheRowContent() {
		TransactionContext context = TransactionContext.create(DRIVER, "test");
		Relation one = context.rqlFwkUtils.jsonlistToRelation(rows("[{o: {n: 10}}, {o: {n: 9}}]"));
		Relation two = context.rqlFwkUtils.jsonlistToRelation(rows("[{o: {n: 9}}, {o: {n: 8}}]"));
		// The lists share {o:{n:9}}, so 2 plus 2 rows give 3 in the union.
		assertEquals(3, one.union2_redesign_this(context, two, null).size());
		assertEquals("[{\"o\":{\"n\":9}}]", one.intersection_redesign_this(context, two, null).getTuples().toString());
		assertFalse(one.equals_redesign_this(two));
		assertFalse(one.equals_redesign_this(two, new ArrayList<String>()));
		// Comparing only o.n still differs, because 10 and 9 do not equal 9 and 8.
		assertFalse(one.equalsOnlyOn_redesign_this(two, Arrays.asList("o.n")));
		assertTrue(one.equals_redesign_this(one.clone()));
		// Sorting on o.n reorders [10, 9] to [9, 10] in place, while the static variant returns
		// the sorted rows of two.
		one.sortAscending_redesign_this("o.n");
		assertEquals("[{\"o\":{\"n\":9}}, {\"o\":{\"n\":10}}]", one.getTuples().toString());
		assertEquals("[{\"o\":{\"n\":8}}, {\"o\":{\"n\":9}}]", Relation.sortAscendingBKP_redesign_this(two.getTuples(), "o.n").toString());
	}

	@Test
	public void rowTypeWritesCopiesAndComparesEveryShapeOfRow() {
		TransactionContext context = TransactionContext.create(DRIVER, "test");
		RowType row = new RowType(context, new JSONObject("{h: {sku: 'a'}}"));
		// Setting a top-level path adds title beside h and leaves h unchanged.
		row.setValue("title", "T", null, false);
		assertTrue(row.toString(), new JSONObject("{h: {sku: 'a'}, title: 'T'}").similar(row.getRow()));
		// A missing column compares a row with itself as 0.
		assertEquals(0, new RowTypeComparator(Arrays.asList("h.none")).compare(row, row));
		RowType empty = new RowType(context);
		empty.putAll(new JSONObject());
		assertEquals("{}", empty.clone().toString());
	}

	@Test
	public void unionAppendsTheSecondTable() {
		// The union appends PARTNER_ARCHIVE's Zeta after the four PARTNER rows.
		assertEquals(Arrays.asList("Acme", "Acorn", "Beta", "Delta", "Zeta"),
				column(client.select("all_partners", null, null), "p.name"));
	}

	@Test
	public void projectionKeepsDistinctRowsSortedOnTheProjectedName() {
		// Four partners collapse to two distinct status values; each value is held in a
		// one-element array under the projected name.
		assertEquals("[{\"status\":[\"ENABLED\"]}, {\"status\":[\"DISABLED\"]}]",
				client.select("partner_statuses", null, null).toString());
	}

	@Test
	public void existsAndNotExistsKeepRowsBySubqueryMatch() {
		// Acme (order 20) and Acorn (order 22) have OPEN orders; Beta has only a CLOSED order and
		// Delta has none.
		assertEquals(Arrays.asList("Acme", "Acorn"), column(client.select("partners_with_open_orders", null, null), "p.name"));
		assertEquals(Arrays.asList("Beta", "Delta"), column(client.select("partners_without_open_orders", null, null), "p.name"));
	}

	@Test
	public void rqlClientDeletesTheMatchingHomePagesWithTheShippedConfiguration() throws Exception {
		// Only page 30 matches both the event id and the sku; page 31 differs by sku and page 32
		// by event id.
		load("HOMEPAGEINFO", "[{_id: 30, eventId: 123456789, locale: 'en_US', sku: 'UR939E'},"
				+ "{_id: 31, eventId: 123456789, locale: 'en_US', sku: 'OTHER'}, {_id: 32, eventId: 1, locale: 'en_US', sku: 'UR939E'}]");
		Properties properties = new Properties();
		// The shipped configuration is read relative to the working directory, and only its itg
		// URL is pointed at the in-memory server.
		try (Reader reader = new FileReader("conf/rql.properties")) {
			properties.load(reader);
		}
		properties.setProperty("rql.db.mongo.itg.url", url + "/marketplace");
		File file = File.createTempFile("rql", ".properties");
		file.deleteOnExit();
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, null);
		}
		// RqlClient ends with System.exit, so it runs in a JVM of its own.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), RqlClient.class.getName(), file.getPath()).redirectErrorStream(true).start();
		// Standard error is merged into the output, so the log holds everything the child process
		// printed.
		String log = new String(process.getInputStream().readAllBytes());
		assertEquals(log, 0, process.waitFor());
		assertTrue(log, log.contains("(ACTION = DELETE from HOMEPAGEINFO) ROWS = 1 "));
		// Only page 30 is gone; the seeded pages and pages 31 and 32 remain.
		assertEquals(new HashSet<Object>(Arrays.asList(10, 11, 12, 13, 14, 31, 32)), ids("HOMEPAGEINFO"));
	}

	@Test(expected = RqlException.class)
	public void aWriteTheDatabaseRefusesReachesTheCaller() {
		// PARTNER already holds _id 1, so the server rejects the duplicate key, and the test
		// expects that failure as RqlException.
		client.insert("PARTNER", rows("[{_id: 1, code: 'A'}]"));
	}
}
