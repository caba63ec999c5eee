// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * Assertions that are always on. A failing one throws {@link AssertionError} naming the checked
 * expression.
 */
public final class PbAsserts {
	private PbAsserts() {
	}

	public static void assertTrue(boolean value, String expression) {
		if (!value) {
			throw new AssertionError(expression + " is not true.");
		}
	}

	public static void assertFalse(boolean value, String expression) {
		if (value) {
			throw new AssertionError(expression + " is not false.");
		}
	}

	public static void assertNotNull(Object value, String expression) {
		if (value == null) {
			throw new AssertionError(expression + " is null.");
		}
	}

	/**
	 * @param isInstance Whether the value is an instance of <code>clazz</code>.
	 */
	public static void assertInstanceOf(boolean isInstance, String expression, Class<?> clazz) {
		if (!isInstance) {
			throw new AssertionError(expression + " is not a " + clazz.getName() + ".");
		}
	}
}
