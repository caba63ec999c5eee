// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * Thrown by {@link PbNoExceptCoroutine#getResult()} when the coroutine ended halted.
 */
public final class PbHaltException extends Exception {
	PbHaltException() {
		super("The coroutine was halted.");
	}
}
