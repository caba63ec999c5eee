// Stand-in for the maker's de.galberex.pb.jna package, which cannot be had: only what the project calls.
package de.galberex.pb.jna;

import de.galberex.pb.PbTimestamp;

/**
 * The current time.
 */
public final class PbJnaTimestampUtils {
	private PbJnaTimestampUtils() {
	}

	/**
	 * Returns the milliseconds since the epoch.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	public static PbTimestamp newTimestampNow() {
		return PbTimestamp.newInstance(now());
	}
}
