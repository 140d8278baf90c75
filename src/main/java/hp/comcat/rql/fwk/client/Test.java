/*
 * Declares an empty public class in the client package, with no fields or methods.
 */
package hp.comcat.rql.fwk.client;

public class Test {
}
