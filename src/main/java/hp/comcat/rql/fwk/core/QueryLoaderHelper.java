/*
 * Builds two maps from the XML files of a directory, each keyed by the lower-cased id attribute:
 * Query objects from query elements and QuickQuery filters from filter elements. readElements
 * parses each .xml file and collects the root's direct children with the wanted tag. getQueryMap
 * then sizes the subquery slots and fills the main segment and each subquery through readSegment,
 * which copies the segment's attributes and dispatches on each child's tag into the QueryObject.
 * When two elements share a lower-cased id, whichever is read later replaces the other.
 */
package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.exception.RqlException;
import hp.comcat.rql.fwk.utility.RqlDbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the queries and filters of every *.xml file in the queries directory. Ids are stored in
 * lower case.
 */
public class QueryLoaderHelper {

	/**
	 * Each query element must have a main child; without one, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public static Map<String, Query> getQueryMap(String rqlQueriesDir) {
		Map<String, Query> queryMap = new HashMap<String, Query>();
		for (Element element : readElements(rqlQueriesDir, "query")) {
			Query query = new Query();
			List<Element> subqueries = children(element, "subquery");
			// The buffer is sized before any subquery is read, and subquery i in document order is
			// read into getSubquery(i).
			query.initializeSubqueryBuffer(subqueries.size());
			readSegment(children(element, "main").get(0), query.getMainQuery());
			for (int i = 0; i < subqueries.size(); i++) {
				readSegment(subqueries.get(i), query.getSubquery(i));
			}
			queryMap.put(element.getAttribute("id").toLowerCase(), query);
		}
		return queryMap;
	}

	public static Map<String, QuickQuery> getFilterMap(String rqlQueriesDir) {
		Map<String, QuickQuery> filterMap = new HashMap<String, QuickQuery>();
		for (Element element : readElements(rqlQueriesDir, "filter")) {
			// The filter text is trimmed, so surrounding whitespace in the file never reaches the
			// 'TABLE;conditions' text.
			filterMap.put(element.getAttribute("id").toLowerCase(), new QuickQuery(element.getTextContent().trim()));
		}
		return filterMap;
	}

	private static void readSegment(Element segment, QueryObject queryObject) {
		queryObject.setTables(attribute(segment, "tables"));
		queryObject.setUnion(attribute(segment, "union"));
		queryObject.setDrivingOrder(attribute(segment, "drivingOrder"));
		// An absent distinct or existence attribute reads as "", which parseBoolean turns into
		// false; only "true" in any letter case gives true.
		queryObject.setDistinct(Boolean.parseBoolean(segment.getAttribute("distinct")));
		queryObject.setExistence(Boolean.parseBoolean(segment.getAttribute("existence")));
		queryObject.setExistsJoin(attribute(segment, "existsJoin"));
		if (segment.hasAttribute("sortBy")) {
			// The split does not trim, so "a, b" yields "a" and " b"; the names are appended to
			// the list already held.
			queryObject.getSortBy().addAll(Arrays.asList(segment.getAttribute("sortBy").split(",")));
		}
		// Without the attribute, the sort order keeps the QueryObject default.
		if (segment.hasAttribute("sortOrder")) {
			queryObject.setSortOrder(segment.getAttribute("sortOrder"));
		}
		// A null tag selects every element child; tags that no case names fall through the switch
		// and are ignored.
		for (Element child : children(segment, null)) {
			String text = child.getTextContent().trim();
			switch (child.getTagName()) {
			case "filterInDatabase":
				queryObject.addFilterInDatabase(child.getAttribute("table"), child.getAttribute("alias"),
						text.isEmpty() ? null : text);
				break;
			case "join":
				queryObject.setJoin(text);
				break;
			case "filterInRql":
				queryObject.setFilterInRql(text);
				break;
			case "projection":
				queryObject.getProjectionMap().put(child.getAttribute("column"), attribute(child, "as"));
				break;
			case "update":
				// Each set names its column relative to the alias, and its match map as key,value pairs.
				String alias = child.getAttribute("alias");
				List<UpdateElement> updateElements = new ArrayList<UpdateElement>();
				for (Element set : children(child, "set")) {
					// The column is prefixed with the alias, so alias "h" and column "title" give
					// "h.title".
					UpdateElement updateElement = new UpdateElement(alias + "." + set.getAttribute("column"),
							set.getAttribute("value"));
					if (set.hasAttribute("match")) {
						updateElement.setMatchMap(new RqlDbUtils().string2Map(set.getAttribute("match")));
					}
					updateElements.add(updateElement);
				}
				// A second update element for the same alias replaces the first one's list.
				queryObject.getUpdateMap().put(alias, updateElements);
				break;
			case "delete":
				queryObject.getDeleteTableList().add(text);
				break;
			}
		}
	}

	/**
	 * @return the attribute's value, or null when it is absent
	 */
	private static String attribute(Element element, String name) {
		// DOM's getAttribute returns "" for an absent attribute, so hasAttribute is what tells
		// absent apart from empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * @return the child elements with the tag name, or all of them for a null name
	 */
	private static List<Element> children(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children are matched; text and comment nodes are skipped, and an
			// element's node name is its tag name.
			if (node instanceof Element && (tagName == null || tagName.equals(node.getNodeName()))) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static List<Element> readElements(String rqlQueriesDir, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// listFiles returns null for a missing path or a non-directory; the
			// NullPointerException that follows is caught below.
			for (File file : new File(rqlQueriesDir).listFiles((dir, name) -> name.endsWith(".xml"))) {
				elements.addAll(children(builder.parse(file).getDocumentElement(), tagName));
			}
		} catch (Exception e) {
			// Any I/O, parser or null failure is rethrown unchecked with the directory in the
			// message.
			throw new RqlException("Cannot read the queries in " + rqlQueriesDir, e);
		}
		return elements;
	}
}
