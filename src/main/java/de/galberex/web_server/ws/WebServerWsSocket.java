/*
 * Wraps a Jetty WebSocket connection that was accepted through an HTTP upgrade request. The
 * upgrade request's locale, socket addresses and ports, headers, cookies, parameters and session
 * are copied once at construction and then exposed read-only. Each public method on the outer
 * class locks, checks the object is not released and forwards to the inner Imp, which holds all
 * state. Imp hooks the socket's task into a shared shutdown alert and mirrors a caller-settable
 * graceful-shutdown flag onto a shared connection counter. Release undoes the alert registration
 * and drops the retained session and counter references.
 */
package de.galberex.web_server.ws;

import com.google.common.collect.ImmutableMap;

import de.galberex.http.client.HttpHeader;
import de.galberex.http.client.HttpHeaderList;
import de.galberex.http.ws.HttpWsBaseSocket;
import de.galberex.http.ws.HttpWsEventQueue;
import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.PbFieldVar;
import de.galberex.pb.PbIntegers;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignal;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerConnectorName;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerSession;
import de.galberex.web_server.WebServerSessionUtils;
import de.galberex.xzwo.in.InAddress;
import de.galberex.xzwo.in.tcp.TcpPort;
import de.galberex.xzwo.iri.Iri;
import de.galberex.xzwo.iri.IriQuery;

import jakarta.servlet.http.Cookie;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;

/**
 * Outer handle handed to callers; it adds no state of its own and reaches the implementation only
 * through imp(), after checkReleased has passed.
 */
public final class WebServerWsSocket extends HttpWsBaseSocket {
    public final static PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE,
            WebServerWsSocket.class);

    /**
     * Fields prefixed fix are assigned once in the constructor. extShutdownGracefully holds the
     * value callers last requested, and intShutdownGracefully holds the value the task has last
     * applied to the connection counter.
     */
    final static class Imp extends HttpWsBaseSocket.Imp {
        public final static PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE,
                WebServerWsSocket.Imp.class);

        private final PbOptional<String> fixPathSpecMatched;

        private final JettyServerUpgradeRequest fixRequest;

        private final JettyServerUpgradeResponse fixResponse;

        private final PbOptional<WebServerSession> fixSession;

        private final Locale fixUpgradeRequestLocale;
        private final InAddress fixUpgradeRequestLocalAddress;
        private final TcpPort fixUpgradeRequestLocalPort;
        private final InAddress fixUpgradeRequestRemoteAddress;
        private final TcpPort fixUpgradeRequestRemotePort;
        private final HttpHeaderList fixUpgradeRequestHeaders;
        private final Cookie[] fixUpgradeRequestCookies;
        private final ImmutableMap<String, String[]> fixUpgradeRequestParameters;

        private final WebServerConnectorName fixConnectorName;

        private final WebServerConnectionCounter fixConnectionCounter;

        private final PbAlert fixShutdownAlert;

        /**
         * Static because it is evaluated inside the super(...) call, before any instance field
         * exists. It starts from the request URI and inserts the query only when the request has
         * one, so for the URI /ws/chat with query room=1 the IRI carries that query.
         */
        private static Iri getIri(final JettyServerUpgradeRequest request) {
            PbArguments.checkNotNull(request, "request");

            Iri result = Iri.newInstance(request.getRequestURI().toString());

            PbOptional<IriQuery> query = IriQuery.fromString(PbOptional.ofNullable(request.getQueryString()));
            if (query.isPresent()) {
                result = result.insertQuery(query.get());
            }
            return result;
        }

        /**
         * Looks up the session of the underlying servlet request and returns its user, or empty
         * when there is no session. The finally block releases the looked-up session on both the
         * return path and the exception path, so this helper keeps no session reference of its
         * own.
         */
        private static PbOptional<UsrUser> getInitiatingUser(final JettyServerUpgradeRequest request) {
            PbArguments.checkNotNull(request, "request");
            PbOptional<WebServerSession> session = null;
            try {
                session = WebServerSessionUtils.getSession(request.getHttpServletRequest());
                if (session.isPresent()) {
                    return session.get().getUser();
                }
            } finally {
                PbRcReferences.cleanup(session);
            }
            return PbOptional.empty();
        }

        /**
         * Links the shutdown alert to this socket's task. It is added to the alert and given the
         * task as signalable in the constructor, then removed again in onBaseSocketReleaseImpl.
         */
        private final PbSignal fixShutdownSignal;
        private final PbFieldVar<Boolean> intShutdownGracefully;
        private boolean extShutdownGracefully;

        private Imp(final PbOptional<String> pathSpecMatched, final JettyServerUpgradeRequest request,
                final JettyServerUpgradeResponse response, final Session session, final HttpWsEventQueue eventQueue,
                final WebServerConnectorName connectorName, final WebServerConnectionCounter connectionCounter,
                final PbAlert shutdownAlert, final TraceAnchorFactory anchorFactory) {
            // The IRI and the initiating user are derived from the request before the base class
            // is built, and the request itself is null-checked inside the helpers. That check
            // comes first because the explicit argument checks further down run only after super
            // returns.
            super(SORT, WebServerWsSocket.class, getIri(request), session, eventQueue, getInitiatingUser(request),
                    anchorFactory);

            fixShutdownSignal = PbSignal.newInstance();

            intShutdownGracefully = PbFieldVar.newInstance();

            // Starts as true, so a socket counts as shutting down gracefully unless a caller sets
            // false before or after the task first processes the field var.
            extShutdownGracefully = true;

            // arguments
            PbArguments.checkNotNull(pathSpecMatched, "pathSpecMatched");
            PbArguments.checkNotNull(request, "request");
            PbArguments.checkNotNull(response, "response");
            PbArguments.checkNotNull(connectorName, "connectorName");
            PbArguments.checkNotNull(connectionCounter, "connectionCounter");
            PbArguments.checkNotNull(shutdownAlert, "shutdownAlert");

            // request & response
            fixPathSpecMatched = pathSpecMatched;

            fixRequest = request;

            fixResponse = response;

            // A second session lookup kept for the socket's lifetime. Unlike the one in
            // getInitiatingUser, it is released only in onBaseSocketReleaseImpl.
            fixSession = WebServerSessionUtils.getSession(fixRequest.getHttpServletRequest());

            // connector name
            fixConnectorName = connectorName;

            // connection counter
            fixConnectionCounter = PbRcReferences.retain(connectionCounter);

            // shutdown alert
            fixShutdownAlert = shutdownAlert;
            // With the signal on the alert and the task on the signal, a shutdown alert schedules
            // this socket's task. Both links must be removed on release in the reverse order.
            fixShutdownAlert.addSignal(fixShutdownSignal);
            fixShutdownSignal.addSignalable(isTask.asSignalable());

            // trace payload

            isTrs.setProperty("localAddress", fixRequest.getLocalSocketAddress());
            // Raw socket addresses go to the trace payload before they are validated and converted
            // below.
            isTrs.setProperty("remoteAddress", fixRequest.getRemoteSocketAddress());

            // upgrade request
            fixUpgradeRequestLocale = fixRequest.getLocale();
            PbAsserts.assertNotNull(fixUpgradeRequestLocale, "fixUpgradeRequestLocale");

            // The local endpoint must be an InetSocketAddress with a resolved address and a port
            // that TcpPort.isOk accepts. Otherwise an assertion fails and construction aborts. The
            // remote endpoint below follows the same rules.
            final SocketAddress localSocketAddress = fixRequest.getLocalSocketAddress();
            PbAsserts.assertInstanceOf(localSocketAddress instanceof InetSocketAddress, "localSocketAddress",
                    InetSocketAddress.class);
            final InetSocketAddress localInetSocketAddress = (InetSocketAddress) localSocketAddress;
            final InetAddress localAddress = localInetSocketAddress.getAddress();
            PbAsserts.assertNotNull(localAddress, "localAddress");
            fixUpgradeRequestLocalAddress = InAddress.valueOfInetAddress(localAddress);
            final int localPort = localInetSocketAddress.getPort();
            PbAsserts.assertNotNull(localPort, "localPort");
            PbAsserts.assertTrue(TcpPort.isOk(localPort), "TcpPort.isOk(localPort)");
            fixUpgradeRequestLocalPort = TcpPort.newInstance(localPort);

            final SocketAddress remoteSocketAddress = fixRequest.getRemoteSocketAddress();
            PbAsserts.assertInstanceOf(remoteSocketAddress instanceof InetSocketAddress, "remoteSocketAddress",
                    InetSocketAddress.class);
            final InetSocketAddress remoteInetSocketAddress = (InetSocketAddress) remoteSocketAddress;
            final InetAddress remoteAddress = remoteInetSocketAddress.getAddress();
            PbAsserts.assertNotNull(remoteAddress, "remoteAddress");
            fixUpgradeRequestRemoteAddress = InAddress.valueOfInetAddress(remoteAddress);
            final int remotePort = remoteInetSocketAddress.getPort();
            PbAsserts.assertNotNull(remotePort, "remotePort");
            PbAsserts.assertTrue(TcpPort.isOk(remotePort), "TcpPort.isOk(remotePort)");
            fixUpgradeRequestRemotePort = TcpPort.newInstance(remotePort);

            // Flattens the multi-valued header map in two passes. The first sums the value counts,
            // with an overflow check, to size the builder. The second adds one HttpHeader per
            // value. For example, Accept with values a and b plus Host with value h gives size 3
            // and three entries, two named Accept.
            final Map<String, List<String>> headerMap = fixRequest.getHeaders();
            int size = 0;
            for (final List<String> headerValuesList : headerMap.values()) {
                PbIntegers.assertAddOk(size, "size", headerValuesList.size(), "headerValuesList.size()");
                size += headerValuesList.size();
            }
            final HttpHeaderList.Builder builder = HttpHeaderList.Builder.newInstance(size);
            for (final Map.Entry<String, List<String>> headerEntry : headerMap.entrySet()) {
                final String headerName = headerEntry.getKey();
                for (final String headerValue : headerEntry.getValue()) {
                    builder.add(HttpHeader.newInstance(headerName, headerValue));
                }
            }
            fixUpgradeRequestHeaders = builder.build();

            // The servlet API returns null when the request has no cookies. An empty array is
            // stored instead, so getUpgradeRequestCookies never returns null.
            Cookie[] cookies = fixRequest.getHttpServletRequest().getCookies();
            if (cookies == null) {
                cookies = new Cookie[0];
            }
            fixUpgradeRequestCookies = cookies;

            fixUpgradeRequestParameters = ImmutableMap.copyOf(fixRequest.getHttpServletRequest().getParameterMap());
        }

        public PbOptional<String> getPathSpecMatched() {
            synchronized (isMonitor) {
                checkReleased();
                return fixPathSpecMatched;
            }
        }

        public WebServerConnectorName getConnectorName() {
            synchronized (isMonitor) {
                checkReleased();
                return fixConnectorName;
            }
        }

        /**
         * Returns the held session without retaining it. The result is only valid while this
         * socket is not released, because release cleans up fixSession.
         */
        public PbOptional<WebServerSession> session() {
            synchronized (isMonitor) {
                checkReleased();
                return fixSession;
            }
        }

        /**
         * Retains the session before returning it, so the caller owns that extra reference and
         * must clean it up. Use session() for a borrowed one.
         */
        public PbOptional<WebServerSession> getSession() {
            synchronized (isMonitor) {
                checkReleased();
                return PbRcReferences.retain(fixSession);
            }
        }

        public Locale getUpgradeRequestLocale() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestLocale;
            }
        }

        public InAddress getUpgradeRequestLocalAddress() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestLocalAddress;
            }
        }

        public TcpPort getUpgradeRequestLocalPort() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestLocalPort;
            }
        }

        public InAddress getUpgradeRequestRemoteAddress() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestRemoteAddress;
            }
        }

        public TcpPort getUpgradeRequestRemotePort() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestRemotePort;
            }
        }

        /**
         * Returns the value of the first header matching the name, using the lookup rules of
         * HttpHeaderList. Later values under the same name are ignored.
         */
        public PbOptional<String> getUpgradeRequestHeader(final String name) {
            PbArguments.checkNotNull(name, "name");
            synchronized (isMonitor) {
                checkReleased();
                final HttpHeader header = fixUpgradeRequestHeaders.getFirstByName(name).orElse(null);
                if (header != null) {
                    return PbOptional.of(header.getValue());
                } else {
                    return PbOptional.empty();
                }
            }
        }

        public Cookie[] getUpgradeRequestCookies() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestCookies;
            }
        }

        public ImmutableMap<String, String[]> getUpgradeRequestParameters() {
            synchronized (isMonitor) {
                checkReleased();
                return fixUpgradeRequestParameters;
            }
        }

        /**
         * Never returns null. A missing parameter yields an empty array.
         */
        public String[] getUpgradeRequestParameterValues(final String name) {
            PbArguments.checkNotNull(name, "name");
            synchronized (isMonitor) {
                checkReleased();
                String[] result = fixUpgradeRequestParameters.get(name);
                if (result == null) {
                    result = new String[0];
                }
                return result;
            }
        }

        /**
         * Returns only the first value. For a=1&a=2 the result is 1. A missing name and a name
         * with a zero-length value array both give empty.
         */
        public PbOptional<String> getUpgradeRequestParameterValue(final String name) {
            PbArguments.checkNotNull(name, "name");
            synchronized (isMonitor) {
                checkReleased();
                final String[] result = fixUpgradeRequestParameters.get(name);
                if (result == null) {
                    return PbOptional.empty();
                } else if (result.length > 0) {
                    return PbOptional.of(result[0]);
                } else {
                    return PbOptional.empty();
                }
            }
        }

        public boolean isShutdownGracefully() {
            synchronized (isMonitor) {
                checkReleased();
                return extShutdownGracefully;
            }
        }

        /**
         * Records the request and schedules the task. The connection counter changes later, in
         * onProcessFurtherFieldVarsImpl on the task, rather than here.
         */
        public void setShutdownGracefully(final boolean shutdownGracefully) {
            synchronized (isMonitor) {
                checkReleased();

                extShutdownGracefully = shutdownGracefully;
                isTask.schedule();
            }
        }

        @Override
        protected void onProcessFurtherFieldVarsImpl() {
            // Applies extShutdownGracefully to the field var and adjusts the counter only when the
            // value actually changes. A change to true increments. A change to false decrements
            // only if the field var was already initialized, because an initial false was never
            // counted. Trace: default true gives +1, set false gives -1, set true again gives +1.
            // If false is set before the first pass, nothing changes.
            if (intShutdownGracefully.updateNeeded()) {
                final boolean newValue = extShutdownGracefully;
                final boolean initialized = intShutdownGracefully.isInitialized();
                if (intShutdownGracefully.update(newValue)) {
                    isTrs.setProperty("shutdownGracefully", intShutdownGracefully.getValue().booleanValue());
                    if (intShutdownGracefully.getValue()) {
                        fixConnectionCounter.increment();
                    } else if (initialized) {
                        fixConnectionCounter.decrement();
                    }
                }
            }
        }

        @Override
        protected void onHaltTaskImpl() {
            // Balances the increment on halt. The counter is decremented only when the applied
            // value is true, so one socket contributes at most one count.
            if (intShutdownGracefully.getValue()) {
                fixConnectionCounter.decrement();
            }
        }

        @Override
        protected void onBaseSocketReleaseImpl() {
            // Undoes the constructor's registrations in reverse order so the alert no longer
            // schedules this task. Then it drops the session reference and the counter reference
            // retained in the constructor.
            fixShutdownSignal.removeSignalable(isTask.asSignalable());
            fixShutdownAlert.removeSignal(fixShutdownSignal);

            PbRcReferences.cleanup(fixSession);

            PbRcReferences.cleanup(fixConnectionCounter);
        }
    }

    /**
     * The finally block cleans up the local reference to imp on both success and failure. If the
     * Imp constructor throws, imp is still null at cleanup, and the exception propagates with no
     * wrapper created.
     */
    public static WebServerWsSocket newInstance(final PbOptional<String> pathSpecMatched,
            final JettyServerUpgradeRequest request, final JettyServerUpgradeResponse response, final Session session,
            final HttpWsEventQueue eventQueue, final WebServerConnectorName connectorName,
            final WebServerConnectionCounter connectionCounter, final PbAlert shutdownAlert,
            final TraceAnchorFactory anchorFactory) {
        WebServerWsSocket result = null;
        Imp imp = null;
        try {
            imp = new Imp(pathSpecMatched, request, response, session, eventQueue, connectorName, connectionCounter,
                    shutdownAlert, anchorFactory);
            result = new WebServerWsSocket(imp);
        } finally {
            PbRcReferences.cleanup(imp);
        }
        return result;
    }

    private WebServerWsSocket(final Imp imp) {
        super(SORT, imp);
    }

    public PbOptional<String> getPathSpecMatched() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getPathSpecMatched();
        }
    }

    public WebServerConnectorName getConnectorName() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getConnectorName();
        }
    }

    public PbOptional<WebServerSession> session() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().session();
        }
    }

    public PbOptional<WebServerSession> getSession() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getSession();
        }
    }

    public Locale getUpgradeRequestLocale() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestLocale();
        }
    }

    public InAddress getUpgradeRequestLocalAddress() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestLocalAddress();
        }
    }

    public TcpPort getUpgradeRequestLocalPort() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestLocalPort();
        }
    }

    public InAddress getUpgradeRequestRemoteAddress() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestRemoteAddress();
        }
    }

    public TcpPort getUpgradeRequestRemotePort() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestRemotePort();
        }
    }

    public PbOptional<String> getUpgradeRequestHeader(final String name) {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestHeader(name);
        }
    }

    public Cookie[] getUpgradeRequestCookies() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestCookies();
        }
    }

    public ImmutableMap<String, String[]> getUpgradeRequestParameters() {
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestParameters();
        }
    }

    public String[] getUpgradeRequestParameterValues(final String name) {
        // The name is checked before the lock is taken. Imp repeats the check.
        PbArguments.checkNotNull(name, "name");
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestParameterValues(name);
        }
    }

    public PbOptional<String> getUpgradeRequestParameterValue(final String name) {
        PbArguments.checkNotNull(name, "name");
        synchronized (isMonitor) {
            checkReleased();
            return imp().getUpgradeRequestParameterValue(name);
        }
    }

    /**
     * The cast holds because the only constructor accepts an Imp and passes it to the base class.
     */
    private Imp imp() {
        return (Imp) imp;
    }
}
