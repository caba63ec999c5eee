// Stand-in for the maker's de.galberex.task package, which cannot be had: only what the project calls.
package de.galberex.task;

import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbSignalable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its function on a shared pool of daemon threads, never twice at once. {@link #schedule()}
 * asks for a run; a schedule during a run leads to one more run. After {@link #halt()} it never
 * runs again. A function that throws is reported on standard error; the task goes on.
 */
public final class Task {
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "task-" + THREAD_COUNT.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	private final Object isMonitor = new Object();
	private final TaskFunction fixFunction;
	private final PbSignalable fixSignalable = this::schedule;
	private final PbAlertable fixAlertable = this::schedule;
	/**
	 * A run is asked for.
	 */
	private boolean extScheduled;
	/**
	 * A worker for this task is queued or running.
	 */
	private boolean intActive;
	private boolean extHalted;
	/**
	 * Kept reachable while the task is not halted.
	 */
	private Object extClosure;

	/**
	 * The work of a task.
	 */
	public interface TaskFunction {
		void run(Task task);
	}

	public static Task newInstance(TaskFunction function) {
		PbArguments.checkNotNull(function, "function");
		return new Task(function);
	}

	private Task(TaskFunction function) {
		this.fixFunction = function;
	}

	/**
	 * Asks for a run of the function. Does nothing once halted.
	 */
	public void schedule() {
		synchronized (isMonitor) {
			if (extHalted) {
				return;
			}
			extScheduled = true;
			if (intActive) {
				return;
			}
			intActive = true;
		}
		EXECUTOR.execute(this::work);
	}

	/**
	 * Stops the task: a run in progress finishes, no other one starts.
	 */
	public void halt() {
		synchronized (isMonitor) {
			extHalted = true;
			extClosure = null;
		}
	}

	public boolean isHalted() {
		synchronized (isMonitor) {
			return extHalted;
		}
	}

	/**
	 * Sets the object the function works on; the task keeps it reachable until halted.
	 */
	public void setClosure(Object closure) {
		synchronized (isMonitor) {
			extClosure = closure;
		}
	}

	/**
	 * Returns a new timer that schedules this task when it fires. The caller owns it.
	 */
	public Timer newTimer() {
		return new Timer(this);
	}

	/**
	 * Returns the alertable that schedules this task; the same object on every call.
	 */
	public PbAlertable asAlertable() {
		return fixAlertable;
	}

	/**
	 * Returns the signalable that schedules this task; the same object on every call.
	 */
	public PbSignalable asSignalable() {
		return fixSignalable;
	}

	private void work() {
		for (;;) {
			synchronized (isMonitor) {
				if (extHalted || !extScheduled) {
					intActive = false;
					return;
				}
				extScheduled = false;
			}
			try {
				fixFunction.run(this);
			}
			catch (Throwable throwable) {
				System.err.println("Task function failed: " + throwable);
				throwable.printStackTrace();
			}
		}
	}
}
