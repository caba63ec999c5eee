/*
 * Immutable map from string keys to session service factories, with a Builder to assemble one. The
 * manager retains one such map and passes it to each session it creates. Both classes only supply
 * the concrete constructors that PbRcBaseObjectMap calls. The map wraps a Guava ImmutableMap, and
 * the builder turns its mutable HashMap into one when a map is built.
 */
package de.galberex.web_server;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;

import java.util.HashMap;
import java.util.Map;

public final class WebServerSessionServiceFactoryMap extends
        PbRcBaseObjectMap<String, WebServerSessionServiceFactory, WebServerSessionServiceFactoryMap.Builder, WebServerSessionServiceFactoryMap> {
    //
    // Public constants
    //

    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerSessionServiceFactoryMap.class);

    //
    // Public custom factory
    //

    public static WebServerSessionServiceFactoryMap newEmptyInstance() {
        // Uses Guava's empty ImmutableMap; maps with entries come through Builder.
        return new WebServerSessionServiceFactoryMap(ImmutableMap.of());
    }

    //
    // Private constructor
    //

    private WebServerSessionServiceFactoryMap(ImmutableMap<String, WebServerSessionServiceFactory> map) {
        super(SORT, map);
    }

    //
    // Overridden from PbRcBaseObjectMap
    //

    @Override
    protected WebServerSessionServiceFactoryMap copyOfImpl(ImmutableMap<String, WebServerSessionServiceFactory> map) {
        // Wraps the given ImmutableMap directly; no copy is needed because it cannot change.
        return new WebServerSessionServiceFactoryMap(map);
    }

    @Override
    protected Builder copyToBuilderImpl(ImmutableMap<String, WebServerSessionServiceFactory> map) {
        // Returns a builder seeded with the given entries.
        return new Builder(map);
    }

    //
    // Public types
    //

    public static final class Builder
            extends PbRcBaseObjectMap.Builder<String, WebServerSessionServiceFactory, WebServerSessionServiceFactoryMap, Builder> {
        //
        // Public constants
        //

        public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, Builder.class);

        //
        // Public factory
        //

        public static Builder newInstance() {
            return new Builder();
        }

        //
        // Private constructor
        //

        private Builder() {
            super(SORT);
        }

        private Builder(Map<String, WebServerSessionServiceFactory> map) {
            super(SORT, map);
        }

        /**
         * Starts a builder from the entries of an existing map.
         */
        private Builder(WebServerSessionServiceFactoryMap source) {
            super(SORT, source);
        }

        //
        // Overridden from PbRcBaseObjectMap.Builder
        //

        @Override
        protected Builder copyOfImpl(Map<String, WebServerSessionServiceFactory> map) {
            return new Builder(map);
        }

        @Override
        protected WebServerSessionServiceFactoryMap copyToMapImpl(HashMap<String, WebServerSessionServiceFactory> map) {
            // ImmutableMap.copyOf rejects null keys and values, and it fixes the entry order to
            // the HashMap's iteration order at this moment.
            return new WebServerSessionServiceFactoryMap(ImmutableMap.copyOf(map));
        }
    }
}
