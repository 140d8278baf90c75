/*
 * Instance helpers in SQL style: decode, nvl, instr and a null check, plus conversion of
 * comma-separated strings to lists and maps, joining of values, and parsing, formatting and day
 * arithmetic on dates in FwkConstants.RQL_DATE_FORMAT. No method keeps any state. In nvl and
 * isNull, the text "null" counts the same as a null reference.
 */
package hp.comcat.rql.fwk.utility;

import hp.comcat.rql.driver.utils.DriverUtils;
import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.domain.FilterData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RqlDbUtils {
	/**
	 * Returns matchValue when value equals match and unmatchValue otherwise; value must not be
	 * null.
	 */
	public String decode(String value, String match, String matchValue, String unmatchValue) {
		return (value.equals(match)) ? matchValue : unmatchValue;
	}

	/**
	 * Same parsing as RelationUtils.prepareFilterData: the first part is the column, the second is
	 * translated, and the input must contain a comma.
	 */
	public FilterData prepareFilterData(String filter) {
		FilterData filterData = new FilterData();
		String[] filterArray = filter.split(",");
		
		filterData.setColumn(filterArray[0]);
		filterData.setValues(DriverUtils.translateConstantFilter(filterArray[1]));
		
		return filterData;
	}

	public List<String> string2List(String s) {
		List<String> list = new ArrayList<String>();
		
		for (String str : s.split(",")) {
			list.add(str);
		}

		return list;
	}
	
	public String nvl(String source, String onNull) {
		if (source == null || source.equals("null")) {
			return onNull;
		}
		
		return source;
	}
	
	/**
	 * "a,1,b,2" gives {a=1, b=2}; entries pair up by position, so the count must be even, and a
	 * repeated key keeps its last value.
	 */
	public Map<String, String> string2Map(String s) {
		Map<String, String> map = new HashMap<String, String>();
		
		String[] array = s.split(",");
		for (int index = 0; index < array.length; index = index + 2) {
			map.put(array[index], array[index + 1]);
		}
		
		return map;
	}
	
	/**
	 * The separator starts empty and becomes a comma after the first element, so no comma leads or
	 * trails; an empty list gives "" and elements must not be null.
	 */
	public static String toString(List<?> l) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Object object : l) {
		    sb.append(sep).append(object.toString());
		    sep = ",";
		}
		
		return sb.toString();
	}
	
	/**
	 * Parsing uses Locale.ENGLISH, so any locale-sensitive text in the format is read as English;
	 * an unparseable string returns null instead of throwing.
	 */
	public Date String2Date(String dateString) {
		Date date = null;
		try {
			date = new SimpleDateFormat(FwkConstants.RQL_DATE_FORMAT, Locale.ENGLISH).parse(dateString);
		} catch (ParseException e) {
			return null;
		}
		return date;
	}
	
	public String Date2String(Date date) {
		if (date != null) {
			// Unlike parsing, formatting uses the default locale; a null date returns null.
			DateFormat dateFormat = new SimpleDateFormat(FwkConstants.RQL_DATE_FORMAT);
			return dateFormat.format(date);
		}
		
		return null;
	}
	
	/**
	 * Calendar.add carries into months and years, so Jan 30 plus 3 days is Feb 2; negative days go
	 * back, and the default time zone applies.
	 */
	public Date editDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		
		return cal.getTime();
	}
	
	/**
	 * Each search starts one past the previous position, so a match at startingFrom itself is
	 * skipped. instr("a,b,c", ",", -1, 2) finds 1 and then 3 and returns 3. It returns -1 when
	 * there are fewer occurrences, and startingFrom when nthoccurrence is 0.
	 */
	public static int instr(String string, String token, int startingFrom, int nthoccurrence) {
		int j = startingFrom;
		for (int i = 0; i < nthoccurrence; i++) {
		    j = string.indexOf(token, j + 1);
		    if (j == -1) {
		        break;
		    }
		}
		
		return j;
	}
	
	/**
	 * An empty array, or one whose elements join to nothing, such as [""], returns null rather
	 * than "".
	 */
	public String arrayToString(String[] array) {
		StringBuilder returnstring = new StringBuilder();
		
		if (array.length > 0) {
			returnstring.append(array[0]);
		}
		
		for (int i = 1; i < array.length; i++) {
			returnstring.append(",").append(array[i]);
		}
		
		return returnstring.length() == 0 ? null : returnstring.toString();
	}
	
	/**
	 * Each item gets a leading comma and the first character is then dropped, so ("a", "b") gives
	 * "a,b"; at least one item is required for the substring call.
	 */
	public String comma(String... input) {
		StringBuilder output = new StringBuilder();
		for (String item : input) {
			output.append(",").append(item);
		}
		
		return output.substring(1, output.length());
	}
	
	/**
	 * Items are joined with no separator, so ("ab", "c") and ("a", "bc") both give the key "abc".
	 */
	public String getMapKey(String... input) {
		StringBuilder output = new StringBuilder();
		for (String item : input) {
			output.append(item);
		}
		
		return output.substring(0, output.length());
	}
	
	public boolean isNull(String stringToCheck) {
		if (stringToCheck == null || stringToCheck.equals("null")) {
			return true;
		}
		
		return false;
	}
}
