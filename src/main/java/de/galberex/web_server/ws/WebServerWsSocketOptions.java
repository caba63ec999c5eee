package de.galberex.web_server.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;

/**
 * Options of the websockets at one path. An option that is not set takes its default, which
 * is Jetty's default.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerWsSocketOptions {
	private static final PbIntPositive INPUT_BUFFER_SIZE_DEFAULT = PbIntPositive.valueOf(4 * 1024);
	private static final PbIntPositive OUTPUT_BUFFER_SIZE_DEFAULT = PbIntPositive.valueOf(4 * 1024);
	private static final PbIntPositive MAX_TEXT_MESSAGE_SIZE_DEFAULT = PbIntPositive.valueOf(64 * 1024);
	private static final PbIntPositive MAX_BINARY_MESSAGE_SIZE_DEFAULT = PbIntPositive.valueOf(64 * 1024);
	private static final PbIntPositive IDLE_TIMEOUT_DEFAULT = PbIntPositive.valueOf(30 * 1000);
	private static final WebServerWsSocketOptions DEFAULT_INSTANCE = new Builder().build();

	private final PbOptional<PbIntPositive> fixInputBufferSize;
	private final PbOptional<PbIntPositive> fixOutputBufferSize;
	private final PbOptional<PbIntPositive> fixMaxTextMessageSize;
	private final PbOptional<PbIntPositive> fixMaxBinaryMessageSize;
	private final PbOptional<PbIntPositive> fixIdleTimeout;

// Constructors *******************************************************************************************************

	/**
	 * Returns the options with no option set.
	 */
	public static WebServerWsSocketOptions getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private WebServerWsSocketOptions(Builder builder) {
		this.fixInputBufferSize = builder.intInputBufferSize;
		this.fixOutputBufferSize = builder.intOutputBufferSize;
		this.fixMaxTextMessageSize = builder.intMaxTextMessageSize;
		this.fixMaxBinaryMessageSize = builder.intMaxBinaryMessageSize;
		this.fixIdleTimeout = builder.intIdleTimeout;
	}

// Interface **********************************************************************************************************

	/** Returns the default input buffer size in bytes: 4096. */
	public static PbIntPositive getInputBufferSizeDefault() {
		return INPUT_BUFFER_SIZE_DEFAULT;
	}

	/** Returns the default output buffer size in bytes: 4096. */
	public static PbIntPositive getOutputBufferSizeDefault() {
		return OUTPUT_BUFFER_SIZE_DEFAULT;
	}

	/** Returns the default maximum size of a text message in bytes: 65536. */
	public static PbIntPositive getMaxTextMessageSizeDefault() {
		return MAX_TEXT_MESSAGE_SIZE_DEFAULT;
	}

	/** Returns the default maximum size of a binary message in bytes: 65536. */
	public static PbIntPositive getMaxBinaryMessageSizeDefault() {
		return MAX_BINARY_MESSAGE_SIZE_DEFAULT;
	}

	/** Returns the default idle timeout in milliseconds: 30000. */
	public static PbIntPositive getIdleTimeoutDefault() {
		return IDLE_TIMEOUT_DEFAULT;
	}

	public PbOptional<PbIntPositive> getInputBufferSize() {
		return fixInputBufferSize;
	}

	public PbOptional<PbIntPositive> getOutputBufferSize() {
		return fixOutputBufferSize;
	}

	public PbOptional<PbIntPositive> getMaxTextMessageSize() {
		return fixMaxTextMessageSize;
	}

	public PbOptional<PbIntPositive> getMaxBinaryMessageSize() {
		return fixMaxBinaryMessageSize;
	}

	/**
	 * Returns the idle timeout in milliseconds.
	 */
	public PbOptional<PbIntPositive> getIdleTimeout() {
		return fixIdleTimeout;
	}

	/**
	 * Returns a builder that starts with the options of this instance.
	 */
	public Builder newBuilder() {
		Builder builder = new Builder();
		builder.intInputBufferSize = fixInputBufferSize;
		builder.intOutputBufferSize = fixOutputBufferSize;
		builder.intMaxTextMessageSize = fixMaxTextMessageSize;
		builder.intMaxBinaryMessageSize = fixMaxBinaryMessageSize;
		builder.intIdleTimeout = fixIdleTimeout;
		return builder;
	}

// Inner classes ******************************************************************************************************

	/**
	 * Builds websocket options.
	 */
	public static final class Builder {
		private PbOptional<PbIntPositive> intInputBufferSize = PbOptional.empty();
		private PbOptional<PbIntPositive> intOutputBufferSize = PbOptional.empty();
		private PbOptional<PbIntPositive> intMaxTextMessageSize = PbOptional.empty();
		private PbOptional<PbIntPositive> intMaxBinaryMessageSize = PbOptional.empty();
		private PbOptional<PbIntPositive> intIdleTimeout = PbOptional.empty();

		private Builder() {
		}

		public Builder setInputBufferSize(PbIntPositive size) {
			PbArguments.checkNotNull(size, "size");
			intInputBufferSize = PbOptional.of(size);
			return this;
		}

		public Builder setOutputBufferSize(PbIntPositive size) {
			PbArguments.checkNotNull(size, "size");
			intOutputBufferSize = PbOptional.of(size);
			return this;
		}

		public Builder setMaxTextMessageSize(PbIntPositive size) {
			PbArguments.checkNotNull(size, "size");
			intMaxTextMessageSize = PbOptional.of(size);
			return this;
		}

		public Builder setMaxBinaryMessageSize(PbIntPositive size) {
			PbArguments.checkNotNull(size, "size");
			intMaxBinaryMessageSize = PbOptional.of(size);
			return this;
		}

		/**
		 * Sets the idle timeout in milliseconds.
		 */
		public Builder setIdleTimeout(PbIntPositive millis) {
			PbArguments.checkNotNull(millis, "millis");
			intIdleTimeout = PbOptional.of(millis);
			return this;
		}

		public WebServerWsSocketOptions build() {
			return new WebServerWsSocketOptions(this);
		}
	}
}
