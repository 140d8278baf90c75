package hp.comcat.rql.fwk.domain;

/**
 * A pair of columns to join on; left and right mark the outer side of an outer join.
 */
public class JoinColumn {
	private String column1;
	private String column2;
	private boolean left;
	private boolean right;
	
	public JoinColumn(String column1, String column2) {
		this.column1 = column1;
		this.column2 = column2;
	}
	
	public String getColumn1() {
		return column1;
	}
	
	public void setColumn1(String column1) {
		this.column1 = column1;
	}
	
	public String getColumn2() {
		return column2;
	}
	
	public void setColumn2(String column2) {
		this.column2 = column2;
	}
	
	public boolean isLeft() {
		return left;
	}
	
	public void setLeft(boolean left) {
		this.left = left;
	}
	
	public boolean isRight() {
		return right;
	}
	
	public void setRight(boolean right) {
		this.right = right;
	}
	
	/**
	 * Exchanges column1 and column2.
	 */
	public void swap() {
		String column = column1;
		column1 = column2;
		column2 = column;
	}
}
