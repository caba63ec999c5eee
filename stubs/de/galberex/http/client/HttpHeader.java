// Stand-in for the maker's de.galberex.http.client package, which cannot be had: one HTTP header,
// written from what the web server's callers need.
package de.galberex.http.client;

import de.galberex.pb.PbArguments;

/**
 * HTTP header: a name and one value.
 * <p>
 * <b>Class immutable</b>
 */
public final class HttpHeader {
	private final String fixName;
	private final String fixValue;

	/**
	 * Returns a header of the given name and value.
	 */
	public static HttpHeader newInstance(String name, String value) {
		PbArguments.checkNotNull(name, "name");
		PbArguments.checkNotNull(value, "value");

		return new HttpHeader(name, value);
	}

	private HttpHeader(String name, String value) {
		fixName = name;
		fixValue = value;
	}

	/**
	 * Returns the header name.
	 */
	public String getName() {
		return fixName;
	}

	/**
	 * Returns the header value.
	 */
	public String getValue() {
		return fixValue;
	}
}
