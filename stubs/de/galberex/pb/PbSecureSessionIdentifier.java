// Stand-in for the maker's de.galberex.pb package, which cannot be had: a random session identifier,
// written from what the web server's callers need.
package de.galberex.pb;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random identifier of 32 bytes from a {@link SecureRandom}, as URL-safe base64 without padding.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbSecureSessionIdentifier {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String fixText;

	/**
	 * Returns a new random identifier.
	 */
	public static PbSecureSessionIdentifier newInstance() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return new PbSecureSessionIdentifier(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	private PbSecureSessionIdentifier(String text) {
		fixText = text;
	}

	/**
	 * Returns the identifier text (43 characters).
	 */
	@Override
	public String toString() {
		return fixText;
	}
}
