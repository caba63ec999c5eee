// Stand-in for the maker's de.galberex.pb package, which cannot be had: a set of identifiers,
// written from what the web server's callers need.
package de.galberex.pb;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * Set of identifiers in the order first given, without duplicates.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbIdentifierSet implements Iterable<String> {
	private final ImmutableSet<String> fixIdentifiers;

	/**
	 * Returns a set of the given identifiers.
	 */
	public static PbIdentifierSet newInstance(String... identifiers) {
		PbArguments.checkNotNull(identifiers, "identifiers");

		return new PbIdentifierSet(ImmutableSet.copyOf(identifiers));
	}

	private PbIdentifierSet(ImmutableSet<String> identifiers) {
		fixIdentifiers = identifiers;
	}

	@Override
	public Iterator<String> iterator() {
		return fixIdentifiers.iterator();
	}
}
