package hp.comcat.rql.fwk.core;

import hp.comcat.rql.fwk.utility.RqlFwkUtils;

import java.util.Map;

/**
 * A named filter of the query files: 'TABLE;conditions', or 'T1,T2;conditions' for a quick join.
 */
public class QuickQuery {
	private String filtercriteria;

	public QuickQuery(String filtercriteria) {
		this.filtercriteria = filtercriteria;
	}

	public String getFiltercriteria(Map<String, Object> parameters) {
		return RqlFwkUtils.substituteParameters(filtercriteria, parameters);
	}
}
