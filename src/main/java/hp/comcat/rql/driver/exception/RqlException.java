package hp.comcat.rql.driver.exception;

/**
 * Unchecked exception thrown by the RQL framework and its drivers.
 */
public class RqlException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RqlException(String message, Throwable cause) {
		super(message, cause);
	}
}
