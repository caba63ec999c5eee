package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbFutureResultNoThrow;
import de.galberex.pb.PbHaltException;
import de.galberex.pb.PbNoExceptCoroutine;
import de.galberex.pb.PbPendingNoExceptCoroutineList;
import de.galberex.pb.PbSimpleFutureResultNoThrow;
import de.galberex.pb.PbVoid;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.AsyncHaltTaskTemplate;
import de.galberex.trace.TraceAnchorFactory;

/**
 * Filter for HTTP requests to a web server.
 * <p>
 * Further details are given in the concrete implementations.
 */
public abstract class WebServerFilter extends AsyncHaltTaskTemplate {
	/**
	 * Constructs a web server filter.
	 *
	 * @param sort The reference sort.
	 * @param imp The implementation.
	 */
	protected WebServerFilter(
		PbRcObjectSort sort,
		Imp imp)
	{
		super(sort, imp);
	}

	/**
	 * Passes a HTTP request through the filter.
	 * <p>
	 * The returned future result will change to the <i>end</i> state as soon as a decision
	 * about the HTTP request was made by this filter. If the HTTP request passed the filter,
	 * then the future result is set to <code>true</code>. Otherwise, if the HTTP request
	 * should be skipped the future result is set to <code>false</code>.
	 * <p>
	 * A <code>false</code> result prevents any additional processing of that HTTP request,
	 * especially for the response. All relevant information must be already applied onto
	 * the connection object for the client of the web server.
	 *
	 * @param connection The connection to the client.
	 * @return The future decision about processing or not the requests.
	 */
	public final PbFutureResultNoThrow<Boolean> pass(WebServerConnection connection) {
		// The release check and the hand-off to the implementation run under one monitor, so a
		// release cannot happen between them.
		synchronized (isMonitor) {
			checkReleased();
			return imp().pass(connection);
		}
	}

// Internal functions *************************************************************************************************

	/**
	 * Returns the implementation object for this reference object.
	 */
	private Imp imp() {
		return (Imp) imp;
	}

// Implementation *****************************************************************************************************

	/**
	 * Implementation for a {@link WebServerFilter} object.
	 */
	protected static abstract class Imp extends AsyncHaltTaskTemplate.Imp {
		private final PbPendingNoExceptCoroutineList intPendingCoroutines =
				PbPendingNoExceptCoroutineList.newInstance();

		/**
		 * Constructs the implementation object.
		 * <p>
		 * If the implementation of this abstract class overrides the method <code>onReleaseImpl()</code>,
		 * then it must not release the intermediate pending coroutines that were passed/added
		 * to the base method <code>onReleaseImpl()</code>. Internally {@link #pass(WebServerConnection)}
		 * creates coroutines which must run to processing, even if they already got halted. The base
		 * reference implementation will take care of that processing - which includes cleanup of all
		 * referenced data.
		 *
		 * @param sort The reference sort of the implementation.
		 * @param publicClazz The public class of the filter object.
		 * @param anchorFactory The trace anchor factory to use.
		 */
		protected Imp(PbRcObjectSort sort, Class<?> publicClazz, TraceAnchorFactory anchorFactory) {
			super(sort, publicClazz, anchorFactory);
		}

		/**
		 * Passes a HTTP request through the filter.
		 * <p>
		 * The returned future result will change to the <i>end</i> state as soon as a decision
		 * about the HTTP request was made by this filter. If the HTTP request passed the filter,
		 * then the future result is set to <code>true</code>. Otherwise, if the HTTP request
		 * should be skipped the future result is set to <code>false</code>.
		 * <p>
		 * A <code>false</code> result prevents any additional processing of that HTTP request,
		 * especially for the response. All relevant information must be already applied onto
		 * the connection object for the client of the web server.
		 *
		 * @param connection The connection to the client.
		 * @return The future decision about processing or not the requests.
		 */
		public PbFutureResultNoThrow<Boolean> pass(WebServerConnection connection) {
			// Queueing the coroutine and scheduling the task under the monitor makes the next
			// runImpl pick up this request. The caller only gets the forwarded future, which is
			// set once the created pass coroutine finishes.
			synchronized (isMonitor) {
				checkReleased();
				FilterCoroutineImpl coroutine = new FilterCoroutineImpl(connection);
				intPendingCoroutines.add(coroutine);
				isTask.schedule();
				return coroutine.getForwardedResult();
			}
		}

		/**
		 * Creates a pending coroutine to pass a {@link WebServerConnection} (= HTTP request)
		 * through the filter.
		 *
		 * @param connection The connection to the client.
		 * @return A coroutine to pass a HTTP request through the filter. Must not be <code>null</code>.
		 */
		abstract protected PassCoroutine newPassCoroutineImpl(WebServerConnection connection);

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation does nothing.
		 */
		@Override
		final protected void startImpl() {
			// Nothing
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation provides the whole logic where executing the internal pending coroutines.
		 * It can be overridden by extensions, but usually provides no public interface. However, if
		 * overridden the result of any processing of the internal pending coroutines must be checked.
		 * If halt, then this method must finish by
		 *
		 * <pre>
		 * {@code
		 * if (extHalt) {
		 *     haltTask();
		 * }
		 * }
		 * </pre>
		 */
		@Override
		protected void runImpl() {
			// Each pending coroutine is flagged before processing, so processAll drives it to a
			// halt instead of leaving it pending. Its caller still receives a false decision.
			if (extHalt) {
				for (PbNoExceptCoroutine<PbVoid> coroutine : intPendingCoroutines) {
					((FilterCoroutineImpl) coroutine).setHalt();
				}
			}
			// A false result means some coroutine has not finished yet. The task must not halt
			// until every forwarded future has been set.
			if (!intPendingCoroutines.processAll()) {
				return;
			}
			// This is only reached once no coroutine is pending, so no caller is left with an open
			// future.
			if (extHalt) {
				haltTask();
			}
		}

// Inner classes ******************************************************************************************************

		private class FilterCoroutineImpl extends PbNoExceptCoroutine<PbVoid> {
			private final WebServerConnection fixConnection;
			private final PbSimpleFutureResultNoThrow<Boolean> extForwardedResult =
					PbSimpleFutureResultNoThrow.newInstance();
			/**
			 * Created on the first processImpl call, so newPassCoroutineImpl runs from the task's
			 * runImpl and not inside pass.
			 */
			private PassCoroutine intPassCoroutine;
			/**
			 * Per-coroutine halt flag set from runImpl. Inside this class it hides the task's own
			 * extHalt.
			 */
			private boolean extHalt;

		// Constructor *****************************************************************************************

			/**
			 * Constructs a filter coroutine.
			 *
			 * @param connection The web server connection to pass through the filter.
			 */
			public FilterCoroutineImpl(WebServerConnection connection) {
				PbArguments.checkNotNull(connection, "connection");
				// The connection is retained for the lifetime of this coroutine and released in
				// releaseImpl.
				this.fixConnection = PbRcReferences.retain(connection);
			}

		// Interface *******************************************************************************************

			public void setHalt() {
				extHalt = true;
			}

			public PbFutureResultNoThrow<Boolean> getForwardedResult() {
				return extForwardedResult;
			}

		// Internal functions **********************************************************************************

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void processImpl() {
				if (intPassCoroutine == null) {
					intPassCoroutine = newPassCoroutineImpl(fixConnection);
				}
				// The halt is forwarded on every call, so a halt that arrives after the pass
				// coroutine has started still reaches it.
				if (extHalt) {
					intPassCoroutine.setHalt();
				}
				// The pass coroutine has not decided yet; processImpl is called again on a later
				// run.
				if (!intPassCoroutine.process()) {
					return;
				}

				// A halted pass coroutine throws PbHaltException from getResult. The forwarded
				// future is then set to false, so the caller's future always ends, and this
				// coroutine ends halted.
				try {
					extForwardedResult.set(intPassCoroutine.getResult());
				}
				catch (PbHaltException exception) {
					extForwardedResult.set(false);
					setHaltException();
					return;
				}

				setResult(PbVoid.getInstance());
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected boolean releaseImpl() {
				// Releases the reference taken in the constructor.
				PbRcReferences.cleanup(fixConnection);

				return super.releaseImpl();
			}
		}
	}

	/**
	 * An ongoing coroutine for passing a HTTP request through the filter.
	 */
	protected static abstract class PassCoroutine extends PbNoExceptCoroutine<Boolean> {
		/**
		 * Retained in the constructor and released in releaseImpl. A subclass that overrides
		 * releaseImpl must call the base method, or the connection keeps its reference.
		 */
		protected final WebServerConnection fixConnection;
		/**
		 * Set through setHalt by the filter's coroutine once the filter task halts; processImpl of
		 * the subclass reads it.
		 */
		protected boolean extHalt;

	// Constructor *****************************************************************************************

		/**
		 * Constructs a pass coroutine for passing a HTTP request through the filter.
		 *
		 * @param connection The client connection to the web server.
		 */
		protected PassCoroutine(WebServerConnection connection) {
			PbArguments.checkNotNull(connection, "connection");
			this.fixConnection = PbRcReferences.retain(connection);
		}

	// Interface *******************************************************************************************

		public final void setHalt() {
			extHalt = true;
		}

	// Internal functions **********************************************************************************

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean releaseImpl() {
			PbRcReferences.cleanup(fixConnection);

			return super.releaseImpl();
		}

	}
}
