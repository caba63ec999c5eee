// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * A coroutine: {@link #process()} calls {@link #processImpl()} again and again, until that ends
 * the coroutine with {@link #setResult(Object)} or {@link #setHaltException()}. Not thread-safe:
 * its owner processes it under one monitor.
 */
public abstract class PbNoExceptCoroutine<T> {
	private boolean intEnded;
	private boolean intReleased;
	private boolean intHalted;
	private T intResult;

	/**
	 * Processes the coroutine one step, unless it has ended. On its end, runs
	 * {@link #releaseImpl()} once.
	 *
	 * @return <code>True</code> if the coroutine has ended.
	 */
	public boolean process() {
		if (!intEnded) {
			processImpl();
		}
		if (!intEnded) {
			return false;
		}
		if (!intReleased) {
			intReleased = true;
			releaseImpl();
		}
		return true;
	}

	/**
	 * Returns the result, once {@link #process()} returned <code>true</code>.
	 *
	 * @throws PbHaltException if the coroutine ended with {@link #setHaltException()}.
	 */
	public T getResult() throws PbHaltException {
		if (intHalted) {
			throw new PbHaltException();
		}
		return intResult;
	}

	/**
	 * One step of the coroutine. Must not throw.
	 */
	protected abstract void processImpl();

	/**
	 * Drops what the coroutine holds; runs once, when it has ended. Overrides must call this base
	 * method.
	 *
	 * @return <code>True</code>.
	 */
	protected boolean releaseImpl() {
		return true;
	}

	/**
	 * Ends the coroutine with a result.
	 */
	protected void setResult(T result) {
		intResult = result;
		intEnded = true;
	}

	/**
	 * Ends the coroutine halted: {@link #getResult()} throws {@link PbHaltException}.
	 */
	protected void setHaltException() {
		intHalted = true;
		intEnded = true;
	}
}
