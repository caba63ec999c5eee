// Stand-in for the maker's de.galberex.pb.sets package, which cannot be had: the base of immutable sorted sets,
// written from what the web server's callers need.
package de.galberex.pb.sets;

import com.google.common.collect.ImmutableSortedSet;

import de.galberex.pb.PbArguments;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base of an immutable sorted set over a Guava {@link ImmutableSortedSet}.
 * <p>
 * <b>Class immutable</b>
 *
 * @param <E> The element type.
 * @param <B> The builder of the subclass.
 * @param <S> The subclass itself.
 */
public abstract class PbBaseTreeSet<E, B extends PbBaseTreeSet.Builder<E, S, B>, S extends PbBaseTreeSet<E, B, S>>
		implements Iterable<E> {
	protected final ImmutableSortedSet<E> set;

	protected PbBaseTreeSet(ImmutableSortedSet<E> set) {
		PbArguments.checkNotNull(set, "set");

		this.set = set;
	}

	/**
	 * Returns the number of elements.
	 */
	public int size() {
		return set.size();
	}

	/**
	 * Iterates the elements in sorted order.
	 */
	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	/**
	 * Returns the elements in sorted order. Subclasses return an array of their element type.
	 */
	public Object[] toArray() {
		return set.toArray();
	}

	/**
	 * Returns an instance of the subclass over the given set.
	 */
	protected abstract S copyOfImpl(ImmutableSortedSet<E> set);

	/**
	 * Returns a builder of the subclass initialized with the given set.
	 */
	protected abstract B copyToBuilderImpl(ImmutableSortedSet<E> set);

// Inner class ********************************************************************************************************

	/**
	 * Base of the mutable builder of a {@link PbBaseTreeSet} subclass, over a {@link TreeSet}.
	 *
	 * @param <E> The element type.
	 * @param <S> The built subclass.
	 * @param <B> The builder subclass itself.
	 */
	public abstract static class Builder<E, S extends PbBaseTreeSet<E, B, S>, B extends Builder<E, S, B>> {
		protected final TreeSet<E> set;

		/**
		 * Constructs an empty builder with the natural ordering.
		 */
		protected Builder() {
			set = new TreeSet<>();
		}

		/**
		 * Constructs a builder with the elements of the collection, in natural ordering.
		 */
		protected Builder(Collection<E> collection) {
			PbArguments.checkNotNull(collection, "collection");

			set = new TreeSet<>(collection);
		}

		/**
		 * Constructs a builder with the elements and the comparator of the sorted set.
		 */
		protected Builder(SortedSet<E> source) {
			PbArguments.checkNotNull(source, "source");

			set = new TreeSet<>(source);
		}

		/**
		 * Constructs a builder with the elements and the comparator of the set.
		 */
		protected Builder(S source) {
			PbArguments.checkNotNull(source, "source");

			set = new TreeSet<>(source.set);
		}

		/**
		 * Returns the number of elements.
		 */
		public int size() {
			return set.size();
		}

		/**
		 * Adds the element; an equal element already present is kept.
		 */
		public void add(E element) {
			PbArguments.checkNotNull(element, "element");

			set.add(element);
		}

		/**
		 * Returns the elements in sorted order. Subclasses return an array of their element type.
		 */
		public Object[] toArray() {
			return set.toArray();
		}

		/**
		 * Returns an immutable set of the elements added so far.
		 */
		public S build() {
			return copyOfImpl(set);
		}

		/**
		 * Returns an instance of the built subclass with the elements of the given tree set, which
		 * the builder keeps changing: the result must copy it.
		 */
		protected abstract S copyOfImpl(TreeSet<E> set);
	}
}
