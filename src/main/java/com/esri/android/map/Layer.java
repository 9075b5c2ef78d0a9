package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.popup.Popup;
import com.esri.android.map.popup.PopupLayer;
import com.esri.android.map.popup.PopupLayoutInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.portal.PortalException;
import com.esri.core.portal.WebMapLayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Abstract data layer. A layer must be added to a
 * {@link MapView MapView} through
 * {@link MapView#addLayer(Layer) addLayer} before it can be displayed.
 */
public abstract class Layer {
  
  private String name;
  String url;
  int urlHashCode;
  private String title;
  OnStatusChangedListener onStatusChangedListener;
  protected Map<Integer, ArcGISPopupInfo> popUpInfos;
  private WeakReference<WebMapLayerLoader> loaderRef;
  private WeakReference<WebMapLayer> webMapLayerRef;
  private String webMapLayerID;
  static {
    RuntimeHelper.initialize();
  }

  protected volatile long nativeHandle = 0;

  boolean visible = true;

  float opacity = 1.0f;

  Map<Integer, String> queryUrls = null;

  private double minScale = Double.NaN;

  private double maxScale = Double.NaN;

  private volatile boolean recycled = false;
  
  private SpatialReference defaultSpatialReference;

  MapSurface mapSurface = null;

  private final AtomicInteger initState = new AtomicInteger(0);

  transient Handler statusHandler = null;

  private Future<?> initFuture;

  protected UserCredentials credentials = null;

  private boolean webMapBaselayer = false;

  private Envelope fullExtent;

  private boolean showLegend = true;

  protected Object serviceInfo = null;

  Layer parent = null;

  private boolean renderNativeResolution = false;

  float dpi = -1;
  
  private int spatialReferenceStatus = 0;
  
  // delivers status changes to the listener on the main thread
  final transient Handler mainHandler = createMainHandler();

  /**
   * Initializes layer and assigns it a unique identifier.
   */
  public Layer() {
    nativeHandle = create();
  }

  /**
   * Initializes layer with a native handle.
   * 
   * @param handle
   *          native handle to layer
   */
  protected Layer(final long handle) {
    nativeHandle = handle;
  }

  /**
   * Initializes layer. Create native handle if the argument is true
   * 
   * @param createHandleFlag
   *          if true, a native handle will be created
   */
  protected Layer(final boolean createHandleFlag) {
    if (createHandleFlag) {
      nativeHandle = create();
    }
  }

  /**
   * Creates a native layer instance.
   * 
   * @return unique identifier of layer
   */
  protected abstract long create();

    /**
    * Initializes the native layer instance.
    */
    protected abstract void initLayer();

  
  private Handler createMainHandler()
  {
    // Bound to the main looper so listener callbacks always run on the UI thread, whichever thread
    // called changeStatus.
    return new Handler(Looper.getMainLooper(), new Handler.Callback() {
      
      @Override
      public boolean handleMessage(final Message msg) {
        // The listener is read when the message is handled, not when it is sent, so a listener set
        // or cleared in between decides who is told; with no listener the message is reported as
        // unhandled.
        if (onStatusChangedListener != null) {
          onStatusChangedListener.onStatusChanged(Layer.this, STATUS.fromInt(msg.getData().getInt("status"))); //$NON-NLS-1$
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Sets the service's catalog information for this service.
   * 
   * @param info
   *          catalog information
   */
  void setServiceInfo(final Object info)
  {
    this.serviceInfo = info;
  }

  /**
   * Retrieves the service's catalog information for this service.
   * 
   * @return catalog information
   */
  Object getServiceInfo()
  {
    return this.serviceInfo;
  }

  /**
   * Binds the web map layer loader and the web map layer this layer was
   * created from.
   * 
   * @param loader
   *          web map layer loader
   * @param lyr
   *          web map layer
   */
  void bindWebMapLayer(WebMapLayerLoader loader, WebMapLayer lyr)
  {
    loaderRef = new WeakReference<WebMapLayerLoader>(loader);
    webMapLayerRef = new WeakReference<WebMapLayer>(lyr);
    if (lyr != null)
      webMapLayerID = lyr.getID();
  }

  /**
   * Loads service information via a Callable.
   * 
   * @param task
   *          ServiceTask which loads the service information.
   * @return The result of a service task
   * @throws PortalException 
   */
  @SuppressWarnings("unchecked")
  protected <T> T loadServiceInfo(final Callable<T> task)
      throws PortalException, IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException,
      NoSuchMethodException, InvocationTargetException, URISyntaxException,
      NoSuchAlgorithmException, ParserConfigurationException, SAXException
  {
    WebMapLayer lyr = webMapLayerRef == null ? null : webMapLayerRef.get();
    WebMapLayerLoader loader = loaderRef == null ? null : loaderRef.get();
    Object object = null;
    // Only when both the loader and the web map layer are still reachable does the load go through
    // the loader, which may also supply credentials; if either has been collected the task runs
    // directly with the layer's current credentials.
    if (lyr != null && loader != null) {
      WebMapLoadCallable.LoadResult result = loader.loadServiceInfo((ServiceTask)task, this, lyr);
      // A null result from the loader leaves the existing credentials in place and returns null.
      if (result != null) {
        this.credentials = result.credentials;
        object = result.value;
      }
    } else {
      object = ((ServiceTask)task).execute();
    }
    return (T)object;
  }
  /**
   * Forces this Layer to start its initialization phase over again.
   * @param cred UserCredentials to be used the next time a ServiceTask is executed
   */
  public void reinitializeLayer(UserCredentials cred)
  {
	  // Credentials are set and the cached service info dropped before resubmitting, so the next
	  // initLayer run fetches the service info afresh with the new credentials.
	  setCredentials(cred);
	  this.serviceInfo = null;
	  submitInitLayer();
  }
  
  
  /**
   * Schedules calling {@link Layer#initLayer()} on the background thread.
   */
  protected void submitInitLayer()
  {
    // If the executor refuses the task, initFuture keeps any earlier future, so waitForInitialized
    // may return at once without initLayer having run again.
    try {
      initFuture = getServiceExecutor().submit(new Runnable() {
        @Override
        public void run() {
          initLayer();
        }
      });
    } catch (RejectedExecutionException rex) {
      // ignored
    }
    
  }

  /**
   * Waits until the scheduled initialization has finished.
   */
  protected void waitForInitialized() throws InterruptedException, ExecutionException {
    // Returns at once when no initialization was ever submitted.
    if (initFuture != null) {
      initFuture.get();
    }
  }

  /**
   * Change the layer status
   * 
   * @param status
   */
  protected void changeStatus(STATUS status)
  {
    // Any status other than INITIALIZED marks the layer as not initialized, so a later failure
    // after a success turns isInitialized back to false.
    setInitialized(status == STATUS.INITIALIZED);
    
    sendStatusMessage(mainHandler, status);
    
    // Every non-initialized status is forwarded to the status handler as LAYER_LOADING_FAILED
    // carrying the original status's error, so the receiver sees one failure kind whatever the
    // cause.
    if (status != STATUS.INITIALIZED)
      sendStatusMessage(statusHandler, STATUS.fromInt(
          STATUS.LAYER_LOADING_FAILED.getValue(), status.getError()));
  }

  /**
   * Sends the status to the given handler, if any.
   * 
   * @param handler 
   * @param status
   */
  private void sendStatusMessage(final Handler handler, STATUS status)
  {
    if (handler != null) {
      Message msg = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("status", status.getValue()); //$NON-NLS-1$
      msg.setData(b);
      // The layer travels with the message so a shared handler can tell which layer reported.
      msg.obj = this;
      handler.sendMessage(msg);
    }
  }

  /**
   * Sets the initialized flag
   * 
   * @param status
   */
  private void setInitialized(final boolean status)
  {
    // The state is 0 before any status change, 1 once initialized and -1 after any other status;
    // isInitialized only tests for 1, so 0 and -1 both read as not initialized.
    initState.set(status ? 1 : -1);
  }

  /**
   * Return true if layer is initialized.
   * 
   * @return true if initialization is done
   */
  public boolean isInitialized()
  {
    return initState.get() == 1;
  }

  /**
   * Retrieves the layer name.
   * 
   * @return layer name
   */
  public String getName() {
    return name;
  }

  /**
   * Changes the name of the layer.
   * 
   * @param name
   *          layer name
   */
  public void setName(final String name) {
    this.name = name;
    // An empty or null name is kept on the Java side but never passed to the native layer.
    if (nativeHandle != 0 && name != null && name.length() > 0) {
      nativeSetName(nativeHandle, name);
    }
  }

  /**
   * This is a convenience method to set the URL of the layer's source.
   * 
   * @param url
   *          the URL.
   */
  public void setUrl(final String url) {
    // A null URL is ignored, so the previous URL and its hash code stay.
    if (null != url) {
      this.url = url;
      this.urlHashCode = url.hashCode();
    }
  }

  /**
   * This is a convenience method to get the URL used by this layer's source.
   * 
   * @return the URL.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the query urls, keyed by layer id.
   * @param cfgMap query urls keyed by layer id
   */
  public void setQueryUrls(Map<Integer, String> cfgMap) {
    queryUrls = cfgMap;
  }
  
  public String getQueryUrl(int layerId) {
    return queryUrls == null ? null : queryUrls.get(layerId);
  }
  
  /**
   * This is a convenience method to get an identifier for the URL used by this layer's source.
   * 
   * @return urlHashCode the hash code for this layer's URL
   */
  public int getUrlHashCode() {
    return urlHashCode;
  }

  /**
   * Sets the initial extent for the layer.
   */
  protected void setInitialExtent(final Envelope env)
  {
    if (nativeHandle != 0 && env != null) {
      nativeSetInitialExtent(nativeHandle, env.getXMin(), env.getYMin(),
          env.getXMax(), env.getYMax());
    }
  }

  /**
   * Return user credentials which are used to access data.
   * 
   * @return Returns user credentials which are used to access data.
   */
  public UserCredentials getCredentials() {
    // Copies are handed out and stored so callers cannot alter the credentials this layer uses.
    return credentials == null ? null :credentials.getCopy();
  }

  /**
   * Set user credentials which are used to access data.
   * 
   * @param credentials
   *          User credentials which are used to access data.
   */
  protected void setCredentials(final UserCredentials credentials) {
    this.credentials = credentials == null ? null : credentials.getCopy();
  }

  /**
   * Return the initial extent.
   * 
   * @return Initial extent or null if none set.
   */
  protected Envelope getInitialExtent()
  {
    Envelope ext = null;
    
    if (nativeHandle != 0) {
      double[] extarr = navtiveGetInitialExtent(nativeHandle);
      // The native array is read as xmin, ymin, xmax, ymax, matching the order passed to
      // nativeSetInitialExtent.
      if (extarr != null && extarr.length == 4)
        ext = new Envelope(extarr[0], extarr[1], extarr[2], extarr[3]);
    }
    
    return ext;
  }

  /**
   * Sets the fullExtent
   * 
   * @param env
   */
  protected void setFullExtent(final Envelope env) {
    this.fullExtent = env;
  }

  /**
   * Return the extent set at the MapSurface level.
   * 
   * @see #getFullExtent()
   * 
   * @return Extent set at the MapSurface level or null if none set.
   */
  public Polygon getExtent() {
    return mapSurface != null ? mapSurface.getQueryExtent() : null;
  }

  /**
   * Return full data extent or null.
   * 
   * @return Full data extent or null.
   */
  public Envelope getFullExtent() {
    
    Envelope reval = null; 
    // A stored extent wins unless it is null or empty; then the native extent is used, and null
    // comes back if the handle is gone or the native array does not hold exactly four values.
    if (fullExtent == null || fullExtent.isEmpty()) {
      if (nativeHandle != 0) {
        double[] extarr = nativeGetFullExtent(nativeHandle);
        if (extarr != null && extarr.length == 4)
          reval = new Envelope(extarr[0], extarr[1], extarr[2], extarr[3]);
      }
    } else {
      reval = fullExtent;
    }
    return reval;
  }

  /**
   * Recycles the layer. This releases the underlying native resources.
   * <p>
   * <b>Note:</b> Using the layer object after recycling will result in
   * exceptions.
   */
  public void recycle() {
    // Clearing the field before the native release means a second call, including the one from
    // finalize, sees zero and skips the release, so the native object is freed at most once.
    synchronized (this) {
      if (nativeHandle != 0) {
        long temp = nativeHandle;
        nativeHandle = 0;
        nativeRelease(temp);
        recycled = true;
      }
    }
  }

  /**
   * Tells whether the layer has been recycled.
   * 
   * @return true if the layer is recycled.
   */
  public boolean isRecycled() {
    return recycled;
  }

  @Override
  protected void finalize() {
    // Ensures native memory is released even when recycle was never called; repeated calls are
    // harmless because recycle checks the handle first.
    recycle();
  }

  /**
   * Checks whether this Layer is visible.
   * 
   * @return true if visible, false otherwise.
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Changes whether the Layer is visible or not. By default, a newly created
   * layer is visible.
   * 
   * @param visible
   *          True if visible, false if not.
   * 
   */
  public void setVisible(final boolean visible) {
    // After recycling, the call does nothing and the stored flag is left unchanged.
    if (nativeHandle != 0) {
      nativeSetVisible(nativeHandle, visible);
      this.visible = visible;
    }
  }

  /**
   * Obtains the layer's opacity.
   * 
   * @return opacity
   */
  public float getOpacity() {
    return opacity;
  }

  /**
   * Sets the layer's opacity.
   * 
   * @param opacity
   *          opacity in the range of 0.0 (fully transparent) to 1.0 (fully
   *          opaque)
   */
  public void setOpacity(final float opacity) {
    // As with visibility, the stored opacity only changes while a native handle exists.
    if (nativeHandle != 0) {
      nativeSetOpacity(nativeHandle, opacity);
      this.opacity = opacity;
    }
  }

  /**
   * Sets an event listener on the Layer. The listener is called when its status
   * changes. A previously set listener is replaced by the specified listener.
   * The parameter can be null to remove the current listener.
   * 
   * @param listener
   *          OnStatusChangedListener to receive Layer status changed events
   */
  public void setOnStatusChangedListener(
      final OnStatusChangedListener listener) {
    this.onStatusChangedListener = listener;
  }

  /**
   * Acquires the native lock of this layer.
   * 
   * @return the lock handle, or 0 if the layer has no native handle.
   */
  protected synchronized long lock() {
    // Synchronized with recycle so a lock is never taken on a handle that is being released.
    return nativeHandle == 0? 0 : nativeLock(nativeHandle);
  }

  /**
   * Releases the lock acquired by {@link #lock()}.
   * 
   * @param nativePtr
   *          the lock handle.
   */
  protected void unlock(long nativePtr) {
    if (nativePtr != 0)
      nativeUnlock(nativePtr);
  }

  /**
   * Sets the layer's min/max scale from the specified min/max scale
   * 
   * NaN value means not set.
   * 
   * @param min
   *          minimum scale
   * @param max
   *          maximum scale
   */
  protected void initializeMinMaxScale(double min, double max) {

    // use the Layer's min/max scale or the given min/max scale
    if (!Double.isNaN(minScale))
      min = minScale;
    if (!Double.isNaN(min))
      setMinScale(min);
    if (!Double.isNaN(maxScale))
      max = maxScale;
    if (!Double.isNaN(max))
      setMaxScale(max);
  }

  /**
   * Obtains the pool executor.
   * 
   * @return Returns the pool executor.
   */
  protected ExecutorService getPoolExecutor() {
    // Uses the map's downloader pools once attached to a map surface, otherwise shared pools.
    return mapSurface != null ? mapSurface.downloader.primaryExecutor : SharedExecutors
        .getPool();
  }

  /**
   * By default layers are rendered using {@link MapView#getDPI()}. This method
   * allows the layer to be rendered at the device's native resolution.
   * 
   * @param native_res
   *          flag indicating whether native resolution should be used
   */
  protected void setRenderNativeResolution(final boolean native_res)
  {
    renderNativeResolution = native_res;
  }

  /**
   * Obtains whether this layer will be rendered at the device's native
   * resolution
   * 
   * @return true if it it will be rendered at the device's native resolution
   */
  public boolean isRenderNativeResolution() {
    return renderNativeResolution;
  }

  /**
   * Obtains the service executor.
   *
   * @return Returns the service executor.
   */
  protected ExecutorService getServiceExecutor() {
    return mapSurface != null ? mapSurface.downloader.secondaryExecutor : SharedExecutors
        .fixedPool;
  }

  protected void setRenderPixelsPerInch(final float dpi) {
    if (nativeHandle != 0)
      nativeSetRenderPixelsPerInch(nativeHandle, dpi);
  }

  /**
   * Sets minimum scale for a layer
   * 
   * @param minScale
   *          the scale as "nominator" of fraction 1/minScale
   */
  public void setMinScale(double minScale) {
    // Non-positive scales are stored on the Java side but never passed to the native layer.
    if (nativeHandle != 0 && minScale > 0)
      nativeSetMinScale(this.nativeHandle, minScale);
    this.minScale = minScale;
  }

  /**
   * Gets minimum scale for a layer
   * 
   * @return a-priori set or previously fetched minimum scale
   */
  public double getMinScale() {
    // While a handle exists the native value is reported, which may differ from the stored field
    // if the stored value was not positive.
    return nativeHandle == 0 ? minScale : nativeGetMinScale(this.nativeHandle);
  }

  /**
   * Gets maximum scale for a layer
   * 
   * @return a-priori set or previously fetched maximum scale
   */
  public double getMaxScale() {
    return nativeHandle == 0 ? maxScale : nativeGetMaxScale(this.nativeHandle);
  }

  /**
   * Sets maximum scale for a layer
   * 
   * @param maxScale
   *          the scale as "nominator" of fraction 1/maxScale
   */
  public void setMaxScale(double maxScale) {
    if (nativeHandle != 0 && maxScale > 0)
      nativeSetMaxScale(this.nativeHandle, maxScale);
    this.maxScale = maxScale;
  }

  /**
   * Obtains the layer's default spatial reference
   * @return
   */
  public SpatialReference getDefaultSpatialReference() {
    return defaultSpatialReference;
  }

  /**
   * Sets the layer's default spatial reference
   * @param spatialReference
   */
  protected void setDefaultSpatialReference(SpatialReference spatialReference) {
    this.defaultSpatialReference = spatialReference;
  }
  
  /**
   * Obtains whether this layer is a web map base-layer
   * 
   * @return true if it is a web map base-layer
   * @hide
   */
  public boolean isWebMapBaselayer() {
    return webMapBaselayer;
  }

  /**
   * Obtains whether to show the legend for this layer
   * 
   * @return true if the layer's legend should be shown
   * @hide
   */
  public boolean isShowLegend() {
    // A child layer is shown in the legend only if both it and the top-most ancestor allow it;
    // intermediate parents are not consulted.
    return parent != null ? (showLegend && isRootShowLegend(parent)) : showLegend;
  }

  private boolean isRootShowLegend(Layer lyr) {
    while (lyr.getParent() != null) {
      lyr = lyr.getParent();
    }
    return lyr.showLegend;
  }

  /**
   * Sets whether this layer is a web map base-layer
   * 
   * @param isBaseLayer
   * @hide
   */
  void setWebMapBaselayer(final boolean isBaseLayer) {
    this.webMapBaselayer = isBaseLayer;
  }

  /**
   * Sets whether this layer should be included in the legend
   * 
   * @param show
   * @hide
   */
  void setShowLegend(final boolean show) {
    showLegend = show;
  }

  /**
   * Obtains the Layer's parent layer
   * 
   * @return
   * @hide
   */
  public Layer getParent() 
  {
    return parent;
  }

  /**
   * Obtains the layer's native handle
   * 
   * @return
   */
  public long getID() {
    return nativeHandle;
  }

  /**
   * Obtains the layer's displayed name
   * 
   * @return
   */
  public String getTitle() {
    return title;
  }

  /**
   * Sets the layer's displayed name
   * 
   * @param title
   */
  void setTitle(String title) {
    this.title = title;
  }

  /**
   * Obtains the ID of the web map layer this layer was created from
   * 
   * @return
   */
  public String getWebMapLayerID() {
    return webMapLayerID;
  }

  public Popup createPopup(MapView mapview, int layerId, Feature feature) {
    return createPopup(mapview, layerId, feature, null, true);
  }
  /**
   * Creates a {@link Popup} based on layer information and feature
   * 
   * @param mapview 
   * @param layerId
   * @param feature
   * @return
   */
  public Popup createPopup(MapView mapview, int layerId, Feature feature, PopupLayoutInfo defaultLayoutInfo, boolean mediaDownloadEnabled) {
    ArcGISPopupInfo pinfo = getPopupInfo(layerId);
    // Returns null when no popup info is set for the given layer id.
    if (pinfo == null)
      return null;
    else {
      Popup reval = new Popup(mapview, pinfo, feature, defaultLayoutInfo, mediaDownloadEnabled, getCredentials());
      // Editing, deleting and geometry updates are only allowed when the layer implements
      // PopupLayer and approves the feature.
      reval.setEditable(this instanceof PopupLayer
          && ((PopupLayer) this).isPopupEditable(feature));
      reval.setDeletable(this instanceof PopupLayer && ((PopupLayer)this).isPopupDeletable(feature));
      reval.setAllowGeometryUpdate(this instanceof PopupLayer
          && ((PopupLayer)this).isPopupAllowGeometryUpdate(feature));
      return reval;
    }
  }
  
  /**
   * Obtains details about a Layer's layer
   * 
   * @param layerId
   * @return
   */
  public ArcGISPopupInfo getPopupInfo(int layerId) {
    return popUpInfos == null ? null : popUpInfos.get(layerId);
  }

  /**
   * Obtains all details about the Layers that are setup for Popup behavior
   * 
   * @return
   */
  public Map<Integer, ArcGISPopupInfo> getPopupInfos() {
    return popUpInfos;
  }

  /**
   * Sets the popUpInfo details for all Layers
   * 
   * @param popupInfos
   */
  public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
    this.popUpInfos = popupInfos;
  }
  
  /**
   * Allows layers to verify user credentials that have been entered
   * 
   * @return
   */
  protected boolean verifyCredentials() {
    return false;
  }

	/**
	 * Obtains the layer's spatial reference
	 * 
	 * @return
	 */
	public SpatialReference getSpatialReference() {
		return mapSurface == null ? null : mapSurface.getSpatialReference();
	}

	/**
	 * Obtains the layer's resolution
	 * 
	 * @return
	 */
	public double getResolution() {
		return mapSurface == null ? Double.NaN : mapSurface.getResolution();
	}
	
	/**
	 * Obtains the layer's width in pixels
	 * 
	 * @return
	 */
	public int getWidth() {
		return mapSurface == null ? 0 : mapSurface.getWidth();
	}
	
	/**
	 * Obtains the layer's height in pixels
	 * 
	 * @return
	 */
  public int getHeight() {
    return mapSurface == null ? 0 : mapSurface.getHeight();
  }

  /**
   * @return the dpi used to render this layer
   */
  protected float getDpi() {
    // Native resolution returns 0 when not attached to a map surface.
    if (renderNativeResolution) {
      return mapSurface == null ? 0: mapSurface.getScreenDpi();
    } 
    else {
      // The native value is fetched once and cached; setRenderPixelsPerInch does not reset the
      // cache.
      if (dpi< 0){   // cache dpi value
        dpi = nativeGetRenderPixelsPerInch(nativeHandle);
      }
      return dpi;
    }
  }

  
  native long nativeUnlock(long nativePtr);
  native long nativeLock(long nativePtr);
  native void nativeRelease(long nativePtr);
  native void nativeSetVisible(long nativePtr, boolean visible);
  native void nativeSetOpacity(long nativePtr, float opacity);
  native void nativeSetInitialExtent(long nativePtr, double left,
      double bottom, double right, double top);
  native void nativeSetName(long nativePtr, String name);
  native double[] navtiveGetInitialExtent(long nativePtr);
  native double[] nativeGetFullExtent(long nativePtr);
  native void nativeSetMaxScale(long nativePtr, double scale);
  native void nativeSetMinScale(long nativePtr, double scale);
  native double nativeGetMaxScale(long nativePtr);
  native double nativeGetMinScale(long nativePtr);
  native void nativeSetRenderPixelsPerInch(long nativePtr, float dpi);
  native float nativeGetRenderPixelsPerInch(long nativePtr);

  void setSpatialReferenceStatus(int status) {
    this.spatialReferenceStatus = status;
    
    // Only positive statuses are pushed to the map surface.
    if (mapSurface != null && status>0)
      mapSurface.setSelectionColorWidth(status);
      
  }

  protected void updateSpatialReferenceStatus(int spatialReferenceStatus) {
    
    WebMapLayer wmLayer = webMapLayerRef == null? null : webMapLayerRef.get();
    WebMapLayerLoader loader = loaderRef == null? null : loaderRef.get();
    if (loader != null)
      loader.invokeOnWebMapLoadListener(wmLayer, this, this.credentials);
    
    // Positive means loaded, zero is reported with status code -4010, negative means loading
    // failed.
    if (spatialReferenceStatus > 0)
      sendStatusMessage(statusHandler, STATUS.LAYER_LOADED);
    else if (spatialReferenceStatus == 0)
      sendStatusMessage(statusHandler, STATUS.fromInt(OnStatusChangedListener.EsriStatusException.SPATIAL_REFERENCE_INVALID));
    else
      sendStatusMessage(statusHandler, STATUS.LAYER_LOADING_FAILED);
    
    // Re-applies the status stored on this layer, not the argument, so the map surface picks it up
    // if it has been attached since.
    if (this.spatialReferenceStatus > 0)
      setSpatialReferenceStatus(this.spatialReferenceStatus);
        
  }
  
}
