package hp.comcat.rql.fwk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * This acts as an interface to the main query along with its dependencies that is loaded from the resources.
 * The main query object along with the subqueries are contained in a Query object type.
 *
 */
public class Query {

	/**
	 * Created eagerly, so getMainQuery never returns null.
	 */
	private QueryObject mainQuery = new QueryObject();
	
	private List<QueryObject> subqueries = new ArrayList<QueryObject>();
	
	/**
	 * When the load occurs, build the subquery buffer with the given number of empty subqueries
	 */
	public void initializeSubqueryBuffer(int size){
		// Appends to the existing list, so a second call grows it further. A size of zero or less
		// adds nothing.
		for(int i=0;i<size;i++){
			subqueries.add(new QueryObject());
		}
	}
	
	public int getSubqueryLength(){
		return subqueries.size();
	}
	
	public QueryObject getMainQuery(){
		return mainQuery;
	}
	
	public QueryObject getSubquery(int index){
		// An index outside 0..getSubqueryLength()-1 throws IndexOutOfBoundsException.
		return subqueries.get(index);
	}
}
