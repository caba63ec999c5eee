// Stand-in for the maker's de.galberex.task package, which cannot be had: only what the project calls.
package de.galberex.task;

import de.galberex.pb.PbOptional;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.runtime.PbRuntimeModule;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A timer of a {@link Task}, made by {@link Task#newTimer()}. When its delay has passed, it is
 * no longer scheduled and then schedules the task. Release unschedules it.
 */
public final class Timer extends PbRcBaseObject {
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(new PbRuntimeModule() {}, Timer.class);
	private static final ScheduledThreadPoolExecutor EXECUTOR = newExecutor();

	private final Task fixTask;
	private ScheduledFuture<?> intFuture;
	private PbTimestamp intScheduledTimestamp;
	/**
	 * Counts the schedule calls, so that a firing of an earlier one does nothing.
	 */
	private long intGeneration;

	Timer(Task task) {
		super(SORT);
		this.fixTask = task;
	}

	/**
	 * Schedules the timer to fire after the delay; replaces an earlier schedule.
	 */
	public void schedule(int delay, TimeUnit unit) {
		synchronized (isMonitor) {
			checkReleased();
			unscheduleImpl();
			long generation = ++intGeneration;
			intScheduledTimestamp = PbTimestamp.newInstance(PbJnaTimestampUtils.now() + unit.toMillis(delay));
			intFuture = EXECUTOR.schedule(() -> fire(generation), delay, unit);
		}
	}

	/**
	 * Whether the timer is scheduled: false once it has fired or was unscheduled.
	 */
	public boolean isScheduled() {
		synchronized (isMonitor) {
			checkReleased();
			return intFuture != null;
		}
	}

	/**
	 * Returns when the timer fires; empty when it is not scheduled.
	 */
	public PbOptional<PbTimestamp> getScheduledTimestamp() {
		synchronized (isMonitor) {
			checkReleased();
			return PbOptional.ofNullable(intScheduledTimestamp);
		}
	}

	public void unschedule() {
		synchronized (isMonitor) {
			checkReleased();
			unscheduleImpl();
		}
	}

	@Override
	protected void onRelease() {
		synchronized (isMonitor) {
			unscheduleImpl();
		}
	}

	private void unscheduleImpl() {
		if (intFuture != null) {
			intFuture.cancel(false);
			intFuture = null;
			intScheduledTimestamp = null;
		}
	}

	private void fire(long generation) {
		synchronized (isMonitor) {
			if (intFuture == null || generation != intGeneration) {
				return;
			}
			intFuture = null;
			intScheduledTimestamp = null;
		}
		fixTask.schedule();
	}

	private static ScheduledThreadPoolExecutor newExecutor() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
			Thread thread = new Thread(runnable, "task-timer");
			thread.setDaemon(true);
			return thread;
		});
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}
}
