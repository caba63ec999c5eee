package de.galberex.web_server.path;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbIntUnsigned;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerConnectionQueue;
import de.galberex.web_server.WebServerHttpMethod;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerRequestDomainSet;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Holds one request-queue path: a Jetty context at the path spec whose requests become
 * connections in a queue (see {@link WebServerPathRequestQueueHandler}).
 */
public final class WebServerPathRequestQueueHolder extends WebServerPathHolder {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerPathRequestQueueHolder.class);

	private final ContextHandler fixRequestHandler;

	/**
	 * Creates the holder and its request handler.
	 *
	 * @param pathSpec The path spec, e.g. <code>"/api/csrf/newToken"</code>.
	 * @param supportedMethods The methods whose requests are queued.
	 * @param requestDomains The host names the path is limited to, if any.
	 * @param queue The queue that receives the connections.
	 * @param receiveBufferSize The receive buffer size of the connections.
	 * @param connectionCounter The counter of open connections.
	 * @param shutdownAlert The shutdown alert of the web server.
	 * @return The holder, owned by the caller.
	 */
	public static WebServerPathRequestQueueHolder newInstance(
			String pathSpec,
			ImmutableSet<WebServerHttpMethod> supportedMethods,
			PbOptional<WebServerRequestDomainSet> requestDomains,
			WebServerConnectionQueue queue,
			PbIntUnsigned receiveBufferSize,
			WebServerConnectionCounter connectionCounter,
			PbAlert shutdownAlert)
	{
		return new WebServerPathRequestQueueHolder(pathSpec, supportedMethods, requestDomains, queue,
				receiveBufferSize, connectionCounter, shutdownAlert);
	}

	private WebServerPathRequestQueueHolder(
			String pathSpec,
			ImmutableSet<WebServerHttpMethod> supportedMethods,
			PbOptional<WebServerRequestDomainSet> requestDomains,
			WebServerConnectionQueue queue,
			PbIntUnsigned receiveBufferSize,
			WebServerConnectionCounter connectionCounter,
			PbAlert shutdownAlert)
	{
		super(SORT, pathSpec, requestDomains, PbOptional.empty(), connectionCounter, shutdownAlert);

		ContextHandler handler = new ContextHandler(pathSpec);
		// The bare path, without a trailing slash, reaches the handler instead of being redirected.
		handler.setAllowNullPathInfo(true);
		handler.setHandler(WebServerPathRequestQueueHandler.newInstance(pathSpec, supportedMethods, queue,
				receiveBufferSize, connectionCounter, shutdownAlert));
		this.fixRequestHandler = handler;
	}

	@Override
	public ContextHandler getRequestHandler() {
		synchronized (isMonitor) {
			checkReleased();
			return fixRequestHandler;
		}
	}

	/**
	 * Destroys the context, which destroys the queue handler and drops its references.
	 */
	@Override
	protected void onRelease() {
		fixRequestHandler.destroy();
		super.onRelease();
	}
}
