// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbOptional;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the immutable maps of reference-counted values. The map holds a reference to each value
 * and drops them on release.
 *
 * @param <B> The subclass's builder.
 * @param <M> The subclass.
 */
public abstract class PbRcBaseObjectMap<K, V extends PbRcObject, B, M> extends PbRcBaseObject {
	private final ImmutableMap<K, V> fixMap;

	protected PbRcBaseObjectMap(PbRcObjectSort sort, ImmutableMap<K, V> map) {
		super(sort);
		for (V value : map.values()) {
			PbRcReferences.retain(value);
		}
		this.fixMap = map;
	}

	/**
	 * Returns a new map of the subclass over the given entries.
	 */
	protected abstract M copyOfImpl(ImmutableMap<K, V> map);

	/**
	 * Returns a new builder of the subclass, starting from the given entries.
	 */
	protected abstract B copyToBuilderImpl(ImmutableMap<K, V> map);

	/**
	 * Returns the entries; their values are not retained.
	 */
	public ImmutableSet<Entry<K, V>> entrySet() {
		synchronized (isMonitor) {
			checkReleased();
			ImmutableSet.Builder<Entry<K, V>> result = ImmutableSet.builder();
			for (Map.Entry<K, V> entry : fixMap.entrySet()) {
				result.add(new Entry<>(entry.getKey(), entry.getValue()));
			}
			return result.build();
		}
	}

	/**
	 * Returns the value for the key if it is a <code>clazz</code>, retained: the caller cleans up
	 * the optional.
	 */
	public <T extends V> PbOptional<T> get(K key, Class<T> clazz) {
		return PbRcReferences.retain(getRetainless(key, clazz));
	}

	/**
	 * Returns the value for the key if it is a <code>clazz</code>, not retained: usable while this
	 * map holds it.
	 */
	public <T extends V> PbOptional<T> getRetainless(K key, Class<T> clazz) {
		synchronized (isMonitor) {
			checkReleased();
			V value = fixMap.get(key);
			return clazz.isInstance(value) ? PbOptional.of(clazz.cast(value)) : PbOptional.empty();
		}
	}

	@Override
	protected void onRelease() {
		for (V value : fixMap.values()) {
			PbRcReferences.cleanup(value);
		}
	}

	/**
	 * An entry of the map.
	 */
	public static final class Entry<K, V> {
		private final K fixKey;
		private final V fixValue;

		private Entry(K key, V value) {
			this.fixKey = key;
			this.fixValue = value;
		}

		public K getKey() {
			return fixKey;
		}

		public V value() {
			return fixValue;
		}
	}

	/**
	 * Base of the builders of those maps. The builder holds a reference to each value and drops
	 * them on release.
	 *
	 * @param <M> The map subclass.
	 * @param <B> The subclass.
	 */
	public abstract static class Builder<K, V extends PbRcObject, M extends PbRcBaseObjectMap<K, V, B, M>, B>
			extends PbRcBaseObject {
		private final HashMap<K, V> intMap = new HashMap<>();

		protected Builder(PbRcObjectSort sort) {
			super(sort);
		}

		protected Builder(PbRcObjectSort sort, Map<K, V> map) {
			super(sort);
			for (Map.Entry<K, V> entry : map.entrySet()) {
				intMap.put(entry.getKey(), PbRcReferences.retain(entry.getValue()));
			}
		}

		protected Builder(PbRcObjectSort sort, M source) {
			this(sort, ((PbRcBaseObjectMap<K, V, B, M>) source).fixMap);
		}

		/**
		 * Returns a new builder of the subclass over the given entries.
		 */
		protected abstract B copyOfImpl(Map<K, V> map);

		/**
		 * Returns a new map of the subclass over a copy of the given entries.
		 */
		protected abstract M copyToMapImpl(HashMap<K, V> map);

		/**
		 * Puts a value; the builder takes its own reference and drops the one of a replaced value.
		 */
		public void put(K key, V value) {
			synchronized (isMonitor) {
				checkReleased();
				PbRcReferences.cleanup(intMap.put(key, PbRcReferences.retain(value)));
			}
		}

		/**
		 * Removes the value of a key; the returned optional carries the builder's reference, and the
		 * caller cleans it up.
		 */
		public PbOptional<V> removeAndGet(K key) {
			synchronized (isMonitor) {
				checkReleased();
				return PbOptional.ofNullable(intMap.remove(key));
			}
		}

		/**
		 * Returns a copy of the keys.
		 */
		public ImmutableSet<K> keySet() {
			synchronized (isMonitor) {
				checkReleased();
				return ImmutableSet.copyOf(intMap.keySet());
			}
		}

		/**
		 * Builds the map, which the caller owns, and drops the caller's reference to this builder.
		 */
		public M buildAndReleaseReference() {
			M result;
			synchronized (isMonitor) {
				checkReleased();
				result = copyToMapImpl(intMap);
			}
			PbRcReferences.cleanup(this);
			return result;
		}

		@Override
		protected void onRelease() {
			for (V value : intMap.values()) {
				PbRcReferences.cleanup(value);
			}
		}
	}
}
