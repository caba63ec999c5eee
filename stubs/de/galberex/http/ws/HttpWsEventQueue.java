// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue of the events of a websocket connection, read by its socket.
 */
public final class HttpWsEventQueue {
	private final ArrayBlockingQueue<HttpWsEvent> fixQueue;

	public static HttpWsEventQueue newInstance(PbIntPositive capacity) {
		PbArguments.checkNotNull(capacity, "capacity");
		return new HttpWsEventQueue(capacity.intValue());
	}

	private HttpWsEventQueue(int capacity) {
		this.fixQueue = new ArrayBlockingQueue<>(capacity);
	}

	/**
	 * Adds the event, waiting while the queue is full.
	 */
	public void offerWait(HttpWsEvent event) throws InterruptedException {
		PbArguments.checkNotNull(event, "event");
		fixQueue.put(event);
	}

	PbOptional<HttpWsEvent> poll(long timeoutMillis) throws InterruptedException {
		return PbOptional.ofNullable(fixQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS));
	}
}
