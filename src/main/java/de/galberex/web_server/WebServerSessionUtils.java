package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcReferences;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Attaches a {@link WebServerSession} to its HTTP session, as a session attribute that holds a
 * reference to it.
 */
public final class WebServerSessionUtils {
	private static final String ATTRIBUTE_NAME = WebServerSession.class.getName();
	/**
	 * Guards the attribute, so getSession cannot retain a session that removeSession releases.
	 */
	private static final Object MONITOR = new Object();

	/**
	 * Hide default constructor.
	 */
	private WebServerSessionUtils() {
	}

	/**
	 * Attaches a web server session to its HTTP session; the attribute takes its own reference.
	 */
	public static void setSession(HttpSession httpSession, WebServerSession session) {
		PbArguments.checkNotNull(httpSession, "httpSession");
		PbArguments.checkNotNull(session, "session");
		synchronized (MONITOR) {
			httpSession.setAttribute(ATTRIBUTE_NAME, PbRcReferences.retain(session));
		}
	}

	/**
	 * Detaches the web server session from its HTTP session and drops the attribute's reference.
	 */
	public static void removeSession(HttpSession httpSession) {
		PbArguments.checkNotNull(httpSession, "httpSession");
		WebServerSession session;
		synchronized (MONITOR) {
			session = (WebServerSession) httpSession.getAttribute(ATTRIBUTE_NAME);
			httpSession.removeAttribute(ATTRIBUTE_NAME);
		}
		PbRcReferences.cleanupNullable(session);
	}

	/**
	 * Returns the web server session of a request; never creates a session.
	 *
	 * @param request The HTTP request.
	 * @return The retained session, which the caller cleans up; empty if the request has none.
	 */
	public static PbOptional<WebServerSession> getSession(HttpServletRequest request) {
		PbArguments.checkNotNull(request, "request");
		HttpSession httpSession = request.getSession(false);
		if (httpSession == null) {
			return PbOptional.empty();
		}
		synchronized (MONITOR) {
			WebServerSession session = (WebServerSession) httpSession.getAttribute(ATTRIBUTE_NAME);
			if (session == null) {
				return PbOptional.empty();
			}
			return PbOptional.of(PbRcReferences.retain(session));
		}
	}
}
