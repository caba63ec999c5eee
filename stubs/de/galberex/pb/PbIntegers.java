// Stand-in for the maker's de.galberex.pb package, which cannot be had: int helpers,
// written from what the web server's callers need.
package de.galberex.pb;

/**
 * Static helpers for int values.
 */
public final class PbIntegers {
	/**
	 * Asserts that {@code a + b} does not overflow an int.
	 *
	 * @throws AssertionError If the sum overflows.
	 */
	public static void assertAddOk(int a, String aName, int b, String bName) {
		long sum = (long) a + b;
		if (sum != (int) sum) {
			throw new AssertionError(aName + " + " + bName + " overflows an int: " + a + " + " + b);
		}
	}

	private PbIntegers() {
	}
}
