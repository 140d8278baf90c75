package hp.comcat.rql.fwk.constants;

/**
 * Constants referred by the Framework
 * 
 * 
 */
public class FwkConstants {
	
	
	/**
	 * TODO correct the prefix
	 * 
	 * This constant is used to denote the column name in a resultset. 
	 * This is applicable in case of Aliases. Each pseudocolumn would have its own Alias starting with VIRTUAL_COLUMN_ !!
	 */
	public static final String PSEUDOCOLUMN = "VIRTUAL_COLUMN_";
	
	/**
	 * The package to be scanned for JavaBeans
	 * TODO To be made more scalable
	 */
	public static final String SCHEMA_PACKAGE_NAME = "hp.comcat.rql.impl.schema";
	
	/**
	 * Date pattern using the HH24 and mi tokens of SQL date functions. RQL_DATE_FORMAT below is
	 * the matching Java pattern.
	 */
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH24:mi:ss";
	public static final String RQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/** Database driver property **/
	public static final String RQL_DB_DRIVER_MONGO = "rql.db.driver.mongo";
	
	/** Check if we can move the following to Db Driver constants **/
	public static final String RQL_DB_DATATYPE_MONGO= "rql.db.datatype.mongo";
	
	/** Identifier used in the queries - replaced by variables supplied via arguments **/
	public static final String PARAMETER_SUBSTITUTION_IDENTIFIER_START = "\\{";
	/**
	 * Braces are regex-escaped, so these only work as patterns, e.g. with replaceAll. A
	 * placeholder reads {name}.
	 */
	public static final String PARAMETER_SUBSTITUTION_IDENTIFIER_END = "\\}";
	
	/** Sort direction operators **/
	public static final String OPERATOR_SORT_BY_ASCENDING = "Ascending";
	/**
	 * Sort directions are compared as these exact words.
	 */
	public static final String OPERATOR_SORT_BY_DESCENDING = "Descending";
	
}
