// Stand-in for the maker's de.galberex.xzwo.iri package, which cannot be had: the query of an IRI,
// written from what the web server's callers need.
package de.galberex.xzwo.iri;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;

/**
 * Query of an IRI, as its raw text without the leading {@code ?}.
 * <p>
 * <b>Class immutable</b>
 */
public final class IriQuery {
	private final String fixText;

	/**
	 * Returns the query of the given text; empty when the text is absent.
	 */
	public static PbOptional<IriQuery> fromString(PbOptional<String> text) {
		PbArguments.checkNotNull(text, "text");

		return text.isPresent() ? PbOptional.of(new IriQuery(text.get())) : PbOptional.empty();
	}

	private IriQuery(String text) {
		fixText = text;
	}

	/**
	 * Returns the raw query text.
	 */
	@Override
	public String toString() {
		return fixText;
	}
}
