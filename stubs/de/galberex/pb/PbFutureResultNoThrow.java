// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * A result that is set later, once. Its end signals the signalables added to it.
 */
public interface PbFutureResultNoThrow<T> {
	/**
	 * Adds a signalable that is signalled at the end; at once, if the result has already ended.
	 */
	void addEndSignalable(PbSignalable signalable);

	void removeEndSignalable(PbSignalable signalable);

	boolean isEnd();

	/**
	 * Returns the result, once {@link #isEnd()} is <code>true</code>.
	 */
	T get();
}
