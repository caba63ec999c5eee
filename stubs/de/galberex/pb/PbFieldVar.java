// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.util.Objects;

/**
 * The applied value of a field that follows a requested one: the owner updates it from the
 * requested value and acts when it changed.
 */
public final class PbFieldVar<T> {
	private boolean intInitialized;
	private T intValue;

	public static <T> PbFieldVar<T> newInstance() {
		return new PbFieldVar<>();
	}

	private PbFieldVar() {
	}

	/**
	 * Whether the owner is to call {@link #update(Object)}. The variable cannot see the requested
	 * value, so this is always <code>true</code>; {@link #update(Object)} tells whether it changed.
	 */
	public boolean updateNeeded() {
		return true;
	}

	/**
	 * Whether a first value has been applied.
	 */
	public boolean isInitialized() {
		return intInitialized;
	}

	/**
	 * Applies a value.
	 *
	 * @return <code>True</code> if this changed the value (always for the first one).
	 */
	public boolean update(T value) {
		if (intInitialized && Objects.equals(intValue, value)) {
			return false;
		}
		intValue = value;
		intInitialized = true;
		return true;
	}

	/**
	 * Returns the applied value; <code>null</code> until the first one.
	 */
	public T getValue() {
		return intValue;
	}
}
