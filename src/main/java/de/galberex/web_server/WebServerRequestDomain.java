package de.galberex.web_server;

import de.galberex.pb.PbArguments;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Host name of a HTTP request, e.g. <code>"www.example.com"</code>; kept in lower case, because host
 * names do not depend on case.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerRequestDomain implements Comparable<WebServerRequestDomain> {
	/**
	 * Dot-separated labels of 1 to 63 letters, digits or '-', where no label starts or ends with '-'.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
	private static final int MAX_LENGTH = 253;

	private final String fixValue;

// Constructors *******************************************************************************************************

	/**
	 * Tells whether a text is a valid host name.
	 *
	 * @param value The text to check.
	 * @return <code>True</code> if {@link #newInstance(String)} accepts the text.
	 */
	public static boolean isOk(String value) {
		return value != null && value.length() <= MAX_LENGTH && PATTERN.matcher(value).matches();
	}

	/**
	 * Creates a request domain.
	 *
	 * @param value The host name. Has to pass {@link #isOk(String)}.
	 * @return The request domain.
	 */
	public static WebServerRequestDomain newInstance(String value) {
		PbArguments.checkNotNull(value, "value");
		return new WebServerRequestDomain(value.toLowerCase(Locale.ROOT));
	}

	private WebServerRequestDomain(String value) {
		this.fixValue = value;
	}

// Comparable member **************************************************************************************************

	@Override
	public int compareTo(WebServerRequestDomain other) {
		return fixValue.compareTo(other.fixValue);
	}

// Object member ******************************************************************************************************

	/**
	 * Returns the host name.
	 */
	@Override
	public String toString() {
		return fixValue;
	}
}
