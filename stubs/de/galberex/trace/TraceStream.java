// Stand-in for the maker's de.galberex.trace package, which cannot be had: only what the project calls.
package de.galberex.trace;

import de.galberex.pb.PbStore;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.runtime.PbRuntimeModule;

/**
 * A named stream of trace lines, each written to standard error as
 * <code>parent/name Class.method: text</code> (<code>parent/</code> once anchored); a notable line
 * has <code>!</code> after the name.
 */
public final class TraceStream extends PbRcBaseObject {
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(new PbRuntimeModule() {}, TraceStream.class);

	private final String fixName;
	/**
	 * The name, after the name of the stream this one is anchored under.
	 */
	private String intLabel;

	TraceStream(String name) {
		super(SORT);
		this.fixName = name;
		this.intLabel = name;
	}

	public void append(Class<?> clazz, String method, String text) {
		write(false, clazz, method, text);
	}

	public void appendFmt(Class<?> clazz, String method, String format, Object... arguments) {
		write(false, clazz, method, String.format(format, arguments));
	}

	public void appendFmtNotable(Class<?> clazz, String method, String format, Object... arguments) {
		write(true, clazz, method, String.format(format, arguments));
	}

	public void appendExceptionNotable(Class<?> clazz, String method, String text, Throwable exception) {
		write(true, clazz, method, text + " " + exception);
	}

	public void appendExceptionNotable(Class<?> clazz, String method, Throwable exception) {
		write(true, clazz, method, String.valueOf(exception));
	}

	public void setProperty(String name, Object value) {
		write(false, TraceStream.class, "setProperty", name + " = " + value);
	}

	public void setConfiguration(PbStore configuration) {
		write(false, TraceStream.class, "setConfiguration", String.valueOf(configuration));
	}

	/**
	 * Returns a factory that anchors other streams under this one.
	 */
	public TraceAnchorFactory parentAnchorFactory() {
		synchronized (isMonitor) {
			checkReleased();
			return new TraceAnchorFactory(intLabel);
		}
	}

	void anchor(String parentLabel) {
		synchronized (isMonitor) {
			checkReleased();
			intLabel = parentLabel + "/" + fixName;
		}
	}

	private void write(boolean notable, Class<?> clazz, String method, String text) {
		String label;
		synchronized (isMonitor) {
			checkReleased();
			label = intLabel;
		}
		String className = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
		System.err.println(label + (notable ? " ! " : " ") + className + "." + method + ": " + text);
	}
}
