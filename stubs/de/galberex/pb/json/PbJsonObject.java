// Stand-in for the maker's de.galberex.pb.json package, which cannot be had: a JSON object of string
// members, written from what the web server's callers need.
package de.galberex.pb.json;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.PbArguments;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON object with string members in insertion order.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbJsonObject {
	private final ImmutableMap<String, String> fixMembers;

	private PbJsonObject(Map<String, String> members) {
		fixMembers = ImmutableMap.copyOf(members);
	}

	/**
	 * Returns the object as JSON text, e.g. {@code {"csrfToken":"abc"}}.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, String> member : fixMembers.entrySet()) {
			if (text.length() > 1) {
				text.append(',');
			}
			appendString(text, member.getKey());
			text.append(':');
			appendString(text, member.getValue());
		}
		return text.append('}').toString();
	}

	private static void appendString(StringBuilder text, String value) {
		text.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"': text.append("\\\""); break;
			case '\\': text.append("\\\\"); break;
			case '\n': text.append("\\n"); break;
			case '\r': text.append("\\r"); break;
			case '\t': text.append("\\t"); break;
			default:
				if (c < 0x20) {
					text.append(String.format("\\u%04x", (int) c));
				} else {
					text.append(c);
				}
			}
		}
		text.append('"');
	}

// Inner class ********************************************************************************************************

	/**
	 * Builds a JSON object.
	 */
	public static final class Builder {
		private final LinkedHashMap<String, String> intMembers = new LinkedHashMap<>();

		/**
		 * Returns a new, empty builder.
		 */
		public static Builder newInstance() {
			return new Builder();
		}

		private Builder() {
		}

		/**
		 * Sets the string member of the given name.
		 *
		 * @return This builder.
		 */
		public Builder putString(String name, String value) {
			PbArguments.checkNotNull(name, "name");
			PbArguments.checkNotNull(value, "value");

			intMembers.put(name, value);
			return this;
		}

		/**
		 * Returns an object with the members set so far.
		 */
		public PbJsonObject build() {
			return new PbJsonObject(intMembers);
		}
	}
}
