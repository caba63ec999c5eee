// Stand-in for the maker's de.galberex.pb.rc package, which cannot be had: only what the project calls.
package de.galberex.pb.rc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.galberex.pb.PbOptional;
import de.galberex.pb.runtime.PbRuntimeModule;

import java.util.HashMap;

/**
 * Immutable map of reference-counted values. It holds a reference to each value and drops them on
 * release. Made with {@link Builder#build()}.
 */
public final class PbRcObjectMap<K, V extends PbRcObject> extends PbRcBaseObject {
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(new PbRuntimeModule() {}, PbRcObjectMap.class);

	private final ImmutableMap<K, V> fixMap;

	private PbRcObjectMap(ImmutableMap<K, V> map) {
		super(SORT);
		for (V value : map.values()) {
			PbRcReferences.retain(value);
		}
		this.fixMap = map;
	}

	/**
	 * Returns the keys of the map.
	 */
	public ImmutableSet<K> keySet() {
		synchronized (isMonitor) {
			checkReleased();
			return fixMap.keySet();
		}
	}

	@Override
	protected void onRelease() {
		for (V value : fixMap.values()) {
			PbRcReferences.cleanup(value);
		}
	}

	/**
	 * Mutable map of reference-counted values. It holds a reference to each value and drops them on
	 * release.
	 */
	public static final class Builder<K, V extends PbRcObject> extends PbRcBaseObject {
		private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(new PbRuntimeModule() {}, Builder.class);

		private final HashMap<K, V> intMap = new HashMap<>();

		public static <K, V extends PbRcObject> Builder<K, V> newInstance() {
			return new Builder<>();
		}

		private Builder() {
			super(SORT);
		}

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
		 * Returns the value for the key, retained: the caller cleans up the optional.
		 */
		public PbOptional<V> get(K key) {
			synchronized (isMonitor) {
				checkReleased();
				return PbRcReferences.retain(PbOptional.ofNullable(intMap.get(key)));
			}
		}

		/**
		 * Removes the value for the key and hands the builder's reference over to the caller, who
		 * cleans up the optional.
		 */
		public PbOptional<V> removeAndGet(K key) {
			synchronized (isMonitor) {
				checkReleased();
				return PbOptional.ofNullable(intMap.remove(key));
			}
		}

		/**
		 * Returns a copy of the values, not retained: usable while the builder holds them.
		 */
		public Iterable<V> values() {
			synchronized (isMonitor) {
				checkReleased();
				return ImmutableList.copyOf(intMap.values());
			}
		}

		/**
		 * Returns a snapshot map, which the caller owns.
		 */
		public PbRcObjectMap<K, V> build() {
			synchronized (isMonitor) {
				checkReleased();
				return new PbRcObjectMap<>(ImmutableMap.copyOf(intMap));
			}
		}

		@Override
		protected void onRelease() {
			for (V value : intMap.values()) {
				PbRcReferences.cleanup(value);
			}
		}
	}
}
