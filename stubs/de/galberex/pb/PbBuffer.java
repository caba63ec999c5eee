// Stand-in for the maker's de.galberex.pb package, which cannot be had: an immutable byte buffer,
// written from what the web server's callers need.
package de.galberex.pb;

import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable sequence of bytes.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbBuffer {
	private final byte[] fixBytes;

	/**
	 * Returns a buffer with a copy of {@code len} bytes of {@code bytes} from {@code offset} on.
	 *
	 * @throws IndexOutOfBoundsException If the range is not within the array.
	 */
	public static PbBuffer copyOf(byte[] bytes, int offset, int len) {
		PbArguments.checkNotNull(bytes, "bytes");
		Objects.checkFromIndexSize(offset, len, bytes.length);

		return new PbBuffer(Arrays.copyOfRange(bytes, offset, offset + len));
	}

	private PbBuffer(byte[] bytes) {
		fixBytes = bytes;
	}

	/**
	 * Returns a copy of the bytes.
	 */
	public byte[] toByteArray() {
		return fixBytes.clone();
	}
}
