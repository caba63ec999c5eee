/*
 * Makes WebServerSessionService instances through newSessionService and is itself a PbRcObject.
 */
package de.galberex.web_server;

import de.galberex.pb.rc.PbRcObject;

public interface WebServerSessionServiceFactory extends PbRcObject {
    //
    // Methods to be implemented
    //

    WebServerSessionService newSessionService();
}
