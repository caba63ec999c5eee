/*
 * Holds an immutable, reference-counted map from string keys to WebServerPathHolder values, tagged
 * with its own SORT, together with a Builder for making changed copies. The base class converts
 * between map and Builder through the copy hooks here. A Builder's HashMap contents are
 * snapshotted into an ImmutableMap when a map is made from it.
 */
package de.galberex.web_server.path;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerModule;

import java.util.HashMap;
import java.util.Map;

public final class WebServerPathHolderMap extends PbRcBaseObjectMap<String, WebServerPathHolder, WebServerPathHolderMap.Builder, WebServerPathHolderMap>
{
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerPathHolderMap.class);

	/**
	 * Each call allocates a new empty map; no empty instance is shared.
	 */
	public static WebServerPathHolderMap newEmptyInstance()
	{
		return new WebServerPathHolderMap(ImmutableMap.of());
	}

	private WebServerPathHolderMap(ImmutableMap<String, WebServerPathHolder> map)
	{
		super(SORT, map);
	}

	@Override
	protected WebServerPathHolderMap copyOfImpl(ImmutableMap<String, WebServerPathHolder> map)
	{
		return new WebServerPathHolderMap(map);
	}

	@Override
	protected Builder copyToBuilderImpl(ImmutableMap<String, WebServerPathHolder> map)
	{
		return new Builder(map);
	}

	public static final class Builder extends PbRcBaseObjectMap.Builder<String, WebServerPathHolder, WebServerPathHolderMap, WebServerPathHolderMap.Builder>
	{
		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Builder.class);

		public static Builder newInstance()
		{
			return new Builder();
		}

		private Builder()
		{
			super(SORT);
		}

		private Builder(Map<String, WebServerPathHolder> map)
		{
			super(SORT, map);
		}

		private Builder(WebServerPathHolderMap source)
		{
			super(SORT, source);
		}

		@Override
		protected Builder copyOfImpl(Map<String, WebServerPathHolder> map)
		{
			return new Builder(map);
		}

		@Override
		protected WebServerPathHolderMap copyToMapImpl(HashMap<String, WebServerPathHolder> map)
		{
			// The builder's HashMap is copied, so later changes to the builder do not reach the
			// returned map.
			return new WebServerPathHolderMap(ImmutableMap.copyOf(map));
		}
	}
}
