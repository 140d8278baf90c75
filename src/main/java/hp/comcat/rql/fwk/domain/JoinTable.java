/*
 * Pairs a relation with a stage label and with join columns parsed from one comma-separated string
 * whose entries are read two at a time.
 */
package hp.comcat.rql.fwk.domain;

import hp.comcat.rql.fwk.core.Relation;

import java.util.ArrayList;
import java.util.List;

public class JoinTable {
	private Relation table;
	private List<JoinColumn> joinColumns;
	private String stage;
	
	public JoinTable(Relation table, String joinColumnsString, String stage) {
		List<JoinColumn> joinColumns = null;
		
		// Null or empty input leaves joinColumns null rather than an empty list, so callers of
		// getJoinColumns must handle null.
		if (joinColumnsString != null && !joinColumnsString.equals("")) {
			joinColumns = new ArrayList<JoinColumn>();
			
			String[] joinColumnsArray = joinColumnsString.split(",");
			// Entries pair up by position, so "a,b,c,d" yields JoinColumn(a, b) and JoinColumn(c,
			// d); the string must hold an even number of entries, or index+1 runs past the array.
			for (int index = 0; index < joinColumnsArray.length; index = index+2) {
				joinColumns.add(new JoinColumn(joinColumnsArray[index], joinColumnsArray[index+1]));
			}	
		}
		
		this.table = table;
		this.joinColumns = joinColumns;
		this.stage = stage;
	}
	
	public Relation getTable() {
		return table;
	}
	
	public void setTable(Relation table) {
		this.table = table;
	}
	
	public List<JoinColumn> getJoinColumns() {
		return joinColumns;
	}
	
	public void setJoinColumns(List<JoinColumn> joinColumns) {
		this.joinColumns = joinColumns;
	}
	
	public String getStage() {
		return stage;
	}
	
	public void setStage(String stage) {
		this.stage = stage;
	}
}
