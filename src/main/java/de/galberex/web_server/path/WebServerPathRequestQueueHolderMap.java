/*
 * Defines an immutable map from String keys to WebServerPathRequestQueueHolder values, with a
 * mutable Builder for assembling one. The shared map logic lives in PbRcBaseObjectMap. This class
 * and its Builder only supply the factory hooks the base calls to create concrete instances when
 * copying, converting to a builder, or building. Each of the two types is tagged with its own
 * PbRcObjectSort.
 */
package de.galberex.web_server.path;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.web_server.WebServerModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The generic arguments give the key type, the value type, the builder type and this type itself,
 * so inherited methods can return the concrete map and builder types without casts.
 */
public final class WebServerPathRequestQueueHolderMap extends
    PbRcBaseObjectMap<String, WebServerPathRequestQueueHolder, WebServerPathRequestQueueHolderMap.Builder,
    WebServerPathRequestQueueHolderMap> {

    /** The sort. */
    public static final PbRcObjectSort SORT =
            PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerPathRequestQueueHolderMap.class);

    /** Returns a new empty instance of this type. */
    public static WebServerPathRequestQueueHolderMap newEmptyInstance() {
        // Each call creates a new wrapper around Guava's empty ImmutableMap.
        return new WebServerPathRequestQueueHolderMap(ImmutableMap.<String, WebServerPathRequestQueueHolder>
            of());
    }

    // *********************************************************************************************
    // private constructor(s)
    // *********************************************************************************************

    /**
     * Instantiates a new web server path request queue holder map.
     *
     * @param  map                                   the map
     */
    private WebServerPathRequestQueueHolderMap(final ImmutableMap<String, WebServerPathRequestQueueHolder> map) {
        // Passes this class's SORT to the base, so every instance is tagged with the map sort
        // rather than the Builder sort.
        super(SORT, map);
    }

    // *********************************************************************************************
    // methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    protected WebServerPathRequestQueueHolderMap copyOfImpl(final ImmutableMap<String,
            WebServerPathRequestQueueHolder> map) {
        // Hook the base uses to produce a new instance of this concrete type from an ImmutableMap.
        // Because the argument is already immutable, it is wrapped without copying here.
        return new WebServerPathRequestQueueHolderMap(map);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Builder copyToBuilderImpl(final ImmutableMap<String, WebServerPathRequestQueueHolder> map) {
        // Hook the base uses to turn this map's content into a mutable Builder, through the
        // Builder(Map) constructor.
        return new Builder(map);
    }

    // *********************************************************************************************
    // INNER CLASSES
    // *********************************************************************************************

    /**
     * The type Builder.
     */
    public static final class Builder extends
        PbRcBaseObjectMap.Builder<String, WebServerPathRequestQueueHolder, WebServerPathRequestQueueHolderMap,
        WebServerPathRequestQueueHolderMap.Builder> {

        /** The sort. */
        public static final PbRcObjectSort SORT =
                PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Builder.class);

        // *********************************************************************************************
        // factory methods
        // *********************************************************************************************

        /**
         * Returns a new empty, mutable instance.
         *
         * @return                                       the instance
         */
        public static Builder newInstance() {
            // Starts a Builder with no entries; the base constructor decides its initial content.
            return new Builder();
        }

        // *********************************************************************************************
        // private constructor(s)
        // *********************************************************************************************

        /**
         * Initializes a new mutable instance of this type.
         */
        private Builder() {
            // Uses the Builder's own SORT, which is distinct from the map's SORT.
            super(SORT);
        }

        /**
         * Initializes a new mutable instance of this type.
         *
         * @param  map                                   the map
         */
        private Builder(final Map<String, WebServerPathRequestQueueHolder> map) {
            // Seeds the builder from the given map's entries; the base constructor handles how
            // they are taken over.
            super(SORT, map);
        }

        /**
         * Initializes a new mutable instance of this type.
         *
         * @param  instance                              the instance
         */
        private Builder(final WebServerPathRequestQueueHolderMap instance) {
            // Seeds the builder from an existing immutable instance of this map type.
            super(SORT, instance);
        }

        // *********************************************************************************************
        // methods
        // *********************************************************************************************

        /**
         * {@inheritDoc}
         */
        @Override
        protected Builder copyOfImpl(final Map<String, WebServerPathRequestQueueHolder> map) {
            // Hook the base uses to create another Builder over a plain Map.
            return new Builder(map);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected WebServerPathRequestQueueHolderMap copyToMapImpl(
                final HashMap<String, WebServerPathRequestQueueHolder> map) {
            // ImmutableMap.copyOf snapshots the builder's HashMap, so later builder changes do not
            // reach the built map. Guava rejects null keys or values here with a
            // NullPointerException, even though HashMap accepts them.
            return new WebServerPathRequestQueueHolderMap(ImmutableMap.copyOf(map));
        }

    }

}
