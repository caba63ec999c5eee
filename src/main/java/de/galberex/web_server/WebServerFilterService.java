package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbFutureResultNoThrow;
import de.galberex.pb.PbNoExceptCoroutine;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbPendingNoExceptCoroutineList;
import de.galberex.pb.PbVoid;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.AsyncHaltTaskTemplate;
import de.galberex.trace.TraceAnchorFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Iterator;

/**
 * Service to filter HTTP requests headed to a web server.
 */
public final class WebServerFilterService extends AsyncHaltTaskTemplate {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerFilterService.class);

// Constructors *******************************************************************************************************

	/**
	 * Constructs a web server filter service.
	 *
	 * @param anchorFactory The trace anchor factory to use.
	 */
	public static WebServerFilterService newInstance(TraceAnchorFactory anchorFactory) {
		// The service takes its own reference to imp. The creation reference is dropped in
		// finally, also when the constructor throws.
		Imp imp = new Imp(anchorFactory);
		try {
			return new WebServerFilterService(imp);
		}
		finally {
			PbRcReferences.cleanup(imp);
		}
	}

	/**
	 * Constructs a web server filter service based on an existing implementation object.
	 *
	 * @param imp The implementation object.
	 */
	private WebServerFilterService(Imp imp) {
		super(SORT, imp);
	}

// Interface **********************************************************************************************************

	/**
	 * Adds a pair of queues mapped to some URIs.
	 * <p>
	 * HTTP requests processed by a filter set that match the given URIs will be sent
	 * to the provided <code>inputQueue</code>. The filter service pulls all HTTP requests
	 * out of that queue and passes them through the filter set.
	 * <p>
	 * HTTP requests that pass all filters or does not match any filter of the set will
	 * be sent to the output queue. If any HTTP request cannot be offered to the output
	 * queue because the latter one is full, then HTTP 503 (Service unavailable) will be
	 * sent as response to the client.
	 *
	 * @param pathSpec The URI specification to match for the given queues.
	 * @param inputQueue The queue from which to pull the HTTP requests.
	 * @param outputQueue The queue to which to send all HTTP requests that passed the filter.
	 */
	public void addQueues(
			String pathSpec,
			WebServerConnectionQueue inputQueue,
			WebServerConnectionQueue outputQueue)
	{
		synchronized (isMonitor) {
			checkReleased();
			imp().addQueues(pathSpec, inputQueue, outputQueue);
		}
	}

	/**
	 * Removes the queues that were mapped to a path specification.
	 *
	 * @param pathSpec The path specification. Has to match {@link #addQueues(String, WebServerConnectionQueue, WebServerConnectionQueue)}.
	 * @return <code>True</code> if any mapping with the path specification was removed.
	 * 		Otherwise <code>false</code> is returned.
	 */
	public boolean removeQueues(String pathSpec) {
		synchronized (isMonitor) {
			checkReleased();
			return imp().removeQueues(pathSpec);
		}
	}

	/**
	 * Adds a filter to all web server input queues.
	 *
	 * @param filter The web server filter to add.
	 */
	public void addFilter(WebServerFilter filter) {
		synchronized (isMonitor) {
			checkReleased();
			imp().addFilter(filter);
		}
	}


	/**
	 * Removes a filter.
	 *
	 * @param filter The web server filter to remove.
	 */
	public void removeFilter(WebServerFilter filter) {
		synchronized (isMonitor) {
			checkReleased();
			imp().removeFilter(filter);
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
	 * Internal implementation object for {@link WebServerFilterService}.
	 */
	private static final class Imp extends AsyncHaltTaskTemplate.Imp {
		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
				WebServerModule.INSTANCE, Imp.class);
		private final PbRcObjectMap.Builder<String, QueuesEntry> intQueues =
				PbRcObjectMap.Builder.newInstance();
		/**
		 * Cached snapshot of extFilters that is shared by the coroutines. A value of null means it
		 * is out of date, and runImpl rebuilds it before the next poll.
		 */
		private WebServerFilterSet intFilters;
		private final PbPendingNoExceptCoroutineList intPendingCoroutines =
				PbPendingNoExceptCoroutineList.newInstance();
		/**
		 * Mutable filter list changed by addFilter and removeFilter. It is only read through
		 * build().
		 */
		private final WebServerFilterSet.Builder extFilters =
				WebServerFilterSet.Builder.newInstance();

		/**
		 * Constructs the implementation object.
		 *
		 * @param anchorFactory The trace anchor factory to use.
		 */
		public Imp(TraceAnchorFactory anchorFactory) {
			super(SORT, WebServerFilterService.class, anchorFactory);
		}

		/**
		 * Adds a pair of queues mapped to some URIs.
		 * <p>
		 * HTTP requests processed by a filter set that match the given URIs will be sent
		 * to the provided <code>inputQueue</code>. The filter service pulls all HTTP requests
		 * out of that queue and passes them through the filter set.
		 * <p>
		 * HTTP requests that pass all filters or does not match any filter of the set will
		 * be sent to the output queue. If any HTTP request cannot be offered to the output
		 * queue because the latter one is full, then HTTP 503 (Service unavailable) will be
		 * sent as response to the client.
		 *
		 * @param pathSpec The URI specification to match for the given queues.
		 * @param inputQueue The queue from which to pull the HTTP requests.
		 * @param outputQueue The queue to which to send all HTTP requests that passed the filter.
		 */
		public void addQueues(
				String pathSpec,
				WebServerConnectionQueue inputQueue,
				WebServerConnectionQueue outputQueue)
		{
			synchronized (isMonitor) {
				checkReleased();
				QueuesEntry entry = new QueuesEntry(inputQueue, outputQueue);
				try {
					// The map holds its own reference to the entry, so the local one is dropped in
					// finally.
					intQueues.put(pathSpec, entry);
					// The task is woken when this input queue has connections to poll.
					entry.inputQueue().addCanPollAlertable(isTask.asAlertable());
				}
				finally {
					PbRcReferences.cleanup(entry);
				}
			}
		}

		/**
		 * Removes the queues that were mapped to a path specification.
		 *
		 * @param pathSpec The path specification. Has to match {@link #addQueues(String, WebServerConnectionQueue, WebServerConnectionQueue)}.
		 * @return <code>True</code> if any mapping with the path specification was removed.
		 * 		Otherwise <code>false</code> is returned.
		 */
		public boolean removeQueues(String pathSpec) {
			synchronized (isMonitor) {
				checkReleased();
				// The returned optional holds a reference and is released in finally on both
				// return paths.
				PbOptional<QueuesEntry> entry = intQueues.removeAndGet(pathSpec);
				try {
					if (!entry.isPresent()) {
						return false;
					}
					
					// Stops this queue from waking the task after the mapping is gone.
					entry.get().inputQueue().removeCanPollAlertable(isTask.asAlertable());
					return true;
				}
				finally {
					PbRcReferences.cleanup(entry);
				}
			}
		}

		/**
		 * Adds a filter to all web server input queues.
		 *
		 * @param filter The web server filter to add.
		 */
		public void addFilter(WebServerFilter filter) {
			synchronized (isMonitor) {
				checkReleased();
				extFilters.add(filter);
				// Drops the cached set, so the next runImpl builds a new one. Coroutines that
				// already exist keep the set they retained, so the change applies only to
				// connections polled afterwards.
				intFilters = PbRcReferences.unsetNullable(intFilters);
			}
		}

		/**
		 * Removes a filter.
		 *
		 * @param filter The web server filter to remove. Has to match {@link #addFilter(WebServerFilter)}.
		 */
		public void removeFilter(WebServerFilter filter) {
			synchronized (isMonitor) {
				checkReleased();
				extFilters.remove(filter);
				intFilters = PbRcReferences.unsetNullable(intFilters);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void runImpl() {
			// While halting, no more connections are polled; pending coroutines are flagged and
			// end with a halt.
			if (extHalt) {
				for (PbNoExceptCoroutine<PbVoid> coroutine : intPendingCoroutines) {
					((FilteringCoroutine) coroutine).setHalt();
				}
			}
			else {
				for (QueuesEntry entry : intQueues.values()) {
					entry.inputQueue().addCanPollAlertable(isTask.asAlertable());
					for (;;) {
						// Built lazily, so all connections polled after a filter change share one
						// set instance.
						if (intFilters == null) {
							intFilters = PbRcReferences.setNullable(intFilters, extFilters.build());
						}
	
						// Drains the queue completely; each connection gets its own coroutine. The
						// coroutine retains the connection itself, so the polled optional is
						// released in finally.
						PbOptional<WebServerConnection> connection = entry.inputQueue().poll();
						try {
							if (!connection.isPresent()) {
								break;
							}
						
							intPendingCoroutines.add(new FilteringCoroutine(
									connection.get(), intFilters, entry.outputQueue()));
						}
						finally {
							PbRcReferences.cleanup(connection);
						}
					}
				}
			}
			
			// The task halts only after every pending coroutine has finished.
			if (!intPendingCoroutines.processAll()) {
				return;
			}
			if (extHalt) {
				haltTask();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onReleaseImpl() {
			// Deregistration comes before the map is released, so no queue keeps alerting a
			// released task.
			for (QueuesEntry entry : intQueues.values()) {
				entry.inputQueue().removeCanPollAlertable(isTask.asAlertable());
			}
			PbRcReferences.cleanup(intQueues);
			PbRcReferences.cleanupNullable(intFilters);
			PbRcReferences.cleanup(extFilters);
			// The base release runs last, after this object's own references are gone.
			super.onReleaseImpl();
		}

// Inner classes ******************************************************************************************************

		private static final class QueuesEntry extends PbRcBaseObject {
			public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
					WebServerModule.INSTANCE, QueuesEntry.class);
			/**
			 * Both queues are retained for the lifetime of the entry and released in onRelease.
			 */
			private final WebServerConnectionQueue fixInputQueue;
			private final WebServerConnectionQueue fixOutputQueue;

		// Constructors ****************************************************************************************

			public QueuesEntry(WebServerConnectionQueue inputQueue, WebServerConnectionQueue outputQueue) {
				super(SORT);
				PbArguments.checkNotNull(inputQueue, "inputQueue");
				PbArguments.checkNotNull(outputQueue, "outputQueue");
				
				this.fixInputQueue = PbRcReferences.retain(inputQueue);
				this.fixOutputQueue = PbRcReferences.retain(outputQueue);
			}

		// Functions *******************************************************************************************

			/**
			 * Returns the input queue for this mapping.
			 */
			public WebServerConnectionQueue inputQueue() {
				return fixInputQueue;
			}

			/**
			 * Returns the output queue for this mapping.
			 */
			public WebServerConnectionQueue outputQueue() {
				return fixOutputQueue;
			}

		// Internal functions **********************************************************************************

			@Override
			protected void onRelease() {
				PbRcReferences.cleanup(fixInputQueue);
				PbRcReferences.cleanup(fixOutputQueue);
			}
		}

		/**
		 * Runs one connection through the filters in set order. The first false stops processing
		 * without forwarding. If every filter passes, or the set is empty, the connection is
		 * offered to the output queue.
		 */
		private final class FilteringCoroutine extends PbNoExceptCoroutine<PbVoid> {
			private final WebServerConnection fixConnection;
			private final WebServerFilterSet fixFilters;
			private final WebServerConnectionQueue fixOutputQueue;
			/**
			 * State kept across processImpl calls: the position in the set, the current filter and
			 * its pending decision.
			 */
			private Iterator<WebServerFilter> intFilterIterator;
			private WebServerFilter intFilter;
			private PbFutureResultNoThrow<Boolean> intPassResult;
			private boolean extHalt;

		// Constructors ****************************************************************************************

			public FilteringCoroutine(
					WebServerConnection connection,
					WebServerFilterSet filters,
					WebServerConnectionQueue outputQueue)
			{
				PbArguments.checkNotNull(connection, "connection");
				PbArguments.checkNotNull(filters, "filters");
				PbArguments.checkNotNull(outputQueue, "outputQueue");
				
				this.fixConnection = PbRcReferences.retain(connection);
				this.fixFilters = PbRcReferences.retain(filters);
				this.fixOutputQueue = PbRcReferences.retain(outputQueue);
			}

		// Functions *******************************************************************************************

			public void setHalt() {
				this.extHalt = true;
			}
			
		// Internal functions **********************************************************************************

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void processImpl() {
				// A halt ends the coroutine on its next call, even while a filter decision is
				// pending. releaseImpl detaches that decision.
				if (extHalt) {
					setHaltException();
					return;
				}
				// Runs only on the first call. With an empty set intFilter stays null, the loop is
				// skipped, and the connection goes straight to the output queue.
				if (intFilterIterator == null) {
					intFilterIterator = fixFilters.iterator();
					if (intFilterIterator.hasNext()) {
						intFilter = intFilterIterator.next();
					}
				}

				while (intFilter != null) {
					if (intPassResult == null) {
						intPassResult = intFilter.pass(fixConnection);
						// The end of the decision wakes the task, so processImpl resumes with the
						// same future. It is registered once per filter call.
						intPassResult.addEndSignalable(isTask.asSignalable());
					}
					if (!intPassResult.isEnd()) {
						return;
					}

					try {
						// A rejecting filter has already applied its response to the connection,
						// so the connection is not forwarded.
						if (!intPassResult.get()) {
							setResult(PbVoid.getInstance());
							return;
						}
					}
					finally {
						// Cleared on every exit, so the next filter gets a fresh pass call.
						intPassResult = null;
					}

					if (intFilterIterator.hasNext()) {
						intFilter = intFilterIterator.next();
					}
					else {
						intFilter = null;
					}
				}

				// A full output queue means no one processes the request; the client receives 503
				// instead.
				if (!fixOutputQueue.offer(fixConnection)) {
					isTrs.appendFmt(getClass(), "run",
							"Output queue is full. Sending \"Service unavailable\". URI: %s",
							fixConnection.getUri());

					// HTTP 503 (Service unavailable)
					fixConnection.setResponseStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				}

				setResult(PbVoid.getInstance());
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected boolean releaseImpl() {
				// Detaches from a decision still pending, so its later end does not signal for a
				// released coroutine.
				if (intPassResult != null) {
					intPassResult.removeEndSignalable(isTask.asSignalable());
				}
				PbRcReferences.cleanup(fixConnection);
				PbRcReferences.cleanup(fixFilters);
				PbRcReferences.cleanup(fixOutputQueue);
				return super.releaseImpl();
			}
		}
	}
}
