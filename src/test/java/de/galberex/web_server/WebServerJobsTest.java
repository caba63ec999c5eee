package de.galberex.web_server;

import static de.galberex.web_server.WebServerHttpMethod.GET;
import static de.galberex.web_server.WebServerHttpMethod.POST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.galberex.http.ws.HttpWsBinaryMessageEvent;
import de.galberex.http.ws.HttpWsCloseEvent;
import de.galberex.http.ws.HttpWsEvent;
import de.galberex.http.ws.HttpWsStatusCode;
import de.galberex.http.ws.HttpWsTextMessageEvent;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStore;
import de.galberex.pb.rc.PbRcObjectMap;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;
import de.galberex.usr.UsrUser;
import de.galberex.web_server.csrf.WebServerCsrfSessionService;
import de.galberex.web_server.csrf.WebServerCsrfWebFilterOptions;
import de.galberex.web_server.csrf.WebServerCsrfWebFilterOptionsMap;
import de.galberex.web_server.ws.WebServerWsSocket;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;
import de.galberex.xzwo.in.tcp.TcpPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

/**
 * One test for each job of the server, through the classes as the server joins them.
 */
class WebServerJobsTest {
	private static final long WAIT = Harness.WAIT_SECONDS;

	/**
	 * A request at the path, with or without the trailing slash, becomes a connection in
	 * the queue, and its answer reaches the client once the connection is dropped; a domain set
	 * limits the route to its host names; a removed queue is no longer served.
	 */
	@Test
	void requestQueueAtPath() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET);
			for (String path : List.of("/q", "/q/")) {
				CompletableFuture<HttpResponse<String>> pending = h.sendAsync("GET", path);
				WebServerConnection connection = Harness.poll(queue::poll);
				try {
					assertEquals(path, connection.getUri());
					connection.setResponseStatus(202);
					connection.setResponseContentType("text/plain;charset=utf-8");
					connection.sendUtf8String("grüß dich");
				}
				finally {
					PbRcReferences.cleanup(connection);
				}
				HttpResponse<String> response = pending.get(WAIT, TimeUnit.SECONDS);
				assertEquals(202, response.statusCode());
				assertEquals("text/plain;charset=utf-8", response.headers().firstValue("Content-Type").get());
				assertEquals("grüß dich", response.body());
			}

			WebServerConnectionQueue domainQueue = h.addQueue("/d",
					WebServerRequestDomainSet.newInstance(WebServerRequestDomain.newInstance("a.example")), GET);
			assertEquals(404, h.send("GET", "/d", "Host", "b.example").statusCode());
			assertEquals(200, h.exchange(domainQueue, "GET", "/d", "Host", "a.example").statusCode());

			h.server.removeRequestQueue("/q");
			assertEquals(404, h.send("GET", "/q").statusCode());
		}
	}

	/**
	 * A request passes the filters in the order they were added before it reaches the
	 * queue; a removed filter no longer sees the requests polled afterwards.
	 */
	@Test
	void filtersInOrder() throws Exception {
		try (Harness h = new Harness()) {
			List<String> log = new CopyOnWriteArrayList<>();
			WebServerFilter first = h.addFilter("first", log, 0);
			h.addFilter("second", log, 0);
			WebServerConnectionQueue queue = h.addQueue("/q", GET);

			assertEquals("/q", h.exchange(queue, "GET", "/q").body());
			assertEquals(List.of("first", "second"), log);

			h.filterService.removeFilter(first);
			log.clear();
			assertEquals(200, h.exchange(queue, "GET", "/q").statusCode());
			assertEquals(List.of("second"), log);
		}
	}

	/**
	 * POST at the token path gives a token of the session's "csrf" service, creating the
	 * session; other methods get 405; releasing the service removes the route and its filter
	 * options.
	 */
	@Test
	void csrfTokens() throws Exception {
		try (Harness h = new Harness()) {
			HttpResponse<String> response = h.send("POST", "/api/csrf/newToken");
			assertEquals(200, response.statusCode());
			assertEquals("application/json;charset=utf-8", response.headers().firstValue("Content-Type").get());
			String token = response.body().replaceFirst("^\\{\"csrfToken\":\"([A-Za-z0-9_-]{43})\"\\}$", "$1");
			WebServerSession session = h.session(h.client);
			try {
				assertTrue(session.service("csrf", WebServerCsrfSessionService.class).get().isTokenIssued(token));
			}
			finally {
				PbRcReferences.cleanup(session);
			}
			assertEquals(405, h.send("GET", "/api/csrf/newToken").statusCode());

			h.releaseCsrfService();
			assertEquals(404, h.send("POST", "/api/csrf/newToken").statusCode());
			// With its options gone, the path is checked like any other.
			h.addQueue("/api/csrf/newToken", POST);
			assertEquals(403, h.send("POST", "/api/csrf/newToken").statusCode());
		}
	}

	/**
	 * On a checked path, a POST with a token of the session passes, and a GET passes
	 * without one; the options map stores and restores itself, skipping incomplete entries.
	 */
	@Test
	void csrfCheck() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET, POST);
			String token = h.newToken(h.client);
			assertEquals(200, h.exchange(queue, "POST", "/q", "X-CSRF-Token", token).statusCode());
			assertEquals(200, h.exchange(queue, "GET", "/q").statusCode());
		}

		WebServerCsrfWebFilterOptions off = WebServerCsrfWebFilterOptions.getDefaultInstance().newBuilder()
				.setEnabled(false).build();
		WebServerCsrfWebFilterOptionsMap.Builder builder = WebServerCsrfWebFilterOptionsMap.Builder.newInstance();
		builder.put("/off", off);
		builder.put("/on", WebServerCsrfWebFilterOptions.getDefaultInstance());
		PbStore store = builder.build().store();
		assertEquals(ImmutableMap.of("/off", false, "/on", true), enabled(WebServerCsrfWebFilterOptionsMap.restore(store)));

		PbStore incomplete = PbStore.Builder.newInstance()
				.setStore("0", PbStore.Builder.newInstance().setValue("pathSpec", "/no-options").build())
				.setStore("1", PbStore.Builder.newInstance().setStore("options", off.store()).build())
				.setStore("2", PbStore.Builder.newInstance().setValue("pathSpec", "/ok").setStore("options", off.store()).build())
				.build();
		assertEquals(ImmutableMap.of("/ok", false), enabled(WebServerCsrfWebFilterOptionsMap.restore(incomplete)));
	}

	private static ImmutableMap<String, Boolean> enabled(WebServerCsrfWebFilterOptionsMap map) {
		ImmutableMap.Builder<String, Boolean> result = ImmutableMap.builder();
		map.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().isEnabled()));
		return result.buildOrThrow();
	}

	/**
	 * A domain set is sorted, in lower case and free of duplicates; empty input gives the
	 * shared empty set; it stores its domains at consecutive indexes, restores from there, and
	 * prints as its store.
	 */
	@Test
	void requestDomainSet() {
		WebServerRequestDomainSet set = WebServerRequestDomainSet.newInstance(WebServerRequestDomain.newInstance("b.example"),
				WebServerRequestDomain.newInstance("A.example"), WebServerRequestDomain.newInstance("b.example"));
		assertEquals(List.of("a.example", "b.example"), names(set));
		assertSame(WebServerRequestDomainSet.getEmptyInstance(), WebServerRequestDomainSet.newInstance());
		assertSame(WebServerRequestDomainSet.getEmptyInstance(), WebServerRequestDomainSet.copyOf(List.of()));

		PbStore store = set.store();
		assertEquals(PbOptional.of("a.example"), store.getValue("0"));
		assertEquals(PbOptional.of("b.example"), store.getValue("1"));
		assertEquals(store.toString(), set.toString());
		assertEquals(List.of("a.example", "b.example"), names(WebServerRequestDomainSet.restore(store)));
	}

	static List<String> names(WebServerRequestDomainSet set) {
		List<String> names = new ArrayList<>();
		set.forEach(domain -> names.add(domain.toString()));
		return names;
	}

	/**
	 * Every HTTP session becomes a session of the manager, with the services and the
	 * timeout of its options; the signalables hear of the change once; new options apply to later
	 * sessions; every response carries the frame header and the time cookies.
	 */
	@Test
	void sessionManager() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET);
			HttpResponse<String> response = h.exchange(queue, "GET", "/q");
			assertEquals("SAMEORIGIN", response.headers().firstValue("X-FRAME-OPTIONS").get());
			assertTrue(cookie(response, "serverTime").matches("serverTime=\\d+;.*"), cookie(response, "serverTime"));
			assertTrue(cookie(response, "sessionExpiredTime").matches("sessionExpiredTime=;.*Max-Age=0.*"));

			AtomicInteger updates = new AtomicInteger();
			h.sessionManager.addSessionsUpdatedSignalable(updates::incrementAndGet);
			h.newToken(h.client);
			assertEquals(1, updates.get());
			WebServerSession session = h.session(h.client);
			PbRcObjectMap<String, WebServerSession> sessions = h.sessionManager.getSessions();
			try {
				assertEquals(ImmutableSet.of(session.getId()), sessions.keySet());
				assertTrue(session.service("csrf", WebServerCsrfSessionService.class).isPresent());
				assertEquals(WebServerSessionManagerOptions.getGlobalSessionTimeoutDefault(), session.getTimeout());
				response = h.exchange(queue, "GET", "/q");
				assertEquals("sessionExpiredTime=" + session.getExpirationTimestamp().getValue(),
						cookie(response, "sessionExpiredTime").replaceFirst(";.*", ""));
			}
			finally {
				PbRcReferences.cleanup(sessions);
				PbRcReferences.cleanup(session);
			}

			PbIntPositive seven = PbIntPositive.valueOf(7);
			h.sessionManager.setOptions(WebServerSessionManagerOptions.getDefaultInstance().newBuilder()
					.setGlobalSessionTimeoutMinutes(seven).build());
			// The manager's task applies the options; each try makes a new session.
			Harness.await(() -> {
				try {
					HttpClient client = Harness.newClient();
					h.newToken(client);
					WebServerSession later = h.session(client);
					try {
						return later.getTimeout().equals(seven);
					}
					finally {
						PbRcReferences.cleanup(later);
					}
				}
				catch (Exception exception) {
					throw new AssertionError(exception);
				}
			}, "a session with the new timeout");
		}
	}

	private static String cookie(HttpResponse<String> response, String name) {
		return response.headers().allValues("Set-Cookie").stream().filter(value -> value.startsWith(name + "="))
				.findFirst().orElse("none");
	}

	/**
	 * A session keeps data by name, a user with its updated signal, and its services; its
	 * expiry is the timeout from now, and refresh moves it; invalidate() ends the session.
	 */
	@Test
	void session() throws Exception {
		try (Harness h = new Harness()) {
			long before = System.currentTimeMillis();
			h.newToken(h.client);
			WebServerSession session = h.session(h.client);
			try {
				session.setData("answer", 42);
				assertEquals(PbOptional.of(42), session.getData("answer", Integer.class));

				AtomicInteger userUpdates = new AtomicInteger();
				session.addUserUpdatedSignalable(userUpdates::incrementAndGet);
				UsrUser user = new UsrUser();
				assertTrue(session.trySetUser(user));
				assertFalse(session.trySetUser(new UsrUser()));
				assertSame(user, session.getUser().get());
				assertEquals(1, userUpdates.get());

				PbOptional<WebServerCsrfSessionService> service = session.getService("csrf", WebServerCsrfSessionService.class);
				assertTrue(service.isPresent());
				PbRcReferences.cleanup(service);

				long timeoutMillis = TimeUnit.MINUTES.toMillis(session.getTimeout().intValue());
				long expiry = session.getExpirationTimestamp().getValue();
				assertTrue(expiry >= before + timeoutMillis && expiry <= System.currentTimeMillis() + timeoutMillis);
				Harness.await(() -> System.currentTimeMillis() > expiry - timeoutMillis, "the clock to move");
				session.refresh();
				assertTrue(session.getExpirationTimestamp().getValue() > expiry);

				session.invalidate();
				Harness.await(session::isInvalid, "the session to be invalid");
				assertFalse(h.sessionManager.getSession(session.getId()).isPresent());
				assertFalse(session.isExpired());
			}
			finally {
				PbRcReferences.cleanup(session);
			}
		}
	}

	/**
	 * A websocket at the path becomes a socket in the queue, with the data of its upgrade
	 * request and its session; the client's frames become its events; the options limit the
	 * message size.
	 */
	@Test
	void webSockets() throws Exception {
		try (Harness h = new Harness()) {
			WebServerWsSocketQueue queue = h.addWsQueue("/ws", WebServerWsSocketOptions.getDefaultInstance().newBuilder()
					.setMaxTextMessageSize(PbIntPositive.valueOf(16)).build());
			h.newToken(h.client);
			WebSocket client = h.client.newWebSocketBuilder().header("X-Test", "yes").header("Accept-Language", "de-DE")
					.buildAsync(h.uri("ws", "/ws?x=1"), new Harness.WsListener()).get(WAIT, TimeUnit.SECONDS);
			WebServerWsSocket socket = Harness.poll(queue::poll);
			try {
				assertEquals(PbOptional.of("/ws"), socket.getPathSpecMatched());
				assertEquals("test", socket.getConnectorName().toString());
				assertEquals(Locale.GERMANY, socket.getUpgradeRequestLocale());
				assertEquals("127.0.0.1", socket.getUpgradeRequestLocalAddress().toString());
				assertEquals(h.port, socket.getUpgradeRequestLocalPort().intValue());
				assertEquals("127.0.0.1", socket.getUpgradeRequestRemoteAddress().toString());
				assertTrue(socket.getUpgradeRequestRemotePort().intValue() != h.port);
				assertEquals(PbOptional.of("yes"), socket.getUpgradeRequestHeader("X-Test"));
				assertTrue(List.of(socket.getUpgradeRequestCookies()).stream().anyMatch(c -> c.getName().equals("JSESSIONID")));
				assertEquals(PbOptional.of("1"), socket.getUpgradeRequestParameterValue("x"));
				assertEquals(Harness.sessionId(h.client), socket.session().get().getId());

				client.sendText("hi", true).get(WAIT, TimeUnit.SECONDS);
				client.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true).get(WAIT, TimeUnit.SECONDS);
				client.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(WAIT, TimeUnit.SECONDS);
				assertEquals("hi", ((HttpWsTextMessageEvent) event(socket)).getText());
				assertEquals(List.of((byte) 1, (byte) 2, (byte) 3),
						com.google.common.primitives.Bytes.asList(((HttpWsBinaryMessageEvent) event(socket)).getBuffer().toByteArray()));
				assertEquals(HttpWsStatusCode.NORMAL, ((HttpWsCloseEvent) event(socket)).getStatusCode());
			}
			finally {
				PbRcReferences.cleanup(socket);
			}

			Harness.WsListener listener = new Harness.WsListener();
			WebSocket tooLong = h.client.newWebSocketBuilder().buildAsync(h.uri("ws", "/ws"), listener).get(WAIT, TimeUnit.SECONDS);
			tooLong.sendText("x".repeat(17), true);
			assertEquals(1009, listener.closeCode.get(WAIT, TimeUnit.SECONDS));
		}
	}

	private static HttpWsEvent event(WebServerWsSocket socket) throws InterruptedException {
		return socket.pollEvent(TimeUnit.SECONDS.toMillis(WAIT)).get();
	}

	/**
	 * Any request is redirected to HTTPS at the port given, with the path and the query,
	 * an empty body, and a trace line.
	 */
	@Test
	void httpsRedirect() throws Exception {
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		TraceStream trs = Trace.newStream("redirect");
		jetty.setHandler(WebServerRedirectHandler.newInstance(trs, TcpPort.newInstance(8443)));
		PbRcReferences.cleanup(trs);
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		try {
			jetty.start();
			System.setErr(new PrintStream(trace, true, StandardCharsets.UTF_8));
			String url = "http://127.0.0.1:" + connector.getLocalPort() + "/a/b";
			HttpResponse<String> response = Harness.newClient().send(
					java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "?x=1")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(302, response.statusCode());
			assertEquals("https://127.0.0.1:8443/a/b?x=1", response.headers().firstValue("Location").get());
			assertEquals("", response.body());
			assertTrue(trace.toString(StandardCharsets.UTF_8).contains(
					"Redirect \"" + url + "\" to \"https://127.0.0.1:8443/a/b?x=1\""), trace.toString(StandardCharsets.UTF_8));
		}
		finally {
			System.setErr(err);
			jetty.stop();
			jetty.destroy();
		}
	}

	/**
	 * The server listens on the host and port given; halt() waits for the open
	 * connections to end, a websocket among them, then stops listening.
	 */
	@Test
	void startAndStop() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET);
			WebServerWsSocketQueue wsQueue = h.addWsQueue("/ws", WebServerWsSocketOptions.getDefaultInstance());
			CompletableFuture<HttpResponse<String>> pending = h.sendAsync("GET", "/q");
			WebServerConnection connection = Harness.poll(queue::poll);
			h.client.newWebSocketBuilder().buildAsync(h.uri("ws", "/ws"), new Harness.WsListener()).get(WAIT, TimeUnit.SECONDS);
			WebServerWsSocket socket = Harness.poll(wsQueue::poll);
			Thread halter = new Thread(h::halt);
			try {
				halter.start();
				halter.join(500);
				assertTrue(halter.isAlive(), "halt() waits for the open connection");
				connection.setResponseStatus(200);
				connection.sendUtf8String("late");
				connection = PbRcReferences.unsetNullable(connection);
				assertEquals("late", pending.get(WAIT, TimeUnit.SECONDS).body());
				halter.join(500);
				assertTrue(halter.isAlive(), "halt() waits for the open websocket");
			}
			finally {
				PbRcReferences.cleanupNullable(connection);
				PbRcReferences.cleanup(socket);
			}
			halter.join(TimeUnit.SECONDS.toMillis(WAIT));
			assertFalse(halter.isAlive());
			assertThrows(IOException.class, () -> h.send("GET", "/q"));
		}
	}
}
