/*
 * Holds an immutable map from path spec strings to CSRF web filter options and converts it to and
 * from a PbStore. The map wraps a Guava ImmutableMap, and changes go through the nested Builder.
 * The Builder's build result is routed back through copyOf, so an empty result is the shared empty
 * instance. store writes one sub-store per entry, with the key under "pathSpec" and the options'
 * own store under "options", and restore reads that layout back entry by entry through the
 * Builder.
 */
package de.galberex.web_server.csrf;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStore;
import de.galberex.pb.PbStoreAddress;
import de.galberex.pb.maps.PbBaseHashMap;

import java.util.HashMap;
import java.util.Map;

public final class WebServerCsrfWebFilterOptionsMap
	extends PbBaseHashMap<String, WebServerCsrfWebFilterOptions, WebServerCsrfWebFilterOptionsMap.Builder, WebServerCsrfWebFilterOptionsMap>
{
	public static WebServerCsrfWebFilterOptionsMap getEmptyInstance()
	{
		return EMPTY_INSTANCE;
	}

	public static WebServerCsrfWebFilterOptionsMap copyOf(Map<String, WebServerCsrfWebFilterOptions> map)
	{
		PbArguments.checkNotNull(map, "map");

		// An empty input returns the shared instance instead of allocating another empty map.
		if (map.isEmpty())
		{
			return getEmptyInstance();
		}

		return new WebServerCsrfWebFilterOptionsMap(ImmutableMap.copyOf(map));
	}

	/**
	 * Going through Builder.restore means incomplete entries are skipped here too.
	 */
	public static WebServerCsrfWebFilterOptionsMap restore(PbStore store)
	{
		return Builder.restore(store).build();
	}

	private WebServerCsrfWebFilterOptionsMap(ImmutableMap<String, WebServerCsrfWebFilterOptions> map)
	{
		super(map);
	}

	/**
	 * Entries are written in entrySet order, and the running index together with the map size
	 * gives each sub-store its address; with three entries the addresses come from indexes 0, 1
	 * and 2 of 3.
	 */
	public PbStore store()
	{
		PbStore.Builder storeBuilder = PbStore.Builder.newInstance();

		int index = 0;
		for (Map.Entry<String, WebServerCsrfWebFilterOptions> entry : entrySet())
		{
			storeBuilder.setStore
			(
				PbStoreAddress.fromIndex(index++, map.size()),
				PbStore.Builder.newInstance(2)
					.setValue("pathSpec", entry.getKey())
					.setStore("options", entry.getValue().store())
					.build()
			);
		}

		return storeBuilder.build();
	}

	@Override
	public String toString()
	{
		return store().toString();
	}

	@Override
	protected WebServerCsrfWebFilterOptionsMap copyOfImpl(ImmutableMap<String, WebServerCsrfWebFilterOptions> map)
	{
		return new WebServerCsrfWebFilterOptionsMap(map);
	}

	@Override
	protected Builder copyToBuilderImpl(ImmutableMap<String, WebServerCsrfWebFilterOptions> map)
	{
		return new Builder(map);
	}

	private static final WebServerCsrfWebFilterOptionsMap EMPTY_INSTANCE = new WebServerCsrfWebFilterOptionsMap(ImmutableMap.of());

	public static final class Builder extends PbBaseHashMap.Builder<String, WebServerCsrfWebFilterOptions, WebServerCsrfWebFilterOptionsMap, WebServerCsrfWebFilterOptionsMap.Builder>
	{
		public static Builder newInstance()
		{
			return new Builder();
		}

		public static Builder copyOf(Map<String, WebServerCsrfWebFilterOptions> map)
		{
			return new Builder(map);
		}

		public static Builder copyOf(WebServerCsrfWebFilterOptionsMap map)
		{
			return new Builder(map);
		}

		/**
		 * A sub-store that lacks either a pathSpec value or an options store is skipped without
		 * error, so a partly incomplete store restores to just the complete entries.
		 */
		public static Builder restore(PbStore store)
		{
			PbArguments.checkNotNull(store, "store");

			Builder builder = Builder.newInstance();

			for (PbStore subStore : store.stores())
			{
				PbOptional<String> pathSpec = subStore.getValue("pathSpec");
				if (!pathSpec.isPresent()) continue;

				PbOptional<PbStore> optionsStore = subStore.getStore("options");
				if (!optionsStore.isPresent()) continue;

				builder.put(pathSpec.get(), WebServerCsrfWebFilterOptions.restore(optionsStore.get()));
			}

			return builder;
		}

		private Builder()
		{
			super();
		}

		private Builder(Map<String, WebServerCsrfWebFilterOptions> map)
		{
			super(map);
		}

		private Builder(WebServerCsrfWebFilterOptionsMap source)
		{
			super(source);
		}

		/**
		 * A map is built first, so the layout is exactly that of the map's own store.
		 */
		public PbStore store()
		{
			return build().store();
		}

		@Override
		protected WebServerCsrfWebFilterOptionsMap copyOfImpl(HashMap<String, WebServerCsrfWebFilterOptions> map)
		{
			return WebServerCsrfWebFilterOptionsMap.copyOf(map);
		}
	}
}
