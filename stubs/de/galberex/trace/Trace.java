// Stand-in for the maker's de.galberex.trace package, which cannot be had: only what the project calls.
package de.galberex.trace;

import de.galberex.pb.PbArguments;

/**
 * Makes trace streams.
 */
public final class Trace {
	private Trace() {
	}

	/**
	 * Returns a new stream with the given name; the caller owns it.
	 */
	public static TraceStream newStream(String name) {
		PbArguments.checkNotNull(name, "name");
		return new TraceStream(name);
	}

	/**
	 * Returns a new stream named after the class; the caller owns it.
	 */
	public static TraceStream newStream(Class<?> clazz) {
		PbArguments.checkNotNull(clazz, "clazz");
		return new TraceStream(clazz.getSimpleName());
	}
}
