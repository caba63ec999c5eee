package de.galberex.web_server;

import java.util.regex.Pattern;

/**
 * Name of a Jetty connector of the web server, e.g. <code>"http"</code>.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerConnectorName {
	/**
	 * A letter or digit, followed by letters, digits, '.', '_' or '-'.
	 */
	private static final Pattern PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

	private final String fixValue;

// Constructors *******************************************************************************************************

	/**
	 * Creates a connector name from its text.
	 *
	 * @param value The text of the name. A connector without a name gives <code>null</code>,
	 * 		which is invalid as well.
	 * @return The connector name.
	 * @throws WebServerConnectorNameInvalidException If the text is not a valid connector name.
	 */
	public static WebServerConnectorName fromStringOrFail(String value) throws WebServerConnectorNameInvalidException {
		if (value == null || !PATTERN.matcher(value).matches()) {
			throw new WebServerConnectorNameInvalidException(value);
		}
		return new WebServerConnectorName(value);
	}

	private WebServerConnectorName(String value) {
		this.fixValue = value;
	}

// Object member ******************************************************************************************************

	/**
	 * Returns the text of the name.
	 */
	@Override
	public String toString() {
		return fixValue;
	}
}
