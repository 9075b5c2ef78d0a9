package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.query.QueryFeatureSetTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.DynamicLayerRequestParams;
import com.esri.core.internal.tasks.ags.AttachmentInfosTask;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a feature layer resource in an ArcGIS REST feature service. The
 * ArcGISFeatureLayer has different modes that allow data and attributes to be
 * retrieved from an ArcGIS feature layer.
 * 
 * Snapshot: all features of the feature service layer are queried once when
 * the layer is initialized.
 * 
 * On Demand: features are queried and cached around the current view extent
 * as the user pans and zooms.
 * 
 * Selection: only features that have been selected are queried and cached.
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements PopupLayer, TimeAwareLayer {

	private TimeExtent timeExtent;

	/**
	 * The version that we do not support ObjectIds query when requeryIfExceeded is on.
	 */
	private static final String VERSION_10_0 = "10.0";

	/**
	 * Selection method enumeration.
	 * 
	 */
	public enum SELECTION_METHOD {
		/**
		 * Union selection.
		 */
		ADD,
		/**
		 * New selection.
		 */
		NEW,
		/**
		 * Removes the given features from the selection.
		 */
		SUBTRACT
	};

	/**
	 * Supported feature layer modes.
	 * 
	 * 
	 */
	public enum MODE {
		/**
		 * All features of the underlying layer are retrieved upon layer
		 * initialization. 
		 */
		SNAPSHOT,
		/**
		 * Features are queried and cached around the current view extent. On
		 * demand.
		 */
		ONDEMAND,
		/**
		 * Only features that have been selected are queried and cached. By selecting.
		 */
		SELECTION 
	}

	/**
	 * Set of options to configure the ArcGISFeatureLayer
	 * 
	 */
	public static class Options {
		public MODE mode = MODE.SNAPSHOT;
		/**
		 * By setting the units of this value to be the same as the display,
		 * feature service queries can be sped up by dropping off points that
		 * exceed the given limit.
		 */
		public double maxAllowableOffset = 0.0;
		/**
		 * A list of requested fields returned from a feature service
		 * request to initialize or populate a cache. An empty string array
		 * requests all fields.
		 */
		public String[] outFields=null;
	}

	Timer expirationTimer; 

	/**
	 * Features given at construction, used to fill the cache.
	 */
	volatile FeatureSet initialFeatureSet = null;

	/**
	 * Pending pooled queries, kept so that they can be cancelled.
	 */
	final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();

	LayerServiceInfo layerInfo = null;
	
	Envelope cachedExtent = null;

	// this stores the last extent viewed for the purpose of comparing zoom
	// level, not extent area
	Envelope lastExtent = null;

	/**
	 * This variable is to check to see if the last on demand query exceeded the layers transfer limit or not. 
	 */
	boolean exceededTransferLimit = false;
	
	/**
	 * If true, then when we have exceeded the last transfer limit, we will query again. By default, this is false
	 */
	boolean requeryIfExceeded = false;

	
	/**
	 * When the scale changes by more than this factor, the layer will update
	 */
	double constraintFactor = 0.1;
	
	final Options options = new Options();

	String definitionExpression = null;
	String defaultDefinitionExpression = null;

	volatile boolean autoRefreshOnExpiration = false;
	boolean table = false;
	boolean editingSupported = false;
	boolean allowGeometryUpdates = true;
	int expirationInterval = 0;
	volatile String objectIdField = "";
	ArrayList<Integer> selectedObjectIds = new ArrayList<Integer>();
	ArrayList<Integer> persistedObjectIds = new ArrayList<Integer>();
	ArrayList<Integer> hiddenObjectIds = new ArrayList<Integer>();
	
	EditFieldsInfo editFieldsInfo = null;
	OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;
	private boolean compressResponses = false;

	final AtomicInteger initializationState = new AtomicInteger(0);
	
	FeatureCache featureCache = null;

	/**
	 * How far extent is used to query a cache - 2 is twice the view extent width & height, 5 is 5 times
	 */
	double bufferFactor = 3;
	
	private LayerServiceInfo pendingServiceInfo = null;
	static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
	final boolean featureCollection;

	public ArcGISFeatureLayer(final String url, MODE mode, UserCredentials usercredentials) {
		super(false);
		this.featureCollection = false;
		setUrl(url);
		options.mode = mode;
		renderingMode = GraphicsLayer.RenderingMode.STATIC;
		setCredentials(usercredentials);
		setupLayer(true);
	}

	public ArcGISFeatureLayer(final String url, final Options options) {
		super(false);
		this.featureCollection = false;
		setUrl(url);
		renderingMode = GraphicsLayer.RenderingMode.STATIC;
		if (options != null) {
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			applyOutFields(options.outFields);
		}
		setupLayer(true);
	}

	public ArcGISFeatureLayer(String url, Options options,	UserCredentials usercredentials) {
		this(url, options, usercredentials,false);
	}
	
	public ArcGISFeatureLayer(final String url, final Options options,
			UserCredentials usercredentials, boolean compressResponse) {
		this(url, options, usercredentials,compressResponse,
				GraphicsLayer.RenderingMode.STATIC);
	}
	
	public ArcGISFeatureLayer(final String url, final Options options,
			UserCredentials usercredentials, boolean compressResponse,GraphicsLayer.RenderingMode renderingMode) {
		super(false);
		this.compressResponses = compressResponse;
		this.featureCollection = false;
		this.renderingMode=renderingMode;
		setUrl(url);
		if (options != null) {
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			this.applyOutFields(options.outFields);
		}
		setCredentials(usercredentials);
		setupLayer(true);
	}

	/**
	 * 
	 * @param url
	 * @param mode
	 */
	public ArcGISFeatureLayer(final String url, final MODE mode) {
		this(url, null, mode, true);
	}

	/**
	 * 
	 * @param url
	 * @param serviceInfo
	 * @param mode
	 */
	public ArcGISFeatureLayer(final String url, final String serviceInfo, final MODE mode) {
		this(url, serviceInfo, mode, true);
	}

	/**
	 * 
	 * @param url
	 * @param serviceInfo
	 *            Optional
	 * @param mode
	 * Optional
	 * 
	 * @param initialize
	 */
	public ArcGISFeatureLayer(final String url, final String serviceInfo, final MODE mode, final boolean initialize) {
		this(url, serviceInfo, mode, initialize, null,false);
	}

	/**
	 * @param url
	 * @param serviceInfo
	 *            Optional
	 * @param mode
	 *            Optional
	 * @param initialize
	 * @param usercredentials
	 */
	public ArcGISFeatureLayer(final String url, final String serviceInfo, final MODE mode, final boolean initialize,	UserCredentials usercredentials) {
		this(url, serviceInfo, mode, initialize,usercredentials,false);
	}
	/**
	 * @param url
	 * @param serviceInfo
	 *            Optional
	 * @param mode
	 *            Optional
	 * @param initialize
	 * @param usercredentials
	 */
	public ArcGISFeatureLayer(final String url, final String serviceInfo, final MODE mode, final boolean initialize,	UserCredentials usercredentials,boolean compressResponses) {
		this(url, serviceInfo, mode, initialize,usercredentials,compressResponses,GraphicsLayer.RenderingMode.STATIC);
	}

	/**
	 * @param url
	 * @param serviceInfo
	 *            Optional
	 * @param mode
	 *            Optional
	 * @param initialize
	 * @param usercredentials
	 * @param compressResponses
	 * @param renderingMode
	 */
	public ArcGISFeatureLayer(final String url, final String serviceInfo, final MODE mode, final boolean initialize,	UserCredentials usercredentials,boolean compressResponses,GraphicsLayer.RenderingMode renderingMode) {
		super(false);
		this.featureCollection = false;
		this.compressResponses = compressResponses;
		setUrl(url);
		this.options.mode = mode;
		this.renderingMode=renderingMode;
		this.credentials = usercredentials;
		try {
			if (serviceInfo != null) {
				// A service description passed in is kept until initLayer. There its definition
				// expression, renderer and positive scales override what the service returns.
				pendingServiceInfo = LayerServiceInfo.fromJson(JsonGeneratorUtil.createParser(serviceInfo));
			}

			//Initialize layer information in background if needed
			setupLayer(initialize);
		} catch (Exception e) {
			// Any failure in the constructor marks the layer failed. Security errors report their
			// own code, and all others report -1004.
			initializationState.set(-1);
			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
			if (e instanceof EsriSecurityException) {
				EsriSecurityException ex = (EsriSecurityException) e;
				changeStatus(OnStatusChangedListener.STATUS.fromInt(ex.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	public ArcGISFeatureLayer(final String layerInfo, final String layer,
			final FeatureSet initialFeatureSet, final Options options,
			boolean initialize) {
		super(false);
		this.featureCollection = true;
		this.renderingMode=GraphicsLayer.RenderingMode.STATIC;
		this.initialFeatureSet = initialFeatureSet;
		if (options != null) {
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			this.applyOutFields(options.outFields);
		}
		try {
			if (layerInfo != null) {
				// A layer description given second is read on top of the layer info, so its values
				// win.
				this.layerInfo = LayerServiceInfo.fromJson(JsonGeneratorUtil.createParser(layerInfo));
			}
			if (layer != null) {
				this.layerInfo = LayerServiceInfo.fromJson(JsonGeneratorUtil.createParser(layer),this.layerInfo);
			}

			// initialize layer info in background if needed
			setupLayer(initialize);

		} catch (Exception e) {
			initializationState.set(-1);
			Log.e("ArcGIS",	"Failed to initialize the ArcGISFeatureLayer.", e);
			if (e instanceof EsriSecurityException) {
				EsriSecurityException ex = (EsriSecurityException) e;
				changeStatus(OnStatusChangedListener.STATUS.fromInt(ex.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	/**
	 * 
	 * @param layerInfo
	 *            Layer info required to be loaded
	 * @param initialFeatureSet
	 *            Initial FeatureSet used to fill the cache
	 * @param options
	 *            {@link Options}
	 */
	public ArcGISFeatureLayer(final String layerInfo, final FeatureSet initialFeatureSet, final Options options) {
		this(layerInfo, null, initialFeatureSet, options, true);
	}

	/**
	 * 
	 * @param initialize
	 *            Defines have to initialize layer immediately or not.
	 */
	private void setupLayer(boolean initialize) {
		// get the native handle
		if (this.nativeHandle == 0) {
			// A native handle of 0 means creation failed. The layer then reports status -1004 and
			// never initializes.
			this.nativeHandle = create();
		}
		if (this.nativeHandle != 0) {
			if (initialize) {
				try {
					// A rejected submission is dropped, and the layer then stays uninitialized.
					getServiceExecutor().submit(new Runnable() {
						@Override
						public void run() {
							initLayer();
						}
					});
				} catch (RejectedExecutionException e) {
				}
			}
		} else {
			// Notify layer status listeners
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
		}
	}

	/**
	 * Get the layer info from service, set basic properties, then invoke
	 * common initialization method.
	 */
	@Override
	protected void initLayer() {

		// Loading fromFile start, set it back
		initializationState.compareAndSet(-1, 0);

		fetchPictureSymbols();
		try {
			if (compressResponses){
				DynamicLayerRequestParams requestParams=new DynamicLayerRequestParams();
				requestParams.setReturnAdvancedSymbols(true);
				// A feature collection keeps the layer info from its constructor. Only service
				// layers fetch it, with advanced symbols requested when responses are compressed.
				this.layerInfo = this.featureCollection ? this.layerInfo : loadServiceInfo(new LayerServiceInfoTask(requestParams,this.getUrl(), this.credentials));
			}
			else{
				this.layerInfo = this.featureCollection ? this.layerInfo : loadServiceInfo(new LayerServiceInfoTask(this.getUrl(), this.credentials));
			}

			if (this.layerInfo == null) {
				throw new Exception ("Failed to retrieve layer info.");

			}

			// Pass on to the parent class all relevant properties provided via constructor
			if (pendingServiceInfo != null){
				if (pendingServiceInfo.getDefinitionExpression() != null) {
					setDefinitionExpression(pendingServiceInfo.getDefinitionExpression());
				}
				if (pendingServiceInfo.getDrawingInfo() != null) {
					if (layerInfo.getDrawingInfo() == null) {
						layerInfo.setDrawingInfo(pendingServiceInfo.getDrawingInfo());
					} else {
						// When the service has drawing info, only the renderer from the
						// description replaces it. The rest of the service drawing info stays.
						layerInfo.getDrawingInfo().setRenderer(pendingServiceInfo.getDrawingInfo().getRenderer());
					}						
				}
				if (pendingServiceInfo.getMinScale() > 0) {
					layerInfo.setMinScale(pendingServiceInfo.getMinScale());
				}
				if (pendingServiceInfo.getMaxScale() > 0) {
					layerInfo.setMaxScale(pendingServiceInfo.getMaxScale());
				}
				pendingServiceInfo = null;
			}
			
			if (layerInfo.getDrawingInfo() != null){
				updateRendererFields(layerInfo.getDrawingInfo().getRenderer(),layerInfo.getFields());
			}
			if (this.getName() == null || this.getName().length() <= 0) {
				this.setName(this.layerInfo.getName());
			}
			this.initializeMinMaxScale(this.layerInfo.getMinScale(), this.layerInfo.getMaxScale());
			// objectIdField is read only after layerInfo has been loaded. Out fields given earlier
			// get the id field added just below.
			this.objectIdField = this.layerInfo == null ? "" : this.layerInfo.getObjectIdField();

			// If necessary, apply the cached outfields
			if (options.outFields != null
					&& this.objectIdField != null
					&& this.objectIdField.length() > 0) {
				applyOutFields(options.outFields);
			}

			// read the full extent and determine the spatial reference
			MapGeometry extent =this.layerInfo.getExtent();
			// Without an extent in the layer info, the spatial reference is taken from the first
			// initial graphic and paired with an empty envelope. The spatial reference is known
			// then, but there is no full extent.
			if (this.layerInfo.getExtent() == null && initialFeatureSet != null){
				// Without an extent in the layer info, take the spatial reference
				// of the initial features and use an empty extent.
				Graphic[] graphics=initialFeatureSet.getGraphics();
				if(graphics!=null && graphics.length>0){
					SpatialReference initialFeatureSetSR=GraphicsUtil.getSpatialReference(graphics[0]);
					if(initialFeatureSetSR!=null){
						extent=new MapGeometry(new Envelope(), initialFeatureSetSR);
						this.layerInfo.setExtent(extent);
					}
				}
			}
			if (extent != null) {
				this.setFullExtent((Envelope) extent.getGeometry());
				this.setDefaultSpatialReference(extent.getSpatialReference());
			}

			// set definition expression
			defaultDefinitionExpression = this.layerInfo.getDefinitionExpression();

			// read display info
			DrawingInfo di = this.layerInfo.getDrawingInfo();

			// A renderer set before initialization takes precedence over the service's.
			if (di != null && this.getRenderer() == null) {
				this.setRenderer(di.getRenderer());
			}
			// Create templates based on the renderer
			createTemplatesFromRenderer();

			Geometry.Type geometryType  = this.layerInfo.getGeometryType();

			this.allowGeometryUpdates = this.layerInfo.isAllowGeometryUpdates();

			// Read the type
			if (this.layerInfo.getType() != null) {
				// A type of "table" in any letter case marks the layer as a table.
				this.table = "table".equalsIgnoreCase(layerInfo.getType());
			}

			// Read the editFieldsInfo
			editFieldsInfo = layerInfo.getEditFieldsInfo();
			this.ownershipAccessControl = layerInfo.getOwnershipBasedAccessControlForFeatures();

			// Deserialize the layer service capabilities if necessary
			if (serviceInfo !=null &&  serviceInfo instanceof String){
				this.layerInfo.setCapabilities((String)serviceInfo);
			}

			// Editing is supported if the layer service capabilities permit it.
			if(layerInfo.getCapabilities() != null){
				this.editingSupported =  layerInfo.getCapabilities().isEditingSupported();	
				// a feature collection is never editable
				if (this.editingSupported && this.featureCollection){
					this.editingSupported = false;
				}
			}

			// apply default symbol based on geometry type if renderer is not available
			if (this.getRenderer() == null) {
				// When no renderer is available, each geometry type gets a default one. Other
				// geometry types stay without a renderer.
				if(Geometry.Type.POLYGON == geometryType){
					// ARGB value: alpha 0x64 with RGB 0, a partly transparent black fill.
					SimpleFillSymbol symbol = new SimpleFillSymbol(0x64000000);
					symbol.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
					this.setRenderer(new SimpleRenderer(symbol));
				}else if(Geometry.Type.POLYLINE == geometryType){
					this.setRenderer(new SimpleRenderer(new SimpleLineSymbol(Color.RED, 1)));
				}else if(Geometry.Type.POINT == geometryType){
					this.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.BLUE, 5, SimpleMarkerSymbol.STYLE.SQUARE)));
				}
			}

			// If Feature Collection and initial FeatureSet is not Empty, fill the cache.
			if (this.featureCollection && initialFeatureSet != null) {
				// Check if the spatial references have to be projected.
				if (initialFeatureSet.getSpatialReference() != null
						&& this.getSpatialReference() != null
						&& !JsonGeneratorUtil.isSameSpatialReference(initialFeatureSet.getSpatialReference(),
								this.getSpatialReference()))
					throw new UnsupportedOperationException(
							"The Feature collection need to be projected.");
				// The initial features are applied once and the reference is cleared, so a
				// repeated initLayer does not add them again.
				syncGraphics(initialFeatureSet);
				updateGraphicsVisibility();

				initialFeatureSet = null;
			}

			// initialize the feature cache
			switch (options.mode) {
			case SNAPSHOT:
				this.featureCache = new FeatureCache();
				break;
			case ONDEMAND:
				this.featureCache = new OnDemandCache();
				break;
			case SELECTION:
				this.featureCache = new SelectionCache();
				break;
			}

			// Has to be last step - notify any listeners of success
			super.initLayer();
			checkInitialUpdate();			

		} catch (InterruptedException ie) {
			Log.i("ArcGIS", "The operation is cancelled.");
			return;
		} catch (Exception e) {
			initializationState.set(-1);

			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);

			if (e instanceof EsriSecurityException) {
				EsriSecurityException ex = (EsriSecurityException) e;
				changeStatus(OnStatusChangedListener.STATUS.fromInt(ex.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	private void fetchPictureSymbols() {
		// prefetch the drawables of all picture marker symbols of the initial features
		if (initialFeatureSet != null) {
			Graphic pendingGraphics[] = initialFeatureSet.getGraphics();
			for (Graphic graphic : pendingGraphics) {
				Symbol symbol = graphic.getSymbol();
				if ((symbol instanceof PictureMarkerSymbol)) {
					PictureMarkerSymbol pms = (PictureMarkerSymbol) symbol;
					if (pms.getDrawable() == null && pms.getUrl() != null) {
						//Picture Marker Symbol Pre-fetching
						try {
							pms.fetchDrawable();
						} catch (IOException e) {									
						}
					}
				}
			}
		}
	}

	public LayerServiceInfo getLayerServiceInfo(){
		return layerInfo;
	}

	@Override
	public boolean isPopupEditable(Feature graphic) {
		if (getPopupInfo() == null || getCapabilities() == null || featureCollection) {
			return false;
		}
		LayerServiceCapabilities sc = getCapabilities();
		if (!sc.isEditingSupported()) {
			return false;
		}
		// A layer that supports create or delete but not update cannot edit popups. When none of
		// the three is reported, editing stays allowed.
		if (!sc.isUpdateSupported() && (sc.isCreateSupported() || sc.isDeleteSupported())) {
			return false;
		}
		if (graphic != null && layerInfo.getOwnershipBasedAccessControlForFeatures() != null) {
			String username = credentials == null ? null : credentials.getUserName();
			if (!layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate()){
				EditFieldsInfo info = layerInfo.getEditFieldsInfo();
				// With no edit fields info the creator is null, so the ownership check fails.
				String creator = info == null ? null : (String) graphic.getAttributeValue(info.getCreatorField());
				return isCreatorMatch(username, creator);
			}
		}

		return true;
	}

	private boolean isCreatorMatch(String username, String creator){
		// A null creator never matches. An empty creator matches anyone, and any other creator
		// must equal the user name exactly; a null user name matches only an empty creator.
		boolean isEmpty = creator == null ? false : creator.length() ==0;
		return creator == null ? false : isEmpty || creator == null || creator.equals(username)  ;
	}

	@Override
	public boolean isPopupDeletable(Feature graphic) {
		if (getPopupInfo() == null || getCapabilities() == null || featureCollection ) {
			return false;
		}
		LayerServiceCapabilities sc = layerInfo.getCapabilities();
		if (!sc.isEditingSupported()) {
			return false;
		}
		// Same rule as for editing, applied to delete.
		if (!sc.isDeleteSupported() && (sc.isCreateSupported() || sc.isUpdateSupported())) {
			return false;
		}
		if (graphic != null && layerInfo.getOwnershipBasedAccessControlForFeatures() != null) {
			String username = credentials == null ? null : credentials.getUserName();
			if (!layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToDelete()){
				EditFieldsInfo info = layerInfo.getEditFieldsInfo();
				String creator = info == null ? null : (String) graphic.getAttributeValue(info.getCreatorField());
				return isCreatorMatch(username, creator);
			}
		}

		return true;	
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature graphic) {
		return this.isAllowGeometryUpdates();
	}

	/**
	 * Create templates and types based on the renderer
	 */
	private void createTemplatesFromRenderer() {
		Renderer rnd = getRenderer();
		// Templates are made from the renderer only when the service provides neither templates
		// nor subtypes.
		if (layerInfo != null && rnd != null && 
				(layerInfo.getTemplates() == null || layerInfo.getTemplates().isEmpty()) &&
				(layerInfo.getSubTypes() == null || layerInfo.getSubTypes().length <= 0) ) {
			// create a default FeatureTemplate based on the renderer, 
			//which will be used in template picker if editing a layer.
			// In case if renderer is Simple Renderer
			if (rnd instanceof SimpleRenderer) {

				SimpleRenderer renderer = (SimpleRenderer) rnd;
				FeatureTemplate ft = new FeatureTemplate(
						renderer.getLabel() == null ? "" : renderer.getLabel(),
								renderer.getDescription() == null ? "" : renderer.getDescription(),
										new HashMap<String, Object>(), JsonGeneratorUtil.drawingToolForType(layerInfo.getGeometryType()));
				layerInfo.setTemplates (Arrays.asList(ft)) ;
			}
			// In case if renderer is UniqueValueRenderer
			else if (rnd instanceof UniqueValueRenderer){
				FeatureType[] types = ((UniqueValueRenderer) rnd).toTypes(layerInfo.getFields(), layerInfo.getGeometryType());
				if (types != null){
					layerInfo.setSubTypes (types);
				}
			}
			// In case if renderer is ClassBreaksRenderer
			else if (rnd instanceof ClassBreaksRenderer){
				List<FeatureTemplate> fts = ((ClassBreaksRenderer) rnd).toTemplates(layerInfo.getGeometryType());
				if (fts != null){
					layerInfo.setTemplates(fts);
				}
			}
		}
	}

	@Override
	protected void updateSpatialReferenceStatus(int code) {
		super.updateSpatialReferenceStatus(code);
		checkInitialUpdate();
	}
	
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * 
	 * @param definitionExpression
	 */
	public void setDefinitionExpression(String definitionExpression) {
		// Checking the reference first skips the equals test for the same instance. The cache is
		// refreshed only when the value really changed and no refresh is already pending.
		if (this.definitionExpression != definitionExpression) {
			String oldFilter = this.definitionExpression;
			this.definitionExpression = definitionExpression;
			if(isInitialized() && !featureCache.needsRefresh
					&& (definitionExpression != null && !definitionExpression.equals(oldFilter)
							|| definitionExpression == null && oldFilter != null)){
				// notify the feature cache to automatically refresh
				featureCache.needsRefresh = true;
				updateCacheIfVisible();
			}
		}
	}

	public String getDefaultDefinitionExpression() {
		return defaultDefinitionExpression;
	}

	/**
	 * Get the selection symbol.
	 */
	public Symbol getSelectionSymbol() {
		Symbol symbolObject = null;
		if(nativeHandle != 0){
			String symbolStr= nativeGetSelectionSymbol(nativeHandle);
			if (symbolStr!= null) {
				try{
					symbolObject = JsonGeneratorUtil.readSymbol(JsonGeneratorUtil.createParser(symbolStr));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return symbolObject;
	}

	/**
	 * Set the selection symbol.
	 * 
	 * @param symbol
	 */
	public void setSelectionSymbol(Symbol symbol) {
		if (nativeHandle != 0) {
			try {
				nativeSetSelectionSymbol(nativeHandle,symbol == null ? null : symbol.toJson());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * While updating cached features, the layer will query the ArcGIS REST
	 * feature service extent * bufferFactor
	 * 
	 * @return
	 */
	public double getBufferFactor() {
		return bufferFactor;
	}

	/**
	 * While updating cached features, the layer will query the ArcGIS REST
	 * feature service extent * bufferFactor. Default of 3.0.
	 * 
	 * @param bufferFactor
	 */
	public void setBufferFactor(double bufferFactor) {
		this.bufferFactor = bufferFactor;
	}

	public MODE getMode() {
		return this.options.mode;
	}

	public Field[] getFields() {
		return layerInfo != null ? layerInfo.getFields() : null;
	}

	public Field getField(String fieldName) {
		return layerInfo != null ? layerInfo.getField(fieldName) : null;
	}

	public boolean isAutoRefreshOnExpiration() {
		return autoRefreshOnExpiration;
	}

	public void setAutoRefreshOnExpiration(boolean autoRefresh) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		this.autoRefreshOnExpiration = autoRefresh;
	}

	public int getExpirationInterval() {
		return expirationInterval;
	}

	public void setExpirationInterval(int expirationInterval) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		this.expirationInterval = expirationInterval;
		if(expirationTimer != null){
			expirationTimer.cancel();
		}
		if(this.expirationInterval > 0){
			// A non-daemon timer. It keeps running until clear() or the next setExpirationInterval
			// cancels it.
			expirationTimer = new Timer(false);
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					Log.i("ArcGIS", "Features expired.");
					refreshFeatures(isAutoRefreshOnExpiration());
				}
			};
			// The interval is in seconds and the timer works in milliseconds, so 30 gives a first
			// run after 30000 ms and then every 30000 ms. A value of 0 or less leaves the old
			// timer cancelled and starts no new one.
			expirationTimer.scheduleAtFixedRate(timerTask, this.expirationInterval * 1000, this.expirationInterval * 1000);
		}
	}

	/**
	 * This method will synchronize the graphics with features provided by the
	 * {@link FeatureSet}. SyncGraphics allows to refresh for Feature
	 * Collection feature layer graphics with the new Feature Collection set.
	 * 
	 */
	void syncGraphics(FeatureSet featureSet) {
		Graphic[] graphics = null;
		List<Integer> graphicIdsToUpdate = null;
		List<Graphic> graphicsToUpdate = null;
		List<Integer> graphicIdsToRemove = null;

		// A null or empty result clears every graphic that is not protected, rather than leaving
		// the old ones in place.
		if (null == featureSet || null == featureSet.getGraphics()
				|| featureSet.getGraphics().length == 0) {
			// Temp List
			graphicIdsToRemove = new ArrayList<Integer>();

			// Get All existing graphics from the graphics Layer
			Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid(); // <OID,GID>

			// identify graphics to remove
			for (Integer oid : existingGraphicMap.keySet()) {
				// Negative object ids are kept. Graphics whose object ids are selected or
				// persisted also survive a refresh that no longer returns them.
				if (oid.intValue() >= 0
						&& !selectedObjectIds.contains(oid.intValue())
						&& !persistedObjectIds.contains(oid.intValue())) {
					graphicIdsToRemove.add(existingGraphicMap.get(oid));
				}
			}

			// Remove features
			if (!graphicIdsToRemove.isEmpty())
				removeGraphics(StringUtil.toIntArray(graphicIdsToRemove));

			return;
		}

		// get all graphic that needs to be updated as per the new FeatureSet
		// result
		Map<Integer, Graphic> newGraphicOidMap = FeatureUtil.getGraphicMap(
				featureSet,
				(featureSet.getObjectIdFieldName() == null) ? this.objectIdField
						: featureSet.getObjectIdFieldName());

		// Get All existing graphics from the graphics Layer
		Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid(); // <OID,GID>

		graphicIdsToRemove = new ArrayList<Integer>();

		// retain new graphics and updated graphics
		for (Integer oid : existingGraphicMap.keySet()) {
			if (newGraphicOidMap.containsKey(oid)) {
				if (graphicIdsToUpdate == null)
					graphicIdsToUpdate = new ArrayList<Integer>();
				graphicIdsToUpdate.add(existingGraphicMap.get(oid));
				if (graphicsToUpdate == null)
					graphicsToUpdate = new ArrayList<Graphic>();
				// Removing the matched entry leaves only object ids that are new to the layer, and
				// those are added below.
				graphicsToUpdate.add(newGraphicOidMap.remove(oid));
			} else {
				if (oid.intValue() >= 0
						&& !selectedObjectIds.contains(oid.intValue())
						&& !persistedObjectIds.contains(oid.intValue())) {
					graphicIdsToRemove.add(existingGraphicMap.get(oid));
				}
			}
		}

		if (graphicIdsToUpdate != null && !graphicIdsToUpdate.isEmpty()) {
			graphics = graphicsToUpdate
					.toArray(new Graphic[graphicsToUpdate.size()]);
			// Updates run before removals and additions. The graphic ids in existingGraphicMap
			// stay valid only until the layer changes.
			updateGraphics(StringUtil.toIntArray(graphicIdsToUpdate), graphics);
		}

		if (graphicIdsToRemove != null && !graphicIdsToRemove.isEmpty()) {
			removeGraphics(StringUtil.toIntArray(graphicIdsToRemove));
		}
		if (!newGraphicOidMap.isEmpty()) {
			graphics = newGraphicOidMap.values().toArray(
					new Graphic[newGraphicOidMap.size()]);
			addGraphics(graphics);
		}
		// Keep hidden features hidden after the sync.
		for(Integer objId: hiddenObjectIds){
			Integer graphicId = existingGraphicMap.get(objId);
			if(graphicId != null) {
				setGraphicVisible(graphicId, false);
			}
		}
	}

	/**
	 * Adds the given graphics to the layer. When the layer holds no graphics
	 * yet, graphics without an object id or with a selected object id are
	 * skipped.
	 */
	void addNewGraphics(Graphic[] graphics) {

		if (graphics == null || graphics.length == 0)
			return;

		int[] selectedIds = getSelectionIDs();
		// Filtering happens only while the layer is empty. The filter drops graphics with no
		// object id and graphics whose id is in the selection. When the layer already has
		// graphics, every given graphic is added unfiltered.
		if (getNumberOfGraphics() <= 0 && getObjectIdField() != null) {
			Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid(); // <OID,GID>
			ArrayList<Graphic> graphicsToAdd = new ArrayList<Graphic>();
			for (Graphic graphic : graphics) {
				Integer oid = (Integer) graphic
						.getAttributeValue(objectIdField);
				// Check if this cached graphic needs to be updated
				if (oid != null
						&& (selectedIds == null || Arrays.binarySearch(
								selectedIds, oid.intValue()) < 0)) {
					Integer gid = existingGraphicMap.get(oid);
					if (gid != null) {
						// first remove the existing graphic, add this
						// new graphic later.
						removeGraphic(gid);
					}
					graphicsToAdd.add(graphic);
				}
			}
			graphics = graphicsToAdd
					.toArray(new Graphic[graphicsToAdd.size()]);
		}
		// Add these graphics to graphics layer
		addGraphics(graphics);
	}

	/**
	 * This method is used to replace all matching {@link Graphic} objects in
	 * the cache but are part of {@link FeatureSet} object. This method accepts
	 * an array of graphic,
	 */
	void replaceGraphics(Graphic[] graphics) {

		if (graphics == null || graphics.length == 0)
			return;

		int[] selectedIds = getSelectionIDs();
		// Nothing is replaced when the layer is empty. A graphic is replaced only when its object
		// id is already present and not selected.
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid(); // <OID,GID>
			ArrayList<Graphic> graphicsToUpdate = new ArrayList<Graphic>();
			for (Graphic graphic : graphics) {
				Integer oid = (Integer) graphic
						.getAttributeValue(objectIdField);
				// Check if this cached graphic needs to be replaced
				if (oid != null
						&& (selectedIds == null || Arrays.binarySearch(
								selectedIds, oid.intValue()) < 0)) {
					Integer gid = existingGraphicMap.get(oid);
					if (gid != null) {
						// first remove the existing graphic, then add the new
						// graphic later.
						removeGraphic(gid);
						graphicsToUpdate.add(graphic);
					}
				}
			}
			Graphic[] updatedGraphics = graphicsToUpdate
					.toArray(new Graphic[] {});

			// Add these updated graphics to graphics layer
			addGraphics(updatedGraphics);
		}
	}

	/**
	 * This method will apply the {@link SELECTION_METHOD} on provided
	 * {@link FeatureSet} by synchronizing them with referenced
	 * {@link GraphicsLayer}. A ADD(Union) or NEW (Intersection) selection
	 * method will replace existing graphics with the new ones and select them.
	 * A SUBTRACT selection method will remove (SELECTION mode) or unselect
	 * the specified graphics.
	 * 
	 * @param featureSet
	 * @param selectionMethod
	 */
	void applySelection(FeatureSet featureSet, SELECTION_METHOD selectionMethod) {

		if (selectionMethod == null
				|| selectionMethod == SELECTION_METHOD.NEW) {
			// clear all previous selected indexes;
			clearSelection();
		}
		Graphic[] graphics = featureSet == null ? null : featureSet
				.getGraphics();

		if (graphics != null) {
			Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid();
			for (Graphic graphic : graphics) {
				Map<String, Object> attributes = graphic.getAttributes();

				Integer objId = attributes == null ? null
						: (Integer) attributes.get(objectIdField);
				Integer gid = existingGraphicMap.get(objId);
				switch (selectionMethod) {
				// NEW falls through to ADD. The old graphic with the same object id is removed and
				// the returned one is added and selected, so the layer ends up holding the
				// server's copy.
				case NEW:
					// handled the same as ADD
				case ADD:
					if ((gid != null)) {
						this.removeGraphic(gid);
					}
					setSelectedGraphics(new int[]{this.addGraphic(graphic)}, true);
					break;
				case SUBTRACT:
					// In SELECTION mode the cache holds only selected features, so subtracting
					// removes the graphic. In the other modes it only unselects it.
					if (options.mode == MODE.SELECTION) {
						if ((gid != null)) {							
							// remove graphic if this graphic added earlier in
							// cache
							this.removeGraphic(gid);
						}
					} else {
						if ((gid != null)) {
							// unselect the graphic
							this.setSelectedGraphics(new int[] { gid }, false);
						}
					}
				}
			}
		}
	}

	void createMainHandler() {
		// Cancels and forgets every pooled query still pending, so the results of an older extent
		// or refresh cannot overwrite newer ones. Removing entries during iteration is allowed by
		// ConcurrentLinkedQueue.
		for (WeakReference<Future<FeatureSet>> offspring : pendingQueries) {
			if (offspring != null) {
				pendingQueries.remove(offspring);
				// The future may already have been collected, in which case there is nothing to
				// cancel.
				Future<FeatureSet> f = offspring.get();
				if (f != null) {
					f.cancel(true);
				}
			}
		}
	}

	Envelope getProjectedFullExtent() {
		// The projected extent is computed once and reused. An empty or missing full extent
		// returns null without being cached, so it is tried again next time.
		if (cachedExtent == null) {
			Envelope returnEnv = getFullExtent();
			if (returnEnv == null || returnEnv.isEmpty()) {
				return null;
			}

			SpatialReference defSR = getDefaultSpatialReference();
			SpatialReference currentSR = getSpatialReference();

			// The envelope is projected only when both spatial references are known and differ.
			// Otherwise the full extent is used as it is.
			if (currentSR != null && defSR != null && !JsonGeneratorUtil.isSameSpatialReference(defSR, currentSR)) {
				cachedExtent = new Envelope(); 
				cachedExtent = (Envelope) GeometryEngine.project(returnEnv,
						defSR, currentSR);
			} else {
				cachedExtent = returnEnv;
			}
		}

		return cachedExtent;
	}

	/**
	 * 
	 */
	void updateCacheIfVisible() {
		if(isVisible()){
			// Cache updates run only once initialization has reached state 2 and the layer is
			// visible.
			if(initializationState.get() == 2){
				if(featureCache != null){
					featureCache.refreshIfStale();
				}
			}
		}

	}
	
	/**
	 * Force a cache refresh for the current extent
	 */
	public void refresh(){
		updateCacheIfVisible();
	}

	/**
	 * Marks the cache as stale and refreshes it.
	 */
	void refreshFeatures(boolean autoRefresh) {
		if (isInitialized()) {
			featureCache.needsRefresh = true;
			featureCache.performRefresh(autoRefresh);
			Log.i("ArcGIS", "Refresh Features:" + autoRefresh);
		}
	}
	
	class FeatureCache implements Serializable{

		private static final long serialVersionUID = 1L;

		boolean needsRefresh = true;
		/**
		 * inProgress starts true for a feature collection, since its features are present from the
		 * start. For service layers it is set false when a refresh begins and true when the query
		 * result has been applied. canQueryLocally reads it as the mark that the cache is loaded.
		 */
		AtomicBoolean inProgress = new AtomicBoolean(featureCollection);
		/**
		 * 
		 */
		public boolean refreshIfStale() {
			
			if (needsRefresh) {
				if(featureCollection){
					//If source is feature collection no need of refresh, we should not fetch features using query, 
					//all features are already applied from FeatureSet given at instantiation time
					needsRefresh = false;
				} else {
					performRefresh(true);
				}
			} 
			// The base cache always reports false here, whether or not a refresh was started.
			return false;
		}
		
		/**
		 * Force a refresh
		 */
		public void performRefresh(boolean useEnvelope) {
			if(!featureCollection){
				inProgress.getAndSet(false);
				if (isViewReady()) {
					createMainHandler();
					// needsRefresh is cleared before the result arrives, so a second call
					// meanwhile does not start a duplicate query. Pending pooled queries were
					// cancelled just above.
					needsRefresh = false;//Will be updated with layer update later
					Query query = new Query();				    
					// "1=1" matches every feature. applyLayerFilters joins the layer's definition
					// expression before it with AND.
					query.setWhere("1=1");
					executeQuery(applyLayerFilters(query), new FeatureSetCallback(null, null, false, inProgress,
							false/* replace graphics */,
							false/* skip local sync */), 
							true);
				}
			}
		}
	}

	/**
	 * Re-query on demand features based on a view extent, updating the cache as
	 * necessary
	 * 
	 * 
	 */
	class OnDemandCache extends FeatureCache{

		private static final long serialVersionUID = 1L;
		
		/**
		 * Contains the current extent in the feature cache after an extent query
		 */
		private Envelope loadedExtent = null;

		OnDemandCache(){
			super();
		}

		/**
		 * 
		 */
		@Override
		public boolean refreshIfStale() {
			boolean refreshInProgress=false;
			Envelope currentViewExtent = getCurrentViewExtent();
			
			if (featureCollection) {
				// If source is feature collection no need of refresh, we
				// should not fetch features using query, all features are
				// already applied from FeatureSet given at instantiation time
				needsRefresh = false;
				// For feature collections and extents already covered, true means no query is
				// needed.
				refreshInProgress = true;
			} else {
				if (needsRefresh) {
					performRefresh(true);
				} else if (loadedExtent == null
						|| !isExtentCovered(loadedExtent, currentViewExtent)
						|| isZoomChanged(currentViewExtent)) {
					performRefresh(true);
				} else {
					refreshInProgress =true;
				}
			}

			return refreshInProgress;
		}
		
		/**
		 * Trigger a refresh right now
		 */
		@Override
		public void performRefresh(boolean useEnvelope){
			if(!featureCollection){
				Envelope currentViewExtent = getCurrentViewExtent();
				inProgress.getAndSet(false);
				createMainHandler();
				// Nothing is queried until the view has a size and a non-empty extent. Pending
				// queries are still cancelled and inProgress stays false.
				if (isViewReady() && currentViewExtent != null && !currentViewExtent.isEmpty()) {
					loadedExtent = expandExtent(currentViewExtent);
					needsRefresh = false;
					// lastExtent records the buffered extent that was queried, and isZoomChanged
					// compares the view's width and height against it.
					lastExtent=loadedExtent; 
					queryExtent(loadedExtent,getSpatialReference());
				}
			}
		}

		/**
		 * 
		 * @param envelope
		 * @param spatialReference
		 */
		private void queryExtent(Envelope envelope, SpatialReference spatialReference) {
			if (envelope != null && !envelope.isEmpty()) {
				Query query = new Query();
				query.setGeometry(envelope);
				query.setInSpatialReference(spatialReference);
				executeQuery(applyLayerFilters(query), new FeatureSetCallback(null, envelope, false, inProgress, false, false), true);
			}
		}

		/**
		 * Expands the mapEnvelope to based on the value of the bufferFactor
		 * 
		 * @param mapEnvelope
		 * @return
		 */
		private Envelope expandExtent(Envelope mapEnvelope) {
			// Grows the view about its own centre. For example, a 100 x 40 view with bufferFactor
			// 3 gives a 300 x 120 query envelope. A factor of 1.0 or less leaves the envelope
			// unchanged.
			if (mapEnvelope != null && !mapEnvelope.isEmpty()
					&& bufferFactor > 1.0) {
				Point center = mapEnvelope.getCenter();
				double mapWidth = mapEnvelope.getWidth() * bufferFactor;
				double mapHeight = mapEnvelope.getHeight() * bufferFactor;
				mapEnvelope = new Envelope(center, mapWidth, mapHeight);
				mapEnvelope.normalize();
			}
			return mapEnvelope;
		}

		/**
		 * Checks to see if the last viewed extent is within the viewable region
		 * of the graphics layer
		 * Case 1: currently query returned everything. No need for new query.
		 * Case 2: currently query returned extent area partially, but the requested area is within the map extent. No need for new query.
		 *  
		 * @param loadedPrjExtent
		 * @param viewingPrjExtent
		 * @return
		 */
		private boolean isExtentCovered(Envelope loadedPrjExtent, Envelope viewingPrjExtent) {
			// Returns true when the loaded extent still serves the view, so no new query is
			// needed. The checks run in this order: full containment, then the whole service
			// extent already loaded, then the edge cases where the loaded extent sticks out past
			// the service extent.
			boolean rv = false;
			Envelope srvPrjFullExtent = ArcGISFeatureLayer.this
					.getProjectedFullExtent();

			if (loadedPrjExtent != null && !loadedPrjExtent.isEmpty()
					&& viewingPrjExtent != null && !viewingPrjExtent.isEmpty()) {
				// case 1.
				if (loadedPrjExtent.getXMin() <= viewingPrjExtent.getXMin()
						&& loadedPrjExtent.getXMax() >= viewingPrjExtent.getXMax()
						&& loadedPrjExtent.getYMin() <= viewingPrjExtent.getYMin()
						&& loadedPrjExtent.getYMax() >= viewingPrjExtent.getYMax()) {
					// if this transaction exceeded the maximum transfer limit
					// than there are more features, otherwise we are complete (and we don't need to requery every time)
					rv = true;
					// Even when the view is fully contained, a query that hit the transfer limit
					// may have left features out. With requery on, this forces a new query.
					if(requeryIfExceeded && exceededTransferLimit){
						rv = false;
					}
				} else if (srvPrjFullExtent != null
						&& !srvPrjFullExtent.isEmpty()
						&& loadedPrjExtent.contains(srvPrjFullExtent)) {
					//all the features of this layer have been loaded.
					rv = true;
				} else if(!exceededTransferLimit && srvPrjFullExtent != null){
					// Track the movement of the map extent against the extent of the
					// query within the offscreen buffer region.
					//
					// The traversal will only check in one direction (x or y).
					if (loadedPrjExtent.getXMin() < srvPrjFullExtent.getXMin()){
						if(viewingPrjExtent.getXMax() > loadedPrjExtent.getXMin()
								&& viewingPrjExtent.getXMax() < loadedPrjExtent.getXMax()
								&& viewingPrjExtent.getYMin() > loadedPrjExtent.getYMin()
								&& viewingPrjExtent.getYMax() < loadedPrjExtent.getYMax()){ //compare with right extent
							rv = true;
						}
						else{
							rv = false;
						}
					}else if(loadedPrjExtent.getXMax() > srvPrjFullExtent.getXMax()){
						if(viewingPrjExtent.getXMin() < loadedPrjExtent.getXMax() 
								&& viewingPrjExtent.getXMin() > loadedPrjExtent.getXMin()
								&& viewingPrjExtent.getYMin() > loadedPrjExtent.getYMin()
								&& viewingPrjExtent.getYMax() < loadedPrjExtent.getYMax())//compare with left extent
						{
							rv = true;
						}
						else
							rv = false;
					}else if(loadedPrjExtent.getYMin() < srvPrjFullExtent.getYMin()){
						if( viewingPrjExtent.getYMax() > loadedPrjExtent.getYMin()
								&& viewingPrjExtent.getYMax() < loadedPrjExtent.getYMax()
								&& viewingPrjExtent.getXMin() > loadedPrjExtent.getXMin()
								&& viewingPrjExtent.getXMax() < loadedPrjExtent.getXMax())//compare with top extent
						{
							rv = true;
						}
						else
							rv = false;
					}else if(loadedPrjExtent.getYMax() > srvPrjFullExtent.getYMax()){
						if(viewingPrjExtent.getYMin() < loadedPrjExtent.getYMax() 
								&& viewingPrjExtent.getYMin() > loadedPrjExtent.getYMin()
								&& viewingPrjExtent.getXMin() > loadedPrjExtent.getXMin()
								&& viewingPrjExtent.getXMax() < loadedPrjExtent.getXMax())//compare with bottom extent
						{
							rv = true;
						}
						else
							rv = false;
					}
				}
			}
			return rv;
		}

		/**
		 * Checks whether the view has been zoomed in past the constraint factor
		 * relative to the last queried extent.
		 * 
		 * @param currentViewExtent
		 * @return
		 */
		private boolean isZoomChanged(Envelope currentViewExtent) {
			// Treats a zoom-in of more than the factor as a change. With a last extent 300 wide
			// and constraintFactor 0.1, the view has to drop below 30 wide before a requery
			// happens. Zooming out is not checked here.
			return lastExtent != null && !lastExtent.isEmpty()
					&& currentViewExtent != null && !currentViewExtent.isEmpty()
					&& (currentViewExtent.getWidth() < lastExtent.getWidth() * constraintFactor
							|| currentViewExtent.getHeight() < lastExtent.getHeight() * constraintFactor);
		}
	}

	/**
	 * Updates the selection cache whenever attribute or spatial queries are
	 * performed
	 * 
	 * 
	 */
	class SelectionCache extends FeatureCache{

		private static final long serialVersionUID = 1L;

		public SelectionCache() {
			super();
			// The selection cache is filled only by selectFeatures, so it never starts out stale.
			this.needsRefresh = false;
		}

		@Override
		public boolean refreshIfStale() {
			// Always true: this cache never queries on view changes.
			return true;

		}

		@Override
		public void performRefresh(boolean useEnvelope) {
			// Refresh is not allowed for this cache.
		}
	}

	/**
	 * Execute the query, applying the result to the graphics layer. Pooled
	 * query tasks are stored in a queue as {@link WeakReference}s so that
	 * they can be cancelled.
	 * 
	 * @param query Defines the {@link Query} to be executed to service.
	 * @param callbackListener Defines the {@link CallbackListener} of
	 *            {@link FeatureSet}, a call back is invoked upon successful
	 *            query otherwise failed.
	 * 
	 */
	void executeQuery(Query query,
			final CallbackListener<FeatureSet> callbackListener,final boolean pool) {
		// Feature collections have no service behind them, so every server call on them throws.
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		TaskListener taskListener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, Object result) {
				FeatureSet response = (FeatureSet) result;
				handleResult(resultCode, response);
			}

			@Override
			public void onError(Throwable e) {
				callbackListener.onError(e);
				Log.w("ArcGIS", e);
			}

			public void handleResult(short resultcode,
					FeatureSet featureSet) {
				// Only result code 1 reaches the callback. Other codes are dropped without
				// onCallback or onError.
				if (resultcode == 1) {
					fillFields(featureSet);
					callbackListener.onCallback(featureSet);
				}
			}
		};
		String url = getUrl();
		QueryInput input = buildFeatureRequest(query);

		QueryFeatureSetTask task = new QueryFeatureSetTask(input, url, credentials,
				taskListener);

		// Pooled queries are tracked so that createMainHandler can cancel them. Queries on the
		// service executor cannot be cancelled that way, and a rejected submission is silently
		// dropped.
		if(pool){
			Future<FeatureSet> future = (Future<FeatureSet>) getPoolExecutor().submit(task);
			pendingQueries
					.add(new WeakReference<Future<FeatureSet>>(future));
		} else {
			try {
				getServiceExecutor().submit(task);
			} catch (RejectedExecutionException e) {
			}
		}
	}

	void executeIdsQuery(Query query,
			final CallbackListener<int[]> callbackListener) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		// This mutates the caller's query. The flag stays set afterwards.
		query.setReturnIdsOnly(true);

		TaskListener taskListener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, Object result) {
				FeatureSet response = (FeatureSet) result;
				handleResult(resultCode, response);
			}

			@Override
			public void onError(Throwable e) {
				callbackListener.onError(e);
				Log.w("ArcGIS", e);
			}

			public void handleResult(short resultcode,
					FeatureSet featureSet) {
				if (resultcode == 1) {
					fillFields(featureSet);
					notifyObjectIds(callbackListener, featureSet);
				}
			}

		};
		String url = getUrl();
		QueryInput input = buildFeatureRequest(query);
		
		QueryFeatureSetTask task = new QueryFeatureSetTask(input, url, credentials,taskListener);
		
		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
		}
	}

	void fillFields(FeatureSet resultFeatureSet) {
		// Server results that carry no field list borrow the layer's fields. A result that has its
		// own fields keeps them.
		if (resultFeatureSet != null && resultFeatureSet.getFields() == null
				&& this.layerInfo != null && this.layerInfo.getFields() != null) {
			resultFeatureSet
					.setFields(Arrays.asList(this.layerInfo.getFields()));
		}
	}

	void notifyObjectIds(CallbackListener<int[]> callbackListener,
			FeatureSet featureSet) {
		// The callback receives null rather than an empty array when no ids came back.
		int[] objectIds = null;
		
		if (featureSet != null) {
			Integer[] longObjIds = featureSet.getObjectIds();
			if (longObjIds != null && longObjIds.length > 0) {
				objectIds = new int[longObjIds.length];

				int index = 0;

				for (Integer id : longObjIds) {
					objectIds[index] = id;
					index++;
				}
			}
		}
		
		callbackListener.onCallback(objectIds);
	}

	/**
	 * Queries the FeatureCache using the native handle
	 * @param query
	 * @param callbackListener
	 */
	void queryCachedFeatures(final Query query,
			final CallbackListener<FeatureSet> callbackListener) {

		// The native handle is read now, on the calling thread, and that value is used later on
		// the worker.
		final long handle = nativeHandle;

		try {
			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {
					FeatureSet ret = null;

					try {
						if (isInitialized()) {
							// to get requested outFields
		
							List<String> lstOutFields = new ArrayList<String>();
							if(options.outFields != null){
								for (String outField : options.outFields) {
									// A "*" entry stops the collection, so the fields listed
									// before it are the only ones kept.
									if(outField != null && outField.equals("*"))
										break;
									lstOutFields.add(outField);
								}
							}
							
							int[] objIds = nativeQueryFeaturesGID(handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null : 
										GeometryEngine.geometryToEsriShape(query.getGeometry()),
									getObjectIdField());

							if (objIds != null && objIds.length > 0) {
								ArrayList<Graphic> graphics = new ArrayList<Graphic>();
								for (int id : objIds) {
									Graphic graphic = getGraphic(id);
									if (graphic != null) {
										graphics.add(graphic);
									}
								}

								// The callback gets null, not an empty FeatureSet, when nothing
								// matches. The spatial reference is set because results built from
								// cached graphics have none of their own.
								if (!graphics.isEmpty()) {
									// spatial reference is necessary
									ret = new FeatureSet();
									ret.setSpatialReference(getSpatialReference());
									ret.setGraphics(graphics
											.toArray(new Graphic[] {}));

								}
							}
							callbackListener.onCallback(ret);
						}else{
							//Cached Feature Layer has not yet been initialized.
							callbackListener.onError(new UnsupportedOperationException("Layer is not initialized."));
						}
					} catch (Exception e) {
						Log.e("ArcGIS","query Cached Features Failed.", e);
						callbackListener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}

	}

	void queryCachedIds(final Query query,
			final CallbackListener<int[]> callbackListener) {

		query.isReturnIdsOnly();

		final long handle = nativeHandle;
		try {
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (isInitialized()) {
							List<String> lstOutFields = new ArrayList<String>();
							if (objectIdField != null && objectIdField.length() > 0) {
								lstOutFields.add(objectIdField);
							}
							
							int[] objIds = nativeQueryOIDs(handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null : 
										GeometryEngine.geometryToEsriShape(query
										.getGeometry()), getObjectIdField());
							// Callback here
							callbackListener.onCallback(objIds);
						}else{
							//Cached Feature Layer has not yet been initialized.
							callbackListener.onError(new UnsupportedOperationException("Layer is not initialized."));
						}
					} catch (Exception e) {
						Log.e("ArcGIS","query Cached FeaturesID Failed.", e);
						callbackListener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Appends the definition expression and time filter to a query
	 * 
	 * @param query
	 * @return
	 */
	Query applyLayerFilters(Query query) {
		int filterCount = 0;
		StringBuilder defExpr = new StringBuilder();
		// A blank definition expression is ignored. Otherwise it and the query's where clause are
		// joined as "definition AND where"; for example "A=1" and "1=1" give "A=1 AND 1=1".
		if (definitionExpression != null
				&& definitionExpression.trim().length() > 0) {
			defExpr.append(definitionExpression);
			filterCount++;
		}

		String queryDefExpr = query.getWhere();
		if (queryDefExpr != null && queryDefExpr.trim().length() > 0) {
			if (filterCount > 0)
				defExpr.append(" AND "); //$NON-NLS-1$
			defExpr.append(queryDefExpr);
			filterCount++;
		}

		if (filterCount > 0) {
			query.setWhere(defExpr.toString());
		}
		// The layer's out fields override the query's. Without either, all fields are requested as
		// "*".
		if (options.outFields != null && options.outFields.length > 0){
			query.setOutFields(options.outFields);
		} else if(query.getOutFields() == null){
			query.setOutFields(new String[]{"*"});
		}

		if (this.getSpatialReference() != null) {
			query.setOutSpatialReference(this.getSpatialReference());
		}
		// apply the layer's time interval
		if(isTimeAware() && timeExtent != null){
			query.setTimeExtent(timeExtent);
		}
		// generalize geometries of non-editable layers
		if(!editingSupported && options.maxAllowableOffset >0){
			query.setMaxAllowableOffset(options.maxAllowableOffset);
		}

		return query;
	}

	public void selectFeatures(Query query,
			final SELECTION_METHOD selectionMethod, CallbackListener<FeatureSet> callbackListener) {

		Query newQuery = applyLayerFilters(query);
		// A query that can be answered locally never reaches the server. The local path skips
		// syncing the layer and only passes the results on to the caller.
		if (canQueryLocally(newQuery)) {
			queryCachedFeatures(newQuery,
					new FeatureSetCallback(callbackListener, selectionMethod, null, true, true));
		} else {
			CallbackListener<FeatureSet> wrapper = new FeatureSetCallback(
					callbackListener, selectionMethod, null,true/* replace graphics */,false/* skip local syncing */);
			executeQuery(newQuery, wrapper, false);
		}
	}

	public Graphic[] getSelectedFeatures() {
		Graphic[] features = null;
		if (getNumberOfGraphics() > 0) {
			ArrayList<Graphic> graphicsCol = new ArrayList<Graphic>();
			int[] graphicIds = getSelectionIDs();
			if (graphicIds != null) {
				for (int id : graphicIds) {
					Graphic g = getGraphic(id);
					if (g != null) {
						graphicsCol.add(g);
					}
				}
			}
			features = graphicsCol.toArray(new Graphic[] {});
		}
		return features;
	}

	Map<Integer, Graphic> getGraphicsByOid() {
		Map<Integer, Graphic> graphicMap = new HashMap<Integer, Graphic>();

		
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {

			// map the selected graphics by their object id
			int[] selectedIds = getSelectionIDs();
			if (selectedIds != null) {
				for (int gid : selectedIds) {
					Graphic featureGraphic = getGraphic(gid);
					if (featureGraphic != null) {
						Integer oid = (Integer) featureGraphic
								.getAttributeValue(objectIdField);

						if (oid != null) {
							graphicMap.put(oid, featureGraphic);
						}
					}
				}
			}
		}
		return graphicMap;
	}

	Map<Integer, Integer> getGraphicIdsByOid() {
		Map<Integer, Integer> oidMap = new HashMap<Integer, Integer>(); // <OID,GID>

		// Get All existing graphics from the graphics Layer
		int[] gids = getGraphicIDs();

		if (gids != null
				&& gids.length > 0
				&& objectIdField != null
				&& objectIdField.length() > 0) {
			int[] oids = getGraphicOIDs(objectIdField);

			for (int index = 0; index < gids.length; index++) {
				// getGraphicOIDs is taken to return one object id per graphic id, in the same
				// order as getGraphicIDs. Duplicate object ids keep the last graphic id.
				oidMap.put(new Integer(oids[index]), new Integer(gids[index]));
			}
		}
		return oidMap;
	}

	/**
	 * Given the Object Id, returns the Graphic Id for graphic which has provided Object Id field.
	 * 
	 * @param objectId
	 * @return Graphic Id.
	 */
	public int getGraphicIDWithOID(int objectId){
		// Get All existing graphics from the graphics Layer
		int[] gids = getGraphicIDs();

		if (gids != null && gids.length > 0 
				&& objectIdField != null && objectIdField.length() > 0) {
			int[] oids = getGraphicOIDs(objectIdField);
			if (oids != null && oids.length > 0){
				for (int index = 0; index < oids.length; index++) {
					if (oids[index] == objectId){
						return gids[index];
					}
				}
			}
		}
		// -1 means no graphic carries this object id, or the layer has no object id field.
		return -1;
	}

	/**
	 * Returns a Map containing key as Object Id and value as Graphic ID for graphics
	 * which have provided Object Id field.
	 * 
	 * @param objectIds
	 * @return Map containing Key (Object ID) and value (Graphic ID)
	 */
	public Map<Integer, Integer> getGraphicIDsWithOIDs(int[] objectIds){
		Map<Integer, Integer> oidMap = new HashMap<Integer, Integer>(); // <OID,GID>
		if (objectIds!=null && objectIds.length>0){
			//Map has default value -1, later set with corresponding graphic id found.
			for(int objId : objectIds){
				// Every requested id is present in the result. Ids without a matching graphic keep
				// -1, and for duplicate object ids the first graphic wins.
				oidMap.put(objId, -1);
			}

			// Get All existing graphics from the graphics Layer
			int[] gids = getGraphicIDs();

			if (gids != null && gids.length > 0 
					&& objectIdField != null && objectIdField.length() > 0) {
				int[] oids = getGraphicOIDs(objectIdField);
				if (oids != null && oids.length > 0){
					// Find mapping of graphic ID corresponding to the Object ID provided. 
					for (int objectId : objectIds) {
						for (int index = 0; index < oids.length; index++) {
							if (oids[index] == objectId){
								oidMap.put(objectId, gids[index]);
								break;//Break after finding first match, no need to process further
							}
						}
					}
				}
			}
		}
		return oidMap;
	}

	/**
	 * 
	 * @param objectId
	 * @param attachment
	 * @param callback
	 */
	public void addAttachment(int objectId, File attachment,
			CallbackListener<FeatureEditResult> callback) {
		String contentType = null;
		String fileName = attachment.getName();

		// Names of two characters or fewer are never looked up, and the content type stays null.
		if (fileName != null && fileName.length() > 2) {
			// dotWhere is the index just after the last dot, or 0 when there is no dot. For
			// "photo.jpg", lastIndexOf gives 5, so dotWhere is 6, the length is 9, and "jpg" is
			// looked up. For "a.b", dotWhere is 2, which is not below 3 - 1, so a one-character
			// extension gives no content type.
			int dotWhere = fileName.lastIndexOf('.') + 1;
			int nameLength = fileName.length();
			if (dotWhere > 0 && dotWhere < nameLength - 1) {
				contentType = mimeTypeMap.getMimeTypeFromExtension(fileName
						.substring(dotWhere, nameLength));
			}
		}

		addAttachment(objectId, attachment, contentType, callback);
	}

	/**
	 * Adds attachment to feature service. objectId defines feature to which
	 * attachement belongs.
	 * 
	 * @param objectId
	 * @param attachment
	 * @param providedContentType
	 * @param callback
	 */
	public void addAttachment(int objectId, File attachment,
			String providedContentType,
			final CallbackListener<FeatureEditResult> callback) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		AttachmentInput addAttachmentRequest = new AttachmentInput();
		addAttachmentRequest.setObjectId((int) objectId);
		addAttachmentRequest.setAttachment(attachment, null);
		if (providedContentType != null && providedContentType.length() > 0) {
			addAttachmentRequest.setContentType(providedContentType);
		
		}
		
		String url = getUrl();
		TaskListener listener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, Object result) {
				FeatureEditResult addResult = (FeatureEditResult) result;
				handleResult(resultCode, addResult);

			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			public void handleResult(short resultcode,
					FeatureEditResult addAttachmentResult) {
				if (resultcode == 1) {
					callback.onCallback(addAttachmentResult);
				}
			}

		};
		
		AddAttachmentTask task = new AddAttachmentTask(addAttachmentRequest,
				url, credentials, listener);

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Deletes feature attachments
	 * 
	 * @param objectId
	 * @param attachmentIds
	 * @param callback
	 */
	public void deleteAttachments(int objectId, int[] attachmentIds,
			final CallbackListener<FeatureEditResult[]> callback) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		AttachmentInput request = new AttachmentInput();
		request.setObjectId(objectId);
		request.setAttachmentIds(toLongArray(attachmentIds));

		String url = getUrl();

		TaskListener listener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, 
					Object result) {
				FeatureEditResult[] deleteResults = (FeatureEditResult[]) result;
				handleResult(resultCode, deleteResults);
			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			void handleResult(short resultcode,
					FeatureEditResult[] deleteAttachmentResult) {
				if (resultcode == 1) {
					callback.onCallback(deleteAttachmentResult);
				}
			}

		};
		
		DeleteAttachmentsTask task = new DeleteAttachmentsTask(request, url, credentials,
				listener);

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Convert an int[] to a long[]
	 * 
	 * @param ids
	 * @return long[]
	 */
	private long[] toLongArray(int[] ids) {
		long[] returnIds = null;
		// A null or empty input gives null, not an empty array.
		if (ids != null && ids.length > 0) {
			returnIds = new long[ids.length];
			for (int i = 0; i < ids.length; i++) {
				returnIds[i] = (long) ids[i];
			}
		}
		return returnIds;
	}

	public void queryAttachmentInfos(int objectId,
			final CallbackListener<AttachmentInfo[]> callback) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		AttachmentInput request = new AttachmentInput();
		request.setObjectId(objectId);

		String url = getUrl();

		TaskListener listener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, 
					Object result) {
				AttachmentInfo[] attachmentInfos = (AttachmentInfo[]) result;

				handleResult(resultCode, attachmentInfos);
			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			public void handleResult(short resultcode,
					AttachmentInfo[] queryAttachmentResult) {
				if (resultcode == 1) {
					callback.onCallback(queryAttachmentResult);
				}
			}

		};

		AttachmentInfosTask task = new AttachmentInfosTask(request, url,
				credentials, listener);

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
		}
	}

	public void applyEdits(final Graphic[] adds, final Graphic[] deletes,
			final Graphic[] updates,
			final CallbackListener<FeatureEditResult[][]> callback) {

		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		
		ApplyEditsInput applyEditsInput = new ApplyEditsInput();
		applyEditsInput.adds = (adds);
		applyEditsInput.deletes = (toObjectIds(deletes));
		applyEditsInput.updates = (updates);
		// Geometry updates are sent as the layer's setting, read from the service in initLayer.
		applyEditsInput.withGeometry = allowGeometryUpdates;
		applyEditsInput.setSpatialReference(getSpatialReference());
		
		String url = getUrl();

		TaskListener listener = new TaskListener() {

			@Override
			public void onCompletion(short resultCode, 
					Object result) {
				FeatureEditResult[][] ret = (FeatureEditResult[][]) result;
				handleResult(resultCode, ret);
			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			public void handleResult(short resultcode,
					FeatureEditResult[][] applyEditsResult) {
				// The local graphics are updated before the caller hears of success, so the
				// callback sees the edited layer.
				if (resultcode == 1) {
					updateLocalFeatures(adds, deletes, updates,
							applyEditsResult, callback);
					callback.onCallback(applyEditsResult);
				}
			}

		};
		
		ApplyEditsTask task = new ApplyEditsTask(applyEditsInput, url, credentials,
				listener);

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * This method applies the adds, deletes, and updates to the local graphics layer. Called after a successful applyEdits response.
	 * @param adds
	 * @param deletes
	 * @param updates
	 * @param applyEditsResult
	 * @param callback
	 */
	void updateLocalFeatures(Graphic[] adds, Graphic[] deletes,
			Graphic[] updates, FeatureEditResult[][] applyEditsResult,
			CallbackListener<FeatureEditResult[][]> callback) {
		try {
			// The result has exactly three rows: 0 for adds, 1 for deletes, 2 for updates. Any
			// other shape leaves the local graphics untouched.
			if (applyEditsResult == null || applyEditsResult.length != 3) {
				return;
			}
			String username = getCredentials() == null ? null : getCredentials().getUserName();//Getting username from the credentials
			// One timestamp is shared by every add and update from this response.
			Long timestamp= new Long(System.currentTimeMillis());
			
			if (adds != null && adds.length > 0) {
				ArrayList<Graphic> uCaddedGraphics = new ArrayList<Graphic>();
				// Result entries are matched to the input graphics by position, so
				// applyEditsResult[0][i] belongs to adds[i].
				for (int i = 0; i < applyEditsResult[0].length; i++) {
					if (applyEditsResult[0][i].isSuccess()) {
						Graphic gr = adds[i];
						// Objectid field is required to be updated
						Map<String, Object> attributes = gr.getAttributes();				
						if (objectIdField != null
								&& !objectIdField.equals("")) //$NON-NLS-1$
						{
							// The id assigned by the service replaces whatever object id the local
							// graphic carried. This way later lookups by object id find the new
							// graphic.
							attributes.put(objectIdField,
									(int) applyEditsResult[0][i].getObjectId());
						}

						// set the global id returned by the service
						if (layerInfo.getGlobalIdField() != null
								&& !layerInfo.getGlobalIdField().equals("")) {//$NON-NLS-1$
							attributes.put(layerInfo.getGlobalIdField(),
									applyEditsResult[0][i].getGlobalId());
						}
						//Now Creation  info will be updated
						if(editFieldsInfo != null){
							if(editFieldsInfo.getCreatorField() != null){
								attributes.put(editFieldsInfo.getCreatorField(), username);
							}
							if(editFieldsInfo.getCreationDateField() != null){
								attributes.put(editFieldsInfo.getCreationDateField(), timestamp);
							}
						}
						// The symbol is dropped, so the added graphic is drawn by the layer
						// renderer.
						Graphic g = new Graphic(gr.getGeometry(), null, attributes);
						uCaddedGraphics.add(g);
					}
				}
				// addNewGraphics filters only when the layer holds no graphics yet. Otherwise
				// these are added as they are.
				addNewGraphics(uCaddedGraphics.toArray(new Graphic[] {}));
			}

			if (deletes != null && deletes.length > 0) {
				ArrayList<Integer> oidsToRemoveFromCache = new ArrayList<Integer>();
				for (int i = 0; i < applyEditsResult[1].length; i++) {
					if (applyEditsResult[1][i].isSuccess()) {
						oidsToRemoveFromCache.add((int) applyEditsResult[1][i]
								.getObjectId());
					}
				}
				removeGraphicsByOids(oidsToRemoveFromCache);
			}

			if (updates != null && updates.length > 0) {
				ArrayList<Graphic> uCupdatedGraphics = new ArrayList<Graphic>();
				for (int i = 0; i < applyEditsResult[2].length; i++) {
					if (applyEditsResult[2][i].isSuccess()) {
						Graphic updatedGraphic = updates[i];
						if(updatedGraphic!=null){
							Map<String, Object> attributes = updatedGraphic.getAttributes();
							//Now lastEdit info will be updated
							if(editFieldsInfo != null){
								if(editFieldsInfo.getEditorField() != null){
									attributes.put(editFieldsInfo.getEditorField(), username);
								}
								if(editFieldsInfo.getEditDateField() != null){
									attributes.put(editFieldsInfo.getEditDateField(), timestamp);
								}
							}
							Graphic g = new Graphic(updatedGraphic.getGeometry(), null, attributes);
							uCupdatedGraphics.add(g);
						}
					}
				}
				// Only updated graphics already present in the layer are replaced. Updates whose
				// object id is not found locally are dropped.
				replaceGraphics(uCupdatedGraphics.toArray(new Graphic[] {}));
			}
		} catch (Exception ex) {
			IllegalArgumentException e = new IllegalArgumentException(	"The applyEdits failed.\n" + ex);
			Log.e("ArcGIS", "Failed when updating local features.", e);
			callback.onError(ex);
		}

	}

	/**
	 * Removes the graphics with the given object ids.
	 * 
	 * @param oids
	 */
	void removeGraphicsByOids(List<Integer> oids) {
		if (!oids.isEmpty()) {
			Map<Integer, Integer> existingGraphicMap = getGraphicIdsByOid(); // <OID,GID>
			for (Integer oid : oids) {
				Integer gid = existingGraphicMap.get(oid);
				if (gid != null) {
					removeGraphic(gid);
				}
			}
		}
	}

	/**
	 * @param graphics
	 * @return
	 */
	final long[] toObjectIds(Graphic[] graphics) {
		long[] objectIds = null;
		if (graphics != null && graphics.length > 0) {
			objectIds = new long[graphics.length];
			for (int i = 0; i < graphics.length; i++) {
				objectIds[i] = getObjectId(graphics[i], objectIdField);
			}
		}
		return objectIds;
	}

	private long getObjectId(Graphic g,String oidField) {
		Object oid = g.getAttributeValue(oidField);
		long lOid;
		// Object ids may arrive as Integer or Long. Any other value, including null, maps to -1.
		if (oid instanceof Integer) {
			lOid = ((Integer) oid).longValue();
		} else if (oid instanceof Long) {
			lOid = ((Long) oid).longValue();
		} else {
			lOid = -1;
		}
		return lOid;
	}

	public boolean isEditable() {
		return featureCollection ? false : this.editingSupported;
	}

	public EditInfo getEditInfo(Graphic feature, EditInfo.ACTION_TYPE actionType) {

		// Obtain the edit information
		if (editFieldsInfo != null) {
			String username = null;
			// Long.MIN_VALUE marks a missing date. An EditInfo is returned only when a non-empty
			// user name or a date was found.
			long timestamp = Long.MIN_VALUE;
			switch(actionType)
			{
			case EDIT:
				if (editFieldsInfo.getEditorField() != null) {
					username = (String) feature.getAttributeValue(
							editFieldsInfo.getEditorField());
				}
				if (editFieldsInfo.getEditDateField() != null) {
					Object obj = feature.getAttributeValue(
							editFieldsInfo.getEditDateField());
					timestamp = DateUtil.toMillis(obj);
				}	

				break;
			// Every action other than EDIT reads the creation fields.
			default:
				if (editFieldsInfo.getCreatorField() != null) {
					username = (String) feature.getAttributeValue(
							editFieldsInfo.getCreatorField());
				}
				if (editFieldsInfo.getCreationDateField() != null) {
					Object obj = feature.getAttributeValue(
							editFieldsInfo.getCreationDateField());
					timestamp = DateUtil.toMillis(obj);
				}
				break;
			}
			// If either of the infos are available, there is edit information to use.
			if((username != null && username.length() != 0) || timestamp != Long.MIN_VALUE){
				return new EditInfo(username, timestamp, actionType);
			}			
		}	
		return null;

	}

	/**
	 * Determines the layer's editing capabilities for the given graphic.
	 * 
	 * @return
	 */
	public EditCapabilities getEditCapabilities(Graphic g) {

		EditCapabilities editCapabilities = new EditCapabilities();
		// Layer's editing capabilities
		if (!editingSupported) {// Editing is not supported
			editCapabilities.canCreate = false;
			editCapabilities.canUpdate = false;
			editCapabilities.canDelete = false;
		} else {
			// Obtain the layer's service capabilities
			LayerServiceCapabilities sc = getCapabilities();
			// When the service reports none of create, update or delete, all three stay allowed.
			// Otherwise each unsupported one is switched off.
			if (sc.isCreateSupported() || sc.isUpdateSupported() || sc.isDeleteSupported()){//In case all are not supported
				if(!sc.isCreateSupported()){
					editCapabilities.canCreate = false;	
				}
				if(!sc.isUpdateSupported()){
					editCapabilities.canUpdate = false;
				}	
				if(!sc.isDeleteSupported()){
					editCapabilities.canDelete = false;
				}
			}
			// Obtain the access control rules for the feature layer.
			if (g != null && ownershipAccessControl != null) {				
				String username = getCredentials() == null ? null : getCredentials().getUserName();
				String creator = null;
				if(editFieldsInfo != null) {
					creator = (String) g.getAttributeValue(editFieldsInfo.getCreatorField());
				}						
				if (!ownershipAccessControl.isAllowOthersToUpdate()){		
					editCapabilities.canUpdate = isCreatorMatch(username, creator);
				}
				if(!ownershipAccessControl.isAllowOthersToDelete()){		
					editCapabilities.canDelete = isCreatorMatch(username, creator);
				}
			}
		}
		return editCapabilities;
	}

	public boolean isAllowGeometryUpdates() {
		return this.allowGeometryUpdates;
	}

	public static class EditCapabilities {
		boolean canCreate = true;
		boolean canUpdate = true;
		boolean canDelete = true;

		public boolean isCreate() {
			return canCreate;
		}

		public boolean isUpdate() {
			return canUpdate;
		}

		public boolean isDelete() {
			return canDelete;
		}
	}

	/**
	 * Execute a query behaviour depending on the feature layers mode
	 */
	public void queryFeatures(Query query,final CallbackListener<FeatureSet> callbackListener) {

		Query newQuery = applyLayerFilters(query);
		if(canQueryLocally(newQuery)){
			queryCachedFeatures(newQuery,
					new FeatureSetCallback(callbackListener, null, true, null, true, true));
		} else {
			CallbackListener<FeatureSet> wrapper = new FeatureSetCallback(
					callbackListener, null, true, null, true, false);
			executeQuery(newQuery, wrapper, false);
		}
	}

	public void queryIds(Query query, CallbackListener<int[]> callbackListener) {

		Query newQuery = applyLayerFilters(query);
		if (canQueryLocally(newQuery)) {
			queryCachedIds(newQuery, callbackListener);
		} else {
			executeIdsQuery(newQuery, callbackListener);
		}

	}

	/**
	 * Determines if a query is ready to be queried locally using the cache
	 * 
	 * @param query
	 * @return
	 */
	private boolean canQueryLocally(Query query) {

		// Feature collections are always queried locally once a native handle exists. Service
		// layers go to the server for time filters, any where clause, restricted out fields, or
		// differing spatial references.
		boolean canQuery = false;
		if (nativeHandle != 0) {
			
			if(featureCollection){
				canQuery=true;
			}
			else{
				if (query == null) {
					return false;
				}

				if (query.getTimeExtent() != null){
					return false;
				}
				boolean hasDefinitionExpr = query.getWhere() != null
						&& query.getWhere().length() > 0;
				// Local queries hold only when all fields are cached, that is, out fields are
				// unset or exactly "*".
				boolean hasOutfields = options.outFields==null||
						(options.outFields.length==1 && 
								"*".equals(options.outFields[0])) ? true : false;
				boolean outSRDifferent = query.getOutSpatialReference() != null
						&& query.getInSpatialReference() !=null
						&& !query.getOutSpatialReference().equals(
								query.getInSpatialReference());
				boolean inSRDifferent = query.getInSpatialReference() != null
						&& !JsonGeneratorUtil.isSameSpatialReference(query.getInSpatialReference(),
								getSpatialReference());

				if (outSRDifferent || inSRDifferent || !hasOutfields || hasDefinitionExpr) {
					return false;
				}

				switch (options.mode) {
				case SNAPSHOT:
					if (isInitialized() && featureCache.inProgress.get()) {
						// Both branches of this conditional give true, so in snapshot mode any
						// query is answered locally once the cache is loaded.
						canQuery = SpatialRelationship.INTERSECTS == query
								.getSpatialRelationship()
								&& query.getGeometry() != null
								&& query.getGeometry() instanceof Envelope ? true
										: true;
					}
					break;

				// The selection cache holds only selected features, so queries always go to the
				// server.
				case SELECTION:					
					break;

				case ONDEMAND:

					if (isInitialized() && featureCache.inProgress.get()) {
						if (!hasDefinitionExpr
								&& SpatialRelationship.INTERSECTS == query
								.getSpatialRelationship()
								&& query.getGeometry() != null
								&& query.getGeometry() instanceof Envelope) {
							Envelope env = (Envelope) query.getGeometry();
							Envelope viewExtent = getCurrentViewExtent();
							// In on-demand mode only envelopes inside the current view are
							// answered locally, because features outside it may not be cached.
							if (viewExtent != null
									&& !viewExtent.isEmpty()
									&& viewExtent.getXMax() >= env.getXMax()
									&& viewExtent.getYMax() >= env.getYMax()
									&& viewExtent.getXMin() <= env.getXMin()
									&& viewExtent.getYMin() <= env.getYMin()) {
								canQuery = true;
							}
						}
					}
					break;
				default:
				}
			}
		}
		return canQuery;
	}

	public ArcGISPopupInfo createPopupInfo() {

		PopupInfo _pi = new PopupInfo();
		_pi.setMaxScale(getMaxScale());
		_pi.setMinScale(getMinScale());

		LinkedHashMap<String, PopupFieldInfo> popupFields = new LinkedHashMap<String, PopupFieldInfo>();
		Field[] fields = this.getFields();
		if (fields != null) {
			for (Field field : fields) {
				PopupFieldInfo pfi = new PopupFieldInfo();
				pfi.setFieldName(field.getName());
				pfi.setLabel(field.getAlias());
				// global id and object id fields are neither editable nor visible
				if ((getGlobalIdField() != null && getGlobalIdField().equals(field.getName()))
						|| (getObjectIdField() != null && getObjectIdField().equals(field.getName()))){
					pfi.setEditable(false);
					pfi.setVisible(false);
				}
				popupFields.put(field.getName(), pfi);
			}
		}
		_pi.setFieldInfos(popupFields);

		ArcGISPopupInfo _api = new ArcGISPopupInfo(_pi);
		_api.layerServiceInfo = this.layerInfo;
		// mark popups of a feature collection layer
		_api.setWebMapFeatureCollection(featureCollection);
		return _api;

	}
	
	/**
	 * Creates a Graphic object from a template for a geometry. The template's
	 * prototype gives the default values for the attributes; without a
	 * template, only the object id field is added.
	 * 
	 * @param template
	 * @param geometry
	 */
	public Graphic createFeatureWithTemplate(FeatureTemplate template,
			Geometry geometry){
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		if (template != null){
			// The template's prototype map is used as the attribute map itself, so changes to the
			// new graphic's attributes also change the prototype.
			attributes = (Map<String, Object>) template.getPrototype();
		}
		// Add OBJECT ID field into attribute map, if available, otherwise use
		// default value.
		else if (this.getObjectIdField() != null && this.getObjectIdField().length() > 0) {
			// Without a template, only the object id field is present, set to null until the
			// service assigns an id.
			attributes.put(this.getObjectIdField(), null);
		}
		
		return new Graphic(geometry, null, attributes);		
	}
	/* Creates a graphic from the first template of the given feature type,
	 * or returns null when the type has no templates.
	 */
	public Graphic createFeatureWithType(FeatureType type, Geometry geometry){
		Graphic feature = null;
		// Only the first template is used. A type with no templates gives null.
		FeatureTemplate templates[]=type.getTemplates();
		if ( (templates!=null) && (templates.length>0)) {
			feature = createFeatureWithTemplate(templates[0],geometry);
		}
		return feature;
	}

	public boolean isTable() {
		return this.table;
	}

	public FeatureType[] getTypes() {
		return this.layerInfo == null ? null : this.layerInfo.getSubTypes();
	}

	public FeatureType getType(String typeId) {
		return this.layerInfo == null ? null : this.layerInfo.getSubType(typeId);
	}

	public FeatureTemplate[] getTemplates() {
		List<FeatureTemplate> lt = layerInfo.getTemplates();
		// This reads layerInfo without a null check, so it is meant for initialized layers.
		return lt == null ? null : lt.toArray(new FeatureTemplate[]{});
	}

	public String[] getOutFields() {
		return this.options.outFields == null ? null : this.options.outFields;
	}
	
	public String getObjectIdField() {
		return objectIdField == null || objectIdField.length() <= 0 ? null : objectIdField;
	}

	public String getTypeIdField() {
		return this.layerInfo == null ? null : this.layerInfo.getTypeIdField();
	}

	public String getDisplayField() {
		return this.layerInfo == null ? null : this.layerInfo.getDisplayField();
	}

	public String getGlobalIdField() {
		return this.layerInfo == null ? null : this.layerInfo.getGlobalIdField();
	}

	/**
	 * 
	 * @param fields
	 */
	void applyOutFields(String fields[]){
		if(fields != null && fields.length > 0){
			ArrayList<String> outFields = new ArrayList<String>();
			for(String string : fields){
				// Field names are trimmed. A null entry would throw here.
				outFields.add(string.trim());
			}
			// There should always be Object Id field requested in the out fields, if it is not already supplied.
			if(objectIdField != null && objectIdField.length() > 0 && 
					!outFields.contains(objectIdField) && !outFields.contains("*")){
				outFields.add(objectIdField);	
			}
			options.outFields = outFields.toArray(new String[]{});
		}else{
			// A null or empty list means all fields.
			options.outFields = null;
		}
	}
	public boolean hasAttachments() {
		if(layerInfo == null || featureCollection){
			return false;
		}
		return layerInfo.isHasAttachments();
	}

	/**
	 * Fetch an attachment from the feature service
	 * 
	 * @param objectId
	 * @param attachmentId
	 * @return 
	 */
	public InputStream retrieveAttachment(int objectId, int attachmentId) {
		if(featureCollection)
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		// The attachment URL is formed as <layer url>/<objectId>/attachments/<attachmentId>.
		StringBuilder url = new StringBuilder(getUrl());
		url.append('/').append(objectId).append("/attachments/").append(attachmentId); //$NON-NLS-1$
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("f", "json"); //$NON-NLS-1$ //$NON-NLS-2$
		ServiceCredentials credentials = ServiceCredentials.create(getUrl(), this.credentials);

		return ResourceFetcher.openStream(url.toString(), paramMap, credentials);
	}

	/**
	 * Clear the graphics layer associated with the feature layer.
	 */
	public void clear() {
		removeAll();
		// The expiration timer is stopped together with the graphics. Errors from cancel are
		// ignored.
		if(expirationTimer != null){
			try{
				expirationTimer.cancel();	
			}catch(Exception ex){}			
		}
	}

	public Geometry.Type getGeometryType() {
		return this.layerInfo == null ? null : this.layerInfo.getGeometryType();
	}

	/**
	 * Get view extent in current SpatialReference
	 */
	Envelope getCurrentViewExtent() {
		Envelope envelope = null;
		Polygon viewExtent = getExtent();
		if (viewExtent != null && !viewExtent.isEmpty()) {
			envelope = new Envelope();
			viewExtent.queryEnvelope(envelope);
		}
		return envelope;
	}

	/**
	 * Clean resources when the layer is destroyed
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() {
		this.clear();
		super.finalize();
	}

	/**
	 * Returns the ESRI ArcGIS service capabilities
	 * @return
	 */
	public LayerServiceCapabilities getCapabilities() {
		return layerInfo == null ? null : layerInfo.getCapabilities();
	}

	public ArcGISPopupInfo getPopupInfo() {
		return getPopupInfo(0);
	}

	@Override
	public ArcGISPopupInfo getPopupInfo(int id){
		ArcGISPopupInfo api = super.getPopupInfo(id);
		if(api != null){
			if(api.layerServiceInfo == null){
				api.layerServiceInfo = this.layerInfo;
			}
		}
		return api;
	}

	
	@Override
	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos){
		if(featureCollection){
			//When we load Popup infos we need to set layer Info for the case of Feature Collection
			for (java.util.Map.Entry<Integer, ArcGISPopupInfo> entry : popupInfos.entrySet()) {
				ArcGISPopupInfo api = entry.getValue();
				if(api != null && api.isWebMapFeatureCollection()){
					api.layerServiceInfo = layerInfo;
				}

			}
		}
		super.setPopupInfos(popupInfos);	
	}

	/**
	 * Checks if a map view is ready
	 * @return
	 */
	final boolean isViewReady(){
		// A view counts as ready only once it has a positive size and a native handle exists.
		return (getWidth() > 0 && getHeight() > 0) && nativeHandle != 0 ;
	}

	@Override
	public void recycle() {
		// Pending pooled queries are cancelled before the layer releases its resources.
		createMainHandler();
		super.recycle();
	}

	protected void initialUpdate() {
		updateCacheIfVisible();
	}

	/**
	 * Two calls are needed before the first cache update: one from initLayer and one from
	 * updateSpatialReferenceStatus, in either order. The first call moves initializationState from
	 * 0 to 1, and the second moves it from 1 to 2 and runs initialUpdate. A layer that failed
	 * (state -1) moves neither way. The method is synchronized so that the two callers cannot both
	 * miss the 1-to-2 step.
	 */
	synchronized void checkInitialUpdate() {
		// See the comment on the method: the second of the two calls runs the first cache update.
		if (initializationState.compareAndSet(1, 2))
			initialUpdate();
		else
			initializationState.compareAndSet(0, 1);
	}

	/**
	 * Add selected graphics.
	 * 
	 * @param graphic
	 */
	int addSelectedGraphic(Graphic graphic) {
		int graphicId = -1;
		if(nativeHandle != 0 && graphic != null){
			Geometry geom = graphic.getGeometry();
			graphicId = nativeAddSelectedGraphic(nativeHandle, geom == null ? null : 
					GeometryEngine.geometryToEsriShape(geom),
							JsonGeneratorUtil.toTypedJson(graphic.getAttributes()));
		} 
		return graphicId;
	}


	@Override
	public void setGraphicVisible(int id, boolean visible) {
		super.setGraphicVisible(id, visible);
		// A hidden object id is remembered so that syncGraphics can hide the graphic again after a
		// refresh replaces it.
		Integer oid = getObjectID(id, getObjectIdField());
		if(oid != null && oid.intValue() >= 0){
			if(!visible){
				if(!hiddenObjectIds.contains(oid)){
					hiddenObjectIds.add(oid);
				}
			} else {
				if(hiddenObjectIds.contains(oid)){
					hiddenObjectIds.remove(oid);
				}
			}
		}
	}

	/**
	 * 
	 * @param query
	 * @return
	 */
	private QueryInput buildFeatureRequest(Query query) {
		QueryInput input = new QueryInput();
		input.setWhere(query.getWhere());
		input.setText(query.getText());
		input.setGeometry(query.getGeometry());
		input.setSpatialRelationship(query.getSpatialRelationship());
		input.setInSpatialReference(query.getInSpatialReference());
		input.setOutSpatialReference(query.getOutSpatialReference());
		input.setReturnGeometry(query.isReturnGeometry());
		input.setOutFields(query.getOutFields());
		input.setObjectIds(query.getObjectIdsInLong());
		input.setReturnIdsOnly(query.isReturnIdsOnly());
		input.setMaxAllowableOffset(query.getMaxAllowableOffset());
		if(isTimeAware()){
			input.setTimeExtent(query.getTimeExtent());
		}
		return input;
	}
	/**
	 * Get the EditFieldsInfo of the layer, or null if not available.
	 * @return
	 */
	public EditFieldsInfo getEditFieldsInfo() {
		return editFieldsInfo;
	}
	/**
	 * Get the OwnershipBasedAccessControlForFeatures of the layer, or null if not available.
	 * @return
	 */
	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures(){
		return ownershipAccessControl;
	}

	@Override
	public boolean isTimeAware(){
		// isInitialized is checked first, so layerInfo is read only after initialization.
		return isInitialized() && layerInfo.getTimeInfo() != null;
	}

	@Override
	public TimeExtent getTimeExtent(){
		return isTimeAware() ? layerInfo.getTimeInfo().getTimeExtent():null;
	}

	@Override
	public TimeExtent getTimeInterval(){
		return this.timeExtent;
	}

	@Override
	public void setTimeInterval(TimeExtent timeExtent){
		this.timeExtent = timeExtent;
		// notify the feature cache to automatically refresh
		if(isInitialized() && !featureCache.needsRefresh && timeExtent != null ){
			featureCache.needsRefresh = true;
		}
		this.refresh();
	}

	@Override
	public TimeInfo getTimeInfo(){
		return isTimeAware() ? layerInfo.getTimeInfo():null;
	}

	/**
	 * When the scale changes by more than this factor, the layer will update
	 * @return
	 */
	public double getConstraintFactor() {
		return constraintFactor;
	}

	/**
	 * When the scale changes by more than this factor, the layer will update
	 * @param constraintFactor
	 */
	public void setConstraintFactor(double constraintFactor) {
		// Any value that is not at most 1.0 becomes 1.0, NaN included, because the test is
		// negated. For example, 2.5 becomes 1.0 and 0.2 stays 0.2.
		this.constraintFactor = (!(constraintFactor<=1.0)?1.0:constraintFactor);
	}
	
	/**
	 * Indicates whether the last query exceeded the transfer limit imposed by the service.
	 * 
	 * @return true if it exceeded the transfer limit, false otherwise.
	 */
	public boolean isLastQueryExceededTransferLimit(){
		return exceededTransferLimit;
	}

	/**
	 * On the next query, query by object ids if possible.
	 * 
	 */
	public void setRequeryIfExceededTransferLimit(boolean requeryIfExceeded){
		String version = this.layerInfo == null ? null: this.layerInfo.getVersion();
		// Only supported for services newer than 10.0 in ONDEMAND mode.
		if(version == null || version.startsWith(VERSION_10_0) || options == null 
				|| this.options.mode != MODE.ONDEMAND){
			Log.i("ArcGIS", "Exceeded transfer limit is not supported." +
					" Please ensure you are using at least ArcGIS 10.1 or later, and that you are in ONDEMAND mode.");
			return;
		}
		this.requeryIfExceeded = requeryIfExceeded;
	}
	
	public boolean isRequeryIfExceededTransferLimit(){
		return requeryIfExceeded;
	}

	/**
	 *@param gids
	 * @param add
	 */	
	@Override
	public void setSelectedGraphics(int gids[],boolean add){
		super.setSelectedGraphics(gids, add);
		if(gids != null){
			for(int gid : gids){
				Integer oid = getObjectID(gid, getObjectIdField());
				if(oid != null && oid.intValue() >= 0){
					if(add){
						if(!selectedObjectIds.contains(oid)){
							selectedObjectIds.add(oid);
						}
					} else {
						if(selectedObjectIds.contains(oid)){
							selectedObjectIds.remove(oid);
						}
					}
				}
			}
		}
	}

	/**
	 * Clear all the current selection and the local cache.
	 */
	@Override
	public void clearSelection(){
		super.clearSelection();
		selectedObjectIds.clear();
	}
	/**
	 * Remove all graphics and clear all tracked ids
	 */
	@Override
	public void removeAll(){
		super.removeAll();
		selectedObjectIds.clear();
		persistedObjectIds.clear();
		hiddenObjectIds.clear();
	}

	/**
	 * Remove a graphic and clean up the local arrays
	 */
	@Override
	public void removeGraphic(int id){
		// The object id is read before super.removeGraphic, while the graphic still exists.
		Integer oid = getObjectID(id, getObjectIdField());
		if(oid != null && oid.intValue() >= 0){
		
			// The selected ids are left as they are here. Only the persisted and hidden marks are
			// dropped.
			persistedObjectIds.remove(oid);
			hiddenObjectIds.remove(oid);
		}
		super.removeGraphic(id);
	}


	@Override
	final public String getQueryUrl(int graphicId) {
		String url = super.getQueryUrl(graphicId);
		// A layer URL that ends in the graphic id serves as the query URL when the service allows
		// queries.
		if (url == null && getUrl() != null && getUrl().endsWith(Integer.toString(graphicId)) && 
				getCapabilities() != null && getCapabilities().isQuerySupported() ) {
			return getUrl();
		}
		return url;
	}
	
	/**
	 * Set the given graphics as persisted so that they do not get removed from the local graphics layer when 
	 * they're not part of the results of a query. This can be useful when you want to show results of a query
	 *  but don't want old features which do not qualify to be removed automatically during clean up.
	 *  
	 * @param gids
	 * @param add
	 */
	public void setPersistedGraphics(int gids[],boolean add){
		if(gids != null){
			{
				for(int gid : gids){
					Integer oid = getObjectID(gid, getObjectIdField());
					if(oid != null && oid.intValue() >= 0){
						if(add){
							if(!persistedObjectIds.contains(oid)){
								persistedObjectIds.add(oid);
							}
						} else {
							if(persistedObjectIds.contains(oid)){
								persistedObjectIds.remove(oid);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clear the graphics considered persisted
	 */
	public void clearPersistedGraphics(){
		persistedObjectIds.clear();
	}
	private final static void updateRendererFields(Renderer rnd,
			Field fields[]) {
		if (rnd != null && fields != null) {
			if (rnd instanceof UniqueValueRenderer) {
				UniqueValueRenderer uvr = (UniqueValueRenderer) rnd;
                for (Field field : fields) {
                    if (field != null) {
                        String name = field.getName();
                        // Renderer field names are matched to the service fields
                        // case-insensitively and rewritten in the service's spelling, so that
                        // attribute lookups match. Each field fills at most one of the three
                        // renderer slots.
                        if (name.equalsIgnoreCase(uvr.getField1())) {
                            uvr.setField1(name);
                        } else if (name.equalsIgnoreCase(uvr.getField2())) {
                            uvr.setField2(name);
                        } else if (name.equalsIgnoreCase(uvr.getField3())) {
                            uvr.setField3(name);
                        }
                    }
                }
			} else if (rnd instanceof ClassBreaksRenderer) {
				ClassBreaksRenderer cbr = (ClassBreaksRenderer) rnd;
                for (Field field : fields) {
                    if (field != null) {
                        String name = field.getName();
                        if (name.equalsIgnoreCase(cbr.getField())) {
                            cbr.setField(name);
                        }
                    }
                }
			}
		}
	}

	native int nativeAddSelectedGraphic(long handle, byte [] bytes,
			String attr);
	
	native String nativeGetSelectionSymbol(long handle);
	
	native int[] nativeQueryFeaturesGID(long handle, int[] excluded, byte[] geom, String objIDn);
	
	native int[] nativeQueryOIDs(long nativeHandle, int[] excluded,	byte[] geom, String objIDn);
	
	native void nativeSetSelectionSymbol(long handle, String json);
	
	class FeatureSetCallback implements CallbackListener {

		final CallbackListener<FeatureSet> listener;
		final Envelope extent;
		final SELECTION_METHOD selectionMethod;
		final AtomicBoolean doneFlag;
		final boolean addOnly;
		final boolean replaceOnly;
		final boolean skipLocalSync;
		boolean enabled = true;

		FeatureSetCallback(CallbackListener<FeatureSet> listener,SELECTION_METHOD selectionMethod, AtomicBoolean doneFlag, boolean replaceOnly, boolean skipLocalSync){
			this.listener = listener;
			this.extent = null;
			this.selectionMethod = selectionMethod;
			this.doneFlag = doneFlag;
			this.addOnly = false;
			this.replaceOnly = replaceOnly;
			this.skipLocalSync = skipLocalSync;
		}

		FeatureSetCallback(CallbackListener<FeatureSet> listener, Envelope extent, boolean addOnly,AtomicBoolean doneFlag, boolean replaceOnly, boolean skipLocalSync){
			this.listener = listener;
			this.extent = extent;
			this.selectionMethod = null;
			this.doneFlag = doneFlag;
			this.addOnly = addOnly;
			this.replaceOnly = replaceOnly;
			this.skipLocalSync = skipLocalSync;
		}

		@Override
		public void onCallback(Object result) {
			handleResult((FeatureSet) result);
		}

		@Override
		public void onError(Throwable e) {
			Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", e);
			if (listener != null) {
				listener.onError(e);
			} else {
				Log.e("ArcGIS", "FeatureSetCallback.onError", e);
			}
		}

		public void handleResult(FeatureSet resultFeatureSet) {
			
			// An interrupted worker applies nothing to the layer. The listener is still called
			// below.
			if (!Thread.currentThread().isInterrupted()) {
				try {
					// This records whether the service hit its transfer limit. isExtentCovered
					// reads the flag on later extent checks.
					exceededTransferLimit = resultFeatureSet != null && resultFeatureSet.isExceededTransferLimit();			
					// Only one of these is applied, in this order: selection, replace, add, full
					// sync.
					if(!skipLocalSync){
						if (selectionMethod != null) {
							ArcGISFeatureLayer.this.applySelection(resultFeatureSet,
							selectionMethod);
						} else if(replaceOnly) {
							replaceGraphics(resultFeatureSet != null ? resultFeatureSet.getGraphics()
									: null);
						} else if (addOnly){
							addNewGraphics(resultFeatureSet != null ? resultFeatureSet.getGraphics()
									: null);
						}else {
							syncGraphics(resultFeatureSet);
						}
					}

					if (doneFlag != null) {
						// The done flag is set only after the result has been applied, which marks
						// the cache as loaded for local queries.
						doneFlag.getAndSet(true);
					}
		
				} catch (Exception e) {
					// When applying the result fails, the listener receives onError and then
					// onCallback with the same result.
					onError(e);
				}
			}
		

			if (listener != null) {
				listener.onCallback(resultFeatureSet);
			}
		}
	}

}
