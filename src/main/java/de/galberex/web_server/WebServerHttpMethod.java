package de.galberex.web_server;

import de.galberex.pb.PbOptional;

/**
 * The HTTP methods the web server knows. {@link #toString()} gives the method name, e.g. <code>"GET"</code>.
 */
public enum WebServerHttpMethod {
	GET,
	HEAD,
	POST,
	PUT,
	DELETE,
	OPTIONS,
	TRACE;

	/**
	 * Parses a method name of a HTTP request. Method names are case-sensitive.
	 *
	 * @param value The method name, e.g. <code>"POST"</code>.
	 * @return The method, or empty for a name this enum does not know.
	 */
	public static PbOptional<WebServerHttpMethod> fromString(String value) {
		for (WebServerHttpMethod method : values()) {
			if (method.name().equals(value)) {
				return PbOptional.of(method);
			}
		}
		return PbOptional.empty();
	}
}
