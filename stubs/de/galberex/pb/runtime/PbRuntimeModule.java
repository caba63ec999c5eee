// Stand-in for the maker's de.galberex.pb.runtime package, which cannot be had: only what the project calls.
package de.galberex.pb.runtime;

/**
 * A module of the runtime: the owner of the reference sorts that its classes create.
 */
public abstract class PbRuntimeModule {
	protected PbRuntimeModule() {
	}
}
