// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * The result of a coroutine that has no value.
 */
public final class PbVoid {
	private static final PbVoid INSTANCE = new PbVoid();

	public static PbVoid getInstance() {
		return INSTANCE;
	}

	private PbVoid() {
	}
}
