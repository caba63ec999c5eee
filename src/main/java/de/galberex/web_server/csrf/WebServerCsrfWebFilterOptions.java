package de.galberex.web_server.csrf;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStore;

/**
 * Options of the CSRF check for one path.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerCsrfWebFilterOptions {
	private static final WebServerCsrfWebFilterOptions DEFAULT_INSTANCE = new WebServerCsrfWebFilterOptions(true);

	private final boolean fixEnabled;

// Constructors *******************************************************************************************************

	/**
	 * Returns the default options: the check is enabled.
	 */
	public static WebServerCsrfWebFilterOptions getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Restores options from a store written by {@link #store()}. Only the value "false" turns the
	 * check off; an absent value gives the default.
	 */
	public static WebServerCsrfWebFilterOptions restore(PbStore store) {
		PbArguments.checkNotNull(store, "store");
		PbOptional<String> enabled = store.getValue("enabled");
		return new WebServerCsrfWebFilterOptions(!enabled.isPresent() || !enabled.get().equals("false"));
	}

	private WebServerCsrfWebFilterOptions(boolean enabled) {
		this.fixEnabled = enabled;
	}

// Interface **********************************************************************************************************

	/**
	 * Tells whether the CSRF check is enabled.
	 */
	public boolean isEnabled() {
		return fixEnabled;
	}

	/**
	 * Returns a builder that starts with the options of this instance.
	 */
	public Builder newBuilder() {
		return new Builder(fixEnabled);
	}

	/**
	 * Stores the options as the value "enabled" ("true" or "false").
	 */
	public PbStore store() {
		return PbStore.Builder.newInstance().setValue("enabled", Boolean.toString(fixEnabled)).build();
	}

// Inner classes ******************************************************************************************************

	/**
	 * Builds CSRF filter options.
	 */
	public static final class Builder {
		private boolean intEnabled;

		private Builder(boolean enabled) {
			this.intEnabled = enabled;
		}

		public Builder setEnabled(boolean enabled) {
			intEnabled = enabled;
			return this;
		}

		public WebServerCsrfWebFilterOptions build() {
			return new WebServerCsrfWebFilterOptions(intEnabled);
		}
	}
}
