// Stand-in for the maker's de.galberex.xzwo.in.tcp package, which cannot be had: a TCP port number,
// written from what the web server's callers need.
package de.galberex.xzwo.in.tcp;

/**
 * TCP port number, 1..65535.
 * <p>
 * <b>Class immutable</b>
 */
public final class TcpPort {
	private final int fixPort;

	/**
	 * Tells whether the value is a port number, 1..65535.
	 */
	public static boolean isOk(int port) {
		return port >= 1 && port <= 65535;
	}

	/**
	 * Returns the port of the given number.
	 *
	 * @throws IllegalArgumentException If {@link #isOk(int)} rejects the number.
	 */
	public static TcpPort newInstance(int port) {
		if (!isOk(port)) {
			throw new IllegalArgumentException("port " + port + " is not within 1..65535");
		}
		return new TcpPort(port);
	}

	private TcpPort(int port) {
		fixPort = port;
	}

	/**
	 * Returns the port number.
	 */
	public int intValue() {
		return fixPort;
	}

	@Override
	public String toString() {
		return Integer.toString(fixPort);
	}
}
