/* Stand-in hook for the native game engine libwmw (stubs/libwmw/wmw.c): reads back the calls the engine received. */
package standin;

public final class Engine {

	static {
		System.loadLibrary("wmw");
	}

	/** Every call the engine received since the last clear, one "name(arguments)" a line. */
	public static native String calls();

	public static native void clear();
}
