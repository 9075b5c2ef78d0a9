package com.esri.android.map.ogc.kml;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class that represents a Layer that knows how to handle kml data.
 * 
 */

public class KmlLayer extends Layer implements TimeAwareLayer {

	/**
	 * True when the URL starts with "http", case-insensitive. In that case, INITIALIZED is
	 * reported from the spatial reference callback rather than from initLayer.
	 */
	private boolean remote = false;
	private KmlLayerInternal internal;
	/**
	 * Caps how many nodes a single hit test may return.
	 */
	private static int maxNodeCount = 5;
	private TimeExtent timeInterval;
	private KmlNodeEventListener nodeEventListener;

	/**
	 * An interface implemented by a client to receive a notification when a
	 * {@link KmlNode} is being refreshed while it having NetworkLinkControl
	 * with auto-refresh.
	 * 
	 */
	public static interface KmlNodeEventListener {

		/**
		 * The callback method that is executed when a new node is being
		 * refreshed with a new {@link KmlNode} configured as NetworkLinkControl
		 * in auto-refresh mode .
		 * 
		 * @param node
		 *            the refreshed node.
		 * */
		public void onNodeBeginRefresh(KmlNode node);

		/**
		 * The callback method that is executed when a new node has been
		 * refreshed with a new {@link KmlNode} configured as NetworkLinkControl
		 * in auto-refresh mode .
		 * 
		 * @param node
		 *            the refreshed node.
		 * */
		public void onNodeEndRefresh(KmlNode node);
	}

	/**
	 * The toString values are the event strings compared by dispatchNodeEvent, ignoring case.
	 * Other strings are dropped.
	 */
	private enum Event {
		END_NODE_AUTO_REFRESH {
			public String toString() {
				return value;
			}

			private String value = "node_auto_refreshed";
		},
		BEGIN_NODE_AUTO_REFRESH {
			public String toString() {
				return value;
			}

			private String value = "begin_node_auto_refresh";
		};
	}

	class SpatialReferenceRelay implements KmlLayerInternal.SpatialReferenceCallback {
		@Override
		public void updateSpatialReferenceStatus(int status, Object extra) {
			KmlLayer.this.updateSpatialReferenceStatus(status, extra);
		}
	}

	class NodeEventRelay implements KmlLayerInternal.KmlNodeEventListener {
		@Override
		public void onNodeRefresh(String event, KmlNode node) {
			dispatchNodeEvent(event, node);
		}
	}

	/**
	 * Constructs a kml layer from a local or remote source and uses the user
	 * credentials for authentication in the case of accessing a secure remote
	 * resource.
	 * 
	 * @param url
	 *            the Uniform Resource Locator (URL) of a kml source. It can be
	 *            a full path leading to a KML file or to KMZ archive.
	 * @param credentials
	 *            the user credentials, may be null.
	 * 
	 */
	public KmlLayer(String url, UserCredentials credentials) {
		this.credentials = credentials;
		this.setUrl(url);
		this.initLayer();
	}

	/**
	 * Constructs a kml layer from a local or remote source.
	 * 
	 * @param url
	 *            the Uniform Resource Locator (URL) of a kml source. It can be
	 *            a full path leading to a KML file or to KMZ archive.
	 * 
	 */
	public KmlLayer(String url) {
		this(url, null);
	}

	/**
	 * Returns the kml nodes at the specified point. The criteria for the test
	 * as to whether a point falls within a kml node is defined on a node-by
	 * node basis.
	 * 
	 * @param x
	 *            the x-coordinate of the point to be tested.
	 * @param y
	 *            the y-coordinate of the point to be tested.
	 * @param tolerance
	 *            the tolerance in display units of how close to the layer the
	 *            input x, y coordinates need to be in order to return a result.
	 * 
	 * @return array of <code>KmlNode</code> objects representing the kml nodes
	 *         at the specified point.
	 */
	public KmlNode[] getKmlNodes(double x, double y, int tolerance) {
		return getKmlNodes(x, y, tolerance, true);
	}

	/**
	 * Returns the kml nodes at the specified point. The criteria for the test
	 * as to whether a point falls within a kml node is defined on a node-by
	 * node basis.
	 * 
	 * @param x
	 *            the x-coordinate of the point to be tested.
	 * @param y
	 *            the y-coordinate of the point to be tested.
	 * @param tolerance
	 *            the tolerance in display units of how close to the layer the
	 *            input x, y coordinates need to be in order to return a result.
	 * @param highlight
	 *            true if you want to highlight the hit node; otherwise false.
	 * 
	 * @return array of <code>KmlNode</code> objects representing the kml nodes
	 *         at the specified point.
	 */
	public KmlNode[] getKmlNodes(double x, double y, int tolerance,
			boolean highlight) {
		try {
			List<KmlNode> nodes;
			
				nodes = new ArrayList<KmlNode>();
				// Highlighting is cleared before each hit test and turned back on only when there
				// is a hit and it was requested.
				internal.setHighlight(false);
				// The number of hits reported. Entries from getHitNode that come back null are
				// skipped, so the array can be shorter than this.
				int ns = internal.hitTest(x, y, tolerance, maxNodeCount);
				if (ns > 0) {
					for (int i = 0; i < ns; i++) {
						KmlNode node = internal.getHitNode(i);
						if (node != null) {
							nodes.add(node);
						}
					}
					if (highlight)
						internal.setHighlight(true);
				}
			
			return nodes.toArray(new KmlNode[0]);
		} catch (Exception e) {
			// Any failure, including a null internal, reaches callers as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the specified node as the selected state.
	 * 
	 * @param node
	 *            the specified node that will be set to selected state or non
	 *            selected state.
	 * @param select
	 *            If true the specified node is set to selected state.
	 *            Otherwise, set to non-selected state.
	 */
	public void setSelectedNode(KmlNode node, boolean select) {
		if (node == null || internal == null)
			return;
		internal.setNodeSelected(node, select);
	}

	/**
	 * Sets the specified nodes as the selected state.
	 * 
	 * @param nodes
	 *            the array of nodes that will be set to selected state or non
	 *            selected state.
	 * @param select
	 *            If true the specified nodes are set to selected state.
	 *            Otherwise, set to non-selected state.
	 */
	public void setSelectedNodes(KmlNode[] nodes, boolean select) {
		if (nodes == null || nodes.length <= 0)
			return;
		for (KmlNode node : nodes) {
			setSelectedNode(node, select);
		}
	}

	@Override
	public void recycle() {
		super.recycle();
	}

	/**
	 * Clears the selection for all highlighted nodes.
	 */
	public void clearHighlightedNodes() {
		if (internal != null)
			internal.clearSelection();
	}

	/**
	 * Returns the root nodes.
	 */
	public List<KmlNode> getRootNodes() {
		List<KmlNode> nodes = new ArrayList<KmlNode>();

		try {
				if (internal != null){
					int size = internal.getRootNodeCount();
					for(int i = 0; i < size; i++)
						nodes.add(internal.getRootNode(i));
				}
			return nodes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected long create() {
		if (internal == null) {
			internal = new KmlLayerInternal(new SpatialReferenceRelay());
			internal.setNodeEventListener(new NodeEventRelay());
		}
		return internal.getHandle();
	}

	@Override
	protected void initLayer() {
		// Creates the internal object once and keeps its handle. Calling initLayer again reuses
		// the existing one.
		if (internal == null)
			nativeHandle = create();
		String url = getUrl();
		boolean exist = false;
		if(url != null){
		  remote = url.toLowerCase(Locale.ENGLISH).startsWith("http");
		  if (!remote ) {
			File file = new File(url);
			exist = file.exists() && file.isFile();
		  }
		}
		// A local path must be an existing regular file. Remote URLs are not checked here. A bad
		// path sets status -1008 and returns without opening anything.
		if (url == null || (!exist && !remote)){
			String message = "invalid path: " + url;
			Log.e("ArcGIS", message);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
			return;
		}else{
		   try{
			// Reports INITIALIZED right away only for local files. For a remote source it waits
			// for updateSpatialReferenceStatus.
			if(internal.open(url, credentials)){
				nativeHandle = internal.getHandle();
				// set full extent
				Envelope e = getFullExtent();
				setFullExtent(e);
				if(!remote)
			      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			}else{
				String message = "invalid path: " + url;
				Log.e("ArcGIS", message);
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
			}
			
		  } catch (Exception ex) {
				String message="url =" + url;
				Log.e("ArcGIS", message, ex);
			  changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
		  }
		}
	}

	@Override
	public boolean isTimeAware() {
		return internal == null ? false : internal.isTimeAware();
	}

	@Override
	public TimeExtent getTimeExtent() {
		try {
			return internal == null ? null : internal.getTimeExtent();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	@Override
	public void setTimeInterval(TimeExtent timeInterval) {
		// A null interval is ignored and the previous one is kept. The value is also not stored
		// while internal is null.
		if (internal == null || timeInterval == null)
			return;
		this.timeInterval = timeInterval;
		internal.setTimeInterval(this.timeInterval);
	}

	@Override
	public TimeInfo getTimeInfo() {
		try {
			return internal == null ? null : internal.getTimeInfo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void dispatchNodeEvent(String event, KmlNode node) {
		if (nodeEventListener == null)
			return;
		if (Event.BEGIN_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(event)) {
			nodeEventListener.onNodeBeginRefresh(node);
		} else if (Event.END_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(
				event)) {
			nodeEventListener.onNodeEndRefresh(node);
		}
	}

	protected void updateSpatialReferenceStatus(int status, Object error) {
		// For remote layers, a negative status ends initialization with either the security
		// exception's code or INITIALIZATION_FAILED. In that case, the base class is not notified.
		if (remote) {
			if (status < 0) {
				if (error instanceof EsriSecurityException) {
					EsriSecurityException e = (EsriSecurityException) error;
					changeStatus(OnStatusChangedListener.STATUS.fromInt(e.getCode()));
				} else {
					changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
				}
				return;
			} else
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		}
		super.updateSpatialReferenceStatus(status);
	}

	/**
	 * Sets a listener for node events.
	 * 
	 * @param listener
	 *            the node event listener.
	 */
	public void setKmlNodeEventListener(KmlNodeEventListener listener) {
		// The listener is discarded while internal is null, which can only happen before create
		// has run.
		if (internal == null)
			return;
		this.nodeEventListener = listener;
	}
}
