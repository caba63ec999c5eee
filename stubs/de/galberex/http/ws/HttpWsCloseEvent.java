// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;

/**
 * The close of the connection. The reason given is not kept: nothing reads it.
 */
public final class HttpWsCloseEvent extends HttpWsEvent {
	private final HttpWsStatusCode fixStatusCode;

	public static HttpWsCloseEvent newInstance(HttpWsStatusCode statusCode, String reason) {
		PbArguments.checkNotNull(statusCode, "statusCode");
		return new HttpWsCloseEvent(statusCode);
	}

	private HttpWsCloseEvent(HttpWsStatusCode statusCode) {
		super(Type.CLOSE);
		this.fixStatusCode = statusCode;
	}

	public HttpWsStatusCode getStatusCode() {
		return fixStatusCode;
	}
}
