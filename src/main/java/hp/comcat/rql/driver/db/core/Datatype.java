package hp.comcat.rql.driver.db.core;

/**
 * The datatype of a column, as stored by ColumnType.
 */
public class Datatype {
}
