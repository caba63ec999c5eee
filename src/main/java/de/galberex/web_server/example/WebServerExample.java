/*
 * Starts a demo web server from two command-line arguments and serves it until shutdown. main
 * wires a session manager whose sessions get a "csrf" token service, a filter service that runs
 * the CSRF filter, the server itself, the CSRF token service, a request queue at /hello and a
 * websocket queue at /ws. One task drains both queues: it answers each /hello request and hands
 * each websocket to its own reader thread. Objects are reference-counted, so each local reference
 * is dropped once it is no longer needed.
 */
package de.galberex.web_server.example;

import com.google.common.collect.ImmutableSet;

import de.galberex.http.ws.HttpWsCloseEvent;
import de.galberex.http.ws.HttpWsCloseState;
import de.galberex.http.ws.HttpWsErrorEvent;
import de.galberex.http.ws.HttpWsEvent;
import de.galberex.http.ws.HttpWsStatusCode;
import de.galberex.http.ws.HttpWsTextMessageEvent;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.Task;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;
import de.galberex.web_server.WebServer;
import de.galberex.web_server.WebServerConnection;
import de.galberex.web_server.WebServerConnectionQueue;
import de.galberex.web_server.WebServerConnectorName;
import de.galberex.web_server.WebServerFilterService;
import de.galberex.web_server.WebServerHttpMethod;
import de.galberex.web_server.WebServerRequestDomainSet;
import de.galberex.web_server.WebServerSessionManager;
import de.galberex.web_server.WebServerSessionManagerOptions;
import de.galberex.web_server.WebServerSessionServiceFactoryMap;
import de.galberex.web_server.csrf.WebServerCsrfSessionServiceFactory;
import de.galberex.web_server.csrf.WebServerCsrfWebFilter;
import de.galberex.web_server.csrf.WebServerCsrfWebService;
import de.galberex.web_server.path.WebServerPathWsSocketQueueRegistration;
import de.galberex.web_server.ws.WebServerWsSocket;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;
import de.galberex.xzwo.in.tcp.TcpPort;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Example: a web server with CSRF tokens at /api/csrf/newToken, a request queue at /hello and
 * websockets at /ws. Arguments: host and port. SIGTERM halts the server.
 */
public final class WebServerExample {
	/**
	 * args[0] is the host and args[1] the port. Missing arguments throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public static void main(String[] args) throws Exception {
		String host = args[0];
		TcpPort port = TcpPort.newInstance(Integer.parseInt(args[1]));
		TraceStream trs = Trace.newStream(WebServerExample.class);

		WebServerSessionServiceFactoryMap.Builder factories = WebServerSessionServiceFactoryMap.Builder.newInstance();
		WebServerCsrfSessionServiceFactory csrfFactory = WebServerCsrfSessionServiceFactory.newInstance();
		factories.put("csrf", csrfFactory);
		// The local reference is dropped once the factory is in the map; main does not use
		// csrfFactory again.
		PbRcReferences.cleanup(csrfFactory);
		// The default options leave the session timeout unset, so its default of 30 minutes
		// applies.
		WebServerSessionManager sessionManager = WebServerSessionManager.newInstance(
				WebServerSessionManagerOptions.getDefaultInstance(), factories.buildAndReleaseReference());

		// With no options put, the filter checks every path. A POST to /hello is therefore
		// answered with 403 unless its X-CSRF-Token header carries a token that the session's
		// "csrf" service issued.
		WebServerCsrfWebFilter csrfFilter = WebServerCsrfWebFilter.newInstance(trs.parentAnchorFactory());
		csrfFilter.start();
		WebServerFilterService filterService = WebServerFilterService.newInstance(trs.parentAnchorFactory());
		filterService.addFilter(csrfFilter);
		filterService.start();

		WebServer server = WebServer.newInstance(WebServerConnectorName.fromStringOrFail("example"), host, port,
				sessionManager, filterService);
		server.start();
		// On JVM shutdown, for example after SIGTERM, the hook calls halt on the server.
		Runtime.getRuntime().addShutdownHook(new Thread(server::halt));

		// Started after server.start() and given the running server. No reference to the service
		// is kept here.
		WebServerCsrfWebService.newInstance(csrfFilter, server, WebServerRequestDomainSet.getEmptyInstance(),
				trs.parentAnchorFactory()).start();

		WebServerConnectionQueue helloQueue = WebServerConnectionQueue.newInstance();
		WebServerWsSocketQueue wsQueue = WebServerWsSocketQueue.newInstance();
		Task task = Task.newInstance(t -> answer(t, helloQueue, wsQueue));
		// Both GET and POST are queued, but only POST goes through the CSRF check.
		server.addRequestQueue("/hello", ImmutableSet.of(WebServerHttpMethod.GET, WebServerHttpMethod.POST),
				WebServerRequestDomainSet.getEmptyInstance(), helloQueue);
		server.addWsSocketQueue(WebServerPathWsSocketQueueRegistration.newInstance("/ws", PbOptional.empty(),
				PbOptional.empty(), wsQueue, WebServerWsSocketOptions.getDefaultInstance()));
		// Only the first run of answer registers the task on the two queues; before that nothing
		// wakes it.
		task.schedule();

		System.out.println("Serving http://" + host + ":" + port.intValue() + "/hello and ws://" + host + ":"
				+ port.intValue() + "/ws");
	}

	/**
	 * Answers every queued /hello request and hands every queued websocket to a reader thread.
	 */
	private static void answer(Task task, WebServerConnectionQueue helloQueue, WebServerWsSocketQueue wsQueue) {
		// The task registers on both queues before polling them. A connection or socket that
		// arrives after the last empty poll can still wake the task for another run.
		helloQueue.addCanPollAlertable(task.asAlertable());
		wsQueue.addCanPollAlertable(task.asAlertable());
		for (;;) {
			PbOptional<WebServerConnection> connection = helloQueue.poll();
			try {
				// An empty poll ends the drain of /hello for this run.
				if (!connection.isPresent()) {
					break;
				}
				connection.get().setResponseStatus(HttpServletResponse.SC_OK);
				connection.get().setResponseContentType("text/plain;charset=utf-8");
				connection.get().sendUtf8String("Hello, you asked for " + connection.get().getUri() + "\n");
			}
			finally {
				// The response is complete once the last reference is dropped.
				PbRcReferences.cleanup(connection);
			}
		}
		// Websockets are drained after the /hello requests. Each socket gets its own thread,
		// because read blocks while it waits for events.
		for (;;) {
			PbOptional<WebServerWsSocket> socket = wsQueue.poll();
			if (!socket.isPresent()) {
				break;
			}
			// The polled reference passes to the thread, and read releases it when it finishes.
			new Thread(() -> read(socket.get())).start();
		}
	}

	/**
	 * Prints each text message of a socket; "bye" closes it normally. Owns the polled reference.
	 */
	private static void read(WebServerWsSocket socket) {
		try {
			for (;;) {
				// An empty result just loops again. The thread ends only on a close or error
				// event, on "bye", or on an interrupt.
				PbOptional<HttpWsEvent> event = socket.pollEvent(60000);
				if (!event.isPresent()) {
					continue;
				}
				if (event.get() instanceof HttpWsCloseEvent || event.get() instanceof HttpWsErrorEvent) {
					return;
				}
				// Binary messages and other event types are skipped.
				if (!(event.get() instanceof HttpWsTextMessageEvent)) {
					continue;
				}
				String text = ((HttpWsTextMessageEvent) event.get()).getText();
				System.out.println("Websocket " + socket.getUpgradeRequestRemoteAddress() + ":"
						+ socket.getUpgradeRequestRemotePort() + " says: " + text);
				// The match is exact and case-sensitive, so "Bye" or "bye " does not close the
				// socket.
				if (text.equals("bye")) {
					socket.setCloseStateToSend(HttpWsCloseState.newInstance(HttpWsStatusCode.NORMAL));
					return;
				}
			}
		}
		catch (InterruptedException exception) {
			// Restores the interrupt flag that the InterruptedException cleared; the thread then
			// ends.
			Thread.currentThread().interrupt();
		}
		finally {
			// Runs on every exit path, so each socket handed to a reader thread is released once,
			// by that thread.
			PbRcReferences.cleanup(socket);
		}
	}
}
