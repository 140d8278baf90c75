/*
 * Static helpers for relation processing: finding every position of a substring, building
 * FilterData from a "column,value" string, removing a relation from a map, splitting comma lists,
 * and turning an SQL LIKE pattern into a Java regex.
 */
package hp.comcat.rql.fwk.utility;

import hp.comcat.rql.driver.utils.DriverUtils;
import hp.comcat.rql.fwk.core.Relation;
import hp.comcat.rql.fwk.domain.FilterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RelationUtils {
	public static int[] indexOfAll(String word, String match) {
		// StringUtils.countMatches returns 0 for a null word, so a null word gives an empty array
		// from the check below.
		int[] indexes = new int[StringUtils.countMatches(word, match)];
		
		if (word == null) {
			return indexes;
		}
		
		// For word "abab" and match "ab" the count is 2; the search finds 0, then resumes at 2 and
		// finds 2, then resumes at 4 and gets -1, so the result is [0, 2].
		int index = word.indexOf(match);
		int i = 0;
		
		// advance past each match so the positions agree with the non-overlapping count above
		while (index >= 0) {
			indexes[i] = index;
			index = word.indexOf(match, index + match.length());
			i++;
		}
		
		return indexes;
	}

	/**
	 * The first comma-separated part becomes the column, and the second goes through
	 * DriverUtils.translateConstantFilter; later parts are ignored, and the input must contain a
	 * comma or filterArray[1] fails.
	 */
	public static FilterData prepareFilterData(String filter) {
		FilterData filterData = new FilterData();
		String[] filterArray = filter.split(",");
		
		filterData.setColumn(filterArray[0]);
		filterData.setValues(DriverUtils.translateConstantFilter(filterArray[1]));
		
		return filterData;
	}
	
	/**
	 * Same parsing as the one-argument form, and it also records the equality flag on the result.
	 */
	public static FilterData prepareFilterData(String filter, boolean equality) {
		FilterData filterData = new FilterData();
		String[] filterArray = filter.split(",");
		
		filterData.setColumn(filterArray[0]);
		filterData.setValues(DriverUtils.translateConstantFilter(filterArray[1]));
		filterData.setEquality(equality);
		
		return filterData;
	}
	
	/**
	 * Returns the removed relation, or null when the key is absent or is mapped to null.
	 */
	static Relation removeFromMap(Map<String, Relation> map, String key) {
		Relation relation = null;
		
		if (map.containsKey(key)) {
			relation = map.get(key);
			map.remove(key);
		}
		
		return relation;
	}
	
	/**
	 * String.split drops trailing empty strings, so "a,b,," gives [a, b].
	 */
	static List<String> string2List(String s) {
		List<String> list = new ArrayList<String>();
		
		for (String str : s.split(",")) {
			list.add(str);
		}

		return list;
	}
	
	public static String sql2regex(String in) {
		/*
		 * ^ is a special character in regex
		 * _ is a single character wildcard character in SQL
         * % is multiple character wild card character in SQL
         * /% is used to represent % in SQL, same with /_ => _
         * 
         */
        String out = in;
        // Escaped wildcards are first parked as placeholders, so the wildcard replacements below
        // leave them alone; they are restored as literal characters at the end.
        out = out.replaceAll("/_", "SQLESCAPESEQUENCEUNDERSCORE");
        out = out.replaceAll("/%", "SQLESCAPESEQUENCEPERCENTAGE");
        // replace is literal, so each "^" becomes "\^" in the pattern.
        out = out.replace("^", "\\^");
        // For example "a_b%" becomes "a.b.*", and "50/%" ends as "50%".
        out = out.replaceAll("_", ".");
        out = out.replaceAll("%", ".*");
        out = out.replaceAll("SQLESCAPESEQUENCEUNDERSCORE", "_");
        out = out.replaceAll("SQLESCAPESEQUENCEPERCENTAGE", "%");
        
        return out;
	}
}
