package de.galberex.web_server;

/**
 * Thrown when a text is not a valid {@link WebServerConnectorName}.
 */
public final class WebServerConnectorNameInvalidException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception for an invalid connector name.
	 *
	 * @param value The rejected text. May be <code>null</code>.
	 */
	public WebServerConnectorNameInvalidException(String value) {
		super(String.format("Invalid connector name: \"%s\"", value));
	}
}
