package com.esri.core.internal.map;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.util.Calendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Provide an internal way to access the native KML layer. Nodes come from native code as JSON and
 * keep their native handle; the native layer reports back through the two private callbacks
 * below.
 */
public class KmlLayerInternal {

	/**
	 * Receives the spatial reference status of the opened document; a negative status is a
	 * failure, with the error (for example an EsriSecurityException) as extra.
	 */
	public interface SpatialReferenceCallback {
		void updateSpatialReferenceStatus(int status, Object extra);
	}

	/**
	 * Receives refresh events of nodes under an auto-refreshing network link.
	 */
	public interface KmlNodeEventListener {
		void onNodeRefresh(String event, KmlNode node);
	}

	/**
	 * Set once in the constructor and passed to every native call. No method here releases it.
	 */
	private final long handle;
	private final SpatialReferenceCallback spatialReferenceCallback;
	private KmlNodeEventListener nodeEventListener;

	public KmlLayerInternal(SpatialReferenceCallback callback) {
		this.spatialReferenceCallback = callback;
		// The callback field is assigned first, so it is already set if a status arrives while
		// nativeCreate runs.
		this.handle = nativeCreate();
	}

	public void setNodeEventListener(KmlNodeEventListener listener) {
		this.nodeEventListener = listener;
	}

	public long getHandle() {
		return handle;
	}

	/**
	 * Opens a local KML or KMZ file, or a remote one with the given credentials (null for none).
	 */
	public boolean open(String url, UserCredentials credentials) {
		// With null credentials, both user and password go to native code as null.
		return nativeOpen(handle, url, credentials == null ? null : credentials.getUserName(),
				credentials == null ? null : credentials.getPassword());
	}

	/**
	 * Returns the number of hit nodes, at most max; they are then read with getHitNode.
	 */
	public int hitTest(double x, double y, int tolerance, int max) {
		return nativeHitTest(handle, x, y, tolerance, max);
	}

	public KmlNode getHitNode(int index) {
		return toNode(nativeGetHitNode(handle, index));
	}

	public int getRootNodeCount() {
		return nativeGetRootNodeCount(handle);
	}

	public KmlNode getRootNode(int index) {
		return toNode(nativeGetRootNode(handle, index));
	}

	public void setNodeSelected(KmlNode node, boolean selected) {
		// The node must not be null. Its own native handle picks the node within this layer.
		nativeSetNodeSelected(handle, node.getHandle(), selected);
	}

	public void clearSelection() {
		nativeClearSelection(handle);
	}

	public void setHighlight(boolean highlight) {
		nativeSetHighlight(handle, highlight);
	}

	public boolean isTimeAware() {
		return nativeIsTimeAware(handle);
	}

	/**
	 * The native extent is {start, end} in milliseconds since the epoch; null when there is none.
	 */
	public TimeExtent getTimeExtent() {
		long[] extent = nativeGetTimeExtent(handle);
		// Anything but exactly two values, including an empty array, is treated as no time extent.
		if (extent == null || extent.length != 2)
			return null;
		return new TimeExtent(toCalendar(extent[0]), toCalendar(extent[1]));
	}

	public TimeInfo getTimeInfo() throws JsonParseException {
		String json = nativeGetTimeInfo(handle);
		if (json == null)
			return null;
		JsonParser parser = JsonGeneratorUtil.createParser(json);
		// TimeInfo.fromJson expects the parser on the object's start.
		parser.nextToken();
		return TimeInfo.fromJson(parser);
	}

	public void setTimeInterval(TimeExtent interval) {
		// Both dates must be set. They cross as milliseconds since the epoch, the same unit
		// getTimeExtent reads back.
		nativeSetTimeInterval(handle, interval.getStartDate().getTimeInMillis(),
				interval.getEndDate().getTimeInMillis());
	}

	private static Calendar toCalendar(long millis) {
		// The calendar takes the default time zone, but the instant stays the given milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	private static KmlNode toNode(String json) {
		if (json == null)
			return null;
		try {
			JsonParser parser = JsonGeneratorUtil.createParser(json);
			// KmlNode.fromJson expects the parser on the object's start.
			parser.nextToken();
			return KmlNode.fromJson(parser);
		} catch (Exception e) {
			// Parse failures become unchecked, so the getters declare nothing. From onNodeEvent,
			// the exception propagates into the native caller.
			throw new RuntimeException(e);
		}
	}

	// Called from native code.
	private void onSpatialReferenceStatus(int status, Object extra) {
		// With no callback, the status is dropped.
		if (spatialReferenceCallback != null)
			spatialReferenceCallback.updateSpatialReferenceStatus(status, extra);
	}

	// Called from native code.
	private void onNodeEvent(String event, String nodeJson) {
		// Events that arrive before a listener is set are dropped, and their JSON is never parsed.
		if (nodeEventListener != null)
			nodeEventListener.onNodeRefresh(event, toNode(nodeJson));
	}

	private native long nativeCreate();

	private native boolean nativeOpen(long handle, String url, String user, String password);

	private native int nativeHitTest(long handle, double x, double y, int tolerance, int max);

	private native String nativeGetHitNode(long handle, int index);

	private native int nativeGetRootNodeCount(long handle);

	private native String nativeGetRootNode(long handle, int index);

	private native void nativeSetNodeSelected(long handle, long nodeHandle, boolean selected);

	private native void nativeClearSelection(long handle);

	private native void nativeSetHighlight(long handle, boolean highlight);

	private native boolean nativeIsTimeAware(long handle);

	private native long[] nativeGetTimeExtent(long handle);

	private native String nativeGetTimeInfo(long handle);

	private native void nativeSetTimeInterval(long handle, long start, long end);
}
