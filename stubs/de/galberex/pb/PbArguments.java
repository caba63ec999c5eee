// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * Checks of method arguments.
 */
public final class PbArguments {
	private PbArguments() {
	}

	/**
	 * @throws NullPointerException naming the argument, if it is <code>null</code>.
	 */
	public static void checkNotNull(Object argument, String name) {
		if (argument == null) {
			throw new NullPointerException(name);
		}
	}
}
