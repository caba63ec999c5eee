package de.galberex.web_server;

import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;

import java.util.concurrent.TimeUnit;

/**
 * Counts the open connections of a web server, so that a stopping server can wait for them.
 */
public final class WebServerConnectionCounter extends PbRcBaseObject {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerConnectionCounter.class);

	private int intCount;

// Constructors *******************************************************************************************************

	/**
	 * Creates a counter at zero.
	 */
	public static WebServerConnectionCounter newInstance() {
		return new WebServerConnectionCounter();
	}

	private WebServerConnectionCounter() {
		super(SORT);
	}

// Interface **********************************************************************************************************

	public void increment() {
		synchronized (isMonitor) {
			checkReleased();
			intCount++;
		}
	}

	public void decrement() {
		synchronized (isMonitor) {
			checkReleased();
			intCount--;
			if (intCount == 0) {
				isMonitor.notifyAll();
			}
		}
	}

	/**
	 * Waits until the count is zero.
	 *
	 * @param timeoutMillis The longest time to wait, in milliseconds.
	 * @return <code>True</code> if the count reached zero, <code>false</code> if the time ran out.
	 * @throws InterruptedException If the waiting thread is interrupted.
	 */
	public boolean awaitZero(long timeoutMillis) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
		synchronized (isMonitor) {
			checkReleased();
			while (intCount != 0) {
				long restMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
				if (restMillis <= 0) {
					return false;
				}
				isMonitor.wait(restMillis);
			}
			return true;
		}
	}
}
