/*
 * Holds an immutable, reference-counted map from string keys to WebServerPathModification values,
 * tagged with its own SORT, with a nested Builder that carries a separate SORT. The base class
 * moves between the two through copyToBuilderImpl, copyToMapImpl and the copyOfImpl hooks. Each of
 * these hooks here only wraps the given map in a new instance.
 */
package de.galberex.web_server.path;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerModule;

import java.util.HashMap;
import java.util.Map;

public final class WebServerPathModificationMap extends PbRcBaseObjectMap<String, WebServerPathModification, WebServerPathModificationMap.Builder, WebServerPathModificationMap>
{
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerPathModificationMap.class);

	/**
	 * Returns a fresh instance on each call; this type has no shared empty map.
	 */
	public static WebServerPathModificationMap newEmptyInstance()
	{
		return new WebServerPathModificationMap(ImmutableMap.of());
	}

	private WebServerPathModificationMap(ImmutableMap<String, WebServerPathModification> map)
	{
		super(SORT, map);
	}

	@Override
	protected WebServerPathModificationMap copyOfImpl(ImmutableMap<String, WebServerPathModification> map)
	{
		return new WebServerPathModificationMap(map);
	}

	@Override
	protected Builder copyToBuilderImpl(ImmutableMap<String, WebServerPathModification> map)
	{
		return new Builder(map);
	}

	public static final class Builder extends PbRcBaseObjectMap.Builder<String, WebServerPathModification, WebServerPathModificationMap, WebServerPathModificationMap.Builder>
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

		private Builder(Map<String, WebServerPathModification> map)
		{
			super(SORT, map);
		}

		private Builder(WebServerPathModificationMap source)
		{
			super(SORT, source);
		}

		@Override
		protected Builder copyOfImpl(Map<String, WebServerPathModification> map)
		{
			return new Builder(map);
		}

		@Override
		protected WebServerPathModificationMap copyToMapImpl(HashMap<String, WebServerPathModification> map)
		{
			// Snapshotting into an ImmutableMap detaches the result from the builder's mutable
			// HashMap.
			return new WebServerPathModificationMap(ImmutableMap.copyOf(map));
		}
	}
}
