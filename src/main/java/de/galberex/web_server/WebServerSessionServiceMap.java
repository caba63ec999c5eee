/*
 * Immutable map from string keys to session services, with a Builder, built the same way as
 * WebServerSessionServiceFactoryMap. Each class supplies only the constructors that
 * PbRcBaseObjectMap calls, and each either wraps or produces a Guava ImmutableMap.
 */
package de.galberex.web_server;

import com.google.common.collect.ImmutableMap;

import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;

import java.util.HashMap;
import java.util.Map;

public final class WebServerSessionServiceMap
        extends PbRcBaseObjectMap<String, WebServerSessionService, WebServerSessionServiceMap.Builder, WebServerSessionServiceMap> {
    //
    // Public constants
    //

    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE, WebServerSessionServiceMap.class);

    //
    // Public custom factory
    //

    public static WebServerSessionServiceMap newEmptyInstance() {
        // Empty map backed by Guava's shared empty ImmutableMap.
        return new WebServerSessionServiceMap(ImmutableMap.of());
    }

    //
    // Private constructor
    //

    private WebServerSessionServiceMap(ImmutableMap<String, WebServerSessionService> map) {
        super(SORT, map);
    }

    //
    // Overridden from PbRcBaseObjectMap
    //

    @Override
    protected WebServerSessionServiceMap copyOfImpl(ImmutableMap<String, WebServerSessionService> map) {
        // The ImmutableMap is stored as given, since nothing can change it afterwards.
        return new WebServerSessionServiceMap(map);
    }

    @Override
    protected Builder copyToBuilderImpl(ImmutableMap<String, WebServerSessionService> map) {
        // Gives the base class a builder that starts with these entries.
        return new Builder(map);
    }

    //
    // Public types
    //

    public static final class Builder
            extends PbRcBaseObjectMap.Builder<String, WebServerSessionService, WebServerSessionServiceMap, Builder> {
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

        private Builder(Map<String, WebServerSessionService> map) {
            super(SORT, map);
        }

        private Builder(WebServerSessionServiceMap source) {
            super(SORT, source);
        }

        //
        // Overridden from PbRcBaseObjectMap.Builder
        //

        @Override
        protected Builder copyOfImpl(Map<String, WebServerSessionService> map) {
            // Returns a separate builder seeded from the given map.
            return new Builder(map);
        }

        @Override
        protected WebServerSessionServiceMap copyToMapImpl(HashMap<String, WebServerSessionService> map) {
            // Copies the builder's HashMap into an ImmutableMap. Guava throws on null keys or
            // values, and the copy keeps the HashMap's current iteration order.
            return new WebServerSessionServiceMap(ImmutableMap.copyOf(map));
        }
    }
}
