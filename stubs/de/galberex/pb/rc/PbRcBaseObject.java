// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the reference-counted objects. A new object has one reference, owned by its creator.
 * Dropping the last reference releases it: {@link #onRelease()} runs once, and
 * {@link #checkReleased()} throws from then on.
 */
public abstract class PbRcBaseObject implements PbRcObject {
	protected final Object isMonitor = new Object();
	private final PbRcObjectSort fixSort;
	private final AtomicInteger intReferences = new AtomicInteger(1);

	protected PbRcBaseObject(PbRcObjectSort sort) {
		PbArguments.checkNotNull(sort, "sort");
		this.fixSort = sort;
	}

	@Override
	public final void retainReference() {
		int references;
		do {
			references = intReferences.get();
			if (references <= 0) {
				throw newReleasedException();
			}
		} while (!intReferences.compareAndSet(references, references + 1));
	}

	@Override
	public final void releaseReference() {
		int references = intReferences.decrementAndGet();
		if (references < 0) {
			intReferences.incrementAndGet();
			throw newReleasedException();
		}
		if (references == 0) {
			onRelease();
		}
	}

	/**
	 * Throws once the last reference is dropped.
	 *
	 * @throws IllegalStateException if this object is released.
	 */
	protected void checkReleased() {
		if (intReferences.get() <= 0) {
			throw newReleasedException();
		}
	}

	/**
	 * Runs once, on the thread that drops the last reference, not under {@link #isMonitor}. Drops
	 * the references this object holds. Does nothing by default.
	 */
	protected void onRelease() {
	}

	private IllegalStateException newReleasedException() {
		return new IllegalStateException("Released: " + fixSort.clazz().getName());
	}
}
