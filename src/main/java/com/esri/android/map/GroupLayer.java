package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * GroupLayer is a composite layer whose hierarchical structure can be drawn,
 * turned on, or turned off by managing the GroupLayer in this class.
 * 
 */
public class GroupLayer extends Layer {
	final List<Layer> layers;
	private long callbackHandle = -1;

	public GroupLayer(boolean initContent) {
		// The list is synchronized per call only, so compound steps (iterate, size then get, check
		// then add) also lock on the list itself, as the methods below do.
		layers = Collections.synchronizedList(new ArrayList<Layer>());

		if (initContent) {
			Runnable task = new Runnable() {
				public void run() {
					initLayer();
				}
			};
			try {
				// initLayer runs on the service executor, not the constructing thread. If the
				// executor rejects the task, it is dropped and callbackHandle stays -1 until
				// getAddGraphicsLayerRequestCallbackHandle creates it.
				getServiceExecutor().submit(task);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	public GroupLayer() {
		this(true);
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		callbackHandle = nativeCreateAddGraphicLayerRequestCallback();
	}
	
	@Override
	public boolean isInitialized() {
		// Only the first child decides, so an empty group is never initialized.
		return layers.size() > 0 ? (getLayer(0).isInitialized()) : false;
	}
	
	/**
	 * Gets the array of layers that this GroupLayer contains.
	 * <p>
	 * It is recommended to maintain a removed list to record any layer that has been
	 * removed when iterating over the the set of layers that is returned. Before
	 * adding any layer to the map, your code should check the removed list to
	 * determine if the layer has been removed.
	 * </p>
	 * 
	 * @return the layers that this GroupLayer contains.
	 */
	public Layer[] getLayers() {
		synchronized (layers) {
			// Copied under the lock, so later adds or removes do not change the returned array.
			return layers.toArray(new Layer[0]);
		}
	}

	/**
	 * Gets a list of layers with the specified name in the layer group.
	 * 
	 * @param name
	 *          the name of layer(s)
	 */
	public Layer[] getLayers(String name) {
		// A missing native handle, a null name or an empty name gives an empty array, never null.
		if (nativeHandle == 0 || name == null || name.length() <= 0) {
			return new Layer[0];
		}
		ArrayList<Layer> list = new ArrayList<Layer>();
		collectLayersByName(list, name);

		return list.toArray(new Layer[0]);
	}

	private void collectLayersByName(List<Layer> layers, String name) {
		// Depth first: a group whose name matches is listed before any matches inside it.
		for (Layer l : this.layers) {
			if (l.getName() != null && l.getName().equals(name)) {
				layers.add(l);
			}

			if (l instanceof GroupLayer) {
				((GroupLayer) l).collectLayersByName(layers, name);
			}
		}
	}

	/**
	 * Gets the layer specified by layer ID in this collection.
	 */
	public Layer getLayerByID(long layerID) {
		Layer result = null;
		// Returns the first depth-first match. The ID of this group itself is never compared.
		for (Layer l : layers) {
			if (l.getID() == layerID) {
				result = l;
				break;
			}

			Layer grpResult = null;
			if (l instanceof GroupLayer) {
				grpResult = ((GroupLayer) l).getLayerByID(layerID);
				if (grpResult != null) {
					result = grpResult;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Gets the layer specified by index, or null if the index is out of range.
	 * 
	 * @param index
	 *          zero-based index of the layer, which is within [0, array-size).
	 * @return layer
	 */
	public Layer getLayer(int index) {
		synchronized (layers) {
			return (index < layers.size()) ? layers.get(index) : null;
		}
	}

	/**
	 * Adds a layer to the GroupLayer at uppermost position.
	 * 
	 * @param layer
	 *          the object of layer.
	 * @return layer-index an integer representing the zero-based index or slot
	 *         where the layer is inserted.
	 */
	public int addLayer(Layer layer) {
		int index = -1;
		if (nativeHandle == 0 || layer == null) {
			return index;
		}
		synchronized (layers) {
			if (containsLayer(this, layer)) {
				throw new IllegalArgumentException(
						"The layer oject is null, or index is out of range, or the layer has been existed.");
			}

			// The returned index comes from the native side. The Java list always appends.
			index = nativeAddLayer(nativeHandle, layer.getID());
			layers.add(layer);
			isRootShowLegend(layer);
		}

		return index;
	}

	/**
	 * Passes this layer's status handler and map surface on to the given layer
	 * and its sub-layers, and makes this layer its parent.
	 */
	private void isRootShowLegend(Layer layer) {
		// Only a layer not yet attached to a surface takes this group's handler and surface, and
		// only when this group has both. The parent is set either way.
		if (statusHandler != null && mapSurface != null 
				&& layer.statusHandler == null && layer.mapSurface == null) {
			layer.statusHandler = statusHandler;
			layer.mapSurface = this.mapSurface;
			if (layer instanceof GroupLayer) {
				GroupLayer gLayer = (GroupLayer) layer;
				if (gLayer.getLayers() != null && gLayer.getLayers().length > 0) {
					for (Layer sLayer : gLayer.getLayers()) {
						gLayer.isRootShowLegend(sLayer);
					}
				}
			}
			if (layer instanceof TiledLayer) {
				applyRenderResolution(layer, TiledLayer.maxPixelsPerInch);
			} else if (layer instanceof DynamicLayer) {
				applyRenderResolution(layer, DynamicLayer.maxRenderPixelsPerInch);
			}
		}
		
		layer.parent = this;
	}
	
	/**
	 * For example, with a surface at 320 ppi and a maximum of 240, the layer renders at 240 unless
	 * it renders at native resolution. At 160 ppi it renders at 160.
	 */
	private void applyRenderResolution(Layer layer, float maxRenderPixels) {
		float mapSurfaceColumnValue = this.mapSurface.getScreenDpi();
		if(!layer.isRenderNativeResolution()
				&& mapSurfaceColumnValue >= maxRenderPixels) {
			layer.setRenderPixelsPerInch(maxRenderPixels);
		} else {
			layer.setRenderPixelsPerInch(mapSurfaceColumnValue);
		}
	}

	/**
	 * Adds a layers to the sub layers in the GroupLayer at specified index.
	 * 
	 * @param layer
	 *          the object of layer.
	 * @param index
	 *          specifies a position to insert the layer.
	 * @return true if the layer was inserted, otherwise false.
	 */
	public boolean addLayer(Layer layer, int index) {
		if (nativeHandle == 0 || layer == null) {
			return false;
		}
		synchronized (layers) {
			if (containsLayer(this, layer)) {
				throw new IllegalArgumentException(
						"The layer oject is null,or index is out of range, or the layer has been existed.");
			}
			if (nativeInsertLayer(nativeHandle, layer.nativeHandle, index)) {
				// Once the native insert succeeds, an index past the end of this list appends
				// instead, so the list call never goes out of range.
				if (index <= layers.size()) {
					layers.add(index, layer);
				} else {
					layers.add(layer);
				}
				isRootShowLegend(layer);
				return true;
			}
		}
		return false;
	}

	// Determines whether a certain layer is included in the collection of the
	// current layer.
	private boolean containsLayer(GroupLayer groupLayer, Layer layer) {
		boolean result = false;

		outerloop: while (true) {
			for (int i = 0; i < groupLayer.count(); i++) {
				Layer childLayer = groupLayer.getLayer(i);
				if (childLayer.nativeHandle == layer.nativeHandle) {
					result = true;
					break outerloop;
				} else if (childLayer instanceof GroupLayer
						&& containsLayer((GroupLayer) childLayer, layer)) {
					result = true;
					break outerloop;
				}
			}
			break;
		}

		return result;
	}

	/**
	 * Adds layers to the GroupLayer at uppermost position.
	 * 
	 * @param newLayers
	 *          an array of layers.
	 */
	public void addLayers(Layer[] newLayers) {
		if (nativeHandle == 0 || newLayers == null || newLayers.length <= 0) {
			return;
		}

		synchronized (layers) {
			for (Layer layer : newLayers) {
				// A bad entry throws after earlier entries are already added, both natively and
				// here. Nothing is rolled back.
				if (layer == null || nativeHandle == 0 || containsLayer(this, layer)) {
					throw new IllegalArgumentException(
							"The layer oject is null,or index is out of range, or the layer has been existed.");
				}
				nativeAddLayer(nativeHandle, layer.getID());
				layers.add(layer);
				isRootShowLegend(layer);
			}
		}
	}

	public void removeAll() {
		if (nativeHandle != 0) {
			// Clears the native group and this list, and each child's handler, surface and parent.
			synchronized (layers) {
				nativeClear(nativeHandle);
				for (Layer layer : layers) {
					layer.statusHandler = null;
					layer.mapSurface = null;
					layer.parent = null;
				}
				layers.clear();
			}
		}
	}

	/**
	 * Whether the specified layer has existed or not.
	 * 
	 * @return true(if exists) or false
	 */
	public boolean hasLayer(String layerName) {
		if (nativeHandle == 0 || layerName == null) {
			return false;
		}
		synchronized (layers) {
			for (Layer layer : layers) {
				// The first case-insensitive name match decides, and the native side gives the
				// answer.
				if (layer.getName() != null
						&& layer.getName().equalsIgnoreCase(layerName)) {
					return nativeQueryLayerByName(nativeHandle, layer.nativeHandle,
							layerName);
				}
			}
		}

		return false;
	}

	public boolean hasLayer(int layerIndex) {
		if (nativeHandle == 0 || layers.size() <= 0) {
			return false;
		}

		if (layerIndex >= layers.size()) {
			return false;
		}

		synchronized (layers) {
			Layer layer = layers.get(layerIndex);
			if (layer != null) {
				return nativeQueryLayerByIndex(nativeHandle, layer.nativeHandle,
						layerIndex);
			}
		}

		return false;
	}

	/**
	 * Remove the sub layer by index of children layer.
	 * 
	 * @param index
	 *          the number index of layer.
	 */
	public void removeLayer(int index) {

		if (nativeHandle == 0 || layers.size() <= 0) {
			return;
		}

		if (index >= layers.size()) {
			return;
		}

		synchronized (layers) {
			Layer layer = layers.get(index);
			if (layer != null) {
				// Native removal comes first with the same index, so the native group and this
				// list stay aligned. The handler, surface and parent are cleared so the layer can
				// be added again: isRootShowLegend only hands these on to a layer whose fields are
				// null.
				nativeRemoveLayer(nativeHandle, index);
				layers.remove(index);
				layer.statusHandler = null;
				layer.mapSurface = null;
				layer.parent = null;
			}
		}
	}

	/**
	 * Remove one or more layers specified by layer-name in this collection.
	 * 
	 * @param name
	 *          layer-name
	 */
	public void removeLayers(String name) {
		if (nativeHandle == 0 || layers.size() <= 0 || name == null
				|| name.length() <= 0) {
			return;
		}

		synchronized (layers) {
			removeLayersByName(this, name);
		}
	}

	private void removeLayersByName(GroupLayer groupLayer, String name) {
		List<Layer> layers = groupLayer.layers;
		for (Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();) {
			Layer l = iterator.next();
			if (l.getName() != null && l.getName().equalsIgnoreCase(name)) {
				int index = layers.indexOf(l);
				if (index >= 0) {
					nativeRemoveLayer(groupLayer.nativeHandle, index);
					iterator.remove();
					l.statusHandler = null;
					l.mapSurface = null;
					l.parent = null;
				}
			}

			if (l instanceof GroupLayer) {
				removeLayersByName((GroupLayer) l, name);
			}
		}
	}

	/**
	 * Gets the number of layers that the GroupLayer contains.
	 * 
	 * @return The number of layers that this GroupLayer contains.
	 */
	public int count() {
		// The count comes from the native group, not from this list. It is 0 without a native
		// handle.
		return (nativeHandle != 0) ? nativeLayerCount(nativeHandle) : 0;
	}

	@Override
	public Envelope getFullExtent() {
		if (nativeHandle == 0)
			return null;

		double[] nativeBoundingBox = nativeGetGroupLayerFullExtent(nativeHandle);
		// Anything other than exactly four values yields null. The four are passed to Envelope in
		// order.
		if ((nativeBoundingBox == null) || nativeBoundingBox.length != 4) {
			return null;
		}

		return new Envelope(nativeBoundingBox[0], nativeBoundingBox[1],
				nativeBoundingBox[2], nativeBoundingBox[3]);
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference spatialRef) {
		super.setDefaultSpatialReference(spatialRef); // update the spatial
																									// reference of current layer.
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		// This layer's own reference wins. Otherwise the first child's is used, only once that
		// child is initialized.
		if (super.getDefaultSpatialReference() != null)
			return super.getDefaultSpatialReference();
		// Get spatial reference from first initialized sub layer.
		return layers.size() > 0 && layers.get(0).isInitialized() ? layers.get(0)
				.getDefaultSpatialReference() : null;
	}

	@Override
	public void recycle() {
		// Children are recycled before this layer's own resources are released.
		clearLayers();
		super.recycle();
	}

	private void clearLayers() {
		try {
			synchronized (layers) {
				for (Layer layer : layers) {
					layer.recycle();
				}
			}
		} finally {
			// Runs in finally, so the list is emptied even if a child's recycle throws.
			layers.clear();
		}
	}

	@Override
	protected void finalize() {
		clearLayers();
		super.finalize();
	}

	@Override
	public void setOpacity(float opacity) {
		if (nativeHandle != 0) {
			nativeSetOpacity(nativeHandle, opacity);
			this.opacity = opacity;
		}
	}

	public long getAddGraphicsLayerRequestCallbackHandle() {
		// -1 means not yet created. The callback is created on first use.
		if (callbackHandle == -1)
			callbackHandle = nativeCreateAddGraphicLayerRequestCallback();

		return callbackHandle;
	}

	private void scaleOpacity(GroupLayer groupLayer, float scale) {
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer gl = groupLayer.getLayer(i);
			// For example, opacity 0.8 with scale 0.5 becomes 0.4. Nested groups are scaled by
			// recursion.
			gl.setOpacity(gl.getOpacity() * scale);
			if (gl instanceof GroupLayer) {
				scaleOpacity((GroupLayer) gl, scale);
			}
		}
	}

	@SuppressWarnings("unused")
	protected void graphicsLayerAddRequest(String layerName, int addIdx) {
		final GraphicsLayer layer = new GraphicsLayer();
		layer.setName(layerName);

		// An index at or past the end adds the layer at the uppermost position.
		if (addIdx >= this.layers.size()) {
			addLayer(layer);
		} else {
			addLayer(layer, addIdx);
		}
	}

	native int nativeAddLayer(long nativeHandle, long layerNativeHandle);

	native boolean nativeCheckSpatialReference(long nativeHandle,
			int spatialhandle, String wkt);

	native void nativeClear(long nativeHandle);

	native long nativeCreateAddGraphicLayerRequestCallback();

	native long nativeCreateLayer();

	native double[] nativeGetGroupLayerFullExtent(long nativeHandle);

	native long nativeGetLayerByIndex(long nativeHandle, int index);

	native long nativeGetLayerByName(long nativeHandle, String name);

	native boolean nativeInsertLayer(long nativeHandle, long childHandle,
			int index);

	native int nativeLayerCount(long nativeHandle);

	native boolean nativeQueryLayerByIndex(long nativeHandle,
			long layerNativeHandle, int layerIndex);

	native boolean nativeQueryLayerByName(long nativeHandle,
			long layerNativeHandle, String layerName);

	native void nativeRemoveLayer(long nativeHandle, int index);

}
