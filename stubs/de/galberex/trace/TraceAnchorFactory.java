// Stand-in for the maker's de.galberex.trace package, which cannot be had: only what the project calls.
package de.galberex.trace;

import de.galberex.pb.PbArguments;

/**
 * Anchors streams under the stream that made it ({@link TraceStream#parentAnchorFactory()}): an
 * anchored stream's lines carry the parent's name before their own.
 */
public final class TraceAnchorFactory {
	private final String fixParentLabel;

	TraceAnchorFactory(String parentLabel) {
		this.fixParentLabel = parentLabel;
	}

	/**
	 * Anchors the stream under the parent.
	 */
	public void createAndComplete(TraceStream stream) {
		PbArguments.checkNotNull(stream, "stream");
		stream.anchor(fixParentLabel);
	}
}
