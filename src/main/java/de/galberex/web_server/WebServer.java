package de.galberex.web_server;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;
import de.galberex.pb.PbIdentifierSet;
import de.galberex.pb.PbIntUnsigned;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;
import de.galberex.web_server.path.WebServerPathHolder;
import de.galberex.web_server.path.WebServerPathHolderMap;
import de.galberex.web_server.path.WebServerPathRequestQueueHolder;
import de.galberex.web_server.path.WebServerPathWsSocketHolder;
import de.galberex.web_server.path.WebServerPathWsSocketQueueRegistration;
import de.galberex.xzwo.in.tcp.TcpPort;

import java.util.ArrayList;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Web server on one connector: the session manager's handlers in front of a context per mounted path.
 * <p>
 * Request queues and websocket queues are mounted and unmounted while the server runs. Every routed
 * request passes the filters of the filter service before it reaches the caller's queue.
 */
public final class WebServer extends PbRcBaseObject implements WebServerRequestQueueRegistrar {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServer.class);

	/**
	 * How long halt() waits for the open connections to end before Jetty is stopped.
	 */
	private static final long HALT_TIMEOUT_MILLIS = 5000;
	private static final PbIntUnsigned RECEIVE_BUFFER_SIZE = PbIntUnsigned.valueOf(8192);

	private final TraceStream isTrs = Trace.newStream(WebServer.class);
	private final WebServerSessionManager fixSessionManager;
	private final WebServerFilterService fixFilterService;
	private final WebServerConnectionCounter fixConnectionCounter = WebServerConnectionCounter.newInstance();
	private final PbAlert fixShutdownAlert = PbAlert.newInstance();
	private final Server fixServer = new Server();
	private final ContextHandlerCollection fixContexts = new ContextHandlerCollection();
	private final WebServerPathHolderMap.Builder intHolders = WebServerPathHolderMap.Builder.newInstance();

// Constructors *******************************************************************************************************

	/**
	 * Constructs a web server; {@link #start()} makes it listen.
	 *
	 * @param connectorName The name of the connector.
	 * @param host The host name or address to listen on.
	 * @param port The port to listen on.
	 * @param sessionManager The session manager whose handlers come first.
	 * @param filterService The service that filters every routed request.
	 */
	public static WebServer newInstance(WebServerConnectorName connectorName, String host, TcpPort port,
			WebServerSessionManager sessionManager, WebServerFilterService filterService) {
		return new WebServer(connectorName, host, port, sessionManager, filterService);
	}

	private WebServer(WebServerConnectorName connectorName, String host, TcpPort port,
			WebServerSessionManager sessionManager, WebServerFilterService filterService) {
		super(SORT);
		PbArguments.checkNotNull(connectorName, "connectorName");
		PbArguments.checkNotNull(host, "host");
		PbArguments.checkNotNull(port, "port");
		PbArguments.checkNotNull(sessionManager, "sessionManager");
		PbArguments.checkNotNull(filterService, "filterService");

		fixSessionManager = PbRcReferences.retain(sessionManager);
		fixFilterService = PbRcReferences.retain(filterService);

		ServerConnector connector = new ServerConnector(fixServer);
		// The handlers ask the connector for its name to build the WebServerConnectorName.
		connector.setName(connectorName.toString());
		connector.setHost(host);
		connector.setPort(port.intValue());
		fixServer.addConnector(connector);

		// Sessions first, then the frame header and cookies, then the mounted contexts.
		SessionHandler sessionHandler = sessionManager.getSessionHandler();
		HandlerWrapper sessionTimeoutHandler = sessionManager.newSessionTimeoutHandler();
		sessionHandler.setHandler(sessionTimeoutHandler);
		sessionTimeoutHandler.setHandler(fixContexts);
		fixServer.setHandler(sessionHandler);
		// Jetty writes the message of sendError only for GET, POST and HEAD; the handlers answer
		// other methods with messages too, e.g. 501 for an unknown method.
		fixServer.setErrorHandler(new ErrorHandler() {
			@Override
			public boolean errorPageForMethod(String method) {
				return true;
			}
		});
	}

// Interface **********************************************************************************************************

	/**
	 * Starts listening.
	 */
	public void start() {
		synchronized (isMonitor) {
			checkReleased();
			try {
				fixServer.start();
			}
			catch (Exception exception) {
				throw PbException.newInstance("Starting the web server failed.", exception);
			}
			isTrs.appendFmt(getClass(), "start", "Listening on %s.", fixServer.getURI());
		}
	}

	/**
	 * Raises the shutdown alert, waits a bounded time for the open connections to end, then stops
	 * Jetty and unmounts every path.
	 */
	public void halt() {
		synchronized (isMonitor) {
			checkReleased();
			isTrs.append(getClass(), "halt", "Halt.");
			fixShutdownAlert.setAsserted();
			try {
				if (!fixConnectionCounter.awaitZero(HALT_TIMEOUT_MILLIS)) {
					isTrs.append(getClass(), "halt", "Connections still open; stopping anyway.");
				}
			}
			catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
			try {
				fixServer.stop();
			}
			catch (Exception exception) {
				throw PbException.newInstance("Stopping the web server failed.", exception);
			}
			unmountAll();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeAnchor(TraceAnchorFactory anchorFactory) {
		PbArguments.checkNotNull(anchorFactory, "anchorFactory");
		synchronized (isMonitor) {
			checkReleased();
			anchorFactory.createAndComplete(isTrs);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The requests go to an input queue of this server, and from there through the filter service
	 * to the given queue.
	 */
	@Override
	public void addRequestQueue(String pathSpec, ImmutableSet<WebServerHttpMethod> methods,
			WebServerRequestDomainSet requestDomains, WebServerConnectionQueue queue) {
		synchronized (isMonitor) {
			checkReleased();
			WebServerConnectionQueue inputQueue = WebServerConnectionQueue.newInstance();
			try {
				WebServerPathRequestQueueHolder holder = WebServerPathRequestQueueHolder.newInstance(pathSpec, methods,
						PbOptional.of(requestDomains), inputQueue, RECEIVE_BUFFER_SIZE, fixConnectionCounter, fixShutdownAlert);
				try {
					mount(holder);
				}
				finally {
					PbRcReferences.cleanup(holder);
				}
				fixFilterService.addQueues(pathSpec, inputQueue, queue);
			}
			finally {
				PbRcReferences.cleanup(inputQueue);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeRequestQueue(String pathSpec) {
		synchronized (isMonitor) {
			checkReleased();
			fixFilterService.removeQueues(pathSpec);
			unmount(pathSpec);
		}
	}

	/**
	 * Serves the websocket queue of a registration at its path spec.
	 *
	 * @param registration The registration to mount.
	 */
	public void addWsSocketQueue(WebServerPathWsSocketQueueRegistration registration) {
		PbArguments.checkNotNull(registration, "registration");
		synchronized (isMonitor) {
			checkReleased();
			WebServerPathWsSocketHolder holder = WebServerPathWsSocketHolder.newInstance(registration.getPathSpec(),
					registration.getRequestDomains(), registration.getConnectorIdentifiers(), registration.queue(),
					registration.getOptions(), fixConnectionCounter, fixShutdownAlert);
			try {
				mount(holder);
			}
			finally {
				PbRcReferences.cleanup(holder);
			}
		}
	}

	/**
	 * Stops serving the websocket queue mounted at a path spec.
	 *
	 * @param pathSpec The path spec of the registration.
	 */
	public void removeWsSocketQueue(String pathSpec) {
		synchronized (isMonitor) {
			checkReleased();
			unmount(pathSpec);
		}
	}

// Internal functions *************************************************************************************************

	/**
	 * Adds the context of a holder, replacing the one at the same path spec. Its domains and
	 * connector identifiers become the virtual hosts of the context.
	 */
	private void mount(WebServerPathHolder holder) {
		unmount(holder.getPathSpec());

		ContextHandler context = holder.getRequestHandler();
		ArrayList<String> virtualHosts = new ArrayList<>();
		if (holder.getRequestDomains().isPresent()) {
			for (WebServerRequestDomain requestDomain : holder.getRequestDomains().get()) {
				virtualHosts.add(requestDomain.toString());
			}
		}
		if (holder.getConnectorIdentifiers().isPresent()) {
			for (String connectorIdentifier : holder.getConnectorIdentifiers().get()) {
				virtualHosts.add("@" + connectorIdentifier);
			}
		}
		context.setVirtualHosts(virtualHosts.toArray(new String[virtualHosts.size()]));

		intHolders.put(holder.getPathSpec(), holder);
		fixContexts.addHandler(context);
		// A context added to a running collection is not started by it.
		if (fixServer.isStarted()) {
			try {
				context.start();
			}
			catch (Exception exception) {
				throw PbException.newInstance("Starting the context failed. Path: " + holder.getPathSpec(), exception);
			}
		}
	}

	/**
	 * Removes and stops the context at a path spec, if any; releasing the holder destroys it.
	 */
	private void unmount(String pathSpec) {
		PbOptional<WebServerPathHolder> holder = intHolders.removeAndGet(pathSpec);
		try {
			if (!holder.isPresent()) {
				return;
			}
			Handler context = holder.get().getRequestHandler();
			fixContexts.removeHandler(context);
			try {
				context.stop();
			}
			catch (Exception exception) {
				throw PbException.newInstance("Stopping the context failed. Path: " + pathSpec, exception);
			}
		}
		finally {
			PbRcReferences.cleanup(holder);
		}
	}

	private void unmountAll() {
		for (String pathSpec : intHolders.keySet()) {
			unmount(pathSpec);
		}
	}

	@Override
	protected void onRelease() {
		unmountAll();
		PbRcReferences.cleanup(intHolders);
		if (fixServer.isStopped()) {
			fixServer.destroy();
		}
		PbRcReferences.cleanup(fixConnectionCounter);
		PbRcReferences.cleanup(fixSessionManager);
		PbRcReferences.cleanup(fixFilterService);
		PbRcReferences.cleanup(isTrs);
	}
}
