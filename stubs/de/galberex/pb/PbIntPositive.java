// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * An int of at least 1.
 */
public final class PbIntPositive {
	private final int fixValue;

	/**
	 * @throws IllegalArgumentException if the value is less than 1.
	 */
	public static PbIntPositive valueOf(int value) {
		if (value < 1) {
			throw new IllegalArgumentException("Not positive: " + value);
		}
		return new PbIntPositive(value);
	}

	private PbIntPositive(int value) {
		this.fixValue = value;
	}

	public int intValue() {
		return fixValue;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PbIntPositive && ((PbIntPositive) other).fixValue == fixValue;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(fixValue);
	}

	@Override
	public String toString() {
		return Integer.toString(fixValue);
	}
}
