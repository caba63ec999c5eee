// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * Told when a {@link PbSignal} it is added to is asserted.
 */
public interface PbSignalable {
	void signal();
}
