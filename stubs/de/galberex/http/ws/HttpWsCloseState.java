// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;

/**
 * How a socket closes its connection.
 */
public final class HttpWsCloseState {
	private final HttpWsStatusCode fixStatusCode;

	public static HttpWsCloseState newInstance(HttpWsStatusCode statusCode) {
		PbArguments.checkNotNull(statusCode, "statusCode");
		return new HttpWsCloseState(statusCode);
	}

	private HttpWsCloseState(HttpWsStatusCode statusCode) {
		this.fixStatusCode = statusCode;
	}

	HttpWsStatusCode statusCode() {
		return fixStatusCode;
	}
}
