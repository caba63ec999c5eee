/*
 * Accepts websocket upgrade requests for one path spec, configures Jetty's websocket container
 * from the socket options, and gives each upgraded connection an endpoint. Once connected, that
 * endpoint's socket is offered to a shared socket queue. The endpoint's Jetty callbacks turn
 * close, error, binary and text frames into events in a bounded per-connection event queue. The
 * servlet retains the socket queue and connection counter at construction and releases them in
 * destroy. Destroy sets a destroyed flag under the servlet monitor, and onWebSocketConnect checks
 * that flag under the same monitor, so no socket is queued after destroy has run.
 */
package de.galberex.web_server.path;

import de.galberex.http.ws.HttpWsBinaryMessageEvent;
import de.galberex.http.ws.HttpWsCloseEvent;
import de.galberex.http.ws.HttpWsCloseState;
import de.galberex.http.ws.HttpWsErrorEvent;
import de.galberex.http.ws.HttpWsEvent;
import de.galberex.http.ws.HttpWsEventQueue;
import de.galberex.http.ws.HttpWsStatusCode;
import de.galberex.http.ws.HttpWsTextMessageEvent;
import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbException;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerConnectorName;
import de.galberex.web_server.WebServerConnectorNameInvalidException;
import de.galberex.web_server.WebServerHttpMethod;
import de.galberex.web_server.ws.WebServerWsSocket;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.server.JettyWebSocketServerContainer;

/**
 * Instances come only from newInstance, because the constructor is private. The retained
 * references and the trace stream are released in destroy.
 */
public final class WebServerPathWsSocketServlet extends HttpServlet
{
    /**
     * @param pathSpec
     *            Not {@code null}.
     * @param queue
     *            Not {@code null}.
     * @param options
     *            Not {@code null}.
     * @param connectionCounter
     *            Not {@code null}.
     * @param shutdownAlert
     *            Not {@code null}.
     * @return Not {@code null}.
     */
    public static WebServerPathWsSocketServlet newInstance(String pathSpec, WebServerWsSocketQueue queue, WebServerWsSocketOptions options,
            WebServerConnectionCounter connectionCounter, PbAlert shutdownAlert)
    {
        // Each call builds a separate servlet, which holds its own retained references to the
        // queue and the counter.
        return new WebServerPathWsSocketServlet(pathSpec, queue, options, connectionCounter, shutdownAlert);
    }

    /** @invariant Not {@code null}. */
    private final Object isMonitor = new Object();

    /** @invariant Not {@code null}. */
    private final TraceStream isTrs;

    /** @invariant Not {@code null}. */
    private final String fixPathSpec;

    /**
     * @invariant Not {@code null}.
     * @invariant Retained.
     */
    private final WebServerWsSocketQueue fixQueue;

    /** @invariant Not {@code null}. */
    private final WebServerWsSocketOptions fixOptions;

    /**
     * @invariant Not {@code null}.
     * @invariant Retained.
     */
    private final WebServerConnectionCounter fixConnectionCounter;

    /** @invariant Not {@code null}. */
    private final PbAlert fixShutdownAlert;

    /**
     * @invariant For all objects: 'destroyed -> new state == destroyed'.
     * @invariant Initialized to 'false'.
     */
    private boolean intDestroyed;

    /**
     * @param pathSpec
     *            Not {@code null}.
     * @param queue
     *            Not {@code null}.
     * @param options
     *            Not {@code null}.
     * @param connectionCounter
     *            Not {@code null}.
     * @param shutdownAlert
     *            Not {@code null}.
     */
    private WebServerPathWsSocketServlet(String pathSpec, WebServerWsSocketQueue queue, WebServerWsSocketOptions options,
            WebServerConnectionCounter connectionCounter, PbAlert shutdownAlert)
    {
        // All arguments are checked before anything is retained, so a null argument fails without
        // taking any reference that destroy would later have to release.
        PbArguments.checkNotNull(pathSpec, "pathSpec"); //$NON-NLS-1$
        PbArguments.checkNotNull(queue, "queue"); //$NON-NLS-1$
        PbArguments.checkNotNull(options, "options"); //$NON-NLS-1$
        PbArguments.checkNotNull(connectionCounter, "connectionCounter"); //$NON-NLS-1$
        PbArguments.checkNotNull(shutdownAlert, "shutdownAlert"); //$NON-NLS-1$

        // The queue and the counter below are retained, not just stored. Destroy releases them
        // together with this trace stream, so every constructed servlet must be destroyed exactly
        // once.
        this.isTrs = Trace.newStream(WebServerPathWsSocketServlet.class);

        // Initialize 'fixPathSpec'.
        this.fixPathSpec = pathSpec;

        // Initialize 'fixQueue'.
        this.fixQueue = PbRcReferences.retain(queue);

        // Initialize 'fixOptions'.
        this.fixOptions = options;

        // Initialize 'fixConnectionCounter'.
        this.fixConnectionCounter = PbRcReferences.retain(connectionCounter);

        // Initialize 'fixShutdownAlert'.
        this.fixShutdownAlert = shutdownAlert;
    }

    /**
     * All seven HTTP method overrides delegate to handle and pass the method as an enum value.
     * Only GET can lead to an upgrade, and OPTIONS only advertises GET.
     */
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.HEAD, request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.GET, request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.POST, request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.PUT, request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.DELETE, request, response);
    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.OPTIONS, request, response);
    }

    @Override
    protected void doTrace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handle(WebServerHttpMethod.TRACE, request, response);
    }

    /**
     * @param method
     *            Not {@code null}.
     * @param request
     *            Not {@code null}.
     * @param response
     *            Not {@code null}.
     * @throws IOException
     * @throws ServletException
     * @threads Jetty
     */
    private void handle(WebServerHttpMethod method, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Names the method in trace entries written by the catch block below.
        final String trsMethod = "handle"; //$NON-NLS-1$

        PbArguments.checkNotNull(method, "method");
        PbArguments.checkNotNull(request, "request");
        PbArguments.checkNotNull(response, "response");

        // The counter counts requests that are being handled. The finally block decrements it on
        // every exit: an early return, a caught PbException, or an IOException or ServletException
        // that propagates to Jetty.
        this.fixConnectionCounter.increment();
        try
        {
            // Cast 'HttpServletRequest' to 'Request'.
            // NOTE: 'Request' is a shared resource. Do not modify it.
            Request baseRequest = Request.getBaseRequest(request);

            // The path info is the part after the servlet mapping. It is null when the URL matches
            // exactly, and "/" for a trailing slash only.
            String pathInfo = baseRequest.getPathInfo();
            // For example, "/extra" returns at once without setting a status or writing a body.
            // The container then finishes the response on its own.
            if (pathInfo != null && !pathInfo.equals("/"))
            {
                /*
                 * Discard request.
                 * 
                 * If the client attempts to connect to a URL which would match the servlet but has trailing path information, the connection is
                 * discarded by this servlet.
                 */
                return;
            }

            // PbExceptions from all three branches end in the catch below and are only traced. Any
            // status set before the throw, such as 400 or 405, is what the client receives.
            try
            {
                // Upgrade GET requests to websocket connection, return HTTP 405 otherwise
                if (method == WebServerHttpMethod.GET)
                {
                    // A websocket upgrade request must contain an 'Upgrade' header
                    String upgradeHeader = request.getHeader("Upgrade"); //$NON-NLS-1$
                    // A missing header gives null, and equalsIgnoreCase(null) is false, so a GET
                    // without Upgrade gets 400. "WebSocket" in any letter case is accepted.
                    if (!"websocket".equalsIgnoreCase(upgradeHeader)) //$NON-NLS-1$
                    {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        // Thrown only so that the rejection is traced. The 400 status was set on
                        // the line above.
                        throw PbException.newInstance("Request is not a valid websocket upgrade request.");
                    }

                    // Read here on the request thread and captured by the creator lambda, so every
                    // endpoint made by this upgrade carries the connector the request arrived on.
                    WebServerConnectorName connectorName;
                    try
                    {
                        // Connector names are treated as always valid. An invalid one becomes an
                        // AssertionError, which the PbException handler does not catch and which
                        // reaches Jetty.
                        connectorName = WebServerConnectorName.fromStringOrFail(baseRequest.getHttpChannel().getConnector().getName());
                    }
                    catch (WebServerConnectorNameInvalidException e)
                    {
                        // Internal error: Cannot create connector name to which requests originated.
                        throw new AssertionError(e);
                    }

                    // This creator is used to create endpoint instances.
                    JettyWebSocketCreator creator = (upgradeReq, upgradeResp) -> new EndpointImpl(upgradeReq,
                            upgradeResp,
                            connectorName,
                            PbIntPositive.valueOf(100));

                    // The creator above builds one new EndpointImpl per upgrade, with an event
                    // queue capacity of 100. The container is the one for this servlet context.
                    JettyWebSocketServerContainer container = JettyWebSocketServerContainer.getContainer(getServletContext());

                    // The five container settings below are written again on every GET before
                    // upgrade. Each setting uses the configured option when present and the class
                    // default otherwise.
                    container.setInputBufferSize(this.fixOptions.getInputBufferSize()
                            .orDefault(WebServerWsSocketOptions.getInputBufferSizeDefault()).intValue());

                    container.setOutputBufferSize(this.fixOptions.getOutputBufferSize()
                            .orDefault(WebServerWsSocketOptions.getOutputBufferSizeDefault()).intValue());

                    container.setMaxTextMessageSize(this.fixOptions.getMaxTextMessageSize()
                            .orDefault(WebServerWsSocketOptions.getMaxTextMessageSizeDefault()).intValue());

                    container.setMaxBinaryMessageSize(this.fixOptions.getMaxBinaryMessageSize()
                            .orDefault(WebServerWsSocketOptions.getMaxBinaryMessageSizeDefault()).intValue());

                    // The idle timeout option is read as a number of milliseconds. For example, a
                    // value of 30000 gives a 30-second timeout.
                    container.setIdleTimeout(Duration
                            .ofMillis(this.fixOptions.getIdleTimeout().orDefault(WebServerWsSocketOptions.getIdleTimeoutDefault()).intValue()));

                    boolean upgradeSuccess;
                    try
                    {
                        // Upgrade returns false when Jetty declines to upgrade the request. Its
                        // IOException is wrapped so that it is traced like the other failures
                        // instead of propagating.
                        upgradeSuccess = container.upgrade(creator, request, response);
                    }
                    catch (IOException e)
                    {
                        throw PbException.newInstance("IO exception while upgrading to websocket.", e);
                    }

                    // A declined upgrade sets no status here. The response stays as
                    // container.upgrade left it.
                    if (!upgradeSuccess)
                    {
                        // Failed upgrade request
                        throw PbException.newInstance("Websocket upgrade was not successful.");
                    }
                }
                else if (method == WebServerHttpMethod.OPTIONS)
                {
                    // Handle OPTIONS request by indicating what kind of method is allowed
                    response.setHeader("Allow", WebServerHttpMethod.GET.toString());
                }
                else
                {
                    // Handle all other request methods by replying with HTTP 405
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

                    // sendError has already committed the 405. The throw only routes the method
                    // name into the trace. An IOException from sendError is not caught and
                    // propagates.
                    throw PbException.newInstance("HTTP method is not allowed. Method: " + method);
                }

            }
            catch (PbException e)
            {
                // The request still completes normally for Jetty. The trace entry is the only
                // record of why no websocket was opened.
                this.isTrs.appendExceptionNotable(getClass(),
                        trsMethod,
                        "Upgrading to a websocket connection failed.",
                        e);
            }
        }
        finally
        {
            // Balances the increment above, whatever path the method took.
            this.fixConnectionCounter.decrement();
        }
    }

    /**
     * Runs under the servlet monitor. An onWebSocketConnect that holds the monitor therefore
     * finishes offering its socket before the queue reference is released. A later one sees
     * intDestroyed and closes the session.
     */
    @Override
    public void destroy()
    {
        synchronized (this.isMonitor)
        {
            // Update state.
            PbRcReferences.cleanup(this.isTrs);
            // Releases the references retained in the constructor. The flag set afterwards stops
            // onWebSocketConnect from using them again.
            PbRcReferences.cleanup(this.fixQueue);
            PbRcReferences.cleanup(this.fixConnectionCounter);
            this.intDestroyed = true;
        }

        // Called after the monitor is released, so the base class teardown never runs while this
        // servlet's lock is held.
        super.destroy();
    }

    /**
     * Jetty creates one endpoint per upgraded connection through the creator in handle and calls
     * it back on its own threads. intConnected gates every message callback: events are queued
     * only after the socket was offered successfully.
     */
    private final class EndpointImpl implements WebSocketListener
    {
        /** @invariant Not {@code null}. */
        private final Object isMonitor = new Object();

        /** @invariant Initialized to 'false'. */
        private boolean intConnected;

        /** @invariant Not {@code null}. */
        private final JettyServerUpgradeRequest fixUpgradeRequest;

        /** @invariant Not {@code null}. */
        private final JettyServerUpgradeResponse fixUpgradeResponse;

        /** @invariant Not {@code null}. */
        private final WebServerConnectorName fixConnectorName;

        /** @invariant Not {@code null}. */
        private final HttpWsEventQueue fixEventQueue;

        /**
         * @param upgradeRequest
         *            Not {@code null}.
         * @param upgradeResponse
         *            Not {@code null}.
         * @param connectorName
         *            Not {@code null}.
         * @param eventQueueSize
         *            Not {@code null}.
         */
        public EndpointImpl(JettyServerUpgradeRequest upgradeRequest, JettyServerUpgradeResponse upgradeResponse,
                WebServerConnectorName connectorName, PbIntPositive eventQueueSize)
        {
            // eventQueueSize is passed straight to HttpWsEventQueue.newInstance and is not checked
            // here.
            super();

            PbArguments.checkNotNull(upgradeRequest, "upgradeRequest"); //$NON-NLS-1$
            PbArguments.checkNotNull(upgradeResponse, "upgradeResponse"); //$NON-NLS-1$
            PbArguments.checkNotNull(connectorName, "connectorName"); //$NON-NLS-1$

            // Initialize 'fixUpgradeRequest'.
            this.fixUpgradeRequest = upgradeRequest;

            // Initialize 'fixUpgradeResponse'.
            this.fixUpgradeResponse = upgradeResponse;

            // Initialize 'fixConnectorName'.
            this.fixConnectorName = connectorName;

            // Initialize 'fixEventQueue'.
            this.fixEventQueue = HttpWsEventQueue.newInstance(eventQueueSize);
        }

        @Override
        public void onWebSocketConnect(Session session)
        {
            final String trsMethod = "onWebSocketConnect";

            PbArguments.checkNotNull(session, "session");

            // The servlet monitor is held for the whole creation and offer, so destroy cannot
            // release the queue or the counter halfway through.
            synchronized (WebServerPathWsSocketServlet.this.isMonitor)
            {
                // Do not initialize connection if 'WebServerPathWsSocketServlet' has been destroyed
                if (WebServerPathWsSocketServlet.this.intDestroyed)
                {
                    // The session is closed with GOING_AWAY and no reason. intConnected stays
                    // false, so later callbacks on this endpoint are traced and dropped.
                    session.close(HttpWsStatusCode.GOING_AWAY.intValue(), null);
                    return;
                }

                try
                {
                    // The matched path spec is always this servlet's own spec, never derived from
                    // the request.
                    PbOptional<String> pathSpecMatched = PbOptional.<String>of(WebServerPathWsSocketServlet.this.fixPathSpec);

                    // Store the socket object in the queue.
                    WebServerWsSocket socket = WebServerWsSocket.newInstance(pathSpecMatched, this.fixUpgradeRequest, this.fixUpgradeResponse,
                            session, this.fixEventQueue, this.fixConnectorName, WebServerPathWsSocketServlet.this.fixConnectionCounter,
                            WebServerPathWsSocketServlet.this.fixShutdownAlert, WebServerPathWsSocketServlet.this.isTrs.parentAnchorFactory());
                    try
                    {
                        // A false result means the queue refused the socket. The socket's close
                        // state is set to TRY_AGAIN_LATER before the throw, and intConnected stays
                        // false.
                        boolean offerSuccess = WebServerPathWsSocketServlet.this.fixQueue.offer(socket);
                        if (!offerSuccess)
                        {
                            socket.setCloseStateToSend(HttpWsCloseState.newInstance(HttpWsStatusCode.TRY_AGAIN_LATER));

                            throw PbException
                                    .newInstance("Maximum number of incoming connections reached. Queue is full.");
                        }
                    }
                    finally
                    {
                        // Releases this method's reference from newInstance on both the success
                        // path and the rejection path. Any reference kept by the queue is the
                        // queue's concern.
                        PbRcReferences.cleanup(socket);
                    }

                    // Reached only when the offer succeeded. Until this line runs, every callback
                    // fails checkConnected and its event is discarded.
                    synchronized (this.isMonitor)
                    {
                        this.intConnected = true;
                    }
                }
                catch (PbException e)
                {
                    // Only a PbException is caught and traced. The endpoint then stays unconnected
                    // and the session is left open.
                    WebServerPathWsSocketServlet.this.isTrs.appendExceptionNotable(getClass(),
                            trsMethod,
                            "Creating websocket failed.",
                            e);
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason)
        {
            // Each callback holds the endpoint monitor while it enqueues, so events enter the
            // queue in callback order. checkConnected re-enters the same monitor, which Java
            // allows because monitors are reentrant.
            synchronized (this.isMonitor)
            {
                HttpWsCloseEvent event;

                // Check for correct close status code
                PbOptional<HttpWsStatusCode> statusCodeObj = HttpWsStatusCode.fromInt(statusCode);
                // Codes that fromInt cannot map are replaced with PROTOCOL_ERROR. For example, if
                // 1234 is unmapped and the reason is "x", the event text becomes 'Close status
                // code is invalid. Status code: 1234, Reason: "x"'.
                if (statusCodeObj.isPresent())
                {
                    event = HttpWsCloseEvent.newInstance(statusCodeObj.get(), reason);
                }
                else
                {
                    // Create alternative close event that signals a protocol error back to the client
                    event = HttpWsCloseEvent.newInstance(HttpWsStatusCode.PROTOCOL_ERROR,
                            "Close status code is invalid. Status code: " + statusCode + ", Reason: \"" + reason + "\"");
                }

                // The event is built first so that checkConnected can trace its type or error when
                // the connection is not established.
                if (!checkConnected(event))
                {
                    return;
                }

                try
                {
                    // offerWait can block while the queue holds its capacity of 100 events, and
                    // the endpoint monitor stays held meanwhile.
                    this.fixEventQueue.offerWait(event);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored, and the event that could not be queued is
                    // lost.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void onWebSocketError(Throwable cause)
        {
            synchronized (this.isMonitor)
            {
                // The Jetty cause is wrapped in a PbException, so consumers of the queue see the
                // same exception type as elsewhere in this servlet.
                HttpWsErrorEvent event = HttpWsErrorEvent
                        .newInstance(PbException.newInstance("Websocket connection failed.", cause));

                // An error before the connection is established is traced with its cause by
                // checkConnected instead of being queued.
                if (!checkConnected(event))
                {
                    return;
                }

                try
                {
                    this.fixEventQueue.offerWait(event);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len)
        {
            synchronized (this.isMonitor)
            {
                // Copies only the range that Jetty passed. For example, offset 4 and len 10 copy
                // bytes 4 to 13, so the event does not depend on Jetty's array after the callback
                // returns.
                HttpWsBinaryMessageEvent event = HttpWsBinaryMessageEvent.newInstance(PbBuffer.copyOf(payload, offset, len));

                // A binary frame before the connection is established is dropped, and only its
                // event type is traced.
                if (!checkConnected(event))
                {
                    return;
                }

                try
                {
                    this.fixEventQueue.offerWait(event);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void onWebSocketText(String message)
        {
            synchronized (this.isMonitor)
            {
                // The text is passed to the event as it arrived, with no size check here. The
                // container's maximum text message size applies before this callback runs.
                HttpWsTextMessageEvent event = HttpWsTextMessageEvent.newInstance(message);

                if (!checkConnected(event))
                {
                    return;
                }

                try
                {
                    // Same blocking and interrupt handling as the other callbacks. Once the
                    // connection is established, text events are never dropped by this method
                    // except on interrupt.
                    this.fixEventQueue.offerWait(event);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * @param event
         *            Not {@code null}.
         * @return 'true' if 'intConnected' is 'true', 'false' otherwise.
         */
        private boolean checkConnected(HttpWsEvent event)
        {
            // Used by all four message callbacks. It only reports whether the connection is
            // established and never changes intConnected.
            final String trsMethod = "checkConnected";

            PbArguments.checkNotNull(event, "event");

            boolean connected;
            synchronized (this.isMonitor)
            {
                // The flag is read under the endpoint monitor. Callers already hold that monitor,
                // so the read is consistent with the write in onWebSocketConnect.
                connected = this.intConnected;
            }

            if (!connected)
            {
                // An error event carries its cause, so the full exception is traced. Every other
                // event type traces only its type.
                if (event instanceof HttpWsErrorEvent)
                {
                    HttpWsErrorEvent errorEvent = (HttpWsErrorEvent) event;

                    WebServerPathWsSocketServlet.this.isTrs.appendExceptionNotable(getClass(),
                            trsMethod,
                            "The websocket connection establishment failed with an error.",
                            errorEvent.getError());
                }
                else
                {
                    WebServerPathWsSocketServlet.this.isTrs.appendFmtNotable(getClass(),
                            trsMethod,
                            "A websocket message was received even though the connection has not yet been fully established. Event: %s",
                            event.getType());
                }

                // False tells the caller to drop the event without queuing it.
                return false;
            }

            return true;
        }
    }
}
