// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * A failure of an operation.
 */
public final class PbException extends RuntimeException {
	public static PbException newInstance(String message) {
		return new PbException(message, null);
	}

	public static PbException newInstance(String message, Throwable cause) {
		return new PbException(message, cause);
	}

	private PbException(String message, Throwable cause) {
		super(message, cause);
	}
}
