/*
 * Gives every new session its own CSRF token service. Each newSessionService call builds a fresh
 * WebServerCsrfSessionService with its own set of issued tokens, so a token issued in one session
 * is never found by another session's service. The factory keeps no state besides what its
 * reference-counted base holds.
 */
package de.galberex.web_server.csrf;

import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerSessionService;
import de.galberex.web_server.WebServerSessionServiceFactory;

/**
 * Creates a {@link WebServerCsrfSessionService} for each session; register it under the name "csrf".
 */
public final class WebServerCsrfSessionServiceFactory extends PbRcBaseObject implements WebServerSessionServiceFactory {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerCsrfSessionServiceFactory.class);

	public static WebServerCsrfSessionServiceFactory newInstance() {
		return new WebServerCsrfSessionServiceFactory();
	}

	private WebServerCsrfSessionServiceFactory() {
		super(SORT);
	}

	@Override
	public WebServerSessionService newSessionService() {
		synchronized (isMonitor) {
			checkReleased();
			return WebServerCsrfSessionService.newInstance();
		}
	}
}
