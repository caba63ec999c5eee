// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

import de.galberex.pb.PbOptional;

/**
 * Adds and drops references of {@link PbRcObject}s. The forms for {@link PbOptional} act on its
 * content when that is a {@link PbRcObject}, and do nothing otherwise.
 */
public final class PbRcReferences {
	private PbRcReferences() {
	}

	/**
	 * Adds a reference and returns the same object.
	 */
	public static <T extends PbRcObject> T retain(T object) {
		object.retainReference();
		return object;
	}

	/**
	 * Adds a reference to the content and returns the same optional.
	 */
	public static <T> PbOptional<T> retain(PbOptional<T> optional) {
		if (optional.isPresent() && optional.get() instanceof PbRcObject) {
			((PbRcObject) optional.get()).retainReference();
		}
		return optional;
	}

	/**
	 * Drops a reference. Does nothing for <code>null</code>, so exception paths may pass an object
	 * that was never set.
	 */
	public static void cleanup(PbRcObject object) {
		if (object != null) {
			object.releaseReference();
		}
	}

	/**
	 * Drops a reference of the content. Does nothing for <code>null</code>.
	 */
	public static void cleanup(PbOptional<?> optional) {
		if (optional != null && optional.isPresent() && optional.get() instanceof PbRcObject) {
			((PbRcObject) optional.get()).releaseReference();
		}
	}

	/**
	 * Drops a reference of a nullable object.
	 */
	public static void cleanupNullable(PbRcObject object) {
		cleanup(object);
	}

	/**
	 * Drops a reference of a nullable object and returns <code>null</code>: <code>x = unsetNullable(x)</code>.
	 */
	public static <T extends PbRcObject> T unsetNullable(T object) {
		cleanup(object);
		return null;
	}

	/**
	 * Drops a reference of the nullable old object and takes over the reference of the new one:
	 * <code>x = setNullable(x, newOwnedValue)</code>.
	 */
	public static <T extends PbRcObject> T setNullable(T old, T value) {
		cleanup(old);
		return value;
	}

	/**
	 * Adds a reference to the new content, drops one of the old: <code>x = copy(x, value)</code>.
	 */
	public static <T> PbOptional<T> copy(PbOptional<T> old, PbOptional<T> value) {
		retain(value);
		cleanup(old);
		return value;
	}

	/**
	 * As {@link #copy(PbOptional, PbOptional)} with <code>PbOptional.of(value)</code>.
	 */
	public static <T> PbOptional<T> copy(PbOptional<T> old, T value) {
		return copy(old, PbOptional.of(value));
	}
}
