package de.galberex.web_server;

import de.galberex.pb.runtime.PbRuntimeModule;

/**
 * Registration of the web server module.
 */
public final class WebServerModule extends PbRuntimeModule {
	/**
	 * Single module instance; every sort in this package is created against it.
	 */
	public static final WebServerModule INSTANCE = new WebServerModule();

// Constructors *******************************************************************************************************

	/**
	 * Hide default constructor. Use {@link #INSTANCE} to access this module.
	 */
	private WebServerModule() {
		super();
	}
}
