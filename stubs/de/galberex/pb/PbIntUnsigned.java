// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * An int of at least 0. The value is checked but not kept: nothing here reads it.
 */
public final class PbIntUnsigned {
	/**
	 * @throws IllegalArgumentException if the value is negative.
	 */
	public static PbIntUnsigned valueOf(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("Negative: " + value);
		}
		return new PbIntUnsigned();
	}

	private PbIntUnsigned() {
	}
}
