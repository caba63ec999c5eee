// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * An alert that is raised once. Raising it asserts every {@link PbSignal} added before; one added
 * afterwards is asserted at once.
 */
public final class PbAlert {
	private final Object isMonitor = new Object();
	private final LinkedHashSet<PbSignal> intSignals = new LinkedHashSet<>();
	private boolean extAsserted;

	public static PbAlert newInstance() {
		return new PbAlert();
	}

	private PbAlert() {
	}

	public void addSignal(PbSignal signal) {
		PbArguments.checkNotNull(signal, "signal");
		synchronized (isMonitor) {
			if (!extAsserted) {
				intSignals.add(signal);
				return;
			}
		}
		signal.setAsserted();
	}

	public void removeSignal(PbSignal signal) {
		synchronized (isMonitor) {
			intSignals.remove(signal);
		}
	}

	/**
	 * Raises the alert; later calls do nothing.
	 */
	public void setAsserted() {
		ArrayList<PbSignal> signals;
		synchronized (isMonitor) {
			if (extAsserted) {
				return;
			}
			extAsserted = true;
			signals = new ArrayList<>(intSignals);
			intSignals.clear();
		}
		for (PbSignal signal : signals) {
			signal.setAsserted();
		}
	}
}
