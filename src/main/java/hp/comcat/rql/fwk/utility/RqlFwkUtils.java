/*
 * Converts between relations of RowType tuples and lists of JSON objects, JSON strings or
 * Jackson-mapped objects, and substitutes named parameters into text and maps. Relations are built
 * with the transaction context passed at construction, while the static substitution methods need
 * no instance. Each parameter name is wrapped in the FwkConstants start and end identifiers, and
 * every occurrence is replaced with the value; list values are joined with commas.
 */
package hp.comcat.rql.fwk.utility;

import hp.comcat.rql.driver.exception.RqlException;
import hp.comcat.rql.fwk.constants.FwkConstants;
import hp.comcat.rql.fwk.core.Relation;
import hp.comcat.rql.fwk.core.RowType;
import hp.comcat.rql.fwk.core.TransactionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class RqlFwkUtils {
	/**
	 * These names are compared with Class.getName() to choose the form of each element returned by
	 * relationToGenericTemplateList.
	 */
	public static final String DATATYPE_JSONOBJECT = "org.json.JSONObject";
	public static final String DATATYPE_JSONARRAY = "org.json.JSONArray";
	public static final String DATATYPE_STRING = "java.lang.String";
	public static final String DATATYPE_RQLROWTYPE = "hp.comcat.rql.fwk.core.RowType";
	
	private TransactionContext transactionContext;
	
	public RqlFwkUtils(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}
	
	/**
	 * A null or empty list gives an empty relation, not null; each JSON object becomes one RowType
	 * bound to this instance's transaction context.
	 */
	public Relation jsonlistToRelation(List<JSONObject> jsonlist) {
		Relation relation = new Relation(transactionContext);
		
		if (jsonlist !=null  && jsonlist.size() > 0) {
			for (JSONObject jsonobject : jsonlist) {
				RowType tuple = new RowType(transactionContext, jsonobject);
				relation.addTuple(tuple);
			}
			return relation;
		} else {
			return relation;
		}
	}
	
	/**
	 * Returns each tuple's row object in getTuples order; a null or empty relation gives an empty
	 * list.
	 */
	public List<JSONObject> relationToJsonlist(Relation relation) {
		List<JSONObject> jsonlist = new ArrayList<JSONObject>();
		
		if (relation != null && relation.size() > 0) {
			for (RowType tuple : relation.getTuples()) {
				JSONObject jsonobject = tuple.getRow();
				jsonlist.add(jsonobject);
			}
			return jsonlist;
		} else {
			return jsonlist;
		}
	}
	
	/**
	 * A null classtype or RowType returns the tuples as they are; JSONObject or JSONArray returns
	 * each row object; String returns each row's JSON text; any other class is read by Jackson
	 * from the nested object under the row's first key.
	 */
	@SuppressWarnings("unchecked")
	public List relationToGenericTemplateList(Relation relation, @SuppressWarnings("rawtypes") Class classtype) {
		List returnlist = new ArrayList();
		String classname = null;
		if (classtype != null) {
			classname = classtype.getName();
		} else {
			classname = RqlFwkUtils.DATATYPE_RQLROWTYPE;
		}
		
		try {
			if (relation != null && relation.size() > 0) {
				for (RowType tuple : relation.getTuples()) {
					if (classname.equals(RqlFwkUtils.DATATYPE_RQLROWTYPE)) {
						returnlist.add(tuple);
					} else {
						JSONObject jsonobject = tuple.getRow();
						// Rows whose JSON object is null are skipped, so the result can be shorter
						// than the relation.
						if (jsonobject != null) {
							if (classname == null || classname.equals(RqlFwkUtils.DATATYPE_JSONOBJECT) || classname.equals(RqlFwkUtils.DATATYPE_JSONARRAY)) {
								returnlist.add(jsonobject);
							} else if (classname.equals(RqlFwkUtils.DATATYPE_STRING)) {
								returnlist.add(jsonobject.toString());
							} else {
								/*navigate inside the jsonobject*/
								JSONObject subdocument = null;
								// Only the first key that keys() yields is used; for example
								// {"item":{"id":1}} mapped to a bean class is read from {"id":1}.
								if (jsonobject.keys().hasNext()) {
									String key = jsonobject.keys().next();
									subdocument = jsonobject.optJSONObject(key);
								}

								returnlist.add(new ObjectMapper().readValue(subdocument.toString(), classtype));
							}	
						}
					}
				}
				return returnlist;
			} else {
				return returnlist;
			}
		} catch (IOException e) {
			// Parse and mapping failures are IOExceptions too.
			throw new RqlException("Exception mapping a row onto " + classname, e);
		}
	}
	
	/**
	 * Each key, wrapped in the identifiers, is used as a regex, and every match is replaced; a
	 * null inputText or parameters map returns inputText unchanged.
	 */
	public static String substituteParameters(String inputText, Map<String, Object> parameters) {
		String outputText = inputText;
		
		if (inputText != null && parameters != null) {
			for (String key : parameters.keySet()) {
				Object parameterValueObject = parameters.get(key);
				// Null values are skipped, which leaves their placeholders in the text.
				if(parameterValueObject != null) {
					StringBuilder parameterValue = new StringBuilder();
					// A non-empty list [1, 2, 3] is built as "1,2,3," and the trailing comma is
					// then cut; an empty list is inserted through its own toString.
					if (parameterValueObject instanceof List && ((List)parameterValueObject).size() > 0) {
						for (Object obj:(List)parameterValueObject) {
							parameterValue = parameterValue.append(obj);
							parameterValue.append(",");
						}
						parameterValueObject = parameterValue.substring(0, parameterValue.length()-1);
					}
					// values are inserted literally, so '$' and '\' in them are not treated as group references
					outputText = outputText.replaceAll(FwkConstants.PARAMETER_SUBSTITUTION_IDENTIFIER_START + key + FwkConstants.PARAMETER_SUBSTITUTION_IDENTIFIER_END, Matcher.quoteReplacement(parameterValueObject.toString()));
				}
			}
			
			return outputText;
		} else {
			return outputText;
		}
	}
	
	/**
	 * Substitutes into both the keys and the values of a new map. With null or empty parameters,
	 * the same inputMap instance is returned, not a copy. Keys that become equal after
	 * substitution collapse into one entry.
	 */
	public static Map<String, String> substituteParameters(Map<String, String> inputMap, Map<String, Object> parameters) {
		if (parameters != null && parameters.size() > 0) {
			Map<String, String> returnMap = new HashMap<String, String>();

			for (String key : inputMap.keySet()) {
				returnMap.put(substituteParameters(key, parameters), substituteParameters(inputMap.get(key), parameters));
			}
			
			return returnMap;
		} else {
			return inputMap;
		}
	}
}
