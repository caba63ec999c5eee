// Stand-in for the maker's de.galberex.http.ws package, which cannot be had: only what the project calls.
package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.Task;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.iri.Iri;

import org.eclipse.jetty.websocket.api.Session;

/**
 * A websocket connection, as a public object over an {@link Imp} that works on a {@link Task}.
 * The task is scheduled at construction; every run calls onProcessFurtherFieldVarsImpl. Releasing
 * this object halts the task: its last run calls onHaltTaskImpl. The Imp keeps itself alive until
 * then; when its last reference is dropped, onBaseSocketReleaseImpl runs and the Jetty session is
 * closed with the close state to send (by default {@link HttpWsStatusCode#NORMAL}).
 */
public abstract class HttpWsBaseSocket extends PbRcBaseObject {
	protected final Imp imp;

	/**
	 * @param imp The implementation; this object takes its own reference.
	 */
	protected HttpWsBaseSocket(PbRcObjectSort sort, Imp imp) {
		super(sort);
		PbArguments.checkNotNull(imp, "imp");
		this.imp = PbRcReferences.retain(imp);
		imp.start();
	}

	/**
	 * Sets the status code that the connection is closed with, once the socket is released.
	 */
	public void setCloseStateToSend(HttpWsCloseState closeState) {
		PbArguments.checkNotNull(closeState, "closeState");
		synchronized (isMonitor) {
			checkReleased();
			imp.setCloseStateToSend(closeState);
		}
	}

	/**
	 * Takes the next event of the connection, waiting at most the given time.
	 *
	 * @return The event; empty if none came in time.
	 */
	public PbOptional<HttpWsEvent> pollEvent(long timeoutMillis) throws InterruptedException {
		synchronized (isMonitor) {
			checkReleased();
		}
		return imp.fixEventQueue.poll(timeoutMillis);
	}

	@Override
	protected void onRelease() {
		imp.halt();
		PbRcReferences.cleanup(imp);
	}

	/**
	 * The implementation of an {@link HttpWsBaseSocket}.
	 */
	public abstract static class Imp extends PbRcBaseObject {
		protected final Task isTask = Task.newInstance(task -> run());
		/**
		 * Named after the public class, anchored with the factory given.
		 */
		protected final TraceStream isTrs;
		private final Session fixSession;
		private final HttpWsEventQueue fixEventQueue;
		private HttpWsCloseState extCloseStateToSend = HttpWsCloseState.newInstance(HttpWsStatusCode.NORMAL);
		private boolean extHalt;

		/**
		 * @param initiatingUser The user who opened the connection; not kept, since nothing here reads
		 * 		it and a user holds no reference to drop.
		 */
		protected Imp(
				PbRcObjectSort sort,
				Class<?> publicClazz,
				Iri iri,
				Session session,
				HttpWsEventQueue eventQueue,
				PbOptional<UsrUser> initiatingUser,
				TraceAnchorFactory anchorFactory)
		{
			super(sort);
			PbArguments.checkNotNull(publicClazz, "publicClazz");
			PbArguments.checkNotNull(iri, "iri");
			PbArguments.checkNotNull(session, "session");
			PbArguments.checkNotNull(eventQueue, "eventQueue");
			PbArguments.checkNotNull(anchorFactory, "anchorFactory");
			this.fixSession = session;
			this.fixEventQueue = eventQueue;
			this.isTrs = Trace.newStream(publicClazz);
			anchorFactory.createAndComplete(isTrs);
			isTrs.setProperty("iri", iri);
		}

		/**
		 * Runs under the monitor on every task run, first of all. Does nothing by default.
		 */
		protected void onProcessFurtherFieldVarsImpl() {
		}

		/**
		 * Runs under the monitor in the last task run, once the socket is released. Does nothing by
		 * default.
		 */
		protected void onHaltTaskImpl() {
		}

		/**
		 * Runs under the monitor when the last reference to the Imp is dropped, before the
		 * connection is closed. Does nothing by default.
		 */
		protected void onBaseSocketReleaseImpl() {
		}

		@Override
		protected void onRelease() {
			HttpWsCloseState closeState;
			synchronized (isMonitor) {
				onBaseSocketReleaseImpl();
				closeState = extCloseStateToSend;
			}
			fixSession.close(closeState.statusCode().intValue(), null);
			PbRcReferences.cleanup(isTrs);
		}

		/**
		 * Takes the reference that keeps the Imp alive until its task halts, and schedules the task.
		 */
		private void start() {
			PbRcReferences.retain(this);
			isTask.schedule();
		}

		private void setCloseStateToSend(HttpWsCloseState closeState) {
			synchronized (isMonitor) {
				checkReleased();
				extCloseStateToSend = closeState;
			}
		}

		private void halt() {
			synchronized (isMonitor) {
				extHalt = true;
			}
			isTask.schedule();
		}

		private void run() {
			synchronized (isMonitor) {
				if (isTask.isHalted()) {
					return;
				}
				onProcessFurtherFieldVarsImpl();
				if (!extHalt) {
					return;
				}
				onHaltTaskImpl();
				isTask.halt();
			}
			PbRcReferences.cleanup(this);
		}
	}
}
