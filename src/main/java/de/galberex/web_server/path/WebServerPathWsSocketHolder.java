package de.galberex.web_server.path;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIdentifierSet;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerRequestDomainSet;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * The type Web server path ws socket holder.
 */
public final class WebServerPathWsSocketHolder extends WebServerPathHolder {

    /** The sort. */
    public static final PbRcObjectSort SORT =
            PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerPathWsSocketHolder.class);

    // *********************************************************************************************
    // factory methods
    // *********************************************************************************************

    /**
     * Returns a new path ws socket holder instance of this type.
     *
     * @param  pathSpec             the path spec
     * @param  requestDomains       the request domains
     * @param  connectorIdentifiers the connector identifiers
     * @param  queue                the queue
     * @param  options              the options
     * @param  connectionCounter    the connection counter
     * @param  shutdownAlert        the shutdown alert
     * @return the instance
     */
    public static WebServerPathWsSocketHolder newInstance(
        final String pathSpec,
        final PbOptional<WebServerRequestDomainSet> requestDomains,
        final PbOptional<PbIdentifierSet> connectorIdentifiers,
        final WebServerWsSocketQueue queue,
        final WebServerWsSocketOptions options,
        final WebServerConnectionCounter connectionCounter,
        final PbAlert shutdownAlert) {
        // Return the new instance.
        return new WebServerPathWsSocketHolder(
            pathSpec,
            requestDomains,
            connectorIdentifiers,
            queue,
            options,
            connectionCounter,
            shutdownAlert);
    }


    /**
     * Create request handler.
     *
     * @param  pathSpec          the path spec
     * @param  queue             the queue
     * @param  options           the options
     * @param  connectionCounter the connection counter
     * @param  shutdownAlert     the shutdown alert
     * @return the context handler
     */
    private static ContextHandler createRequestHandler(
        final String pathSpec,
        final WebServerWsSocketQueue queue,
        final WebServerWsSocketOptions options,
        final WebServerConnectionCounter connectionCounter,
        final PbAlert shutdownAlert) {

        // Builds one servlet context per holder, mounted at the path spec. The constructor creates
        // it once, and onRelease destroys it.
        ServletContextHandler result = new ServletContextHandler();

        result.setContextPath(pathSpec);
        // Lets a request to the bare context path, without a trailing slash, reach the servlet
        // instead of being redirected by Jetty.
        result.setAllowNullPathInfo(true);

        // Installs the Jetty WebSocket server components on this context, which the servlet added
        // below needs to upgrade connections. Null means no extra configurator is applied.
        JettyWebSocketServletContainerInitializer.configure(result, null);

        // The servlet gets the same queue, options, counter and alert as this holder, so it works
        // with the queue this holder retains.
        ServletHolder servletHolder = new ServletHolder(
            WebServerPathWsSocketServlet.newInstance(pathSpec, queue, options, connectionCounter, shutdownAlert));

        // Every sub-path below the context path goes to this single WebSocket servlet.
        result.addServlet(servletHolder, "/*");

        return result;
    }

    // *********************************************************************************************
    // private fields
    // *********************************************************************************************

    /** The ws socket queue. */
    private final WebServerWsSocketQueue fixQueue;

    /** The ws socket server options. */
    private final WebServerWsSocketOptions fixOptions;

    /** The ws socket handler. */
    private final ContextHandler fixRequestHandler;

    // *********************************************************************************************
    // private constructor(s)
    // *********************************************************************************************

    /**
     * Instantiates a new web server path ws socket holder.
     *
     * @param  pathSpec          the path spec
     * @param  requestDomains    the request domains
     * @param  connectorIds      the connector ids
     * @param  queue             the queue
     * @param  options           the options
     * @param  connectionCounter the connection counter
     * @param  shutdownAlert     the shutdown alert
     */
    private WebServerPathWsSocketHolder(
        final String pathSpec,
        final PbOptional<WebServerRequestDomainSet> requestDomains,
        final PbOptional<PbIdentifierSet> connectorIds,
        final WebServerWsSocketQueue queue,
        final WebServerWsSocketOptions options,
        final WebServerConnectionCounter connectionCounter,
        final PbAlert shutdownAlert) {
        // The base receives the connection counter and shutdown alert. The same objects are also
        // passed to the servlet in createRequestHandler.
        super(SORT, pathSpec, requestDomains, connectorIds, connectionCounter, shutdownAlert);

        // Check the arguments.
        PbArguments.checkNotNull(queue, "queue");
        // Both checks run before the queue is retained. A null argument therefore throws without
        // taking a reference that nothing would release.
        PbArguments.checkNotNull(options, "options");

        // Initialize the fields.
        this.fixQueue = PbRcReferences.retain(queue);
        // Options are stored without retaining and are not cleaned up in onRelease. Only the queue
        // is reference counted here.
        this.fixOptions = options;
        // Runs after fixOptions is set, because it reads that field.
        this.fixRequestHandler = createRequestHandler(pathSpec, queue, fixOptions, connectionCounter, shutdownAlert);
    }

    // *********************************************************************************************
    // field access methods
    // *********************************************************************************************

    /**
     * Returns the ws socket queue without retaining it.
     *
     * @return the instance
     */
    public WebServerWsSocketQueue queue() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return this.fixQueue;
        }
    }

    /**
     * Returns the retained ws socket queue.
     *
     * @return the path ws socket queue
     */
    public WebServerWsSocketQueue getQueue() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return PbRcReferences.retain(this.fixQueue);
        }
    }

    /**
     * Returns the ws socket server options.
     *
     * @return the ws socket server options
     */
    public WebServerWsSocketOptions getOptions() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return this.fixOptions;
        }
    }

    /**
     * Returns the ws socket handler.
     *
     * @return the ws socket handler
     */
    @Override
    public ContextHandler getRequestHandler() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return this.fixRequestHandler;
        }
    }

    // *********************************************************************************************
    // methods
    // *********************************************************************************************

    /**
     * On released.
     */
    @Override
    protected void onRelease() {

        // Cleanup the fixQueue.
        PbRcReferences.cleanup(this.fixQueue);

        // Call the destroy().
        this.fixRequestHandler.destroy();

        // Proceed with the super-implementation.
        super.onRelease();
    }
}
