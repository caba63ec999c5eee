package de.galberex.web_server;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;
import de.galberex.pb.PbIntUnsigned;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request with its response.
 * <p>
 * The request is put into async mode, so the response stays open after the Jetty handler has
 * returned. It is completed when the last reference to this object is dropped. While the
 * response is open, the connection counts in the connection counter.
 */
public final class WebServerConnection extends PbRcBaseObject {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerConnection.class);

	private final PbOptional<String> fixPathSpecMatched;
	private final HttpServletRequest fixRequest;
	private final HttpServletResponse fixResponse;
	private final AsyncContext fixAsyncContext;
	private final String fixUri;
	private final WebServerConnectionCounter fixConnectionCounter;

// Constructors *******************************************************************************************************

	/**
	 * Wraps a HTTP request that a Jetty handler is handling.
	 *
	 * @param pathSpecMatched The path spec of the handler, if any.
	 * @param request The HTTP request.
	 * @param response The HTTP response.
	 * @param connectorName The name of the connector that received the request.
	 * @param receiveBufferSize The receive buffer size of the handler.
	 * @param connectionCounter The counter of open connections.
	 * @param shutdownAlert The shutdown alert of the web server.
	 * @param anchorFactory The trace anchor factory of the handler.
	 * @return The connection, owned by the caller.
	 */
	public static WebServerConnection newInstance(
			PbOptional<String> pathSpecMatched,
			HttpServletRequest request,
			HttpServletResponse response,
			WebServerConnectorName connectorName,
			PbIntUnsigned receiveBufferSize,
			WebServerConnectionCounter connectionCounter,
			PbAlert shutdownAlert,
			TraceAnchorFactory anchorFactory)
	{
		return new WebServerConnection(pathSpecMatched, request, response, connectionCounter);
	}

	private WebServerConnection(
			PbOptional<String> pathSpecMatched,
			HttpServletRequest request,
			HttpServletResponse response,
			WebServerConnectionCounter connectionCounter)
	{
		super(SORT);
		PbArguments.checkNotNull(pathSpecMatched, "pathSpecMatched");
		PbArguments.checkNotNull(request, "request");
		PbArguments.checkNotNull(response, "response");
		PbArguments.checkNotNull(connectionCounter, "connectionCounter");

		this.fixPathSpecMatched = pathSpecMatched;
		this.fixRequest = request;
		this.fixResponse = response;
		this.fixUri = request.getRequestURI();
		// No timeout: the response stays open until onRelease completes it.
		this.fixAsyncContext = request.startAsync();
		this.fixAsyncContext.setTimeout(0);
		this.fixConnectionCounter = PbRcReferences.retain(connectionCounter);
		this.fixConnectionCounter.increment();
	}

// Interface **********************************************************************************************************

	public void setResponseStatus(int status) {
		synchronized (isMonitor) {
			checkReleased();
			fixResponse.setStatus(status);
		}
	}

	public void setResponseContentType(String contentType) {
		synchronized (isMonitor) {
			checkReleased();
			fixResponse.setContentType(contentType);
		}
	}

	/**
	 * Writes a text to the response body, encoded in UTF-8.
	 *
	 * @throws PbException If the text cannot be written.
	 */
	public void sendUtf8String(String text) {
		PbArguments.checkNotNull(text, "text");
		synchronized (isMonitor) {
			checkReleased();
			try {
				fixResponse.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException exception) {
				throw PbException.newInstance("Writing the response failed.", exception);
			}
		}
	}

	/**
	 * Returns the request URI, e.g. <code>"/api/csrf/newToken"</code>.
	 */
	public String getUri() {
		synchronized (isMonitor) {
			checkReleased();
			return fixUri;
		}
	}

	/**
	 * Returns the path spec of the handler that created this connection.
	 */
	public PbOptional<String> getPathSpecMatched() {
		synchronized (isMonitor) {
			checkReleased();
			return fixPathSpecMatched;
		}
	}

	/**
	 * Returns the method name of the request, e.g. <code>"POST"</code>.
	 */
	public String getRequestMethod() {
		synchronized (isMonitor) {
			checkReleased();
			return fixRequest.getMethod();
		}
	}

	/**
	 * Returns the first value of a request header.
	 */
	public PbOptional<String> getRequestHeader(String name) {
		PbArguments.checkNotNull(name, "name");
		synchronized (isMonitor) {
			checkReleased();
			return PbOptional.ofNullable(fixRequest.getHeader(name));
		}
	}

	/**
	 * Returns the web server session of the request; never creates one.
	 *
	 * @return The retained session, which the caller cleans up; empty if there is none.
	 */
	public PbOptional<WebServerSession> getSession() {
		synchronized (isMonitor) {
			checkReleased();
			return WebServerSessionUtils.getSession(fixRequest);
		}
	}

	/**
	 * Returns the web server session of the request, creating the HTTP session (and with it the
	 * web server session) when there is none.
	 *
	 * @return The retained session, which the caller cleans up.
	 * @throws PbException If no session can be had, e.g. because the response is committed.
	 */
	public WebServerSession getSessionOrCreateSession() {
		HttpServletRequest request;
		synchronized (isMonitor) {
			checkReleased();
			request = fixRequest;
		}
		// Outside of the monitor: creating the HTTP session runs the session manager's listener,
		// which takes the manager's monitor.
		try {
			request.getSession(true);
		}
		catch (IllegalStateException exception) {
			throw PbException.newInstance("Creating the HTTP session failed.", exception);
		}
		PbOptional<WebServerSession> session = WebServerSessionUtils.getSession(request);
		if (!session.isPresent()) {
			throw PbException.newInstance("The HTTP session has no web server session.");
		}
		return session.get();
	}

// Internal functions *************************************************************************************************

	/**
	 * Completes the response and stops counting this connection.
	 */
	@Override
	protected void onRelease() {
		fixAsyncContext.complete();
		fixConnectionCounter.decrement();
		PbRcReferences.cleanup(fixConnectionCounter);
	}
}
