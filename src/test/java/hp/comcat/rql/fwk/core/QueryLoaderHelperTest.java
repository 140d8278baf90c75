/*
 * Checks that QueryLoaderHelper reads the query and filter definitions in the queries test
 * resource folder into maps keyed by id. Both maps are loaded once before any test and only read
 * afterwards. Each test looks up one entry and checks its tables, joins, filters, aliases, sort,
 * update, delete or subquery parts, either with parameters filled in or with their defaults.
 */
package hp.comcat.rql.fwk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hp.comcat.rql.fwk.constants.FwkConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryLoaderHelperTest {

	private static Map<String, Query> queryMap;
	private static Map<String, QuickQuery> filterMap;

	@BeforeClass
	public static void load() throws Exception {
		// The folder must exist on the test classpath; otherwise getResource returns null and the
		// whole class fails in setup.
		String dir = new File(QueryLoaderHelperTest.class.getResource("/queries").toURI()).getPath();
		queryMap = QueryLoaderHelper.getQueryMap(dir);
		filterMap = QueryLoaderHelper.getFilterMap(dir);
	}

	@Test
	public void mainSegmentIsStoredUnderTheLowerCaseIdWithParametersSubstitutedOnRead() {
		QueryObject main = queryMap.get("get_partner_pages").getMainQuery();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("locale", "en_US");
		// A list parameter is written out comma-joined, so a and b become IN (a,b) in the expected
		// filter.
		parameters.put("sku", Arrays.asList("a", "b"));
		assertEquals("PARTNER p,HOMEPAGEINFO h", main.getTables(parameters));
		assertEquals("p.code=h.partner", main.getJoin(parameters));
		assertEquals("p.status='ENABLED' AND h.sku IN (a,b)", main.getFilterInRql(parameters));
		assertEquals("{\"locale\": \"en_US\"}", main.getFilterInDatabaseMap(parameters).get("PARTNER"));
		assertTrue(main.getFilterInDatabaseMap(parameters).containsKey("HOMEPAGEINFO"));
		assertEquals("h", main.getAliasMap(parameters).get("HOMEPAGEINFO"));
		assertEquals("PARTNER", main.getReverseAliasMap(parameters).get("p"));
		assertEquals(Arrays.asList("h.sku"), main.getSortBy());
		assertEquals("Descending", main.getSortOrder());
		// With null parameters the {locale} placeholder comes back unreplaced, which shows
		// substitution happens on each read, not at load time.
		assertEquals("{\"locale\": \"{locale}\"}", main.getFilterInDatabaseMap(null).get("PARTNER"));
	}

	@Test
	public void updateAndDeleteSegmentsAreReadWithTheirDefaults() {
		QueryObject main = queryMap.get("homepage_by_sku").getMainQuery();
		Map<String, Object> parameters = Collections.singletonMap("bulletvalue", (Object) "NEW");
		List<UpdateElement> updateElements = main.getUpdateMap().get("h");
		assertEquals("h.bullets.*.text", updateElements.get(0).getColumnName(parameters));
		assertEquals("NEW", updateElements.get(0).getColumnValue(parameters));
		assertEquals(Collections.singletonMap("type", "primary"), updateElements.get(0).getMatchMap(parameters));
		// The second update element has no match criteria, and that reads as an empty map rather
		// than null.
		assertTrue(updateElements.get(1).getMatchMap(parameters).isEmpty());
		assertEquals(Arrays.asList("h"), main.getDeleteTableList());
		assertTrue(main.getSortBy().isEmpty());
		// With no sort order given, the ascending constant is the default; the partner pages query
		// shows an explicit order is returned as written.
		assertEquals(FwkConstants.OPERATOR_SORT_BY_ASCENDING, main.getSortOrder());
		assertFalse(main.isDistinct());
	}

	@Test
	public void subqueriesAndFiltersAreRead() {
		Query query = queryMap.get("partners_with_open_orders");
		assertEquals(1, query.getSubqueryLength());
		QueryObject subquery = query.getSubquery(0);
		assertTrue(subquery.isExistence());
		assertEquals("ORDERS O", subquery.getTables(null));
		assertEquals("p.code", subquery.getExistsJoin().get(0).getColumn1());
		assertEquals("O.PARTNER", subquery.getExistsJoin().get(0).getColumn2());
		assertFalse(queryMap.get("partners_without_open_orders").getSubquery(0).isExistence());
		// The filter text is the table name, a semicolon, then the condition with {partner}
		// replaced, so partner A gives o.partner=A.
		assertEquals("ORDERS;o.state='OPEN' AND o.partner=A",
				filterMap.get("open_orders").getFiltercriteria(Collections.singletonMap("partner", (Object) "A")));
		assertTrue(filterMap.containsKey("enabled_partners"));
	}
}
