package hp.comcat.rql.driver.logging;

/**
 * Formats the log lines of the framework and its drivers.
 */
public class LoggerUtils {

	/**
	 * @return one line with the stage, the row count and the milliseconds since startTime
	 */
	public static String queryLog(String stage, int count, long startTime) {
		return new StringBuilder(stage).append(" ROWS = ").append(count).append(" TIME = ")
				.append(System.currentTimeMillis() - startTime).append(" ms").toString();
	}
}
