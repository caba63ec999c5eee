package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStore;

/**
 * Options of a {@link WebServerSessionManager}.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerSessionManagerOptions {
	private static final PbIntPositive GLOBAL_SESSION_TIMEOUT_DEFAULT = PbIntPositive.valueOf(30);
	private static final WebServerSessionManagerOptions DEFAULT_INSTANCE =
			new WebServerSessionManagerOptions(PbOptional.empty());

	private final PbOptional<PbIntPositive> fixGlobalSessionTimeoutMinutes;

// Constructors *******************************************************************************************************

	/**
	 * Returns the options with no option set.
	 */
	public static WebServerSessionManagerOptions getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private WebServerSessionManagerOptions(PbOptional<PbIntPositive> globalSessionTimeoutMinutes) {
		this.fixGlobalSessionTimeoutMinutes = globalSessionTimeoutMinutes;
	}

// Interface **********************************************************************************************************

	/**
	 * Returns the session timeout used when the option is not set: 30 minutes.
	 */
	public static PbIntPositive getGlobalSessionTimeoutDefault() {
		return GLOBAL_SESSION_TIMEOUT_DEFAULT;
	}

	/**
	 * Returns the timeout, in minutes, of the sessions created from now on.
	 */
	public PbOptional<PbIntPositive> getGlobalSessionTimeoutMinutes() {
		return fixGlobalSessionTimeoutMinutes;
	}

	/**
	 * Returns a builder that starts with the options of this instance.
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Stores the options, e.g. for the trace configuration.
	 *
	 * @param withDefaults If <code>true</code>, an option that is not set is stored with its default.
	 * @return The store, with the value "globalSessionTimeoutMinutes" when it is set or defaults are wanted.
	 */
	public PbStore store(boolean withDefaults) {
		PbStore.Builder builder = PbStore.Builder.newInstance();
		if (fixGlobalSessionTimeoutMinutes.isPresent() || withDefaults) {
			PbIntPositive minutes = fixGlobalSessionTimeoutMinutes.orDefault(GLOBAL_SESSION_TIMEOUT_DEFAULT);
			builder.setValue("globalSessionTimeoutMinutes", Integer.toString(minutes.intValue()));
		}
		return builder.build();
	}

// Object member ******************************************************************************************************

	@Override
	public boolean equals(Object object) {
		return object instanceof WebServerSessionManagerOptions
				&& fixGlobalSessionTimeoutMinutes.equals(
						((WebServerSessionManagerOptions) object).fixGlobalSessionTimeoutMinutes);
	}

	@Override
	public int hashCode() {
		return fixGlobalSessionTimeoutMinutes.hashCode();
	}

// Inner classes ******************************************************************************************************

	/**
	 * Builds session manager options.
	 */
	public static final class Builder {
		private PbOptional<PbIntPositive> intGlobalSessionTimeoutMinutes;

		private Builder(WebServerSessionManagerOptions source) {
			this.intGlobalSessionTimeoutMinutes = source.fixGlobalSessionTimeoutMinutes;
		}

		public Builder setGlobalSessionTimeoutMinutes(PbIntPositive minutes) {
			PbArguments.checkNotNull(minutes, "minutes");
			intGlobalSessionTimeoutMinutes = PbOptional.of(minutes);
			return this;
		}

		public WebServerSessionManagerOptions build() {
			return new WebServerSessionManagerOptions(intGlobalSessionTimeoutMinutes);
		}
	}
}
