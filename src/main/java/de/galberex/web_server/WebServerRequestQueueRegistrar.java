package de.galberex.web_server;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.rc.PbRcObject;
import de.galberex.trace.TraceAnchorFactory;

/**
 * Routes the HTTP requests of a path to a connection queue; the web server implements it.
 */
public interface WebServerRequestQueueRegistrar extends PbRcObject {
	/**
	 * Anchors the tracing of the registrar under the given factory.
	 *
	 * @param anchorFactory The trace anchor factory.
	 */
	void completeAnchor(TraceAnchorFactory anchorFactory);

	/**
	 * Routes the requests for exactly the path spec, whose method is one of the given methods,
	 * into the queue.
	 *
	 * @param pathSpec The path, e.g. <code>"/api/csrf/newToken"</code>.
	 * @param methods The methods that are routed; others are answered by the web server.
	 * @param requestDomains The host names that are routed; an empty set routes every host name.
	 * @param queue The queue that receives the connections.
	 */
	void addRequestQueue(
			String pathSpec,
			ImmutableSet<WebServerHttpMethod> methods,
			WebServerRequestDomainSet requestDomains,
			WebServerConnectionQueue queue);

	/**
	 * Stops routing the requests of a path spec.
	 *
	 * @param pathSpec The path spec given to {@link #addRequestQueue}.
	 */
	void removeRequestQueue(String pathSpec);
}
