package de.galberex.web_server.path;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIdentifierSet;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerRequestDomainSet;
import de.galberex.web_server.ws.WebServerWsSocketOptions;
import de.galberex.web_server.ws.WebServerWsSocketQueue;

/**
 * Describes a request to register a WebSocket queue at a path spec, with optional request domains,
 * optional connector identifiers and socket options. It holds its own retained reference to the
 * queue and releases it in onRelease. Once the registration is released, every getter throws
 * through checkReleased. queue() returns the queue without retaining it, while getQueue() adds a
 * reference that the caller must release.
 */
public final class WebServerPathWsSocketQueueRegistration extends WebServerPathModification {

    /** The sort. */
    public static final PbRcObjectSort SORT =
            PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerPathWsSocketQueueRegistration.class);


    // *********************************************************************************************
    // factory methods
    // *********************************************************************************************

    /**
     * Returns a new path ws socket queue registration instance of this type.
     *
     * @param  pathSpec             the path spec
     * @param  requestDomains       the request domains
     * @param  connectorIdentifiers the connector identifiers
     * @param  queue                the queue
     * @param  options              the options
     * @return the instance
     */
    public static WebServerPathWsSocketQueueRegistration newInstance(
        String pathSpec,
        PbOptional<WebServerRequestDomainSet> requestDomains,
        PbOptional<PbIdentifierSet> connectorIdentifiers,
        WebServerWsSocketQueue queue,
        final WebServerWsSocketOptions options) {
        // Return the new instance.
        return new WebServerPathWsSocketQueueRegistration(
            pathSpec,
            requestDomains,
            connectorIdentifiers,
            queue,
            options);
    }


    // *********************************************************************************************
    // private fields
    // *********************************************************************************************

    /** The request domains. */
    private final PbOptional<WebServerRequestDomainSet> fixRequestDomains;

    /** The connector identifiers. */
    private final PbOptional<PbIdentifierSet> fixConnectorIdentifiers;

    /** The ws socket queue. */
    private final WebServerWsSocketQueue fixQueue;

    /** The ws socket server options. */
    private final WebServerWsSocketOptions fixOptions;


    // *********************************************************************************************
    // private constructor(s)
    // *********************************************************************************************

    /**
     * Instantiates a new web server path ws socket queue registration.
     *
     * @param  pathSpec             the path spec
     * @param  requestDomains       the request domains
     * @param  connectorIdentifiers the connector identifiers
     * @param  queue                the queue
     * @param  options              the options
     */
    private WebServerPathWsSocketQueueRegistration(
        final String pathSpec,
        final PbOptional<WebServerRequestDomainSet> requestDomains,
        final PbOptional<PbIdentifierSet> connectorIdentifiers,
        final WebServerWsSocketQueue queue,
        final WebServerWsSocketOptions options) {
        // The base gets only the sort and the path spec, so the domains and connector identifiers
        // are kept in this class.
        super(SORT, pathSpec);

        // Check the arguments.
        PbArguments.checkNotNull(requestDomains, "requestDomains");
        // The optional wrappers themselves must not be null, even when they carry no value.
        PbArguments.checkNotNull(connectorIdentifiers, "connectorIdentifiers");
        // All checks precede the retain below, so a failing check throws before a reference to the
        // queue is taken.
        PbArguments.checkNotNull(queue, "queue");
        PbArguments.checkNotNull(options, "options");

        // Initialize the fields.
        this.fixRequestDomains = requestDomains;
        // Both optionals are stored as given and returned unchanged by their getters.
        this.fixConnectorIdentifiers = connectorIdentifiers;
        // This reference is balanced by the cleanup in onRelease. Callers that pass a queue keep
        // their own reference and must still release it.
        this.fixQueue = PbRcReferences.retain(queue);
        // Options are stored as given, without retaining, and onRelease does not clean them up.
        this.fixOptions = options;
    }


    // *********************************************************************************************
    // field access methods
    // *********************************************************************************************

    /**
     * Returns the optional of the request domain set of this path ws socket queue.
     *
     * @return the optional
     */
    public PbOptional<WebServerRequestDomainSet> getRequestDomains() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return this.fixRequestDomains;
        }
    }

    /**
     * Returns the optional of the connector identifiers of this path ws socket queue.
     *
     * @return the optional
     */
    public PbOptional<PbIdentifierSet> getConnectorIdentifiers() {

        // Synchronize.
        synchronized (this.isMonitor) {

            // Check, if the instance has been released.
            checkReleased();

            // Return the field value.
            return this.fixConnectorIdentifiers;
        }
    }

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

        // Proceed with the super-implementation.
        super.onRelease();
    }

}
