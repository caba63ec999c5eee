package de.galberex.web_server.csrf;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.web_server.WebServerConnection;
import de.galberex.web_server.WebServerFilter;
import de.galberex.web_server.WebServerHttpMethod;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerSession;

import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Filter against cross-site request forgery.
 * <p>
 * On a path where the check is enabled (the default), a POST, PUT or DELETE request passes only
 * with a token that the session's "csrf" service ({@link WebServerCsrfSessionService}) issued,
 * sent in the request header <code>X-CSRF-Token</code>. Otherwise it is answered with 403
 * (Forbidden). Requests with other methods always pass.
 */
public final class WebServerCsrfWebFilter extends WebServerFilter {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerCsrfWebFilter.class);

// Constructors *******************************************************************************************************

	/**
	 * Constructs a CSRF filter with no options set, so every path is checked.
	 *
	 * @param anchorFactory The trace anchor factory to use.
	 */
	public static WebServerCsrfWebFilter newInstance(TraceAnchorFactory anchorFactory) {
		Imp imp = new Imp(anchorFactory);
		try {
			return new WebServerCsrfWebFilter(imp);
		}
		finally {
			PbRcReferences.cleanup(imp);
		}
	}

	private WebServerCsrfWebFilter(Imp imp) {
		super(SORT, imp);
	}

// Interface **********************************************************************************************************

	/**
	 * Sets the options of a path spec; they apply to requests checked afterwards.
	 *
	 * @param pathSpec The path spec that the request handler matched.
	 * @param options The options for the path.
	 */
	public void putOptions(String pathSpec, WebServerCsrfWebFilterOptions options) {
		synchronized (isMonitor) {
			checkReleased();
			imp().putOptions(pathSpec, options);
		}
	}

	/**
	 * Removes the options of a path spec, so the default options apply to it again.
	 */
	public void removeOptions(String pathSpec) {
		synchronized (isMonitor) {
			checkReleased();
			imp().removeOptions(pathSpec);
		}
	}

// Internal functions *************************************************************************************************

	private Imp imp() {
		return (Imp) imp;
	}

// Implementation *****************************************************************************************************

	private static final class Imp extends WebServerFilter.Imp {
		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
				WebServerModule.INSTANCE, Imp.class);
		private static final ImmutableSet<String> CHECKED_METHODS = ImmutableSet.of(
				WebServerHttpMethod.POST.toString(),
				WebServerHttpMethod.PUT.toString(),
				WebServerHttpMethod.DELETE.toString());
		private static final String TOKEN_HEADER = "X-CSRF-Token";

		/**
		 * Replaced on every change; read by the pass coroutines in runImpl.
		 */
		private WebServerCsrfWebFilterOptionsMap extOptions = WebServerCsrfWebFilterOptionsMap.getEmptyInstance();

		private Imp(TraceAnchorFactory anchorFactory) {
			super(SORT, WebServerCsrfWebFilter.class, anchorFactory);
		}

		public void putOptions(String pathSpec, WebServerCsrfWebFilterOptions options) {
			PbArguments.checkNotNull(pathSpec, "pathSpec");
			PbArguments.checkNotNull(options, "options");
			synchronized (isMonitor) {
				checkReleased();
				WebServerCsrfWebFilterOptionsMap.Builder builder = WebServerCsrfWebFilterOptionsMap.Builder.copyOf(extOptions);
				builder.put(pathSpec, options);
				extOptions = builder.build();
			}
		}

		public void removeOptions(String pathSpec) {
			synchronized (isMonitor) {
				checkReleased();
				HashMap<String, WebServerCsrfWebFilterOptions> map = new HashMap<>(ImmutableMap.copyOf(extOptions.entrySet()));
				map.remove(pathSpec);
				extOptions = WebServerCsrfWebFilterOptionsMap.copyOf(map);
			}
		}

		@Override
		protected PassCoroutine newPassCoroutineImpl(WebServerConnection connection) {
			return new CsrfPassCoroutine(connection);
		}

		/**
		 * Returns the options for a matched path spec, or the default options.
		 */
		private WebServerCsrfWebFilterOptions getOptions(PbOptional<String> pathSpec) {
			if (pathSpec.isPresent()) {
				for (Map.Entry<String, WebServerCsrfWebFilterOptions> entry : extOptions.entrySet()) {
					if (entry.getKey().equals(pathSpec.get())) {
						return entry.getValue();
					}
				}
			}
			return WebServerCsrfWebFilterOptions.getDefaultInstance();
		}

		/**
		 * Tells whether the session of the connection issued the token the request carries.
		 */
		private static boolean hasIssuedToken(WebServerConnection connection) {
			PbOptional<String> token = connection.getRequestHeader(TOKEN_HEADER);
			if (!token.isPresent()) {
				return false;
			}
			PbOptional<WebServerSession> session = connection.getSession();
			try {
				if (!session.isPresent()) {
					return false;
				}
				// Not retained: valid while the session, held here, holds its service.
				PbOptional<WebServerCsrfSessionService> service =
						session.get().service("csrf", WebServerCsrfSessionService.class);
				return service.isPresent() && service.get().isTokenIssued(token.get());
			}
			finally {
				PbRcReferences.cleanup(session);
			}
		}

	// Inner classes **************************************************************************************************

		/**
		 * Decides at its first run, unless the filter halts first.
		 */
		private final class CsrfPassCoroutine extends PassCoroutine {
			CsrfPassCoroutine(WebServerConnection connection) {
				super(connection);
			}

			@Override
			protected void processImpl() {
				if (extHalt) {
					setHaltException();
					return;
				}
				if (!getOptions(fixConnection.getPathSpecMatched()).isEnabled()
						|| !CHECKED_METHODS.contains(fixConnection.getRequestMethod())
						|| hasIssuedToken(fixConnection)) {
					setResult(true);
					return;
				}
				isTrs.appendFmt(getClass(), "processImpl", "CSRF token missing or unknown. URI: %s",
						fixConnection.getUri());
				// HTTP 403 (Forbidden)
				fixConnection.setResponseStatus(HttpServletResponse.SC_FORBIDDEN);
				setResult(false);
			}
		}
	}
}
