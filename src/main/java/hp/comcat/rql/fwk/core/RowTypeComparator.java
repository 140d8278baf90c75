package hp.comcat.rql.fwk.core;

import java.util.Comparator;
import java.util.List;

/**
 * Orders rows by the given fields in turn, comparing the string form of each row's first value.
 */
public class RowTypeComparator implements Comparator<RowType> {
	List<String> fields;

	public RowTypeComparator(List<String> fields) {

		this.fields = fields;
	}

	@Override
	public int compare(RowType entity1, RowType entity2) {
		int returnValue = 0;
		for (String field : fields) {
			// The first field giving a non-zero result decides.
			if (returnValue != 0)
				return returnValue;
			List<Object> entity1List = entity1.getValue(field);
			List<Object> entity2List = entity2.getValue(field);

			// An empty first row sorts first, two empty rows are equal; otherwise an empty second
			// row sorts after.
			if (entity1List.size() == 0) {
				returnValue = entity2List.size() == 0 ? 0 : -1;
				continue;
			}

			if (entity2List.size() == 0) {
				returnValue = +1;
				continue;
			}

			// String comparison, so "10" sorts before "9".
			returnValue = entity1List.get(0).toString().compareTo(entity2List.get(0).toString());

		}
		return returnValue;

	}
}
