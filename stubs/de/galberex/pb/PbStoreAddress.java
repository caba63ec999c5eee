// Stand-in for the maker's de.galberex.pb package, which cannot be had: the name of an entry of a PbStore,
// written from what the web server's callers need.
package de.galberex.pb;

/**
 * Name of an entry in a {@link PbStore}.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbStoreAddress {
	private final String fixName;

	/**
	 * Returns the address of entry {@code index} of {@code size} consecutive entries: the decimal
	 * text of the index.
	 *
	 * @throws IllegalArgumentException If index is not within 0..size-1.
	 */
	public static PbStoreAddress fromIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IllegalArgumentException("index " + index + " is not within 0.." + (size - 1));
		}
		return new PbStoreAddress(Integer.toString(index));
	}

	private PbStoreAddress(String name) {
		fixName = name;
	}

	/**
	 * Returns the entry name.
	 */
	@Override
	public String toString() {
		return fixName;
	}
}
