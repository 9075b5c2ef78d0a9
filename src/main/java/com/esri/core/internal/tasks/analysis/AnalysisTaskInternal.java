/*
 * Declares native entry points for two analyses, each driven by a long handle: the Create call
 * returns the handle, which is then passed to the setter calls for observer, target, opacity or
 * color and to the matching Dispose call.
 */
package com.esri.core.internal.tasks.analysis;

public class AnalysisTaskInternal {

	public static native long nativeVSCreate(String key, float opacity, String clientId);
	public static native void nativeVSSetObserverPosition(long vs, double x, double y, double z);
	public static native void nativeVSSetOpacity(long vs, float opacity);
	public static native void nativeVSSetViewshedColor(long vs, int color);
	public static native void nativeVSDispose(long vs);

	public static native long nativeLOSCreate(String key, float opacity, String clientId);
	public static native void nativeLOSSetObserverPosition(long vs, double x, double y, double z);
	public static native void nativeLOSSetTargetPosition(long vs, double x, double y, double z);
	public static native void nativeLOSSetOpacity(long vs, float opacity);
	public static native void nativeLOSDispose(long vs);
	
	
}
