package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * The GraphicsLayer class provides a container for displaying graphics on the
 * map. The following example code demonstrates how to create a GraphicsLayer
 * that contains point, polygon and polyline graphics.
 * 
 * <pre>
 * GraphicsLayer gLayer = new GraphicsLayer();
 * map.addLayer(gLayer);//"map" is a MapView instance that has been instantiated already
 * 
 * //Add a point graphic with simple marker symbol
 * Point point = new Point(100, 100);
 * SimpleMarkerSymbol simpleMarker = new SimpleMarkerSymbol(Color.RED,
 *          10, SimpleMarkerSymbol.STYLE.CIRCLE);
 * Graphic pointGraphic = new Graphic(point, simpleMarker);
 * gLayer.addGraphic(pointGraphic);
 * 
 * //Add a polygon graphic with simple fill symbol
 * Polygon polygon = new Polygon();
 * polygon.startPath(100, 300);
 * polygon.lineTo(200, 300);
 * polygon.lineTo(200, 200);
 * SimpleFillSymbol polygonSymbol1 = new SimpleFillSymbol(Color.BLUE);
 * Graphic polygonGraphic1 = new Graphic(polygon, polygonSymbol1);
 * gLayer.addGraphic(polygonGraphic1);
 * 
 * //Add a polyline graphic with simple line symbol
 * Polyline polyline = new Polyline();
 * polyline.startPath(100, 300);
 * polyline.lineTo(300, 100);
 * SimpleLineSymbol polylineSymbol = new SimpleLineSymbol(Color.GREEN,
 *          3, SimpleLineSymbol.STYLE.SOLID);
 * Graphic polylineGraphic = new Graphic(polyline,polylineSymbol);
 * gLayer.addGraphic(polylineGraphic);
 * </pre>
 */

public class GraphicsLayer extends Layer {

	/**
	 * Key under which getGraphic stores the graphic's uid in the attribute map it returns, next to
	 * the attributes read from the native layer.
	 */
	private static final String uniqueIdKey = "internalGraphicUniqueID";

	private Renderer renderer;
	protected RenderingMode renderingMode = RenderingMode.DYNAMIC;
	/**
	 * Lowest and highest draw order seen by this instance. They only ever widen: removing a
	 * graphic or lowering its draw order never shrinks them. Both start at 0, so the range always
	 * includes 0.
	 */
	private int minDrawOrder = 0;
	private int maxDrawOrder = 0;
	private MarkerRotationMode markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;// default rotation mode

	public enum RenderingMode {
		STATIC, DYNAMIC
	};

/**
 * Specifies how marker symbols of the layer are rotated.
 * 
 * The default MarkerRotationMode is AROUND_MARKER_CENTER.
 */
	public enum MarkerRotationMode {
		/**
		 * Marker's symbol rotation is based on an offset from its origin.
		 */
		AROUND_MARKER_ORIGIN,
		/**
		 * Marker's symbol rotation is based on its center.
		 * 
		 * Example:
		 * <pre>
		 * 		SimpleMarkerSymbol sms = new SimpleMarkerSymbol(Color.RED,  7, STYLE.CROSS);
		 * 		sms.setAngle(45);
		 * 		mGraphicLayer = new GraphicsLayer(com.esri.android.map.GraphicsLayer.MarkerRotationMode.AROUND_MARKER_CENTER);
		 * 		Graphic mGraphic = new Graphic(new Point(-118.71511, 34.56549), sms);
		 * 		mGraphicID = mGraphicLayer.addGraphic(mGraphic);			
		 * </pre>
		 */
		AROUND_MARKER_CENTER
	};

	/**
	 * Use this constructor only if you are creating a derived class that is
	 * pre-initialized to avoid loss of precision.
	 * 
	 * @param initLayer
	 *            Initializes the layer instance, if necessary.
	 */
	protected GraphicsLayer(boolean initLayer) {
		// Passing false to the base constructor here and in the public constructors leaves native
		// creation to initLayer, which runs only after renderingMode and markerRotationMode are
		// set, because create() reads both.
		super(false);
		if (initLayer) {
			initLayer();
		}
	}

	/**
	 * @param handle
	 *            native layer handle.
	 */
	protected GraphicsLayer(long handle) {
		super(handle);
	}

	/**
	 * Creates an empty dynamic graphics layer.
	 */
	public GraphicsLayer() {
		this(RenderingMode.DYNAMIC);
	}

	/**
	 * Creates an empty dynamic graphics layer given the rendering mode
	 * 
	 * @param mode
	 *            Rendering mode of the graphic layer.
	 */
	public GraphicsLayer(RenderingMode mode) {
		super(false);
		renderingMode = mode;
		markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		initLayer();
	}

	/**
	 * Creates an empty dynamic graphics layer with the given marker rotation
	 * mode
	 * 
	 * @param markerRotationMode
	 *            Marker's rotation mode specified by user. See
	 *            {@link com.esri.android.map.GraphicsLayer.MarkerRotationMode MarkerRotationMode}
	 */
	public GraphicsLayer(MarkerRotationMode markerRotationMode) {
		super(false);
		renderingMode = RenderingMode.DYNAMIC;
		this.markerRotationMode = markerRotationMode;
		initLayer();
	}

	/**
	 * Creates an empty graphics layer with initial parameters provided to the
	 * constructor.
	 * 
	 * @param sr
	 *            The spatial reference system of the graphics layer.
	 * @param extent
	 *            The initial bounding box of the graphics layer.
	 */
	public GraphicsLayer(SpatialReference sr, Envelope extent) {
		this(sr, extent, RenderingMode.DYNAMIC);
	}

	/**
	 * Creates an empty graphics layer with initial parameters provided to the
	 * constructor.
	 * 
	 * @param sr
	 *            The spatial reference system of the graphics layer.
	 * @param extent
	 *            The initial bounding box of the graphics layer.
	 * @param mode
	 *            The rendering mode of the graphics layer.
	 */
	public GraphicsLayer(SpatialReference sr, Envelope extent,
			RenderingMode mode) {
		super(false);
		setDefaultSpatialReference(sr);
		setFullExtent(extent);
		renderingMode = mode;
		markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		initLayer();
	}

	/**
	 * @param renderingMode
	 *            number defines the rendering method in C++
	 * @param markerRotationMode
	 *            number defines how symbols rotate in C++
	 * @return Native handle of the created graphic layer.
	 */
	native long nativeCreateLayer(int renderingMode, int markerRotationMode);

	/**
	 * The native side receives the enum ordinals, so reordering the constants of RenderingMode or
	 * MarkerRotationMode changes what the native layer gets.
	 */
	@Override
	protected long create() {
		return nativeCreateLayer(renderingMode.ordinal(),
				markerRotationMode.ordinal());
	}

	/**
	 * If not done, creates the native layer and stores its handle, then
	 * initializes it with the default spatial reference and full extent.
	 */
	@Override
	protected void initLayer() {
		// Creates the native layer at most once. If the handle is still 0 after create(), the
		// layer is marked with error status -1006 instead of INITIALIZED.
		if (nativeHandle == 0)
			nativeHandle = create();

		if (nativeHandle != 0) {
			boolean flag = false;
			// With no default spatial reference, srText is sent as null and srId as -1. A null or
			// empty full extent is sent as all zeros.
			if (getDefaultSpatialReference() == null) {
				flag = true;
			}
			SpatialReference sr = getDefaultSpatialReference();
			Envelope extent = this.getFullExtent();

			boolean isEmpty = (null == extent || extent.isEmpty());
			double xmin = isEmpty ? 0 : extent.getXMin();
			double xmax = isEmpty ? 0 : extent.getXMax();
			double ymin = isEmpty ? 0 : extent.getYMin();
			double ymax = isEmpty ? 0 : extent.getYMax();
			String srText = (flag) ? null : sr.getText();
			int srId = (flag) ? -1 : sr.getID();

			nativeInitialize(nativeHandle, srText, srId, xmin, ymin, xmax,
					ymax);
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} else {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_GRAPHICS_LAYER));
		}
	}

	/**
	 * @param handle
	 *            handle of the graphics layer.
	 * @param srID
	 * @param srTEXT
	 * @param xmin
	 *            defines the extent of the graphic layer.
	 * @param ymin
	 *            defines the extent of the graphic layer.
	 * @param xmax
	 *            defines the extent of the graphic layer.
	 * @param ymax
	 *            defines the extent of the graphic layer.
	 */
	native void nativeInitialize(long handle, String srTEXT, int srID,
			double xmin, double ymin, double xmax, double ymax);

	void moveGraphic(int uid, Point point) {
		if (nativeHandle != 0 && null != point && !point.isEmpty()) {
			nativeMoveGraphic(nativeHandle, uid, point.getX(), point.getY());
		}
	}

	native void nativeMoveGraphic(long handle, int uid, double x, double y);

	/**
	 * Removes all graphics from the layer.
	 */
	public void removeAll() {
		if (nativeHandle != 0)
			nativeRemoveAll(nativeHandle);

	}

	native void nativeRemoveAll(long handle);

	/**
	 * Adds a graphic to the layer in C++.
	 * 
	 * @param gra
	 *            A graphic with geometry and symbol to add to the layer.
	 * @return Unique id of the newly added graphic, or -1.
	 */
	public int addGraphic(Graphic gra) {
		// Returns -1 without touching the native layer when there is no handle or no graphic. Any
		// failure while serializing is rethrown unchecked.
		if (nativeHandle == 0 || gra == null)
			return -1;

		Symbol symbol = gra.getSymbol();
		Geometry geom = gra.getGeometry();
		try {
			String symbolJson = symbol == null ? null : symbol.toJson();
			byte[] shapeBlob = geom == null ? null : GeometryEngine
					.geometryToEsriShape(geom);
		
			// No info template is ever sent from here; the native call always receives null for
			// it.
			String infoBlob = null;
				
			String attribs = JsonGeneratorUtil.toTypedJson(gra
					.getAttributes());
			int id = nativeAddGraphic(
				nativeHandle, symbolJson, shapeBlob, infoBlob, attribs,
				gra.getDrawOrder());
			// The range is widened only after the native add returns, so a failed add leaves
			// minDrawOrder and maxDrawOrder unchanged.
			updateDrawOrderRange(gra.getDrawOrder());

			return id;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds an array of graphics to the layer in C++.
	 * 
	 * @param graphics
	 *            An array of graphics to add.
	 */
	public int[] addGraphics(Graphic[] graphics) {
		int[] ids;

		// A missing handle, a null array or an empty array yields an empty id array, never null.
		if (nativeHandle == 0 || null == graphics || graphics.length <= 0)
			return new int[0];

		int len = graphics.length;
		// The per-graphic arrays are sized to the input length, but null graphics are skipped by
		// count. For example, {g0, null, g2} fills slots 0 and 1 and leaves slot 2 null, so the
		// arrays sent to the native layer keep a trailing null slot for each skipped graphic.
		ByteBuffer[] symbols = new ByteBuffer[len];
		byte[][] geoms = new byte[len][];
		ByteBuffer[] info = new ByteBuffer[len];
		ByteBuffer[] attribs = new ByteBuffer[len];
		int[] draworders = new int[len];

		// Local copies collect the range so the fields are written together once every graphic has
		// been serialized. An exception during serialization leaves the fields untouched.
		int minDrawOrder = this.minDrawOrder;
		int maxDrawOrder = this.maxDrawOrder;

		try {
			int count = 0;
			for (Graphic gra : graphics) {
				if (null == gra)
					continue;

				Symbol sym = gra.getSymbol();
				ByteBuffer sbb = null;
				if (null != sym) {
					String symString = sym.toJson();
					if (null != symString) {
						byte[] sbs = symString.getBytes();
						// A direct buffer in native byte order holding the JSON bytes plus a
						// terminating 0 byte, so the native side can read it as a C string. For
						// example, 12 JSON bytes give a 13-byte buffer.
						sbb = ByteBuffer.allocateDirect(sbs.length + 1);
						sbb.order(ByteOrder.nativeOrder());
						sbb.put(sbs);
						sbb.put((byte) 0);
					}
				}
				symbols[count] = sbb;
			
				Geometry geom = gra.getGeometry();
				geoms[count] = null == geom ? null : GeometryEngine
						.geometryToEsriShape(geom);
				// Null or empty attributes leave this slot null rather than sending an empty JSON
				// object.
				ByteBuffer abb = null;
				if(gra.getAttributes()!=null && !gra.getAttributes().isEmpty()){
					String infString = JsonGeneratorUtil.toTypedJson(gra.getAttributes());
					if (null != infString) {
						byte[] attribs_json = infString.getBytes();
						abb = ByteBuffer.allocateDirect(attribs_json.length + 1);
						abb.order(ByteOrder.nativeOrder());
						abb.put(attribs_json);
						abb.put((byte) 0);
						
					}
				}
				attribs[count] = abb;

				draworders[count] = gra.getDrawOrder();

				if (draworders[count] < minDrawOrder)
					minDrawOrder = draworders[count];
				if (draworders[count] > maxDrawOrder)
					maxDrawOrder = draworders[count];

				count++;
			}

			// The range is stored before the native call, so it stays widened even if
			// nativeAddGraphics then throws.
			this.maxDrawOrder = maxDrawOrder;
			this.minDrawOrder = minDrawOrder;
			// native graphics
			ids = nativeAddGraphics(nativeHandle, symbols, geoms, info, attribs,
					draworders);

		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to add graphics.", e);
			throw new RuntimeException(e);

		}

		return ids;
	}

	native int nativeAddGraphic(long m_handle, String symbolBlob,
			byte[] geometryBlob, String infoTemplateBlob,
			String attributesBlob, int drawOrder);
	
	native int[] nativeAddGraphics(long m_handle, ByteBuffer[] symbolBlobs,
			byte[][] geometryBlob, ByteBuffer[] infoTemplateBlobs,
			ByteBuffer[] attributesBlobs, int[] drawOrder);

	/**
	 * Gets the graphic for the provided ID by constructing a new Java Graphic
	 * object from its Geometry and Symbol in C++.
	 * 
	 *
	 * @param uid
	 *            Unique id of graphic to return.
	 * @return The Java graphic object if found; null otherwise.
	 */
	public Graphic getGraphic(int uid) {
		Graphic graphic = null;
		// A null geometry blob means the uid is unknown. The method then logs a warning and
		// returns null.
		byte[] geomBlob = this.nativeGetGeometry(nativeHandle, uid);
		if (null == geomBlob) {
			Log.w("ArcGIS", "The UID provided does not map to an existing Graphic.");
		} else {
			Geometry geometry = GeometryEngine.geometryFromEsriShape(geomBlob, Geometry.Type.UNKNOWN);

			String symbolJSON = nativeGetSymbol(nativeHandle, uid);
			JsonParser jp = null;

			if (symbolJSON != null) {
				try {
					// A symbol that cannot be parsed only prints a stack trace, and the graphic is
					// returned with a null symbol.
					jp = JsonGeneratorUtil.createParser(symbolJSON);
				
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Symbol symbol = null;
			if (jp != null) {
				symbol = SymbolHelper.createSymbol(jp);
			}
			
			Map<String, Object> attributes;
            String attributesJson = nativeGetAttributes(nativeHandle, uid);
            // Assumes readTypedMapFromString returns a HashMap; the cast fails for any other map type.
            // The uid is added under uniqueIdKey.
            attributes = (HashMap<String, Object>)JsonGeneratorUtil.readTypedMapFromString(attributesJson);
            attributes.put(uniqueIdKey, uid);

			int drawOrder = this.getDrawOrder(uid);
			
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			graphic = FeatureUtil.newGraphic(uid, geometry, symbol, attributes, drawOrder);
		}

		return graphic;
	}

	native int nativeGetDrawOrder(long m_Handle, int ui);

	native byte[] nativeGetGeometry(long m_handle, int ui);

	native String nativeGetSymbol(long handle, int ui);

	native String nativeGetInfoTemplate(long handle, int ui);
	
	native String nativeGetAttributes(long handle,int ui);

	/**
	 * Gets the OID for the given graphic ID and attribute key.
	 * 
	 * @param uid
	 *            The graphic ID.
	 * @param key
	 * @return The OID if found or -1.
	 */
	protected int getObjectID(int uid, String key) {
		return nativeHandle != 0 ? nativeGetObjectID(nativeHandle, uid, key)
				: -1;
	}

	native int nativeGetObjectID(long m_handle, int uid, String key);

	/**
	 * Refreshes visibility of graphics in the layer.
	 */
	protected void updateGraphicsVisibility() {
		if (nativeHandle != 0) {
			nativeUpdateGraphicsVisibility(nativeHandle);
		}
	}

	native void nativeUpdateGraphicsVisibility(long m_handle);

	/**
	 * @return An array of graphic IDs belonging to the layer.
	 */
	public int[] getGraphicIDs() {
		// Returns null rather than an empty array when there is no native handle.
		return nativeHandle == 0 ? null : nativeGetGraphics(nativeHandle); 
	}

	/**
	 * @return IDs of the graphics that were returned because of the query.
	 */
	public int[] getGraphicOIDs(String where_clause) {
		return nativeHandle == 0 ? null : nativeGetGraphicOIDs(nativeHandle,where_clause);

	}
	/**
	 * @return number of graphics belonging to the layer.
	 */
	public int getNumberOfGraphics() {
		return nativeHandle == 0 ? 0 : nativeGetNumberOfGraphics(nativeHandle);
	}

	native int[] nativeGetGraphics(long m_handle);

	native int[] nativeGetGraphicOIDs(long m_handle,String where_clause);

	native int nativeGetNumberOfGraphics(long m_handle);

	/**
	 * Remove a graphic from a graphics layer given its UID.
	 * 
	 * @param uid
	 *            Unique ID of graphic to remove.
	 */
	public void removeGraphic(int uid) {
		if (nativeHandle != 0)
			nativeRemoveGraphicById(nativeHandle, uid);
	}

	/**
	 * Removes an array of graphics from a graphics layer given their UIDs.
	 * 
	 * @param uids
	 *            Array of unique IDs of graphics to remove.
	 */
	public void removeGraphics(int[] uids) {
		if (nativeHandle != 0) {
			if(null != uids && uids.length > 0)
				nativeRemoveGraphicsById(nativeHandle, uids);
		}
	}

	native void nativeRemoveGraphicById(long handle, int uid);

	native void nativeRemoveGraphicsById(long handle, int[] uids);

	/**
	 * Update a graphic in the layer corresponding to UID with a new Geometry
	 * and Symbol in C++.
	 * 
	 * @param uid
	 *            Unique ID of the graphic to update.
	 * @param newGraphic
	 *            New graphic to replace existing graphic with UID
	 */
	public void updateGraphic(int uid, Graphic newGraphic) {
		// Throws IllegalArgumentException when newGraphic is null, even with no native handle.
		long m_handle = nativeHandle;
		try {
			if (m_handle != 0) {
				Symbol sym = newGraphic.getSymbol();
				Geometry geom = newGraphic.getGeometry();
				
				String symbolBlob = sym == null ? null : sym.toJson();
				byte[] geometryBlob = geom == null ? null : GeometryEngine
						.geometryToEsriShape(geom);
		
				String infoBlob =null;
				
				String attribBlob = JsonGeneratorUtil.toTypedJson(newGraphic
						.getAttributes());
				// Unlike addGraphic, the range is widened before the native update, so it widens
				// even if that call fails.
				updateDrawOrderRange(newGraphic.getDrawOrder());
				nativeUpdateGraphic(nativeHandle, uid, symbolBlob,
						geometryBlob, infoBlob, attribBlob, newGraphic.getDrawOrder());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	native void nativeUpdateGraphic(long m_handle, int id, String symbolBlob,
			byte[] geometryBlob, String infoBlob,String attribsBlob, int drawOrder);

	/**
	 * Updates the corresponding graphics in the layer with the given Ids with
	 * new graphics.
	 * 
	 * @param uids
	 *            Unique Id of all graphics in the layer that needs update
	 * @param newGraphics
	 *            An array of new graphics that will replace the old graphics
	 *            with matching UIDs. The number and order of graphics in the
	 *            array should be the same as in the UIDs.
	 */
	public void updateGraphics(int[] uids, Graphic[] newGraphics) {
		// Does nothing when lengths differ or arrays are empty. Null graphics are skipped along
		// with their uids, so the later graphics stay lined up with their uids.
		if (nativeHandle == 0 || null == uids || null == newGraphics
				|| uids.length != newGraphics.length
				|| newGraphics.length <= 0)
			return;

		int len = newGraphics.length;
		ByteBuffer[] symbols = new ByteBuffer[len];
		byte[][] geoms = new byte[len][];
		ByteBuffer[] info = new ByteBuffer[len];
		ByteBuffer[] attribs = new ByteBuffer[len];
		int[] draworders = new int[len];

		int minDrawOrder = this.minDrawOrder;
		int maxDrawOrder = this.maxDrawOrder;

		try {
			int count = 0;
			int index = 0;
			int[] updateUids = new int[len];
			for (Graphic gra : newGraphics) {
				int uid = uids[index++];
				if (null == gra)
					continue;
				updateUids[count] = uid;

				Symbol sym = gra.getSymbol();
				ByteBuffer sbb = null;
				if (null != sym) {
					String symString = sym.toJson();
					if (null != symString) {
						byte[] sbs = symString.getBytes();
						sbb = ByteBuffer.allocateDirect(sbs.length + 1);
						sbb.order(ByteOrder.nativeOrder());
						sbb.put(sbs);
						sbb.put((byte) 0);
					}
				}
				symbols[count] = sbb;
				
				Geometry geom = gra.getGeometry();
				geoms[count] = null == geom ? null : GeometryEngine
						.geometryToEsriShape(geom);
				ByteBuffer abb = null;
				if(gra.getAttributes()!=null && !gra.getAttributes().isEmpty()){
					String infString = JsonGeneratorUtil.toTypedJson(gra.getAttributes());
					if (null != infString) {
						byte[] attribs_json = infString.getBytes();
						abb = ByteBuffer.allocateDirect(attribs_json.length + 1);
						abb.order(ByteOrder.nativeOrder());
						abb.put(attribs_json);
						abb.put((byte) 0);
						
					}
				}
				attribs[count] = abb;
				draworders[count] = gra.getDrawOrder();

				if (draworders[count] < minDrawOrder)
					minDrawOrder = draworders[count];
				if (draworders[count] > maxDrawOrder)
					maxDrawOrder = draworders[count];

				count++;
			}

			// As in addGraphics, the range is stored before the native call.
			this.maxDrawOrder = maxDrawOrder;
			this.minDrawOrder = minDrawOrder;

			// native graphics
			nativeUpdateGraphics(nativeHandle, Arrays.copyOf(updateUids, count),
					symbols, geoms, info, attribs, draworders);

		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to update graphics.", e);
			throw new RuntimeException(e);

		}

	}

	native void nativeUpdateGraphics(long handle, int[] uids,
			ByteBuffer[] symbols, byte[][] geoms, ByteBuffer[] infos,
			ByteBuffer[] attribs, int[] drawOrders);

	/**
	 * Updates the graphic on this layer with new geometry in C++.
	 * 
	 * @param uid
	 *            Graphic id to update.
	 * @param geometry
	 *            New geometry for UID
	 */
	public void updateGraphic(int uid, Geometry geometry) {
		// Unlike the other update methods, this one does not check the handle and calls native
		// code even when it is 0.
		byte[] shapeBlob = geometry == null ? null : GeometryEngine
				.geometryToEsriShape(geometry);
		nativeUpdateGraphicGeometry(nativeHandle, uid, shapeBlob);
	}

	native void nativeUpdateGraphicGeometry(long handle, int uid,
			byte[] shapeBlob);

	/**
	 * Updates the graphic on this layer with new symbol in C++.
	 * 
	 * @param uid
	 *            Graphic id to update.
	 * @param symbol
	 *            New symbol for UID
	 */
	public void updateGraphic(int uid, Symbol symbol) {
		try {
			String shapeBlob = symbol == null ? null : symbol.toJson();
			nativeUpdateGraphicSymbol(nativeHandle, uid, shapeBlob);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	native void nativeUpdateGraphicSymbol(long handle, int uid, String symbolBlob);

	native void nativeUpdateGraphicInfoTemplate(long handle, int uid, String infoBlob);

	/**
	 * Updates graphic's attributes.
	 * 
	 * @param uid
	 * @param newAttribs
	 */
	public void updateGraphic(int uid, Map<String, Object> newAttribs) {
		if (nativeHandle != 0) {
			String attribBlob = JsonGeneratorUtil.toTypedJson(newAttribs);
			nativeUpdateGraphicAttributes(nativeHandle, uid, attribBlob);
		}
	}

	native void nativeUpdateGraphicAttributes(long handle, int uid,
			String attribBlob);

	/**
	 * Updates the graphics drawOrder for rendering
	 * 
	 * @param uid
	 *            Graphic id to update.
	 * @param drawOrder
	 *            new draw order
	 */
	public void updateGraphic(int uid, int drawOrder) {
		if (nativeHandle != 0) {
			int[] uids = { uid };
			int[] drawOrders = { drawOrder };
			nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Updates a list of graphics in this layer with a new drawOrder
	 * 
	 * @param uids
	 *            Array of graphic ids to update.
	 * @param drawOrder
	 *            New draw order for all
	 */
	public void updateGraphics(int[] uids, int drawOrder) {
		if (nativeHandle != 0 && null != uids && uids.length > 0) {
			int[] drawOrders = new int[uids.length];
			for (int i = 0; i < uids.length; i++) {
				drawOrders[i] = drawOrder;
			}
			nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Updates an array of graphics in this layer with a new drawOrder
	 * 
	 * @param uids
	 *            Array of unique ids
	 * @param drawOrders
	 *            corresponding array of draw orders
	 */
	public void updateGraphics(int[] uids, int[] drawOrders) {
		if (nativeHandle != 0) {
			
			// Neither array is checked here; a null drawOrders throws in the loop below, after the
			// native call has run.
			nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);

			for (int drawOrder : drawOrders) {
				updateDrawOrderRange(drawOrder);
			}
		}
	}

	native void nativeUpdateGraphicsDrawOrder(long m_handle, int[] uids,
			int[] drawOrders);

	/**
	 * Set's graphic's visibility. When set to false, the graphic is hidden,
	 * otherwise appears normal.
	 * 
	 * 
	 * @param uid
	 *            Unique id of the graphic to set visibility.
	 * @param visibility
	 */
	public void setGraphicVisible(int uid, boolean visibility) {
		if (nativeHandle != 0) {
			nativeSetGraphicVisible(nativeHandle, uid, visibility);
		}
	}

	native void nativeSetGraphicVisible(long handle, int uid, boolean visibility);

	/**
	 * Gets the renderer used to draw graphics. When no renderer was set on
	 * this instance, it is read from the native layer.
	 * 
	 * @return The renderer, or null.
	 */
	public Renderer getRenderer() {
		try {
			if (nativeHandle != 0 && renderer == null) {
				JsonParser jp = JsonGeneratorUtil
						.createParser(nativeGetRenderer(nativeHandle));
				return jp != null ? JsonGeneratorUtil.readGraphicRenderer(jp) : null;
			}
			return renderer;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the renderer to draw graphics with.
	 * 
	 * @param renderer
	 *            Instance of a renderer.
	 */
	public void setRenderer(Renderer renderer) {
		try {

			this.renderer = renderer;

			if (nativeHandle != 0) {
				String rendererString = renderer == null ? null : renderer
						.toJson();
				nativeSetRenderer(nativeHandle, rendererString);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * @return UIDs of the graphics at the given coordinates.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		return getGraphicIDs(x, y, tolerance, -1);
	}

	/**
	 * @return UIDs of the first n graphics sorted by their draw order at given
	 *         coords.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance, int n) {
		return nativeHandle == 0 ? null : nativeGetGraphicsAt(nativeHandle, x,
				y, tolerance, n);
	}

	native byte[] nativeGetRenderer(long handle);

	native boolean nativeSetRenderer(long handle, String rendererBlob);

	native int[] nativeGetGraphicsAt(long handle, double x, double y,
			int tolerance, int n);

		
	/**
	 * @return minimum draw order for this layer.
	 */
	public int getMinDrawOrder() {
		return minDrawOrder;
	}

	/**
	 * @return maximum draw order for this layer.
	 */
	public int getMaxDrawOrder() {
		return maxDrawOrder;
	}

	/**
	 * @return Draw-order of the specified graphic.
	 */
	public int getDrawOrder(int uid) {
		// Falls back to minDrawOrder when there is no native handle.
		return nativeHandle != 0 ? nativeGetDrawOrder(nativeHandle, uid)
				: minDrawOrder;
	}

	/**
	 * Sends the specified graphic to the top of its layer for drawing.
	 * 
	 * @param uid
	 *            Unique Id of the graphic to send to the top.
	 */
	public void bringToFront(int uid) {
		// One above the current maximum, clamped at Integer.MAX_VALUE so the value does not
		// overflow to negative. At the clamp, the graphic only ties with the current top graphic.
		int drawOrder = maxDrawOrder == Integer.MAX_VALUE ? maxDrawOrder
				: (maxDrawOrder + 1);
		updateGraphic(uid, drawOrder);
	}

	/**
	 * Sends the specified graphic to the bottom of its layer for drawing.
	 * 
	 * @param uid
	 *            Unique Id of the graphic to send to the bottom.
	 */
	public void sendToBack(int uid) {
		// One below the current minimum, clamped at Integer.MIN_VALUE to avoid overflow.
		int drawOrder = minDrawOrder == Integer.MIN_VALUE ? minDrawOrder
				: (minDrawOrder - 1);
		updateGraphic(uid, drawOrder);

	}

	/**
	 * Clears all selections on the layer.
	 */
	public void clearSelection() {
		if (nativeHandle != 0) {
			nativeRemoveAllSelection(nativeHandle);
		}
	}

	/**
	 * Gets an integer array of sorted ids of graphics that are selected.
	 */
	public int[] getSelectionIDs() {
		// Returns null with no handle. Otherwise the ids come back sorted ascending.
		int[] uids = null;

		if (nativeHandle != 0) {
			uids = nativeGetSelectionIDs(nativeHandle);
			if (null != uids)
				Arrays.sort(uids);
		}

		return uids;
	}

	native int[] nativeGetSelectionIDs(long handle);

	/**
	 * Selects or unselects the graphics given their IDs.
	 * 
	 * @param uids
	 *            Array of of unique graphic IDs of graphic to select/unselect.
	 * @param selected
	 *            When true, selects specified graphics. When false, unselects
	 *            the graphics.
	 */
	void setSelectionIDs(int[] uids, boolean selected) {
		if (nativeHandle != 0 && null != uids) {
			nativeSetSelectionIDs(nativeHandle, uids, selected);
		}
	}

	native boolean nativeSetSelectionIDs(long handle, int[] uids,
			boolean selected);

	/**
	 * Selects or unselects the graphics given their IDs
	 * 
	 * @param uids
	 *            Array of of unique graphic IDs of graphic to select.
	 * @param select
	 *            When true, selects graphics corresponding to "uids". When
	 *            false, unselects the graphics corresponding to given uids.
	 */
	public void setSelectedGraphics(int[] uids, boolean select) {
		if (select) {
			setSelectionIDs(uids, select);
		} else {
			// unselect
			if (nativeHandle != 0 && null != uids) {
				for (int id : uids) {
					nativeUnselectGraphic(nativeHandle, id);
				}
			}
		}
	}

	/**
	 * Unselects the graphic given its ID.
	 * 
	 * @param uid
	 *            Unique identifier of the graphic to unselect.
	 */
	void unselectGraphic(int uid) {
		if (nativeHandle != 0) {
			nativeUnselectGraphic(nativeHandle, uid);

		}
	}

	native boolean nativeUnselectGraphic(long handle, int uid);

	/**
	 * @return Color used to highlight selected graphics.
	 */
	public int getSelectionColor() {
		// The native color is in ABGR order and is converted for the caller. With no handle this
		// returns 0.
		return nativeHandle != 0 ? GraphicsUtil
				.abgrToColor(nativeGetSelectionColor(nativeHandle)) : 0;
	}

	/**
	 * Sets the color of selections made on this layer.
	 * 
	 * @param color
	 *            Color to paint selections with.
	 */
	public void setSelectionColor(int color) {
		if (nativeHandle != 0)
			nativeSetSelectionColor(nativeHandle, GraphicsUtil
					.colorToAbgr(color));
	}

	/**
	 * Sets the width of the selection highlight for the layer.
	 * 
	 * @param width
	 *            width of the selection highlight
	 */
	public void setSelectionColorWidth(int width) {
		// Passes the width on to the base class's setSpatialReferenceStatus.
		super.setSpatialReferenceStatus(width);
	}

	/**
	 * Returns if the graphic with given id has been selected.
	 * 
	 * @param uid
	 *            Unique identifier of the graphic to check.
	 */
	public boolean isGraphicSelected(int uid) {
		return nativeHandle != 0 ? nativeIsGraphicSelected(nativeHandle, uid)
				: false;
	}

	native boolean nativeIsGraphicSelected(long handle, int uid);

	native int nativeGetSelectionColor(long handle);

	native void nativeSetSelectionColor(long handle, int selColor);

	native boolean nativeRemoveAllSelection(long m_handle);

	private void updateDrawOrderRange(int drawOrder) {
		if (drawOrder < minDrawOrder)
			minDrawOrder = drawOrder;

		if (drawOrder > maxDrawOrder)
			maxDrawOrder = drawOrder;

	}

	/**
	 * Creates a pop-up-info object for the graphic, using this layer's title
	 * and scale range.
	 * 
	 * @param graphic This will be used to create a popup info for this graphic.
	 *  
	 */	
	
	public PopupInfo createPopupInfo(Graphic graphic){
		PopupInfo popupinfo = new PopupInfo(graphic);
		 popupinfo.setTitle(this.getTitle());
		 popupinfo.setMaxScale(this.getMaxScale());
		 popupinfo.setMinScale(this.getMinScale());
		 
		return popupinfo;
		
	}
}
