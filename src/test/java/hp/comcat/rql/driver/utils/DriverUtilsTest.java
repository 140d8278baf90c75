/*
 * Checks both DriverUtils text helpers against literal inputs and their expected lists and paths.
 */
package hp.comcat.rql.driver.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DriverUtilsTest {

	@Test
	public void constantsAreTrimmedAndUnquotedAndBareNullIsNull() {
		assertEquals(Arrays.asList("ENABLED"), DriverUtils.translateConstantFilter("'ENABLED'"));
		assertEquals(Arrays.asList("35"), DriverUtils.translateConstantFilter("35"));
		// Each constant is trimmed before its quotes are checked, so " UR939E " becomes "UR939E"
		// and 'a' loses its quotes.
		assertEquals(Arrays.asList("819185-001", "UR939E", "a"), DriverUtils.translateConstantFilter("819185-001, UR939E ,'a'"));
		// Only the bare word gives null; the quoted 'null' stays a four-letter string.
		assertEquals(Arrays.asList(null, "null"), DriverUtils.translateConstantFilter("null,'null'"));
	}

	@Test
	public void wildCardSegmentsAreDroppedFromPaths() {
		assertEquals("h.bullets.text", DriverUtils.replaceWildCards("h.bullets.*.text"));
		assertEquals("h.sku", DriverUtils.replaceWildCards("h.sku"));
		// A star inside a segment is kept, because only a whole segment equal to * is dropped.
		assertEquals("h.a*b", DriverUtils.replaceWildCards("h.a*b"));
	}
}
