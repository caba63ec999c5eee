package de.galberex.web_server.ws;

import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.web_server.WebServerModule;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * Bounded queue that hands accepted websockets from the web server to the task that serves them.
 */
public final class WebServerWsSocketQueue extends PbRcBaseObject {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerWsSocketQueue.class);
	private static final int CAPACITY = 100;

	/**
	 * Each queued socket holds one reference, which poll hands to the caller.
	 */
	private final ArrayDeque<WebServerWsSocket> intSockets = new ArrayDeque<>();
	private final LinkedHashSet<PbAlertable> extCanPollAlertables = new LinkedHashSet<>();

// Constructors *******************************************************************************************************

	/**
	 * Creates an empty queue for up to 100 sockets.
	 */
	public static WebServerWsSocketQueue newInstance() {
		return new WebServerWsSocketQueue();
	}

	private WebServerWsSocketQueue() {
		super(SORT);
	}

// Interface **********************************************************************************************************

	/**
	 * Queues a socket; the queue takes its own reference. Every can-poll alertable is alerted.
	 *
	 * @param socket The socket.
	 * @return <code>False</code> if the queue is full; the socket is not queued then.
	 */
	public boolean offer(WebServerWsSocket socket) {
		PbArguments.checkNotNull(socket, "socket");
		PbAlertable[] alertables;
		synchronized (isMonitor) {
			checkReleased();
			if (intSockets.size() >= CAPACITY) {
				return false;
			}
			intSockets.add(PbRcReferences.retain(socket));
			alertables = extCanPollAlertables.toArray(new PbAlertable[0]);
		}
		// Alerted outside of the monitor, so an alertable may call back into the queue.
		for (PbAlertable alertable : alertables) {
			alertable.alert();
		}
		return true;
	}

	/**
	 * Takes the oldest socket out of the queue.
	 *
	 * @return The retained socket, which the caller cleans up; empty if the queue is empty.
	 */
	public PbOptional<WebServerWsSocket> poll() {
		synchronized (isMonitor) {
			checkReleased();
			return PbOptional.ofNullable(intSockets.poll());
		}
	}

	/**
	 * Registers an alertable that is alerted whenever a socket is queued. Adding it again has no
	 * effect.
	 */
	public void addCanPollAlertable(PbAlertable alertable) {
		PbArguments.checkNotNull(alertable, "alertable");
		synchronized (isMonitor) {
			checkReleased();
			extCanPollAlertables.add(alertable);
		}
	}

// Internal functions *************************************************************************************************

	/**
	 * Drops the sockets still queued, which closes them.
	 */
	@Override
	protected void onRelease() {
		for (WebServerWsSocket socket : intSockets) {
			PbRcReferences.cleanup(socket);
		}
	}
}
