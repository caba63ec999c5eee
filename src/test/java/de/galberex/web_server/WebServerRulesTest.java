package de.galberex.web_server;

import static de.galberex.web_server.WebServerHttpMethod.GET;
import static de.galberex.web_server.WebServerHttpMethod.POST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbStore;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.web_server.ws.WebServerWsSocketOptions;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class WebServerRulesTest {
	private static final long WAIT = Harness.WAIT_SECONDS;

	/**
	 * An unknown method gets 501 with its name in the message, a method outside the set 405,
	 * OPTIONS the Allow header, and a deeper path is not handled.
	 */
	@Test
	void requestHandlerAnswersWhatItDoesNotQueue() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET, POST);
			HttpResponse<String> response = h.send("FOO", "/q", "Accept", "text/plain");
			assertEquals(501, response.statusCode());
			assertTrue(response.body().contains("The HTTP method \"FOO\" is not implemented."), response.body());
			assertEquals(405, h.send("DELETE", "/q").statusCode());
			response = h.send("OPTIONS", "/q");
			assertEquals(200, response.statusCode());
			assertEquals("GET, POST", response.headers().firstValue("Allow").get());
			assertEquals(404, h.send("GET", "/q/deeper").statusCode());
			assertFalse(queue.poll().isPresent());
		}
	}

	/**
	 * The queues hold 100 connections: with 100 unanswered, the 101st gets 503, from the filter
	 * service when the output queue is full, and from the request handler when nothing drains
	 * its queue.
	 */
	@Test
	void fullQueuesAnswer503() throws Exception {
		try (Harness h = new Harness()) {
			WebServerConnectionQueue queue = h.addQueue("/q", GET);
			List<CompletableFuture<HttpResponse<String>>> pending = sendMany(h, 101);
			assertEquals(503, first(pending).statusCode());
			for (int i = 0; i < 100; i++) {
				Harness.answer(queue, 200);
			}
			assertEquals(100, count(pending, 200));

			// Nothing drains the server's queue of the path once the filter service lets go of it.
			h.filterService.removeQueues("/q");
			pending = sendMany(h, 101);
			assertEquals(503, first(pending).statusCode());
			h.server.removeRequestQueue("/q");
			assertEquals(100, count(pending, 200));
		}
	}

	private static List<CompletableFuture<HttpResponse<String>>> sendMany(Harness h, int count) {
		List<CompletableFuture<HttpResponse<String>>> pending = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			pending.add(h.sendAsync("GET", "/q"));
		}
		return pending;
	}

	@SuppressWarnings("unchecked")
	private static HttpResponse<String> first(List<CompletableFuture<HttpResponse<String>>> pending) throws Exception {
		return (HttpResponse<String>) CompletableFuture.anyOf(pending.toArray(new CompletableFuture<?>[0]))
				.get(WAIT, TimeUnit.SECONDS);
	}

	private static long count(List<CompletableFuture<HttpResponse<String>>> pending, int status) throws Exception {
		long count = 0;
		for (CompletableFuture<HttpResponse<String>> response : pending) {
			count += response.get(WAIT, TimeUnit.SECONDS).statusCode() == status ? 1 : 0;
		}
		return count;
	}

	/**
	 * A filter that refuses a request answers it; the filters after it and the queue never see it.
	 */
	@Test
	void refusingFilterStopsTheChain() throws Exception {
		try (Harness h = new Harness()) {
			List<String> log = new CopyOnWriteArrayList<>();
			h.addFilter("refuse", log, 418);
			h.addFilter("after", log, 0);
			WebServerConnectionQueue queue = h.addQueue("/q", GET);
			assertEquals(418, h.send("GET", "/q").statusCode());
			assertEquals(List.of("refuse"), log);
			assertFalse(queue.poll().isPresent());
		}
	}

	/**
	 * A POST without a token, with a token the session did not issue, with another session's
	 * token, or with a token but no session gets 403. The token path is exempt: newToken() posts
	 * there without one.
	 */
	@Test
	void csrfCheckRefusesForeignTokens() throws Exception {
		try (Harness h = new Harness()) {
			h.addQueue("/q", POST);
			String token = h.newToken(h.client);
			HttpClient other = Harness.newClient();
			h.newToken(other);
			assertEquals(403, h.send("POST", "/q").statusCode());
			assertEquals(403, h.send("POST", "/q", "X-CSRF-Token", "wrong").statusCode());
			assertEquals(403, h.send(other, "POST", "/q", "X-CSRF-Token", token).statusCode());
			assertEquals(403, h.send(Harness.newClient(), "POST", "/q", "X-CSRF-Token", token).statusCode());
		}
	}

	/**
	 * Without a "csrf" service in the session, the token path answers 500.
	 */
	@Test
	void tokenPathWithoutCsrfServiceAnswers500() throws Exception {
		try (Harness h = new Harness(false, WebServerSessionManagerOptions.getDefaultInstance())) {
			HttpResponse<String> response = h.send("POST", "/api/csrf/newToken");
			assertEquals(500, response.statusCode());
			assertEquals("An unexpected error occurred.", response.body());
		}
	}

	/**
	 * A listener added later is told of the sessions that exist, and of their end.
	 */
	@Test
	void sessionListenerIsToldOfExistingSessions() throws Exception {
		try (Harness h = new Harness()) {
			h.newToken(h.client);
			String id = Harness.sessionId(h.client);
			List<String> created = new CopyOnWriteArrayList<>();
			List<String> destroyed = new CopyOnWriteArrayList<>();
			h.sessionManager.addSessionListener(new HttpSessionListener() {
				@Override
				public void sessionCreated(HttpSessionEvent event) {
					created.add(event.getSession().getId());
				}

				@Override
				public void sessionDestroyed(HttpSessionEvent event) {
					destroyed.add(event.getSession().getId());
				}
			});
			assertEquals(List.of(id), created);
			WebServerSession session = h.session(h.client);
			try {
				session.invalidate();
			}
			finally {
				PbRcReferences.cleanup(session);
			}
			Harness.await(() -> destroyed.equals(List.of(id)), "the listener to hear of the end");
		}
	}

	/**
	 * After its timeout (one minute) a session expires and ends, and refresh() is refused. The
	 * only slow test.
	 */
	@Test
	void sessionExpiresAndRefusesRefresh() throws Exception {
		WebServerSessionManagerOptions options = WebServerSessionManagerOptions.getDefaultInstance().newBuilder()
				.setGlobalSessionTimeoutMinutes(PbIntPositive.valueOf(1)).build();
		try (Harness h = new Harness(true, options)) {
			h.newToken(h.client);
			WebServerSession session = h.session(h.client);
			try {
				Harness.await(session::isExpired, 90, "the session to expire");
				Harness.await(session::isInvalid, "the session to end");
				assertFalse(h.sessionManager.getSession(session.getId()).isPresent());
				long expiry = session.getExpirationTimestamp().getValue();
				assertTrue(System.currentTimeMillis() >= expiry);
				session.refresh();
				assertEquals(expiry, session.getExpirationTimestamp().getValue());
			}
			finally {
				PbRcReferences.cleanup(session);
			}
		}
	}

	/**
	 * The websocket path answers a GET without upgrade 400, other methods 405, OPTIONS with
	 * Allow: GET, and closes a socket with 1013 when its queue is full.
	 */
	@Test
	void wsPathAnswersWhatItDoesNotQueue() throws Exception {
		try (Harness h = new Harness()) {
			h.addWsQueue("/ws", WebServerWsSocketOptions.getDefaultInstance());
			assertEquals(400, h.send("GET", "/ws").statusCode());
			assertEquals(405, h.send("POST", "/ws").statusCode());
			assertEquals("GET", h.send("OPTIONS", "/ws").headers().firstValue("Allow").get());

			List<Harness.WsListener> listeners = new ArrayList<>();
			for (int i = 0; i < 101; i++) {
				Harness.WsListener listener = new Harness.WsListener();
				listeners.add(listener);
				h.client.newWebSocketBuilder().buildAsync(h.uri("ws", "/ws"), listener).get(WAIT, TimeUnit.SECONDS);
			}
			assertEquals(1013, listeners.get(100).closeCode.get(WAIT, TimeUnit.SECONDS));
			assertFalse(listeners.get(99).closeCode.isDone());
		}
	}

	/**
	 * Restoring a domain set skips the values that are no host names.
	 */
	@Test
	void domainSetRestoreSkipsInvalidValues() {
		PbStore.Builder store = PbStore.Builder.newInstance();
		store.setValue("0", "b.example");
		store.setValue("1", "not a host");
		store.setValue("2", "-a.example");
		store.setValue("3", "A.example");
		assertEquals(List.of("a.example", "b.example"),
				WebServerJobsTest.names(WebServerRequestDomainSet.restore(store.build())));
	}
}
