// Stand-in for the maker's de.galberex.xzwo.in package, which cannot be had: an internet address,
// written from what the web server's callers need.
package de.galberex.xzwo.in;

import de.galberex.pb.PbArguments;

import java.net.InetAddress;

/**
 * Internet address (IPv4 or IPv6).
 * <p>
 * <b>Class immutable</b>
 */
public final class InAddress {
	private final InetAddress fixAddress;

	/**
	 * Returns the address of the given InetAddress.
	 */
	public static InAddress valueOfInetAddress(InetAddress address) {
		PbArguments.checkNotNull(address, "address");

		return new InAddress(address);
	}

	private InAddress(InetAddress address) {
		fixAddress = address;
	}

	/**
	 * Returns the address text, e.g. {@code 127.0.0.1}.
	 */
	@Override
	public String toString() {
		return fixAddress.getHostAddress();
	}
}
