// Stand-in for the maker's de.galberex.pb package, which cannot be had: only what the project calls.
package de.galberex.pb;

import java.time.Instant;

/**
 * A point in time, in milliseconds since the epoch.
 */
public final class PbTimestamp {
	private static final PbTimestamp DEFAULT = new PbTimestamp(0);

	private final long fixValue;

	/**
	 * Returns the epoch.
	 */
	public static PbTimestamp getDefaultInstance() {
		return DEFAULT;
	}

	public static PbTimestamp newInstance(long value) {
		return new PbTimestamp(value);
	}

	private PbTimestamp(long value) {
		this.fixValue = value;
	}

	/**
	 * Returns the milliseconds since the epoch.
	 */
	public long getValue() {
		return fixValue;
	}

	/**
	 * Returns the ISO-8601 instant, e.g. <code>2024-01-02T03:04:05.678Z</code>.
	 */
	@Override
	public String toString() {
		return Instant.ofEpochMilli(fixValue).toString();
	}
}
