/*
 * Keeps track of the web server's HTTP sessions. It sets up a Jetty SessionHandler whose listener
 * turns each created session into a WebServerSession, stores it in a map keyed by session ID, and
 * shares that map with callers. The public class only takes its own monitor, checks that it is not
 * released and forwards to Imp, which keeps all state under its own monitor. Options set by
 * callers are applied later by a task, which updates the trace configuration. Each handler from
 * newSessionTimeoutHandler runs ahead of the handlers it wraps on every request, adding a frame
 * header and two cookies that give the client the server's time and the current session's
 * expiration.
 */
package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.Task;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

import jakarta.servlet.ServletException;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;

public final class WebServerSessionManager extends PbRcBaseObject {
    //
    // Public constants
    //

    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerSessionManager.class);

    //
    // Factory
    //

    public static WebServerSessionManager newInstance(
        WebServerSessionManagerOptions options,
        WebServerSessionServiceFactoryMap serviceFactories) {
        return new WebServerSessionManager(options, serviceFactories);
    }

    //
    // Private fields
    //

    private final Imp imp;

    //
    // Constructor
    //

    private WebServerSessionManager(
        WebServerSessionManagerOptions options,
        WebServerSessionServiceFactoryMap serviceFactories) {
        super(SORT);
        // Imp is built and its task started here. The outer object keeps the reference from
        // newInstance and releases it in onRelease.
        imp = Imp.newInstance(options, serviceFactories);
    }

    //
    // Visible create and update
    //

    public void completeAnchor(TraceAnchorFactory anchorFactory) {
        // Each method below takes the outer monitor, checks for release and then calls into Imp,
        // which takes Imp's monitor too, so the two locks are always taken outer first.
        synchronized (isMonitor) {
            checkReleased();
            imp.completeAnchor(anchorFactory);
        }
    }

    public WebServerSessionManagerOptions getOptions() {
        final WebServerSessionManagerOptions result;

        synchronized (isMonitor) {
            checkReleased();
            // Returns the options last set, which the task may not have applied yet.
            result = imp.getOptions();
        }

        return result;
    }

    public void setOptions(WebServerSessionManagerOptions options) {
        synchronized (isMonitor) {
            checkReleased();
            imp.setOptions(options);
        }
    }

    public PbRcObjectMap<String, WebServerSession> getSessions() {
        final PbRcObjectMap<String, WebServerSession> result;

        synchronized (isMonitor) {
            checkReleased();
            // The caller gets a retained snapshot and must release it.
            result = imp.getSessions();
        }

        return result;
    }

    public void addSessionsUpdatedSignalable(PbSignalable signalable) {
        synchronized (isMonitor) {
            checkReleased();
            imp.addSessionsUpdatedSignalable(signalable);
        }
    }

    public void removeSessionsUpdatedSignalable(PbSignalable signalable) {
        synchronized (isMonitor) {
            checkReleased();
            imp.removeSessionsUpdatedSignalable(signalable);
        }
    }

    public PbOptional<WebServerSession> getSession(String sessionId) {
        final PbOptional<WebServerSession> result;

        synchronized (isMonitor) {
            checkReleased();
            result = imp.getSession(sessionId);
        }

        return result;
    }

    public void addSessionListener(HttpSessionListener sessionListener) {
        PbArguments.checkNotNull(sessionListener, "sessionListener");

        synchronized (isMonitor) {
            checkReleased();
            imp.addSessionListener(sessionListener);
        }
    }

    public void removeSessionListener(HttpSessionListener sessionListener) {
        synchronized (isMonitor) {
            checkReleased();
            imp.removeSessionListener(sessionListener);
        }
    }

    //
    // Visible package
    //

    SessionHandler getSessionHandler() {
        final SessionHandler result;

        synchronized (isMonitor) {
            checkReleased();
            // Returns Imp's single handler, the same object on every call, for the server to
            // install.
            result = imp.getSessionHandler();
        }

        return result;
    }

    HandlerWrapper newSessionTimeoutHandler() {
        final HandlerWrapper result;

        synchronized (isMonitor) {
            checkReleased();
            // Each call builds a new wrapper that keeps Imp alive until the wrapper is destroyed.
            result = imp.newSessionTimeoutHandler();
        }

        return result;
    }

    //
    // Overridden from PbRcBaseObject
    //

    @Override
    protected void onRelease() {
        // The task is halted before the reference is released. Imp.halt asserts that the task is
        // still running, so this path may run only once.
        imp.halt();
        PbRcReferences.cleanup(imp);
    }

    //
    // Private types
    //

    private static final class Imp extends PbRcBaseObject {
        //
        // Public constants
        //

        public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Imp.class);

        //
        // Factory
        //

        public static Imp newInstance(
            WebServerSessionManagerOptions options,
            WebServerSessionServiceFactoryMap serviceFactories) {
            final Imp result = new Imp(options, serviceFactories);
            // The task is started only after construction is complete, because start hands this
            // object to the task as its closure.
            result.start();
            return result;
        }

        //
        // Private fields
        //

        private final TraceStream isTrs = Trace.newStream("WEBSERVER_SESSION_MANAGER");
        /**
         * Copies extOptions into intOptions away from the caller; start and setOptions schedule
         * it.
         */
        private final Task isTask = Task.newInstance(new TaskFunc());
        private final WebServerSessionServiceFactoryMap fixServiceFactories;
        private final SessionHandler fixSessionHandler = new SessionHandler();
        private final DefaultSessionCache fixSessionCache = new DefaultSessionCache(fixSessionHandler);
        private final NullSessionDataStore fixSessionDataStore = new NullSessionDataStore();
        private final SessionListener fixSessionListener = new SessionListener();
        /**
         * Live sessions keyed by Jetty session ID. extSessions is a snapshot built from this map
         * on demand and cleared on every create or destroy.
         */
        private final PbRcObjectMap.Builder<String, WebServerSession> intSessions = PbRcObjectMap.Builder.newInstance();
        /**
         * intOptions are what the task last applied, and new sessions read their timeout from
         * them. extOptions are what callers last set.
         */
        private WebServerSessionManagerOptions intOptions;
        private WebServerSessionManagerOptions extOptions;
        private PbRcObjectMap<String, WebServerSession> extSessions;
        private final HashSet<HttpSessionListener> extSessionListeners = new HashSet<>();
        /**
         * After each assertion this field gets a fresh signal with no signalables, so a signalable
         * fires once per registration and must add itself again to hear of later changes.
         */
        private PbSignal extSessionsUpdatedSignal = PbSignal.newInstance();

        //
        // Constructor
        //

        private Imp(WebServerSessionManagerOptions options, WebServerSessionServiceFactoryMap serviceFactories) {
            super(SORT);

            PbArguments.checkNotNull(options, "options");
            PbArguments.checkNotNull(serviceFactories, "serviceFactories");

            // Retained here, passed to every WebServerSession and released in onRelease.
            fixServiceFactories = PbRcReferences.retain(serviceFactories);

            // With a data store that keeps nothing, sessions live only in this cache. Invalidating
            // them on shutdown makes Jetty send sessionDestroyed for each one, which empties the
            // map.
            fixSessionCache.setSessionDataStore(fixSessionDataStore);
            fixSessionCache.setInvalidateOnShutdown(true);

            fixSessionHandler.setSessionCache(fixSessionCache);
            fixSessionHandler.setHttpOnly(true);
            // The session cookie holds for every path, as the cookies of SessionTimeoutHandler do.
            // Without a set path it takes the context path that the request has when the session is
            // created, which for a request that another task answers may still be its context's.
            fixSessionHandler.getSessionCookieConfig().setPath("/");
            // A negative interval stops Jetty from expiring idle sessions. The timeout from the
            // options is given to each WebServerSession instead.
            fixSessionHandler.setMaxInactiveInterval(-1);
            // Cookies only, so session IDs never appear in rewritten URLs.
            fixSessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
            // Sends Jetty's create and destroy events to SessionListener.
            fixSessionHandler.addEventListener(fixSessionListener);

            extOptions = options;
            intOptions = options;
            // Both option fields start as the same object, so the task's first run has nothing to
            // apply until setOptions changes extOptions.
            isTrs.setConfiguration(intOptions.store(false));
        }

        //
        // Visible create and update
        //

        public void completeAnchor(TraceAnchorFactory anchorFactory) {
            PbArguments.checkNotNull(anchorFactory, "anchorFactory");

            synchronized (isMonitor) {
                checkReleased();
                anchorFactory.createAndComplete(isTrs);
            }
        }

        public WebServerSessionManagerOptions getOptions() {
            synchronized (isMonitor) {
                checkReleased();
                return extOptions;
            }
        }

        public void setOptions(WebServerSessionManagerOptions options) {
            PbArguments.checkNotNull(options, "options");

            synchronized (isMonitor) {
                checkReleased();

                // Options equal to the current ones are ignored, so the task is scheduled only for
                // a real change. This is what lets TaskFunc compare by reference.
                if (extOptions.equals(options)) {
                    return;
                }

                extOptions = options;
                isTask.schedule();
            }
        }

        public PbRcObjectMap<String, WebServerSession> getSessions() {
            synchronized (isMonitor) {
                checkReleased();

                // Built lazily and cached: calls between session changes get the same snapshot,
                // each with its own retain.
                if (extSessions == null) {
                    extSessions = intSessions.build();
                }

                return PbRcReferences.retain(extSessions);
            }
        }

        public void addSessionsUpdatedSignalable(PbSignalable signalable) {
            synchronized (isMonitor) {
                checkReleased();
                extSessionsUpdatedSignal.addSignalable(signalable);
            }
        }

        public void removeSessionsUpdatedSignalable(PbSignalable signalable) {
            synchronized (isMonitor) {
                checkReleased();
                extSessionsUpdatedSignal.removeSignalable(signalable);
            }
        }

        public PbOptional<WebServerSession> getSession(String sessionId) {
            PbArguments.checkNotNull(sessionId, "sessionId");

            synchronized (isMonitor) {
                checkReleased();
                // Reads the live map, not the snapshot, so a session is found as soon as its
                // create event has stored it.
                return intSessions.get(sessionId);
            }
        }

        public void addSessionListener(HttpSessionListener sessionListener) {
            PbArguments.checkNotNull(sessionListener, "sessionListener");

            synchronized (isMonitor) {
                checkReleased();

                // Adding the same listener twice does nothing. A new listener gets a created event
                // for each session that already exists, so it sees the same set as a listener
                // added at start. These events run while the monitor is held.
                if (!extSessionListeners.add(sessionListener)) {
                    return;
                }

                for (WebServerSession session : intSessions.values()) {
                    sessionListener.sessionCreated(new HttpSessionEvent(session.getHttpSession()));
                }
            }
        }

        public void removeSessionListener(HttpSessionListener sessionListener) {
            PbArguments.checkNotNull(sessionListener, "sessionListener");

            synchronized (isMonitor) {
                checkReleased();

                // Removing mirrors adding. An unknown listener is ignored, and a removed one gets
                // a destroyed event for each live session, so its view ends empty.
                if (!extSessionListeners.remove(sessionListener)) {
                    return;
                }

                for (WebServerSession session : intSessions.values()) {
                    sessionListener.sessionDestroyed(new HttpSessionEvent(session.getHttpSession()));
                }
            }
        }

        //
        // Visible package
        //

        SessionHandler getSessionHandler() {
            synchronized (isMonitor) {
                checkReleased();
                return fixSessionHandler;
            }
        }

        HandlerWrapper newSessionTimeoutHandler() {
            final SessionTimeoutHandler result;

            synchronized (isMonitor) {
                checkReleased();
                // Passing this lets the handler read intSessions and the trace stream under Imp's
                // monitor.
                result = new SessionTimeoutHandler(this);
            }

            return result;
        }

        //
        // Visible
        //

        public void halt() {
            synchronized (isMonitor) {
                checkReleased();
                // Halting a second time trips this assertion.
                PbAsserts.assertFalse(isTask.isHalted(), "isTask.isHalted()");
                isTask.halt();

                isTrs.append(getClass(), "halt", "Halt.");
            }
        }

        //
        // Overridden from PbRcBaseObject
        //

        @Override
        protected void onRelease() {
            isTrs.append(getClass(), "onRelease", "Release");
            // Releases what Imp retained or built: the factories, the live map, the snapshot if
            // there is one, and the trace stream.
            PbRcReferences.cleanup(fixServiceFactories);
            PbRcReferences.cleanup(intSessions);
            PbRcReferences.cleanupNullable(extSessions);
            PbRcReferences.cleanup(isTrs);
        }

        //
        // Private methods
        //

        private void start() {
            // The first schedule runs TaskFunc once, with this object as its closure.
            isTask.setClosure(this);
            isTask.schedule();
        }

        //
        // Private types
        //

        private final class TaskFunc implements Task.TaskFunction {
            //
            // Overridden from TaskFunction
            //

            @Override
            public void run(Task task) {
                synchronized (isMonitor) {
                    checkReleased();

                    // Comparing references is enough because setOptions assigns only options that
                    // are not equal. After a repeated schedule both fields hold the same object,
                    // and the run does nothing.
                    if (extOptions == intOptions) {
                        return;
                    }

                    intOptions = extOptions;
                    isTrs.setConfiguration(intOptions.store(false));
                }
            }
        }

        private final class SessionListener implements HttpSessionListener {
            //
            // Overridden from HttpSessionListener
            //

            @Override
            public void sessionCreated(HttpSessionEvent event) {
                synchronized (isMonitor) {
                    // Example: options without a global timeout give the module default, and
                    // options with 30 minutes give 30.
                    PbIntPositive timeout = intOptions.getGlobalSessionTimeoutMinutes()
                            .orDefault(WebServerSessionManagerOptions.getGlobalSessionTimeoutDefault());

                    WebServerSession session = WebServerSession.newInstance(event.getSession(), timeout, fixServiceFactories);

                    try {
                        isTrs.appendFmt(getClass(), "sessionCreated", "Session created. ID: %s", session.getId());
                        // The session is stored and linked to its HttpSession before external
                        // listeners run, so they can reach it through either path.
                        intSessions.put(session.getId(), session);
                        WebServerSessionUtils.setSession(event.getSession(), session);
                    } finally {
                        // Releases the reference from newInstance, even if a step above threw.
                        PbRcReferences.cleanup(session);
                    }

                    for (HttpSessionListener sessionListener : extSessionListeners) {
                        sessionListener.sessionCreated(event);
                    }

                    // Drops any snapshot so the next getSessions rebuilds it. Then the signal's
                    // current signalables are notified, and a fresh signal takes its place.
                    extSessions = PbRcReferences.unsetNullable(extSessions);
                    extSessionsUpdatedSignal.setAsserted();
                    extSessionsUpdatedSignal = PbSignal.newInstance();
                }
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent event) {
                PbArguments.checkNotNull(event, "event");

                String sessionId = event.getSession().getId();

                synchronized (isMonitor) {
                    isTrs.appendFmt(getClass(), "sessionDestroyed", "Session destroyed. ID: %s", sessionId);

                    // External listeners run before the session leaves the map, so getSession
                    // still finds it while they handle the event.
                    for (HttpSessionListener sessionListener : extSessionListeners) {
                        sessionListener.sessionDestroyed(event);
                    }

                    // removeAndGet returns the removed entry, which is marked invalid and then
                    // released.
                    PbOptional<WebServerSession> session = intSessions.removeAndGet(sessionId);

                    try {
                        session.get().setInvalid();
                    } finally {
                        PbRcReferences.cleanup(session);
                    }

                    // Unlinks the WebServerSession from the HttpSession, undoing setSession in
                    // sessionCreated.
                    WebServerSessionUtils.removeSession(event.getSession());

                    // Resets the snapshot and notifies the signal in the same way as
                    // sessionCreated.
                    extSessions = PbRcReferences.unsetNullable(extSessions);
                    extSessionsUpdatedSignal.setAsserted();
                    extSessionsUpdatedSignal = PbSignal.newInstance();
                }
            }
        }

        /**
         * Wraps the server's other handlers so each request gets a frame header and two cookies
         * before it reaches them.
         */
        public static final class SessionTimeoutHandler extends HandlerWrapper {
            //
            // Private fields
            //

            private final Imp fixImp;

            //
            // Constructor
            //

            public SessionTimeoutHandler(Imp imp) {
                PbArguments.checkNotNull(imp, "imp");

                // Retained so that Imp outlives this handler's use; destroy releases it.
                fixImp = PbRcReferences.retain(imp);
            }

            //
            // Overridden from HandlerWrapper
            //

            @Override
            public void destroy() {
                PbRcReferences.cleanup(fixImp);

                super.destroy();
            }

            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                PbArguments.checkNotNull(request, "request");
                PbArguments.checkNotNull(response, "response");

                // The monitor guards the session lookup only. super.handle runs after it, in the
                // outer finally, so requests run side by side and session events from other
                // threads do not wait for a request.
                try {
                    synchronized (fixImp.isMonitor) {
                        fixImp.checkReleased();

                        // Lets pages be framed only by pages of the same origin.
                        response.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");

                        final String trsMethod = "handle";
                        String requestUri = request.getRequestURI();
                        String remoteAddr = request.getRemoteAddr();

                        // Cookie with a negative max age, so it lasts until the browser closes. It
                        // carries the server's current timestamp and is sent on every request.
                        Cookie serverTimeCookie = new Cookie("serverTime", Long.toString(PbJnaTimestampUtils.now()));
                        serverTimeCookie.setPath("/");
                        serverTimeCookie.setMaxAge(-1);
                        // Deleted on the client unless the request belongs to a known session
                        Cookie sessionExpiredTimeCookie = new Cookie("sessionExpiredTime", "");
                        sessionExpiredTimeCookie.setPath("/");
                        sessionExpiredTimeCookie.setMaxAge(0);

                        try {
                            // With false, no session is created here. A request without a session
                            // gets only the two default cookies.
                            HttpSession httpSession = request.getSession(false);

                            if (httpSession == null) {
                                return;
                            }

                            String sessionId = httpSession.getId();

                            // A session that Jetty knows but the map lacks is treated as no
                            // session, and the expiry cookie keeps its deleting max age.
                            PbOptional<WebServerSession> session = fixImp.intSessions.get(sessionId);

                            try {
                                if (!session.isPresent()) {
                                    return;
                                }

                                fixImp.isTrs.appendFmt(
                                        getClass(), trsMethod, "Session access. ID: %s, From: %s, URL: \"%s\"", sessionId, remoteAddr,
                                        requestUri);

                                // Known session: the cookie carries the session's expiration
                                // timestamp and now lasts until the browser closes, instead of the
                                // max age of 0 that deletes it.
                                sessionExpiredTimeCookie.setValue(Long.toString(session.get().getExpirationTimestamp().getValue()));
                                sessionExpiredTimeCookie.setMaxAge(-1);

                            } finally {
                                // Releases the reference returned by the lookup, on every path.
                                PbRcReferences.cleanup(session);
                            }
                        } finally {
                            // The finally block adds the cookies, even on the early returns. They are
                            // added before super.handle so they are set before downstream code can
                            // commit the response.
                            response.addCookie(serverTimeCookie);
                            response.addCookie(sessionExpiredTimeCookie);
                        }
                    }
                } finally {
                    super.handle(target, baseRequest, request, response);
                }
            }
        }
    }
}
