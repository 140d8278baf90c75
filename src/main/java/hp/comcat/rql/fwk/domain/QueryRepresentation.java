/*
 * Carries three strings for a query: its text, its input and its output. The constructor sets all
 * three, and each one can be replaced through its setter with no checks or derived values.
 */
package hp.comcat.rql.fwk.domain;

public class QueryRepresentation {
	private String queryText;
	private String queryInput;
	private String queryOutput;
	
	/**
	 * Stores the arguments as given; null is accepted for each of them.
	 */
	public QueryRepresentation(String queryText, String queryInput, String queryOutput) {
		this.queryText = queryText;
		this.queryInput = queryInput;
		this.queryOutput = queryOutput;
	}
	
	public String getQueryText() {
		return queryText;
	}
	
	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}
	
	public String getQueryInput() {
		return queryInput;
	}
	
	public void setQueryInput(String queryInput) {
		this.queryInput = queryInput;
	}
	
	public String getQueryOutput() {
		return queryOutput;
	}
	
	public void setQueryOutput(String queryOutput) {
		this.queryOutput = queryOutput;
	}
}
