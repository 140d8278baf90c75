/*
 * Holds a column's name and its datatype; the name setter can strip a keyword wrapper from the raw
 * name before storing it.
 */
package hp.comcat.rql.fwk.domain;

import hp.comcat.rql.driver.db.core.Datatype;

public class ColumnType {
	private String columnName;
	private Datatype datatype;
	
	public ColumnType() {}
	
	public String getColumnName() {
		return columnName;
	}
	
	public void setColumnName(String columnName, String rqlKeyword) {
		if (rqlKeyword != null) {
			// With columnName "date(price)" and rqlKeyword "date", this takes substring(5, 10),
			// dropping the keyword, the next character and the last character, which leaves
			// "price".
			columnName = columnName.substring(rqlKeyword.length() + 1, columnName.length() - 1);
		}
		
		this.columnName = columnName;
	}
	
	public Datatype getDatatype() {
		return datatype;
	}
	
	public void setDatatype(Datatype datatype) {
		this.datatype = datatype;
	}
}
