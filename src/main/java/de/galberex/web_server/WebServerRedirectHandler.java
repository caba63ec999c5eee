package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceStream;
import de.galberex.xzwo.in.tcp.TcpPort;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.URIUtil;

/**
 * Handler to redirect requests to HTTPS.
 */
public final class WebServerRedirectHandler extends AbstractHandler {
	private final TraceStream fixTrs;
	private final TcpPort fixPort;

// Constructor ********************************************************************************************************

	/**
	 * Constructs a redirect handler with a given port.
	 *
	 * @param trs The trace stream to use. Part of this reference.
	 * @param port The port to redirect to.
	 * @return The handler to redirect all HTTP requests to HTTPS.
	 */
	public static WebServerRedirectHandler newInstance(TraceStream trs, TcpPort port) {
		return new WebServerRedirectHandler(trs, port);
	}

	/**
	 * Constructs a redirect handler with a given port.
	 *
	 * @param trs The trace stream to use. Part of this reference.
	 * @param port The port to redirect to.
	 */
	public WebServerRedirectHandler(TraceStream trs, TcpPort port) {
		PbArguments.checkNotNull(trs, "trs");
		PbArguments.checkNotNull(port, "port");
		
		fixTrs = PbRcReferences.retain(trs);
		// The port is stored as given. Only the trace stream is retained, and destroy releases it.
		fixPort = port;
	}

// AbstractHandler member *********************************************************************************************

	@Override
	public void handle(
			String target,
			Request baseRequest,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException
	{
		PbArguments.checkNotNull(baseRequest, "baseRequest");
		PbArguments.checkNotNull(response, "response");

		String url = URIUtil.newURI(
				HttpScheme.HTTPS.toString(), baseRequest.getServerName(), fixPort.intValue(),
				baseRequest.getRequestURI(), baseRequest.getQueryString());
		fixTrs.appendFmt(getClass(), "handle", "Redirect \"%s\" to \"%s\"",
				baseRequest.getRequestURL(), url);
				
		// The redirect has an empty body. Marking the request handled stops Jetty from passing it
		// to further handlers.
		response.setContentLength(0);
		response.sendRedirect(url);
		baseRequest.setHandled(true);
	}

// AbstractLifeCycle member *******************************************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		// Releases the trace stream retained in the constructor before the base cleanup.
		PbRcReferences.cleanup(fixTrs);

		super.destroy();
	}

}
