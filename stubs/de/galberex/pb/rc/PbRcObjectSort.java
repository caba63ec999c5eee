// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;
import de.galberex.pb.runtime.PbRuntimeModule;

/**
 * The sort of a reference-counted object: the class it is made for, within its module.
 */
public final class PbRcObjectSort {
	private final Class<?> fixClazz;

	public static PbRcObjectSort newInstance(PbRuntimeModule module, Class<?> clazz) {
		PbArguments.checkNotNull(module, "module");
		PbArguments.checkNotNull(clazz, "clazz");
		return new PbRcObjectSort(clazz);
	}

	private PbRcObjectSort(Class<?> clazz) {
		this.fixClazz = clazz;
	}

	Class<?> clazz() {
		return fixClazz;
	}
}
