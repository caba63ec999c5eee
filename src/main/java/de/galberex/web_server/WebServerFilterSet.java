package de.galberex.web_server;

import com.google.common.collect.ImmutableList;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The filters that a HTTP request passes, in the order they were added. The set holds a
 * reference to each filter.
 * <p>
 * <b>Class immutable</b>
 */
public final class WebServerFilterSet extends PbRcBaseObject implements Iterable<WebServerFilter> {
	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			WebServerModule.INSTANCE, WebServerFilterSet.class);

	private final ImmutableList<WebServerFilter> fixFilters;

// Constructors *******************************************************************************************************

	private WebServerFilterSet(ImmutableList<WebServerFilter> filters) {
		super(SORT);
		for (WebServerFilter filter : filters) {
			PbRcReferences.retain(filter);
		}
		this.fixFilters = filters;
	}

// Interface **********************************************************************************************************

	/**
	 * Returns the filters in the order they were added, without retaining them; they stay valid
	 * while the caller holds this set.
	 */
	@Override
	public Iterator<WebServerFilter> iterator() {
		synchronized (isMonitor) {
			checkReleased();
			return fixFilters.iterator();
		}
	}

// Internal functions *************************************************************************************************

	@Override
	protected void onRelease() {
		for (WebServerFilter filter : fixFilters) {
			PbRcReferences.cleanup(filter);
		}
	}

// Inner classes ******************************************************************************************************

	/**
	 * Mutable list of filters from which sets are built. The builder holds a reference to each
	 * filter.
	 */
	public static final class Builder extends PbRcBaseObject {
		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
				WebServerModule.INSTANCE, Builder.class);

		private final ArrayList<WebServerFilter> intFilters = new ArrayList<>();

		/**
		 * Creates an empty builder.
		 */
		public static Builder newInstance() {
			return new Builder();
		}

		private Builder() {
			super(SORT);
		}

		/**
		 * Appends a filter.
		 */
		public void add(WebServerFilter filter) {
			PbArguments.checkNotNull(filter, "filter");
			synchronized (isMonitor) {
				checkReleased();
				intFilters.add(PbRcReferences.retain(filter));
			}
		}

		/**
		 * Removes the first occurrence of a filter; an unknown filter is ignored.
		 */
		public void remove(WebServerFilter filter) {
			synchronized (isMonitor) {
				checkReleased();
				if (intFilters.remove(filter)) {
					PbRcReferences.cleanup(filter);
				}
			}
		}

		/**
		 * Builds a set of the current filters; later changes of the builder do not reach it.
		 *
		 * @return The new set, owned by the caller.
		 */
		public WebServerFilterSet build() {
			synchronized (isMonitor) {
				checkReleased();
				return new WebServerFilterSet(ImmutableList.copyOf(intFilters));
			}
		}

		@Override
		protected void onRelease() {
			for (WebServerFilter filter : intFilters) {
				PbRcReferences.cleanup(filter);
			}
		}
	}
}
