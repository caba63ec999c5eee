// Stand-in for the maker's de.galberex.xzwo.iri package, which cannot be had: an IRI,
// written from what the web server's callers need.
package de.galberex.xzwo.iri;

import de.galberex.pb.PbArguments;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * IRI, kept as its text and checked with {@link URI}.
 * <p>
 * <b>Class immutable</b>
 */
public final class Iri {
	private final String fixText;

	/**
	 * Returns the IRI of the given text.
	 *
	 * @throws IllegalArgumentException If {@link URI} cannot parse the text.
	 */
	public static Iri newInstance(String text) {
		PbArguments.checkNotNull(text, "text");

		try {
			new URI(text);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not an IRI: " + text, e);
		}
		return new Iri(text);
	}

	private Iri(String text) {
		fixText = text;
	}

	/**
	 * Returns this IRI with the given query in place of its own, if any. (Request IRIs, the only
	 * ones made here, have no fragment.)
	 */
	public Iri insertQuery(IriQuery query) {
		PbArguments.checkNotNull(query, "query");

		int queryStart = fixText.indexOf('?');
		String base = queryStart < 0 ? fixText : fixText.substring(0, queryStart);
		return newInstance(base + "?" + query);
	}

	@Override
	public String toString() {
		return fixText;
	}
}
