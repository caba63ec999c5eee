// Stand-in for the maker's de.galberex.pb package, which cannot be had: an immutable tree of named values and
// named sub-stores, written from what the web server's callers need.
package de.galberex.pb;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable tree of named entries in insertion order. Each entry is either a value (a string) or a
 * sub-store; setting a name again replaces its entry in place.
 * <p>
 * <b>Class immutable</b>
 */
public final class PbStore {
	/**
	 * Entry name to its String value or PbStore.
	 */
	private final ImmutableMap<String, Object> fixEntries;

	private PbStore(Map<String, Object> entries) {
		fixEntries = ImmutableMap.copyOf(entries);
	}

	/**
	 * Returns the values of this store in insertion order.
	 */
	public Iterable<String> values() {
		return Iterables.filter(fixEntries.values(), String.class);
	}

	/**
	 * Returns the sub-stores of this store in insertion order.
	 */
	public Iterable<PbStore> stores() {
		return Iterables.filter(fixEntries.values(), PbStore.class);
	}

	/**
	 * Returns the value of the given name; empty when there is no value of that name.
	 */
	public PbOptional<String> getValue(String name) {
		PbArguments.checkNotNull(name, "name");

		Object entry = fixEntries.get(name);
		return entry instanceof String ? PbOptional.of((String) entry) : PbOptional.empty();
	}

	/**
	 * Returns the sub-store of the given name; empty when there is no sub-store of that name.
	 */
	public PbOptional<PbStore> getStore(String name) {
		PbArguments.checkNotNull(name, "name");

		Object entry = fixEntries.get(name);
		return entry instanceof PbStore ? PbOptional.of((PbStore) entry) : PbOptional.empty();
	}

	/**
	 * Returns the store as text: {@code name = "value"} lines and {@code name { ... }} blocks,
	 * indented with tabs, the whole store in braces ({@code {}} when empty).
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		appendBlock(text, 0);
		return text.toString();
	}

	private void appendBlock(StringBuilder text, int depth) {
		if (fixEntries.isEmpty()) {
			text.append("{}");
			return;
		}

		text.append("{\n");
		for (Map.Entry<String, Object> entry : fixEntries.entrySet()) {
			text.append("\t".repeat(depth + 1)).append(entry.getKey());
			if (entry.getValue() instanceof PbStore) {
				text.append(' ');
				((PbStore) entry.getValue()).appendBlock(text, depth + 1);
			} else {
				text.append(" = ");
				appendQuoted(text, (String) entry.getValue());
			}
			text.append('\n');
		}
		text.append("\t".repeat(depth)).append('}');
	}

	private static void appendQuoted(StringBuilder text, String value) {
		text.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
	}

// Inner class ********************************************************************************************************

	/**
	 * Builds a store.
	 */
	public static final class Builder {
		private final LinkedHashMap<String, Object> intEntries;

		/**
		 * Returns a new, empty builder.
		 */
		public static Builder newInstance() {
			return new Builder(16);
		}

		/**
		 * Returns a new, empty builder sized for the given number of entries.
		 */
		public static Builder newInstance(int capacity) {
			return new Builder(capacity);
		}

		private Builder(int capacity) {
			intEntries = new LinkedHashMap<>(capacity);
		}

		/**
		 * Sets the value at the given address.
		 */
		public void setValue(PbStoreAddress address, String value) {
			PbArguments.checkNotNull(address, "address");

			setValue(address.toString(), value);
		}

		/**
		 * Sets the value of the given name.
		 *
		 * @return This builder.
		 */
		public Builder setValue(String name, String value) {
			PbArguments.checkNotNull(name, "name");
			PbArguments.checkNotNull(value, "value");

			intEntries.put(name, value);
			return this;
		}

		/**
		 * Sets the sub-store at the given address.
		 */
		public void setStore(PbStoreAddress address, PbStore store) {
			PbArguments.checkNotNull(address, "address");

			setStore(address.toString(), store);
		}

		/**
		 * Sets the sub-store of the given name.
		 *
		 * @return This builder.
		 */
		public Builder setStore(String name, PbStore store) {
			PbArguments.checkNotNull(name, "name");
			PbArguments.checkNotNull(store, "store");

			intEntries.put(name, store);
			return this;
		}

		/**
		 * Returns a store with the entries set so far.
		 */
		public PbStore build() {
			return new PbStore(intEntries);
		}
	}
}
