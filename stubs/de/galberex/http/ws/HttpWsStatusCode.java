// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbOptional;

/**
 * The websocket close status codes known here.
 */
public enum HttpWsStatusCode {
	NORMAL(1000),
	GOING_AWAY(1001),
	PROTOCOL_ERROR(1002),
	TRY_AGAIN_LATER(1013);

	private final int fixValue;

	HttpWsStatusCode(int value) {
		this.fixValue = value;
	}

	public int intValue() {
		return fixValue;
	}

	/**
	 * Returns the status code of the value; empty for a code not known here.
	 */
	public static PbOptional<HttpWsStatusCode> fromInt(int value) {
		for (HttpWsStatusCode code : values()) {
			if (code.fixValue == value) {
				return PbOptional.of(code);
			}
		}
		return PbOptional.empty();
	}
}
