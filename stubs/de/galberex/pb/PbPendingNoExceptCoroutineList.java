// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The pending coroutines of an owner, processed together. Not thread-safe: its owner uses it
 * under one monitor.
 */
public final class PbPendingNoExceptCoroutineList implements Iterable<PbNoExceptCoroutine<PbVoid>> {
	private final ArrayList<PbNoExceptCoroutine<PbVoid>> intCoroutines = new ArrayList<>();

	public static PbPendingNoExceptCoroutineList newInstance() {
		return new PbPendingNoExceptCoroutineList();
	}

	private PbPendingNoExceptCoroutineList() {
	}

	public void add(PbNoExceptCoroutine<PbVoid> coroutine) {
		PbArguments.checkNotNull(coroutine, "coroutine");
		intCoroutines.add(coroutine);
	}

	/**
	 * Processes every pending coroutine once and drops the ended ones.
	 *
	 * @return <code>True</code> if none is pending any more.
	 */
	public boolean processAll() {
		ArrayList<PbNoExceptCoroutine<PbVoid>> pending = new ArrayList<>(intCoroutines.size());
		for (PbNoExceptCoroutine<PbVoid> coroutine : intCoroutines) {
			if (!coroutine.process()) {
				pending.add(coroutine);
			}
		}
		intCoroutines.clear();
		intCoroutines.addAll(pending);
		return intCoroutines.isEmpty();
	}

	/**
	 * Iterates over the pending coroutines.
	 */
	@Override
	public Iterator<PbNoExceptCoroutine<PbVoid>> iterator() {
		return intCoroutines.iterator();
	}
}
