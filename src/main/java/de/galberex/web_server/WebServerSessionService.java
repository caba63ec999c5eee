/*
 * Type for a per-session service that adds nothing to PbRcObject.
 */
package de.galberex.web_server;

import de.galberex.pb.rc.PbRcObject;

public interface WebServerSessionService extends PbRcObject {
}
