// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A signal that is asserted once. Asserting it signals every signalable added before; one added
 * afterwards is signalled at once. Signalables are called outside of any lock.
 */
public final class PbSignal {
	private final Object isMonitor = new Object();
	private final LinkedHashSet<PbSignalable> intSignalables = new LinkedHashSet<>();
	private boolean extAsserted;

	public static PbSignal newInstance() {
		return new PbSignal();
	}

	private PbSignal() {
	}

	public void addSignalable(PbSignalable signalable) {
		PbArguments.checkNotNull(signalable, "signalable");
		synchronized (isMonitor) {
			if (!extAsserted) {
				intSignalables.add(signalable);
				return;
			}
		}
		signalable.signal();
	}

	public void removeSignalable(PbSignalable signalable) {
		synchronized (isMonitor) {
			intSignalables.remove(signalable);
		}
	}

	/**
	 * Asserts the signal; later calls do nothing.
	 */
	public void setAsserted() {
		ArrayList<PbSignalable> signalables;
		synchronized (isMonitor) {
			if (extAsserted) {
				return;
			}
			extAsserted = true;
			signalables = new ArrayList<>(intSignalables);
			intSignalables.clear();
		}
		for (PbSignalable signalable : signalables) {
			signalable.signal();
		}
	}

	public boolean isAsserted() {
		synchronized (isMonitor) {
			return extAsserted;
		}
	}
}
