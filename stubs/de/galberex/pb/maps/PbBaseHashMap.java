// Stand-in for the maker's de.galberex.pb.maps package, which cannot be had: the base of immutable hash maps,
// written from what the web server's callers need.
package de.galberex.pb.maps;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbArguments;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of an immutable map over a Guava {@link ImmutableMap}.
 * <p>
 * <b>Class immutable</b>
 *
 * @param <K> The key type.
 * @param <V> The value type.
 * @param <B> The builder of the subclass.
 * @param <M> The subclass itself.
 */
public abstract class PbBaseHashMap<K, V, B extends PbBaseHashMap.Builder<K, V, M, B>, M extends PbBaseHashMap<K, V, B, M>> {
	protected final ImmutableMap<K, V> map;

	protected PbBaseHashMap(ImmutableMap<K, V> map) {
		PbArguments.checkNotNull(map, "map");

		this.map = map;
	}

	/**
	 * Returns the entries.
	 */
	public ImmutableSet<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	/**
	 * Returns an instance of the subclass over the given map.
	 */
	protected abstract M copyOfImpl(ImmutableMap<K, V> map);

	/**
	 * Returns a builder of the subclass initialized with the given map.
	 */
	protected abstract B copyToBuilderImpl(ImmutableMap<K, V> map);

// Inner class ********************************************************************************************************

	/**
	 * Base of the mutable builder of a {@link PbBaseHashMap} subclass, over a {@link HashMap}.
	 *
	 * @param <K> The key type.
	 * @param <V> The value type.
	 * @param <M> The built subclass.
	 * @param <B> The builder subclass itself.
	 */
	public abstract static class Builder<K, V, M extends PbBaseHashMap<K, V, B, M>, B extends Builder<K, V, M, B>> {
		protected final HashMap<K, V> map;

		/**
		 * Constructs an empty builder.
		 */
		protected Builder() {
			map = new HashMap<>();
		}

		/**
		 * Constructs a builder with the entries of the map.
		 */
		protected Builder(Map<K, V> map) {
			PbArguments.checkNotNull(map, "map");

			this.map = new HashMap<>(map);
		}

		/**
		 * Constructs a builder with the entries of the source.
		 */
		protected Builder(M source) {
			PbArguments.checkNotNull(source, "source");

			map = new HashMap<>(source.map);
		}

		/**
		 * Sets the value of the key, replacing any earlier one.
		 */
		public void put(K key, V value) {
			PbArguments.checkNotNull(key, "key");
			PbArguments.checkNotNull(value, "value");

			map.put(key, value);
		}

		/**
		 * Returns an immutable map of the entries put so far.
		 */
		public M build() {
			return copyOfImpl(map);
		}

		/**
		 * Returns an instance of the built subclass with the entries of the given hash map, which
		 * the builder keeps changing: the result must copy it.
		 */
		protected abstract M copyOfImpl(HashMap<K, V> map);
	}
}
