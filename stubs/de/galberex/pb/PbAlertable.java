// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * Told when something it waits for may have happened.
 */
public interface PbAlertable {
	void alert();
}
