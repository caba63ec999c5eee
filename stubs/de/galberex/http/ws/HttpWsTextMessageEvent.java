// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;

/**
 * A text message from the client.
 */
public final class HttpWsTextMessageEvent extends HttpWsEvent {
	private final String fixText;

	public static HttpWsTextMessageEvent newInstance(String text) {
		PbArguments.checkNotNull(text, "text");
		return new HttpWsTextMessageEvent(text);
	}

	private HttpWsTextMessageEvent(String text) {
		super(Type.TEXT_MESSAGE);
		this.fixText = text;
	}

	public String getText() {
		return fixText;
	}
}
