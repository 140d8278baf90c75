package hp.comcat.rql.driver.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers shared by the framework and its drivers.
 */
public class DriverUtils {

	/**
	 * Reads the comma-separated constants of a filter: "'a', b" gives [a, b]. Each is trimmed and
	 * stripped of its surrounding quotes; the bare word null gives null.
	 */
	public static List<Object> translateConstantFilter(String filter) {
		List<Object> constants = new ArrayList<Object>();
		for (String constant : filter.split(",")) {
			constant = constant.trim();
			if (constant.equals("null")) {
				constants.add(null);
			} else if (constant.length() > 1 && constant.startsWith("'") && constant.endsWith("'")) {
				constants.add(constant.substring(1, constant.length() - 1));
			} else {
				constants.add(constant);
			}
		}
		return constants;
	}

	/**
	 * Drops the wildcard segment "*" (any array element) from a dotted path: "h.bullets.*.text"
	 * gives "h.bullets.text". Any other path is returned as it is.
	 */
	public static String replaceWildCards(String path) {
		List<String> segments = new ArrayList<String>();
		for (String segment : path.split("\\.", -1)) {
			if (!segment.equals("*")) {
				segments.add(segment);
			}
		}
		return String.join(".", segments);
	}
}
