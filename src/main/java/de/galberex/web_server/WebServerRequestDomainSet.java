package de.galberex.web_server;

import com.google.common.collect.ImmutableSortedSet;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbStore;
import de.galberex.pb.PbStoreAddress;
import de.galberex.pb.sets.PbBaseTreeSet;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Set of domain names for a HTTP request.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerRequestDomainSet extends PbBaseTreeSet<WebServerRequestDomain, WebServerRequestDomainSet.Builder, WebServerRequestDomainSet> {
	/**
	 * Shared instance returned by every factory for empty input, so no empty set is allocated
	 * twice.
	 */
	private static final WebServerRequestDomainSet EMPTY_INSTANCE = new WebServerRequestDomainSet(ImmutableSortedSet.of());
	
	

	/**
	 * Returns an empty instance.
	 */
	public static WebServerRequestDomainSet getEmptyInstance() {
		return EMPTY_INSTANCE;
	}

	/**
	 * Creates a set of web server request domains for the given domain names.
	 *
	 * @param requestDomains The domains to build this set.
	 * @return The resulting set.
	 */
	public static WebServerRequestDomainSet newInstance(WebServerRequestDomain... requestDomains) {
		PbArguments.checkNotNull(requestDomains, "requestDomains");

		if (requestDomains.length == 0) {
			return getEmptyInstance();
		}
		
		// Guava sorts the elements and drops duplicates. A null element makes it throw
		// NullPointerException.
		return new WebServerRequestDomainSet(ImmutableSortedSet.copyOf(requestDomains));
	}

	/**
	 * Copies all domain names of the given collection into a domain name set.
	 *
	 * @param collection The collection with the domain names.
	 * @return A set with all domain names of the collection.
	 */
	public static WebServerRequestDomainSet copyOf(Collection<WebServerRequestDomain> collection) {
		PbArguments.checkNotNull(collection, "collection");

		if (collection.isEmpty()) {
			return getEmptyInstance();
		}
		
		return new WebServerRequestDomainSet(ImmutableSortedSet.copyOf(collection));
	}

	/**
	 * Copies all domain names of the given collection into a domain name set.
	 *
	 * @param collection The collection with the domain names.
	 * @return A set with all domain names of the collection.
	 */
	public static WebServerRequestDomainSet copyOf(SortedSet<WebServerRequestDomain> collection) {
		PbArguments.checkNotNull(collection, "collection");

		if (collection.isEmpty()) {
			return getEmptyInstance();
		}
		
		// copyOfSorted keeps the comparator of the source set rather than using natural ordering.
		return new WebServerRequestDomainSet(ImmutableSortedSet.copyOfSorted(collection));
	}
	
	/**
	 * Restores a set of domain names from a store.
	 *
	 * @param store The store with the domain names to restore.
	 * @return The set of restored domain names.
	 */
	public static WebServerRequestDomainSet restore(PbStore store) {
		// Invalid values in the store are skipped, as in Builder.restore.
		return WebServerRequestDomainSet.Builder.restore(store).build();
	}

// Constructor ********************************************************************************************************

	/**
	 * Constructs a new web server request domain set.
	 */
	private WebServerRequestDomainSet(ImmutableSortedSet<WebServerRequestDomain> set) {
		super(set);
	}


// Interface **********************************************************************************************************

	/**
	 * Stores the domain names in this set into a store.
	 *
	 * @return The store with all domain names.
	 */
	public PbStore store() {
		PbStore.Builder storeBuilder = PbStore.Builder.newInstance();
		int index = 0;
		// Domains are written in sorted order at consecutive indices. For example, three domains
		// go to indices 0, 1 and 2, each with size 3.
		for (WebServerRequestDomain requestDomain : set) {
			storeBuilder.setValue(
					PbStoreAddress.fromIndex(index++, size()),
					requestDomain.toString());
		}

		return storeBuilder.build();
	}


	@Override
	public WebServerRequestDomain[] toArray() {
		return set.toArray(new WebServerRequestDomain[size()]);
	}

// Object member ******************************************************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Follows the layout of the store, so it changes whenever store() changes.
		return store().toString();
	}

// PbBaseTreeSet member ***********************************************************************************************

	@Override
	protected WebServerRequestDomainSet copyOfImpl(ImmutableSortedSet<WebServerRequestDomain> set) {
		return new WebServerRequestDomainSet(set);
	}

	@Override
	protected Builder copyToBuilderImpl(ImmutableSortedSet<WebServerRequestDomain> set) {
		return new Builder(set);
	}

// Inner class ********************************************************************************************************

	/**
	 * Builds a web server request domain set.
	 */
	public static final class Builder extends PbBaseTreeSet.Builder<WebServerRequestDomain,
			WebServerRequestDomainSet, WebServerRequestDomainSet.Builder> {

	// Constructor *********************************************************************************************

		/**
		 * Returns a new builder.
		 *
		 * @return A new builder.
		 */
		public static WebServerRequestDomainSet.Builder newInstance() {
			return new WebServerRequestDomainSet.Builder();
		}

		/**
		 * Returns a new builder initialized with the given collection of elements.
		 *
		 * @param collection The collection to build from.
		 * @return A builder with all elements from the collection.
		 */
		public static WebServerRequestDomainSet.Builder copyOf(Collection<WebServerRequestDomain> collection) {
			return new WebServerRequestDomainSet.Builder(collection);
		}
		
		/**
		 * Returns a new builder initialized with the given collection of elements.
		 *
		 * @param source The collection to build from.
		 * @return A builder with all elements from the collection.
		 */
		public static Builder copyOf(SortedSet<WebServerRequestDomain> source) {
			return new WebServerRequestDomainSet.Builder(source);
		}
		
		/**
		 * Returns a new builder initialized with the given collection of elements.
		 *
		 * @param source The collection to build from.
		 * @return A builder with all elements from the collection.
		 */
		public static WebServerRequestDomainSet.Builder copyOf(WebServerRequestDomainSet source) {
			return new WebServerRequestDomainSet.Builder(source);
		}

		/**
		 * Creates a builder initialized with all domains of a store.
		 *
		 * @param store The store with the domains to initialize the built set.
		 * @return A builder initialized with all domains of the given store.
		 */
		public static WebServerRequestDomainSet.Builder restore(PbStore store) {
			PbArguments.checkNotNull(store, "store");

			WebServerRequestDomainSet.Builder builder =
					WebServerRequestDomainSet.Builder.newInstance();
			// Values rejected by isOk are skipped silently, so a store with bad entries restores
			// the rest. Order and duplicates in the store do not matter, because the set sorts and
			// merges them.
			for (String value : store.values()) {
				if (!WebServerRequestDomain.isOk(value))
					continue;

				builder.add(WebServerRequestDomain.newInstance(value));
			}
			return builder;
		}
		
		/**
		 * Hides default constructor.
		 */
		private Builder() {
			super();
		}
		
		private Builder(Collection<WebServerRequestDomain> collection) {
			super(collection);
		}
		
		private Builder(SortedSet<WebServerRequestDomain> source) {
			super(source);
		}

		private Builder(WebServerRequestDomainSet source) {
			super(source);
		}

	// PbBaseTreeSet.Builder member ****************************************************************************

		@Override
		protected WebServerRequestDomainSet copyOfImpl(TreeSet<WebServerRequestDomain> set) {
			// Goes through copyOf(SortedSet), so an empty builder yields the shared empty instance
			// and the comparator of the tree set is kept.
			return WebServerRequestDomainSet.copyOf(set);
		}

	// Interface ***********************************************************************************************

		/**
		 * Creates a store containing all domain names of this set.
		 *
		 * @return The created store with all domain names of this builder.
		 */
		public PbStore store() {
			// Builds a new immutable set on every call.
			return build().store();
		}
		
		
		@Override
		public WebServerRequestDomain[] toArray() {
			return set.toArray(new WebServerRequestDomain[size()]);
		}
	}
}
