package hp.comcat.rql.fwk.domain;

import java.util.List;

/**
 * One filter condition: the column, the constants it is compared with, and whether it is an
 * equality.
 */
public class FilterData {
	private String column;
	private List<Object> values;
	private boolean equality;
	
	public String getColumn() {
		return column;
	}
	
	public void setColumn(String column) {
		this.column = column;
	}
	
	public List<Object> getValues() {
		return values;
	}
	
	public void setValues(List<Object> values) {
		this.values = values;
	}
	
	public boolean isEquality() {
		return equality;
	}
	
	public void setEquality(boolean equality) {
		this.equality = equality;
	}
	
	@Override
	public String toString() {
		return column + " " + values;
	}
}
