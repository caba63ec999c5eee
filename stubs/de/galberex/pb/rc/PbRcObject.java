// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

/**
 * A reference-counted object. Use {@link PbRcReferences} rather than these members.
 */
public interface PbRcObject {
	/**
	 * Adds one reference.
	 *
	 * @throws IllegalStateException if the object is already released.
	 */
	void retainReference();

	/**
	 * Drops one reference. Dropping the last one releases the object.
	 *
	 * @throws IllegalStateException if the object is already released.
	 */
	void releaseReference();
}
