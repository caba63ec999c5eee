// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

/**
 * Something that happened on a websocket connection.
 */
public abstract class HttpWsEvent {
	private final Type fixType;

	/**
	 * The kinds of events.
	 */
	public enum Type {
		TEXT_MESSAGE,
		BINARY_MESSAGE,
		CLOSE,
		ERROR
	}

	HttpWsEvent(Type type) {
		this.fixType = type;
	}

	public Type getType() {
		return fixType;
	}
}
