/*
 * Runs an asynchronous task that hands out fresh anti-CSRF tokens in answer to POST requests at a
 * fixed URL. Starting the task does three things: it exempts that URL from the CSRF web filter,
 * registers a connection queue for the URL with the registrar, and lets the queue alert the task.
 * runImpl then drains the queue and answers each connection with a token from the session's "csrf"
 * service. Release works in two phases: the queue and filter options are removed first, and then
 * the alertable is detached and the retained filter, registrar and queue are released.
 */
package de.galberex.web_server.csrf;

import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSecureSessionIdentifier;
import de.galberex.pb.json.PbJsonObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.AsyncHaltTaskTemplate;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.web_server.WebServerConnection;
import de.galberex.web_server.WebServerConnectionQueue;
import de.galberex.web_server.WebServerHttpMethod;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerRequestDomainSet;
import de.galberex.web_server.WebServerRequestQueueRegistrar;
import de.galberex.web_server.WebServerSession;

import jakarta.servlet.http.HttpServletResponse;

public final class WebServerCsrfWebService extends AsyncHaltTaskTemplate
{
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerCsrfWebService.class);

	/**
	 * The factory's reference to imp is released in the finally block once the service has been
	 * built, or if construction throws.
	 */
	public static WebServerCsrfWebService newInstance(WebServerCsrfWebFilter csrfWebFilter, WebServerRequestQueueRegistrar registrar, WebServerRequestDomainSet requestDomains, TraceAnchorFactory anchorFactory)
	{
		Imp imp = new Imp(csrfWebFilter, registrar, requestDomains, anchorFactory);
		try
		{
			return new WebServerCsrfWebService(imp);
		}
		finally
		{
			PbRcReferences.cleanup(imp);
		}
	}

	private WebServerCsrfWebService(Imp imp)
	{
		super(SORT, imp);
	}

	private static final class Imp extends AsyncHaltTaskTemplate.Imp
	{
		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Imp.class);

		private static final String NEW_TOKEN = "/api/csrf/newToken";

		private final WebServerCsrfWebFilter fixCsrfWebFilter;
		private final WebServerRequestQueueRegistrar fixRegistrar;
		private final WebServerRequestDomainSet fixRequestDomains;
		private final WebServerConnectionQueue intQueue = WebServerConnectionQueue.newInstance();

		private Imp(WebServerCsrfWebFilter csrfWebFilter, WebServerRequestQueueRegistrar registrar, WebServerRequestDomainSet requestDomains, TraceAnchorFactory anchorFactory)
		{
			super(SORT, WebServerCsrfWebService.class, anchorFactory);

			PbArguments.checkNotNull(registrar, "registrar");

			this.fixCsrfWebFilter = PbRcReferences.retain(csrfWebFilter);

			this.fixRegistrar = PbRcReferences.retain(registrar);
			this.fixRegistrar.completeAnchor(isTrs.parentAnchorFactory());

			this.fixRequestDomains = requestDomains;
		}

		@Override
		protected void startImpl()
		{
			super.startImpl();

			String trsMethod = "startImpl";

			isTrs.appendFmt(getClass(), trsMethod, "Adding request handler for URL \"%s\".", NEW_TOKEN);

			// Options with enabled set to false are put before the queue is registered, so the
			// endpoint is already exempt when a request can first be routed to it.
			fixCsrfWebFilter.putOptions(NEW_TOKEN, WebServerCsrfWebFilterOptions.getDefaultInstance().newBuilder().setEnabled(false).build());

			fixRegistrar.addRequestQueue(NEW_TOKEN, ImmutableSet.of(WebServerHttpMethod.POST), fixRequestDomains, intQueue);

			intQueue.addCanPollAlertable(isTask.asAlertable());
		}

		@Override
		protected void onReleasePreparationImpl()
		{
			String trsMethod = "onReleasePreparationImpl";

			isTrs.appendFmt(getClass(), trsMethod, "Removing request handler for URL \"%s\".", NEW_TOKEN);

			// This is the reverse of startImpl. The queue registration is removed first, so no
			// request reaches the endpoint after its filter exemption is gone.
			fixRegistrar.removeRequestQueue(NEW_TOKEN);

			fixCsrfWebFilter.removeOptions(NEW_TOKEN);

			super.onReleasePreparationImpl();
		}

		@Override
		protected void onReleaseImpl()
		{
			intQueue.removeCanPollAlertable(isTask.asAlertable());

			PbRcReferences.cleanup(fixCsrfWebFilter);
			PbRcReferences.cleanup(fixRegistrar);
			PbRcReferences.cleanup(intQueue);

			super.onReleaseImpl();
		}

		public void runImpl()
		{
			String trsMethod = "runImpl";

			// One connection is handled per pass until poll comes back empty, and the outer
			// finally releases each connection even when handling fails.
			while (true)
			{
				PbOptional<WebServerConnection> connection = intQueue.poll();
				try
				{
					if (!connection.isPresent())
					{
						break;
					}

					try
					{
						WebServerSession session = connection.get().getSessionOrCreateSession();
						try
						{
							PbOptional<WebServerCsrfSessionService> csrfSessionService = session.getService("csrf", WebServerCsrfSessionService.class);
							try
							{
								// A missing session service is raised as a PbException, so it is
								// caught below and answered with status 500.
								if (!csrfSessionService.isPresent())
								{
									throw PbException.newInstance("Anti CSRF token session service not found.");
								}

								PbSecureSessionIdentifier csrfToken = csrfSessionService.get().newToken();

								// The body is a JSON object whose single member, csrfToken,
								// carries the token's string form.
								PbJsonObject csrfJsonObject = PbJsonObject.Builder.newInstance()
									.putString("csrfToken", csrfToken.toString())
									.build();

								connection.get().setResponseStatus(HttpServletResponse.SC_OK);
								connection.get().setResponseContentType("application/json;charset=utf-8");
								connection.get().sendUtf8String(csrfJsonObject.toString());
							}
							finally
							{
								PbRcReferences.cleanup(csrfSessionService);
							}
						}
						finally
						{
							PbRcReferences.cleanup(session);
						}
					}
					catch (PbException exception)
					{
						// By the time this runs, the finally blocks have already released the
						// session and service references. The client gets status 500 and a fixed
						// message without the exception details.
						isTrs.appendExceptionNotable(getClass(), trsMethod, exception);

						connection.get().setResponseStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

						connection.get().sendUtf8String("An unexpected error occurred.");
					}
				}
				finally
				{
					PbRcReferences.cleanup(connection);
				}
			}

			// Once the queue is empty, the task's alertable is registered again, the same call
			// startImpl makes, so connections that arrive later can signal the task again.
			intQueue.addCanPollAlertable(isTask.asAlertable());

			// A pending halt is acted on only after every queued connection has been answered.
			if (extHalt) haltTask();
		}
	}
}
