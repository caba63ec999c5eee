package de.galberex.web_server.path;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIdentifierSet;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerConnectionCounter;
import de.galberex.web_server.WebServerRequestDomainSet;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Base of a path that a web server serves: the Jetty handler mounted at one path spec, with the
 * host names and connectors it is limited to.
 */
public abstract class WebServerPathHolder extends PbRcBaseObject {
	private final String fixPathSpec;
	private final PbOptional<WebServerRequestDomainSet> fixRequestDomains;
	private final PbOptional<PbIdentifierSet> fixConnectorIdentifiers;

	/**
	 * Constructs a path holder.
	 *
	 * @param sort The reference sort of the subclass.
	 * @param pathSpec The path spec, e.g. <code>"/ws"</code>.
	 * @param requestDomains The host names the path is limited to, if any.
	 * @param connectorIdentifiers The names of the connectors the path is limited to, if any.
	 * @param connectionCounter The counter of open connections; the handlers of the subclass retain it.
	 * @param shutdownAlert The shutdown alert of the web server, for those handlers.
	 */
	protected WebServerPathHolder(
			PbRcObjectSort sort,
			String pathSpec,
			PbOptional<WebServerRequestDomainSet> requestDomains,
			PbOptional<PbIdentifierSet> connectorIdentifiers,
			WebServerConnectionCounter connectionCounter,
			PbAlert shutdownAlert)
	{
		super(sort);
		PbArguments.checkNotNull(pathSpec, "pathSpec");
		PbArguments.checkNotNull(requestDomains, "requestDomains");
		PbArguments.checkNotNull(connectorIdentifiers, "connectorIdentifiers");

		this.fixPathSpec = pathSpec;
		this.fixRequestDomains = requestDomains;
		this.fixConnectorIdentifiers = connectorIdentifiers;
	}

	public String getPathSpec() {
		synchronized (isMonitor) {
			checkReleased();
			return fixPathSpec;
		}
	}

	public PbOptional<WebServerRequestDomainSet> getRequestDomains() {
		synchronized (isMonitor) {
			checkReleased();
			return fixRequestDomains;
		}
	}

	public PbOptional<PbIdentifierSet> getConnectorIdentifiers() {
		synchronized (isMonitor) {
			checkReleased();
			return fixConnectorIdentifiers;
		}
	}

	/**
	 * Returns the Jetty context to mount; it is destroyed when the holder is released, so it must
	 * be stopped and unmounted before.
	 */
	public abstract ContextHandler getRequestHandler();
}
