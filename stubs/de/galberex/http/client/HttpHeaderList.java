// Stand-in for the maker's de.galberex.http.client package, which cannot be had: a list of HTTP headers,
// written from what the web server's callers need.
package de.galberex.http.client;

import com.google.common.collect.ImmutableList;

import de.galberex.pb.PbArguments;

import java.util.ArrayList;
import java.util.Optional;

/**
 * HTTP headers in insertion order; a name may repeat.
 * <p>
 * <b>Class immutable</b>
 */
public final class HttpHeaderList {
	private final ImmutableList<HttpHeader> fixHeaders;

	private HttpHeaderList(ImmutableList<HttpHeader> headers) {
		fixHeaders = headers;
	}

	/**
	 * Returns the first header whose name equals the given one, ignoring case.
	 */
	public Optional<HttpHeader> getFirstByName(String name) {
		PbArguments.checkNotNull(name, "name");

		for (HttpHeader header : fixHeaders) {
			if (header.getName().equalsIgnoreCase(name)) {
				return Optional.of(header);
			}
		}
		return Optional.empty();
	}

// Inner class ********************************************************************************************************

	/**
	 * Builds a header list.
	 */
	public static final class Builder {
		private final ArrayList<HttpHeader> intHeaders;

		/**
		 * Returns a new, empty builder sized for the given number of headers.
		 */
		public static Builder newInstance(int capacity) {
			return new Builder(capacity);
		}

		private Builder(int capacity) {
			intHeaders = new ArrayList<>(capacity);
		}

		/**
		 * Appends the header.
		 */
		public void add(HttpHeader header) {
			PbArguments.checkNotNull(header, "header");

			intHeaders.add(header);
		}

		/**
		 * Returns a list of the headers added so far.
		 */
		public HttpHeaderList build() {
			return new HttpHeaderList(ImmutableList.copyOf(intHeaders));
		}
	}
}
