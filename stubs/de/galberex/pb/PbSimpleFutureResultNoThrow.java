// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

/**
 * A {@link PbFutureResultNoThrow} that ends when {@link #set(Object)} is called.
 */
public final class PbSimpleFutureResultNoThrow<T> implements PbFutureResultNoThrow<T> {
	private final Object isMonitor = new Object();
	private final PbSignal fixEndSignal = PbSignal.newInstance();
	private volatile T extResult;

	public static <T> PbSimpleFutureResultNoThrow<T> newInstance() {
		return new PbSimpleFutureResultNoThrow<>();
	}

	private PbSimpleFutureResultNoThrow() {
	}

	/**
	 * Sets the result and ends; once the result has ended, later calls do nothing.
	 */
	public void set(T result) {
		synchronized (isMonitor) {
			if (fixEndSignal.isAsserted()) {
				return;
			}
			extResult = result;
		}
		fixEndSignal.setAsserted();
	}

	@Override
	public void addEndSignalable(PbSignalable signalable) {
		fixEndSignal.addSignalable(signalable);
	}

	@Override
	public void removeEndSignalable(PbSignalable signalable) {
		fixEndSignal.removeSignalable(signalable);
	}

	@Override
	public boolean isEnd() {
		return fixEndSignal.isAsserted();
	}

	@Override
	public T get() {
		return extResult;
	}
}
