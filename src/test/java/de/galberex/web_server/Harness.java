package de.galberex.web_server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbIdentifierSet;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;
import de.galberex.web_server.csrf.WebServerCsrfSessionServiceFactory;
import de.galberex.web_server.csrf.WebServerCsrfWebFilter;
import de.galberex.web_server.csrf.WebServerCsrfWebService;
import de.galberex.web_server.path.WebServerPathWsSocketQueueRegistration;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;
import de.galberex.xzwo.in.tcp.TcpPort;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web server on 127.0.0.1 and a free port, joined as WebServerExample joins it: a session
 * manager with the "csrf" service factory, a filter service with the CSRF filter, and the CSRF
 * web service on the server. {@link #close()} halts and releases everything.
 */
final class Harness implements AutoCloseable {
	static {
		// Lets the client send other host names, for the routes that are limited to domains.
		System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
	}

	static final long WAIT_SECONDS = 15;
	private static final Pattern TOKEN = Pattern.compile("\\{\"csrfToken\":\"([A-Za-z0-9_-]+)\"\\}");

	final int port;
	final TraceStream trs = Trace.newStream(Harness.class);
	final WebServerSessionManager sessionManager;
	final WebServerCsrfWebFilter csrfFilter;
	final WebServerFilterService filterService;
	final WebServer server;
	final HttpClient client = newClient();
	private WebServerCsrfWebService csrfService;
	private boolean halted;
	private final List<WebServerConnectionQueue> queues = new ArrayList<>();
	private final List<WebServerFilter> filters = new ArrayList<>();
	private final List<WebServerPathWsSocketQueueRegistration> wsRegistrations = new ArrayList<>();

	Harness() throws Exception {
		this(true, WebServerSessionManagerOptions.getDefaultInstance());
	}

	/**
	 * @param csrfFactory Whether the sessions get the "csrf" service.
	 * @param options The options of the session manager.
	 */
	Harness(boolean csrfFactory, WebServerSessionManagerOptions options) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		WebServerSessionServiceFactoryMap.Builder factories = WebServerSessionServiceFactoryMap.Builder.newInstance();
		if (csrfFactory) {
			WebServerCsrfSessionServiceFactory factory = WebServerCsrfSessionServiceFactory.newInstance();
			factories.put("csrf", factory);
			PbRcReferences.cleanup(factory);
		}
		sessionManager = WebServerSessionManager.newInstance(options, factories.buildAndReleaseReference());
		csrfFilter = WebServerCsrfWebFilter.newInstance(trs.parentAnchorFactory());
		csrfFilter.start();
		filterService = WebServerFilterService.newInstance(trs.parentAnchorFactory());
		filterService.addFilter(csrfFilter);
		filterService.start();
		server = WebServer.newInstance(WebServerConnectorName.fromStringOrFail("test"), "127.0.0.1",
				TcpPort.newInstance(port), sessionManager, filterService);
		try {
			server.start();
			csrfService = WebServerCsrfWebService.newInstance(csrfFilter, server,
					WebServerRequestDomainSet.getEmptyInstance(), trs.parentAnchorFactory());
			csrfService.start();
		}
		catch (RuntimeException exception) {
			close();
			throw exception;
		}
	}

	/**
	 * Serves a request queue at a path; the queue is released by {@link #close()}.
	 */
	WebServerConnectionQueue addQueue(String pathSpec, WebServerRequestDomainSet domains, WebServerHttpMethod... methods) {
		WebServerConnectionQueue queue = WebServerConnectionQueue.newInstance();
		queues.add(queue);
		server.addRequestQueue(pathSpec, ImmutableSet.copyOf(methods), domains, queue);
		return queue;
	}

	WebServerConnectionQueue addQueue(String pathSpec, WebServerHttpMethod... methods) {
		return addQueue(pathSpec, WebServerRequestDomainSet.getEmptyInstance(), methods);
	}

	/**
	 * Serves a websocket queue at a path, limited to this server's connector; it is unmounted and
	 * released by {@link #close()}.
	 */
	WebServerWsSocketQueue addWsQueue(String pathSpec, WebServerWsSocketOptions options) {
		WebServerWsSocketQueue queue = WebServerWsSocketQueue.newInstance();
		WebServerPathWsSocketQueueRegistration registration = WebServerPathWsSocketQueueRegistration.newInstance(
				pathSpec, PbOptional.empty(), PbOptional.of(PbIdentifierSet.newInstance("test")), queue, options);
		PbRcReferences.cleanup(queue);
		wsRegistrations.add(registration);
		server.addWsSocketQueue(registration);
		return registration.queue();
	}

	/**
	 * Adds a filter after the ones added before; see {@link TestFilter}.
	 */
	TestFilter addFilter(String name, List<String> log, int refuseStatus) {
		TestFilter filter = TestFilter.newInstance(name, log, refuseStatus, trs.parentAnchorFactory());
		filters.add(filter);
		filter.start();
		filterService.addFilter(filter);
		return filter;
	}

	/**
	 * Releases the CSRF web service, which removes its route and its filter options.
	 */
	void releaseCsrfService() {
		csrfService = PbRcReferences.unsetNullable(csrfService);
	}

	void halt() {
		halted = true;
		server.halt();
	}

	@Override
	public void close() {
		try {
			// The queued sockets count as open connections; releasing them first spares the halt
			// its wait.
			for (WebServerPathWsSocketQueueRegistration registration : wsRegistrations) {
				try {
					server.removeWsSocketQueue(registration.getPathSpec());
				}
				finally {
					PbRcReferences.cleanup(registration);
				}
			}
			if (server != null && !halted) {
				halt();
			}
		}
		finally {
			for (WebServerFilter filter : filters) {
				filterService.removeFilter(filter);
				PbRcReferences.cleanup(filter);
			}
			PbRcReferences.cleanupNullable(csrfService);
			for (WebServerConnectionQueue queue : queues) {
				PbRcReferences.cleanup(queue);
			}
			PbRcReferences.cleanupNullable(server);
			PbRcReferences.cleanup(filterService);
			PbRcReferences.cleanup(csrfFilter);
			PbRcReferences.cleanup(sessionManager);
			PbRcReferences.cleanup(trs);
		}
	}

// Client *************************************************************************************************************

	/**
	 * A client that keeps cookies, so the session cookie goes with later requests.
	 */
	static HttpClient newClient() {
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.connectTimeout(Duration.ofSeconds(WAIT_SECONDS)).build();
	}

	URI uri(String scheme, String path) {
		return URI.create(scheme + "://127.0.0.1:" + port + path);
	}

	/**
	 * @param headers Names and values in turn.
	 */
	HttpRequest request(String method, String path, String... headers) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri("http", path)).timeout(Duration.ofSeconds(WAIT_SECONDS))
				.method(method, HttpRequest.BodyPublishers.noBody());
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		return builder.build();
	}

	HttpResponse<String> send(HttpClient client, String method, String path, String... headers) throws Exception {
		return client.send(request(method, path, headers), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> send(String method, String path, String... headers) throws Exception {
		return send(client, method, path, headers);
	}

	CompletableFuture<HttpResponse<String>> sendAsync(String method, String path, String... headers) {
		return client.sendAsync(request(method, path, headers), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Sends a request that the queue receives, and answers it with 200 and the URI as the body.
	 */
	HttpResponse<String> exchange(WebServerConnectionQueue queue, String method, String path, String... headers)
			throws Exception {
		CompletableFuture<HttpResponse<String>> response = sendAsync(method, path, headers);
		answer(queue, 200);
		return response.get(WAIT_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Polls the next connection of a queue and answers it with the status and the URI as the body.
	 */
	static void answer(WebServerConnectionQueue queue, int status) {
		WebServerConnection connection = poll(queue::poll);
		try {
			connection.setResponseStatus(status);
			connection.setResponseContentType("text/plain;charset=utf-8");
			connection.sendUtf8String(connection.getUri());
		}
		finally {
			PbRcReferences.cleanup(connection);
		}
	}

	/**
	 * Gets a new token from the token path with the client's session, creating it if need be.
	 */
	String newToken(HttpClient client) throws Exception {
		HttpResponse<String> response = send(client, "POST", "/api/csrf/newToken");
		Matcher matcher = TOKEN.matcher(response.body());
		assertTrue(response.statusCode() == 200 && matcher.matches(), response + " " + response.body());
		return matcher.group(1);
	}

	/**
	 * Returns the ID of the client's session, from its session cookie.
	 */
	static String sessionId(HttpClient client) {
		for (HttpCookie cookie : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies()) {
			if (cookie.getName().equals("JSESSIONID")) {
				// The cookie carries the ID and the node name, e.g. "abc.node0".
				return cookie.getValue().replaceFirst("\\..*", "");
			}
		}
		throw new AssertionError("No session cookie.");
	}

	/**
	 * Returns the client's session, retained.
	 */
	WebServerSession session(HttpClient client) {
		return sessionManager.getSession(sessionId(client)).get();
	}

	/**
	 * Polls until the supplier gives a value, for a bounded time.
	 */
	static <T> T poll(Supplier<PbOptional<T>> supplier) {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
		for (;;) {
			PbOptional<T> value = supplier.get();
			if (value.isPresent()) {
				return value.get();
			}
			if (System.nanoTime() > deadline) {
				return fail("Nothing to poll.");
			}
			sleep();
		}
	}

	/**
	 * Waits until the condition holds, for at most the given time.
	 */
	static void await(BooleanSupplier condition, long seconds, String what) {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				fail("Timed out waiting for: " + what);
			}
			sleep();
		}
	}

	static void await(BooleanSupplier condition, String what) {
		await(condition, WAIT_SECONDS, what);
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new AssertionError(exception);
		}
	}

	/**
	 * A websocket client listener that records the close code it is told.
	 */
	static final class WsListener implements WebSocket.Listener {
		final CompletableFuture<Integer> closeCode = new CompletableFuture<>();

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closeCode.complete(statusCode);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			closeCode.completeExceptionally(error);
		}
	}

// Filter *************************************************************************************************************

	/**
	 * A filter that logs its name for each request, and passes it, or answers it with a status and
	 * stops it.
	 */
	static final class TestFilter extends WebServerFilter {
		private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, TestFilter.class);

		/**
		 * @param refuseStatus The status to answer with, or 0 to pass.
		 */
		static TestFilter newInstance(String name, List<String> log, int refuseStatus, TraceAnchorFactory anchorFactory) {
			Imp imp = new Imp(name, log, refuseStatus, anchorFactory);
			try {
				return new TestFilter(imp);
			}
			finally {
				PbRcReferences.cleanup(imp);
			}
		}

		private TestFilter(Imp imp) {
			super(SORT, imp);
		}

		private static final class Imp extends WebServerFilter.Imp {
			private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Imp.class);
			private final String fixName;
			private final List<String> fixLog;
			private final int fixRefuseStatus;

			Imp(String name, List<String> log, int refuseStatus, TraceAnchorFactory anchorFactory) {
				super(SORT, TestFilter.class, anchorFactory);
				fixName = name;
				fixLog = log;
				fixRefuseStatus = refuseStatus;
			}

			@Override
			protected PassCoroutine newPassCoroutineImpl(WebServerConnection connection) {
				return new PassCoroutine(connection) {
					@Override
					protected void processImpl() {
						fixLog.add(fixName);
						if (fixRefuseStatus == 0) {
							setResult(true);
							return;
						}
						fixConnection.setResponseStatus(fixRefuseStatus);
						setResult(false);
					}
				};
			}
		}
	}
}
