package de.galberex.web_server.csrf;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbSecureSessionIdentifier;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerModule;
import de.galberex.web_server.WebServerSessionService;

import java.util.HashSet;

/**
 * The session service "csrf": issues the anti CSRF tokens of one session and remembers them.
 */
public final class WebServerCsrfSessionService extends PbRcBaseObject implements WebServerSessionService {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerCsrfSessionService.class);

	private final HashSet<String> intIssuedTokens = new HashSet<>();

// Constructors *******************************************************************************************************

	public static WebServerCsrfSessionService newInstance() {
		return new WebServerCsrfSessionService();
	}

	private WebServerCsrfSessionService() {
		super(SORT);
	}

// Interface **********************************************************************************************************

	/**
	 * Issues a new token for the session.
	 */
	public PbSecureSessionIdentifier newToken() {
		synchronized (isMonitor) {
			checkReleased();
			PbSecureSessionIdentifier token = PbSecureSessionIdentifier.newInstance();
			intIssuedTokens.add(token.toString());
			return token;
		}
	}

	/**
	 * Tells whether this service issued a token.
	 *
	 * @param token The token text, as sent by the client.
	 */
	public boolean isTokenIssued(String token) {
		PbArguments.checkNotNull(token, "token");
		synchronized (isMonitor) {
			checkReleased();
			return intIssuedTokens.contains(token);
		}
	}
}
