package de.galberex.web_server;

import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * Bounded queue that hands connections from the web server to the task that answers them.
 */
public final class WebServerConnectionQueue extends PbRcBaseObject {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerConnectionQueue.class);
	private static final int CAPACITY = 100;

	/**
	 * Each queued connection holds one reference, which poll hands to the caller.
	 */
	private final ArrayDeque<WebServerConnection> intConnections = new ArrayDeque<>();
	private final LinkedHashSet<PbAlertable> extCanPollAlertables = new LinkedHashSet<>();

// Constructors *******************************************************************************************************

	/**
	 * Creates an empty queue for up to 100 connections.
	 */
	public static WebServerConnectionQueue newInstance() {
		return new WebServerConnectionQueue();
	}

	private WebServerConnectionQueue() {
		super(SORT);
	}

// Interface **********************************************************************************************************

	/**
	 * Queues a connection; the queue takes its own reference. Every can-poll alertable is alerted.
	 *
	 * @param connection The connection.
	 * @return <code>False</code> if the queue is full; the connection is not queued then.
	 */
	public boolean offer(WebServerConnection connection) {
		PbArguments.checkNotNull(connection, "connection");
		PbAlertable[] alertables;
		synchronized (isMonitor) {
			checkReleased();
			if (intConnections.size() >= CAPACITY) {
				return false;
			}
			intConnections.add(PbRcReferences.retain(connection));
			alertables = extCanPollAlertables.toArray(new PbAlertable[0]);
		}
		// Alerted outside of the monitor, so an alertable may call back into the queue.
		for (PbAlertable alertable : alertables) {
			alertable.alert();
		}
		return true;
	}

	/**
	 * Takes the oldest connection out of the queue.
	 *
	 * @return The retained connection, which the caller cleans up; empty if the queue is empty.
	 */
	public PbOptional<WebServerConnection> poll() {
		synchronized (isMonitor) {
			checkReleased();
			return PbOptional.ofNullable(intConnections.poll());
		}
	}

	/**
	 * Registers an alertable that is alerted whenever a connection is queued. Adding it again
	 * has no effect.
	 */
	public void addCanPollAlertable(PbAlertable alertable) {
		PbArguments.checkNotNull(alertable, "alertable");
		synchronized (isMonitor) {
			checkReleased();
			extCanPollAlertables.add(alertable);
		}
	}

	public void removeCanPollAlertable(PbAlertable alertable) {
		synchronized (isMonitor) {
			checkReleased();
			extCanPollAlertables.remove(alertable);
		}
	}

// Internal functions *************************************************************************************************

	/**
	 * Drops the connections still queued, which completes their responses.
	 */
	@Override
	protected void onRelease() {
		for (WebServerConnection connection : intConnections) {
			PbRcReferences.cleanup(connection);
		}
	}
}
