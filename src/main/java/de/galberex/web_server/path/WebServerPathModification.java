package de.galberex.web_server.path;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;

/**
 * Base of a change of the paths that a web server serves, at one path spec.
 */
public abstract class WebServerPathModification extends PbRcBaseObject {
	private final String fixPathSpec;

	/**
	 * Constructs a path modification.
	 *
	 * @param sort The reference sort of the subclass.
	 * @param pathSpec The path spec, e.g. <code>"/ws"</code>.
	 */
	protected WebServerPathModification(PbRcObjectSort sort, String pathSpec) {
		super(sort);
		PbArguments.checkNotNull(pathSpec, "pathSpec");
		this.fixPathSpec = pathSpec;
	}

	public String getPathSpec() {
		synchronized (isMonitor) {
			checkReleased();
			return fixPathSpec;
		}
	}
}
