/*
 * Serves one registered path in Jetty by wrapping each matching request in a WebServerConnection
 * and offering it to a connection queue. handle filters requests in steps. Deeper paths are left
 * to other handlers, and unknown methods get 501. Unsupported methods get 405, or an Allow header
 * in the case of OPTIONS. Accepted requests are queued, or answered with 503 when the queue
 * refuses them. The queue and connection counter are retained at construction and released in
 * destroy.
 */
package de.galberex.web_server.path;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntUnsigned;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;
import de.galberex.web_server.WebServerConnection;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerConnectionQueue;
import de.galberex.web_server.WebServerConnectorName;
import de.galberex.web_server.WebServerConnectorNameInvalidException;
import de.galberex.web_server.WebServerHttpMethod;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public final class WebServerPathRequestQueueHandler extends AbstractHandler
{
	public static WebServerPathRequestQueueHandler newInstance(String pathSpec, ImmutableSet<WebServerHttpMethod> supportedMethods,
		WebServerConnectionQueue queue, PbIntUnsigned receiveBufferSize, WebServerConnectionCounter connectionCounter, PbAlert shutdownAlert)
	{
		return new WebServerPathRequestQueueHandler(pathSpec, supportedMethods, queue, receiveBufferSize, connectionCounter, shutdownAlert);
	}

	private WebServerPathRequestQueueHandler(String pathSpec, ImmutableSet<WebServerHttpMethod> supportedMethods,
		WebServerConnectionQueue queue, PbIntUnsigned receiveBufferSize, WebServerConnectionCounter connectionCounter, PbAlert shutdownAlert)
	{
		super();

		PbArguments.checkNotNull(pathSpec, "pathSpec");
		PbArguments.checkNotNull(supportedMethods, "supportedMethods");
		PbArguments.checkNotNull(queue, "queue");
		PbArguments.checkNotNull(receiveBufferSize, "receiveBufferSize");
		PbArguments.checkNotNull(connectionCounter, "connectionCounter");
		PbArguments.checkNotNull(shutdownAlert, "shutdownAlert");

		this.isTrs = Trace.newStream(WebServerPathRequestQueueHandler.class);

		this.fixPathSpec = pathSpec;
		this.fixSupportedMethods = supportedMethods;
		this.fixQueue = PbRcReferences.retain(queue);
		this.fixReceiveBufferSize = receiveBufferSize;
		this.fixConnectionCounter = PbRcReferences.retain(connectionCounter);
		this.fixShutdownAlert = shutdownAlert;
	}

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		PbArguments.checkNotNull(baseRequest, "baseRequest");

		// Only the exact path is handled here; deeper paths are left unhandled.
		String pathInfo = baseRequest.getPathInfo();
		// This return comes before the try, so setHandled is never called and the request stays
		// open to later handlers.
		if (pathInfo != null && !pathInfo.equals("/"))
		{
			return;
		}

		String methodStr = request.getMethod();

		PbOptional<WebServerHttpMethod> method = WebServerHttpMethod.fromString(methodStr);

		try
		{
			if (!method.isPresent())
			{
				response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, String.format("The HTTP method \"%s\" is not implemented.", methodStr));
				return;
			}

			if (!fixSupportedMethods.contains(method.get()))
			{
				// An OPTIONS request whose method is not in the supported set gets the Allow
				// header and the default status. For supported methods A and B, in set order, the
				// header reads "A, B".
				if (method.get() == WebServerHttpMethod.OPTIONS)
				{
					StringBuilder sb = new StringBuilder();
					for (WebServerHttpMethod supportedMethod : fixSupportedMethods)
					{
						if (sb.length() > 0) sb.append(", ");
						sb.append(supportedMethod.toString());
					}

					// An empty supported set passes null instead of an empty header value.
					response.setHeader("Allow", sb.length() > 0 ? sb.toString() : null);
				}
				else
				{
					response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				}
				return;
			}

			WebServerConnectorName connectorName;
			try
			{
				// The connector name is parsed strictly, and a failure is treated as impossible:
				// it surfaces as an AssertionError rather than as a response.
				connectorName = WebServerConnectorName.fromStringOrFail(baseRequest.getHttpChannel().getConnector().getName());
			}
			catch (WebServerConnectorNameInvalidException exception)
			{
				throw new AssertionError(exception);
			}

			PbOptional<String> pathSpecMatched = PbOptional.of(fixPathSpec);

			WebServerConnection connection = WebServerConnection.newInstance(pathSpecMatched, request, response,
				connectorName, fixReceiveBufferSize, fixConnectionCounter, fixShutdownAlert, isTrs.parentAnchorFactory());
			try
			{
				// A refused offer leaves the connection with status 503. Either way, this method's
				// reference to the connection is released below.
				if (!fixQueue.offer(connection))
				{
					connection.setResponseStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				}
			}
			finally
			{
				PbRcReferences.cleanup(connection);
			}
		}
		finally
		{
			// Every request that got past the path check is marked handled, including those
			// answered with an error status.
			baseRequest.setHandled(true);
		}
	}

	/**
	 * Releases the references retained in the constructor, and the trace stream, before the base
	 * class is destroyed.
	 */
	@Override
	public void destroy()
	{
		isTrs.append(getClass(), "destroy", "destroy");

		PbRcReferences.cleanup(fixQueue);
		PbRcReferences.cleanup(fixConnectionCounter);

		PbRcReferences.cleanup(isTrs);

		super.destroy();
	}

	private final TraceStream isTrs;
	private final String fixPathSpec;
	private final ImmutableSet<WebServerHttpMethod> fixSupportedMethods;
	private final WebServerConnectionQueue fixQueue;
	private final PbIntUnsigned fixReceiveBufferSize;
	private final WebServerConnectionCounter fixConnectionCounter;
	private final PbAlert fixShutdownAlert;
}
