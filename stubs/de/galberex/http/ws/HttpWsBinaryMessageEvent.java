// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;

/**
 * A binary message from the client.
 */
public final class HttpWsBinaryMessageEvent extends HttpWsEvent {
	private final PbBuffer fixBuffer;

	public static HttpWsBinaryMessageEvent newInstance(PbBuffer buffer) {
		PbArguments.checkNotNull(buffer, "buffer");
		return new HttpWsBinaryMessageEvent(buffer);
	}

	private HttpWsBinaryMessageEvent(PbBuffer buffer) {
		super(Type.BINARY_MESSAGE);
		this.fixBuffer = buffer;
	}

	public PbBuffer getBuffer() {
		return fixBuffer;
	}
}
