// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An immutable value that may be empty. Equal by content.
 */
public final class PbOptional<T> {
	private static final PbOptional<?> EMPTY = new PbOptional<>(null);

	private final T fixValue;

	@SuppressWarnings("unchecked")
	public static <T> PbOptional<T> empty() {
		return (PbOptional<T>) EMPTY;
	}

	/**
	 * @throws NullPointerException if the value is <code>null</code>.
	 */
	public static <T> PbOptional<T> of(T value) {
		PbArguments.checkNotNull(value, "value");
		return new PbOptional<>(value);
	}

	public static <T> PbOptional<T> ofNullable(T value) {
		return value == null ? empty() : new PbOptional<>(value);
	}

	private PbOptional(T value) {
		this.fixValue = value;
	}

	public boolean isPresent() {
		return fixValue != null;
	}

	/**
	 * @throws NoSuchElementException if this optional is empty.
	 */
	public T get() {
		if (fixValue == null) {
			throw new NoSuchElementException("PbOptional is empty.");
		}
		return fixValue;
	}

	/**
	 * Returns the value, or the given default when this optional is empty.
	 */
	public T orDefault(T defaultValue) {
		return fixValue != null ? fixValue : defaultValue;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PbOptional && Objects.equals(fixValue, ((PbOptional<?>) other).fixValue);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fixValue);
	}

	@Override
	public String toString() {
		return fixValue != null ? "PbOptional[" + fixValue + "]" : "PbOptional.empty";
	}
}
