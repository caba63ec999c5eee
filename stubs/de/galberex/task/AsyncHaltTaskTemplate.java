// Stand-in for the maker's de.galberex.task package, which cannot be had: only what the project calls.
package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

/**
 * A public object over an {@link Imp} that does its work on a {@link Task} and halts
 * asynchronously. {@link #start()} runs the Imp's startImpl; every task run runs its runImpl.
 * Releasing this object runs onReleasePreparationImpl (if started) and asks the Imp to halt, which
 * it does with haltTask() once nothing is pending; the Imp keeps itself alive until then, and its
 * onReleaseImpl runs when its last reference is dropped.
 */
public abstract class AsyncHaltTaskTemplate extends PbRcBaseObject {
	protected final Imp imp;

	/**
	 * @param imp The implementation; this object takes its own reference.
	 */
	protected AsyncHaltTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort);
		PbArguments.checkNotNull(imp, "imp");
		this.imp = PbRcReferences.retain(imp);
		imp.attach();
	}

	/**
	 * Runs the Imp's startImpl, then schedules its task.
	 */
	public void start() {
		synchronized (isMonitor) {
			checkReleased();
			imp.start();
		}
	}

	@Override
	protected void onRelease() {
		imp.release();
		PbRcReferences.cleanup(imp);
	}

	/**
	 * The implementation of an {@link AsyncHaltTaskTemplate}.
	 */
	protected abstract static class Imp extends PbRcBaseObject {
		protected final Task isTask = Task.newInstance(task -> run());
		/**
		 * Named after the public class, anchored with the factory given.
		 */
		protected final TraceStream isTrs;
		/**
		 * A halt is asked for. Once nothing is pending, runImpl() then calls haltTask().
		 */
		protected boolean extHalt;
		private boolean intStarted;

		protected Imp(PbRcObjectSort sort, Class<?> publicClazz, TraceAnchorFactory anchorFactory) {
			super(sort);
			PbArguments.checkNotNull(publicClazz, "publicClazz");
			PbArguments.checkNotNull(anchorFactory, "anchorFactory");
			this.isTrs = Trace.newStream(publicClazz);
			anchorFactory.createAndComplete(isTrs);
		}

		/**
		 * Halts the task. Called by runImpl() once extHalt is set and nothing is pending; after
		 * that run, the Imp drops the reference it holds to itself.
		 */
		protected void haltTask() {
			isTask.halt();
		}

		/**
		 * Runs under the monitor at start. Does nothing by default.
		 */
		protected void startImpl() {
		}

		/**
		 * Runs under the monitor on every task run. Does nothing by default.
		 */
		protected void runImpl() {
		}

		/**
		 * Runs under the monitor when the public object is released, if it was started; undoes
		 * startImpl(). Does nothing by default.
		 */
		protected void onReleasePreparationImpl() {
		}

		/**
		 * Runs under the monitor when the last reference to the Imp is dropped. Does nothing by
		 * default; overrides call it last.
		 */
		protected void onReleaseImpl() {
		}

		@Override
		protected void onRelease() {
			synchronized (isMonitor) {
				onReleaseImpl();
			}
			PbRcReferences.cleanup(isTrs);
		}

		/**
		 * Takes the reference that keeps the Imp alive until haltTask().
		 */
		private void attach() {
			PbRcReferences.retain(this);
		}

		private void start() {
			synchronized (isMonitor) {
				checkReleased();
				startImpl();
				intStarted = true;
			}
			isTask.schedule();
		}

		private void release() {
			synchronized (isMonitor) {
				if (intStarted) {
					onReleasePreparationImpl();
				}
				extHalt = true;
			}
			isTask.schedule();
		}

		private void run() {
			synchronized (isMonitor) {
				if (isTask.isHalted()) {
					return;
				}
				runImpl();
				if (!isTask.isHalted()) {
					return;
				}
			}
			PbRcReferences.cleanup(this);
		}
	}
}
