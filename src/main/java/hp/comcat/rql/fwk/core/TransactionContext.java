/*
 * Keeps the state of one transaction: a database driver built reflectively from the class
 * configured for a database type, named relations split into tables and results, and named indexed
 * relations. Instances come only from create, which yields null on failure. Callers then register
 * relations with addTable or addResult and look them up by name, with tables taking precedence.
 * destroy empties every relation and both maps, then destroys the driver; finalize also runs it.
 */
package hp.comcat.rql.fwk.core;

import hp.comcat.rql.driver.db.core.DatabaseDriver;
import hp.comcat.rql.driver.db.core.DriverProperties;
import hp.comcat.rql.fwk.domain.IndexedRelation;
import hp.comcat.rql.fwk.utility.RqlFwkUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class TransactionContext {

	private String databaseType;

	private String environment;

	/* 
	 * Holds  the data map
	 */
	private Map<String, Relation> tableMap = new HashMap<String, Relation>();

	private Map<String, Relation> resultMap = new HashMap<String, Relation>();

	/* 
	 * Holds  the Index map
	 */
	Map<String, IndexedRelation> indexMap = new HashMap<String, IndexedRelation>();

	protected DatabaseDriver databaseDriver;

	/**
	 * Field initializers run before the constructor body, so RqlFwkUtils receives this context
	 * while databaseType, environment and databaseDriver are still null.
	 */
	public RqlFwkUtils rqlFwkUtils = new RqlFwkUtils(this);

	private TransactionContext(String databaseType, String environment, DatabaseDriver databaseDriver) {
		this.databaseType = databaseType;
		this.environment = environment;
		this.databaseDriver = databaseDriver;
	}

	/**
	 * Instantiates the driver class configured for the database type and
	 * wraps it in a new context; returns null if that fails.
	 * 
	 * @param databaseType
	 * @param environment
	 * @return the new context or null
	 */
	public static TransactionContext create(String databaseType, String environment) {
		// The database type is a property key whose value must name a DatabaseDriver class with a
		// public constructor taking the environment String.
		String driverClassName = DriverProperties.getProperty(databaseType);
		try {
			Class<?> driverClass = Class.forName(driverClassName);
			try {
				DatabaseDriver databaseDriver = (DatabaseDriver) driverClass.getConstructor(String.class)
						.newInstance(environment);
				return new TransactionContext(databaseType, environment, databaseDriver);
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			}
		} catch (ClassNotFoundException e) {
			// A missing class falls through to the final return, so every failure path yields null
			// and callers must check for it.
			e.printStackTrace();
		}

		return null;

	}

	public void addTable(String dataName, Relation relation) {
		// A relation that already has a name keeps it; only an unnamed one takes the map key. A
		// second add under the same key replaces the first.
		if (relation.getTableName() == null)
			relation.setTableName(dataName);
		tableMap.put(dataName, relation);
	}

	public void addResult(String dataName, Relation relation) {
		if (relation.getTableName() == null)
			relation.setTableName(dataName);
		resultMap.put(dataName, relation);
	}

	/**
	 * Looks the key up in the tables first, then in the results.
	 * 
	 * @param key
	 * @return the matching relation or null
	 */
	public Relation getTable(String key) {
		Relation relation;
		// A key present in both maps resolves to the table; a key in neither yields null.
		if (tableMap.containsKey(key))
			relation = tableMap.get(key);
		else
			relation = resultMap.get(key);
		return relation;

	}

	public boolean contains(String key) {
		return tableMap.containsKey(key) ? true : resultMap.containsKey(key);

	}

	public Relation getResult(String key) {
		return resultMap.get(key);
	}

	public Relation removeResult(String key) {
		return resultMap.remove(key);
	}

	public void clearResult() {
		resultMap.clear();
	}

	/**
	 * @return dataMap
	 */
	public Map<String, Relation> getDataMap() {
		// Returns the live table map, without the results, so changes made by callers alter this
		// context.
		return tableMap;
	}

	public IndexedRelation getIndex(String indexname) {
		return indexMap.get(indexname);
	}

	public void addIndex(String indexname, IndexedRelation indexedrelation) {
		indexMap.put(indexname, indexedrelation);
	}

	/*
	 * Clears all tables and results, then destroys the database driver.
	 */
	public void destroy() {
		// Each relation is cleared before the maps are emptied, so a relation still referenced
		// elsewhere is left cleared after destroy.
		for (String s : this.tableMap.keySet()) {
			this.tableMap.get(s).clear();
		}

		this.tableMap.clear();
		for (String s : this.resultMap.keySet()) {
			this.resultMap.get(s).clear();
		}

		this.resultMap.clear();

		this.databaseDriver.destroy();

	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}
}
