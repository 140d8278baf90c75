package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.utils.DriverUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row held as a JSON document. The action records the row's state; the context constructors
 * start it at "ORIGINAL".
 */
public class RowType implements Cloneable, Serializable {
	private JSONObject row;
	private TransactionContext transactionContext;
	String action;
	Set<String> updateColumns;

	/**
	 * Default Constructor. Creates a new row with a blank JSON document
	 * 
	 * @param transactionContext
	 */
	public RowType(TransactionContext transactionContext) {
		this(transactionContext, new JSONObject());
	}

	/**
	 * Constructor with just the action
	 * 
	 * @param action
	 */
	public RowType(String action) {
		// No transaction context is set here, so getValue, which typecasts through the context's
		// driver, needs a row built by another constructor.
		row = new JSONObject();
		this.action = action;
	}

	/**
	 * Constructs a new RowType populated with the passed in JSONObject
	 * 
	 * @param transactionContext
	 * @param row
	 */
	public RowType(TransactionContext transactionContext, JSONObject row) {
		this.transactionContext = transactionContext;
		this.row = row;
		action = "ORIGINAL";
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * An UPDATE only replaces an ORIGINAL action; any other action is always set.
	 * 
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		if (action.equals("UPDATE")) {
			if (this.action.equals("ORIGINAL")) {
				this.action = action;
			}
		} else {
			this.action = action;
		}
	}

	public Set<String> getUpdateColumns() {
		return updateColumns;
	}

	public void setUpdateColumns(Set<String> updateColumns) {
		this.updateColumns = updateColumns;
	}

	/**
	 * Reads a dot-separated path. Arrays on the way are fanned out and flattened, and null or
	 * missing entries are dropped. For example, {"a":[{"b":1},{"b":2}]} with "a.b" gives [1, 2]
	 * before the driver typecast. A missing key gives an empty list.
	 */
	public List<Object> getValue(String forAttr) {
		forAttr = DriverUtils.replaceWildCards(forAttr);
		List<Object> returnList = new ArrayList<>();
		// Get cell value using attribute as the location value

		Object currentJsonElement = this.row;
		// split takes a regex, so the dot must be escaped.
		for (String key : forAttr.split("\\.")) {
			currentJsonElement = pullDataFromJson(currentJsonElement, key);
		}
		List<Object> intermediateList = jsonToObjectArray(currentJsonElement);
		for (Object obj : intermediateList) {
			returnList.add(transactionContext.databaseDriver.typecastToRqlType(obj));
		}
		return returnList;
	}

	/**
	 * In flat mode the whole attribute, dots included, becomes one top-level key. Only that path
	 * returns true; the nested paths return false even when they write.
	 */
	public boolean setValue(String forAttr, Object toValue, Map<String, String> matchMap, boolean flatStructure) {
		forAttr = DriverUtils.replaceWildCards(forAttr);

		boolean outcome = false;

		// If its a flat structure, just put the value in the row under the
		// attribute key
		if (flatStructure) {
			try {
				this.row.put(forAttr, toValue);
				outcome = true;
				return outcome;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Fetch the last node from the attribute
		String lastNode = forAttr.substring(forAttr.lastIndexOf(".") + 1, forAttr.length());
		String baseNode = forAttr.substring(0, Math.max(forAttr.lastIndexOf("."), 0));

		// Then use the base node to get the value from the JSON; without a dot the base is the row
		Object currentJsonElement = this.row;
		for (String key : baseNode.isEmpty() ? new String[0] : baseNode.split("\\.")) {
			currentJsonElement = pullDataFromJson(currentJsonElement, key);
		}

		try {

			if (currentJsonElement == null) {
				// The base node was not found in the JSON. OK. Add it.
				this.row.put(forAttr, toValue);
			} else if (currentJsonElement instanceof JSONObject) {
				JSONObject json = (JSONObject) currentJsonElement;
				updateJsonObject(json, lastNode, toValue, matchMap);
			} else if (currentJsonElement instanceof JSONArray) {

				// Each object element of the array gets lastNode written, subject to the match
				// map.
				JSONArray jsonArray = (JSONArray) currentJsonElement;
				for (int j = 0; j < jsonArray.length(); j++) {
					Object obj = jsonArray.get(j);
					if (obj instanceof JSONObject) {
						JSONObject json = (JSONObject) obj;
						updateJsonObject(json, lastNode, toValue, matchMap);
					} else if (!(obj instanceof JSONArray)) {
						jsonArray.put(j, toValue);
					}
				}
				return outcome;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return outcome;
	}

	/**
	 * With a non-empty match map, the key is written only if every match key's value equals the
	 * expected String. A number stored in the JSON never equals its text form. An object without a
	 * match key does not match.
	 */
	private void updateJsonObject(JSONObject json, String key, Object toValue, Map<String, String> matchMap)
			throws JSONException {
		if (matchMap != null && matchMap.size() > 0) {

			boolean match = true;
			for (String matchKey : matchMap.keySet()) {
				if (!json.has(matchKey) || !json.get(matchKey).equals(matchMap.get(matchKey))) {
					match = false;
					break;
				}
			}
			if (match) {
				json.put(key, toValue);
			}
		} else {
			json.put(key, toValue);
		}

	}

	/**
	 * Returns the child of an object, or null when the key is absent or the input is not an object
	 * or array. For an array, each element is pulled in turn and array results are spliced in one
	 * level. This keeps multi-level paths producing one flat array.
	 */
	private Object pullDataFromJson(Object inputObject, String key) {
		Object returnObject = null;
		try {
			if (inputObject instanceof JSONObject) {// Has just one value
				JSONObject jsonObject = (JSONObject) inputObject;
				if (jsonObject.has(key))
					returnObject = jsonObject.get(key);
			} else if (inputObject instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) inputObject;
				JSONArray returnArray = new JSONArray();
				for (int j = 0; j < jsonArray.length(); j++) {
					Object obj = jsonArray.get(j);
					Object pulled = pullDataFromJson(obj, key);
					if (pulled instanceof JSONObject) {
						returnArray.put(pulled);
					} else if (pulled instanceof JSONArray) {
						JSONArray nested = (JSONArray) pulled;
						for (int k = 0; k < nested.length(); k++) {
							returnArray.put(nested.get(k));
						}

					} else {
						returnArray.put(pulled);
					}

				}
				returnObject = returnArray;
				return returnObject;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Walks exactly like pullDataFromJson and recurses through it for array elements. Nothing is
	 * written to the JSON.
	 */
	private Object putDataToJson(Object inputObject, String key) {
		Object returnObject = null;
		try {
			if (inputObject instanceof JSONObject) {// Has just one value
				JSONObject jsonObject = (JSONObject) inputObject;
				if (jsonObject.has(key))
					returnObject = jsonObject.get(key);
			} else if (inputObject instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) inputObject;
				JSONArray returnArray = new JSONArray();
				for (int j = 0; j < jsonArray.length(); j++) {
					Object obj = jsonArray.get(j);
					Object pulled = pullDataFromJson(obj, key);
					if (pulled instanceof JSONObject) {
						returnArray.put(pulled);
					} else if (pulled instanceof JSONArray) {
						JSONArray nested = (JSONArray) pulled;
						for (int k = 0; k < nested.length(); k++) {
							returnArray.put(nested.get(k));
						}

					} else {
						returnArray.put(pulled);
					}

				}
				returnObject = returnArray;
				return returnObject;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Flattens nested arrays at any depth and skips null entries. Objects and scalars become
	 * single elements. Null input gives an empty list.
	 */
	private List<Object> jsonToObjectArray(Object object) {
		List<Object> returnList = new ArrayList<>();

		if (object != null) {
			if (object instanceof JSONArray) {
				JSONArray array = (JSONArray) object;
				if (array == null)
					return null;
				for (int i = 0; i < array.length(); i++) {
					if (!array.isNull(i)) {
						try {
							List<Object> intermediate = jsonToObjectArray(array.get(i));
							returnList.addAll(intermediate);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (object instanceof JSONObject) {
				returnList.add(object);
			} else {
				returnList.add(object);

			}
		}
		return returnList;
	}

	private void removeValue(String forAttr) {
		this.row.remove(forAttr);

	}

	/**
	 * Only JSONObject values are stored; any other value is ignored, so putAll copies only
	 * object-valued keys.
	 */
	public void put(String key, Object value) {
		if (value instanceof JSONObject) {
			try {
				this.row.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void putAll(JSONObject value) {
		try {
			for (String key : value.keySet()) {
				put(key, value.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public JSONObject getRow() {
		return row;
	}

	@Override
	public RowType clone() {
		RowType clone = new RowType(transactionContext);
		// Copies only the top-level keys; nested objects and arrays are shared with the original.
		// The clone's action is "ORIGINAL" and its updateColumns is null.
		clone.row = new JSONObject(row, row.keySet().toArray(new String[0]));
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		RowType compareto = (RowType) obj;
		// Equality is on row content only; a constant hashCode keeps equal rows hashing alike.
		return row.similar(compareto.row);
	}

	@Override
	public int hashCode() {
		return 1;
	}

	public String getPrettifiedRow(int indentFactor) {
		String returntext = "";

		if (returntext != null) {
			try {
				returntext = row.toString(indentFactor);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returntext;
	}

	@Override
	public String toString() {
		return row.toString();
	}
}
