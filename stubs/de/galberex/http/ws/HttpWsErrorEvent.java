// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;

/**
 * A failure of the connection.
 */
public final class HttpWsErrorEvent extends HttpWsEvent {
	private final PbException fixError;

	public static HttpWsErrorEvent newInstance(PbException error) {
		PbArguments.checkNotNull(error, "error");
		return new HttpWsErrorEvent(error);
	}

	private HttpWsErrorEvent(PbException error) {
		super(Type.ERROR);
		this.fixError = error;
	}

	public PbException getError() {
		return fixError;
	}
}
