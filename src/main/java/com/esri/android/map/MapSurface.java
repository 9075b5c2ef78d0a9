/*
 * Wraps a native map engine in a GL surface that is its own renderer, forwarding navigation,
 * layer, conversion and drawing calls to the native map whose handle is held in nativeMapHandle.
 * The constructor sets up EGL and creates the native map and device; ContextFactory resumes the
 * map when a GL context is created and runs releaseTask when one is destroyed. Native code calls
 * back into spatialReferenceInitialized, requestRender and requestResourceDownload, which post
 * status, schedule frames, refresh feature layers and fetch resources. Navigation methods snapshot
 * lastExtent before each change, so requestRender can compare extents once the map settles.
 * renderToBitmap and onDrawFrame hand a bitmap request between threads through renderState and its
 * latch, and most methods do nothing or return a neutral value once nativeMapHandle is 0.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that renders the map and its layers through the native map engine.
 */
class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
	static {
		// Runs once when the class is initialized, which happens before any instance, and so any
		// native call, exists.
		RuntimeHelper.initialize();
	}

	/**
	 * Device model names for which nativeMapCreate gets false as its last argument.
	 */
	private static final HashSet<String> unsupportedModels;
	static {
		unsupportedModels = new HashSet<String>();
		unsupportedModels.add("PC36100");
		unsupportedModels.add("Nexus One");
	}

	/**
	 * Attribute key that createContext pairs with the value 2 in the EGL context attribute list.
	 */
	private static final int contextClientVersion = 0x3098;

	/**
	 * Called from onSurfaceChanged after the native map was given the new GL size, and only while
	 * a native map exists.
	 */
	interface SizeChangedListener {

		void onMapSurfaceSizeChanged();
	}

	/**
	 * Context creation also resumes the map, and context destruction hands the map's teardown to
	 * releaseTask on a new thread.
	 */
	class ContextFactory implements GLSurfaceView.EGLContextFactory {
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			// Draining pending errors first means errors logged after the create call belong to
			// that call.
			MapSurface.checkEglError("Before eglCreateContext", egl);

			// Key/value pairs ended by EGL_NONE, as eglCreateContext expects.
			int[] attrib_list = { contextClientVersion, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
			MapSurface.checkEglError("After eglCreateContext", egl);

			// If releaseTask zeroed nativeMapHandle, resume builds a new native map; on first
			// creation pauseState is 0, so resume moves it to 1 and unpauses the map.
			MapSurface.this.resume();
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			// The release runs on its own thread, so eglDestroyContext proceeds without waiting
			// for layers and the native map to be freed.
			Thread t = new Thread(MapSurface.this.releaseTask);
			t.start();
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Chooses a config in two stages: ask EGL for all configs meeting the loose configSpec, then
	 * take the first with exact color and alpha sizes and at least the requested depth and
	 * stencil.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * Value placed under EGL_RENDERABLE_TYPE in configSpec.
		 */
		private static int renderableType = 4;
		/**
		 * Minimum of 4 bits per color channel; the exact sizes are checked later in
		 * findMatchingConfig.
		 */
		private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, ConfigChooser.renderableType,
				EGL10.EGL_NONE };
		int redSize;
		int greenSize;
		int blueSize;
		int alphaSize;
		int depthSize;
		int stencilSize;
		/**
		 * One-element output array reused by every getConfigAttrib call.
		 */
		private int[] tempValue = new int[1];

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			depthSize = depth;
			stencilSize = stencil;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig[] configs = null;

			/*
			 * Get the number of minimally matching EGL configurations
			 */
			int[] num_config = new int[1];
			// With a null array and size 0 this call only writes the number of matches into
			// num_config.
			egl.eglChooseConfig(display, ConfigChooser.configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			// No match makes config selection fail with this exception instead of returning an
			// empty array.
			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			configs = new EGLConfig[numConfigs];
			// Second call fills the array sized from the count just obtained.
			egl.eglChooseConfig(display, ConfigChooser.configSpec, configs, numConfigs, num_config);

			return findMatchingConfig(egl, display, configs);
		}

		/**
		 * Takes configs in EGL's order and returns the first fit, or null. With the 5/6/5/0
		 * request and 0 depth, a 8/8/8/8 config is skipped while a 5/6/5/0 config with 16 depth
		 * bits is accepted.
		 */
		public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {
			for (EGLConfig config : configs) {

				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

					if ((r == redSize) && (g == greenSize) && (b == blueSize)
							&& (a == alphaSize)) {
						return config;
					}
				}
			}

			return null;
		}

		/**
		 * An attribute that cannot be read counts as defaultValue, which is 0 in every call here.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute, int defaultValue) {

			if (egl.eglGetConfigAttrib(display, config, attribute, tempValue)) {
				return tempValue[0];
			}

			return defaultValue;
		}
	}

	/**
	 * Fetches one named resource and always answers the native map, with the bytes on success or
	 * an error report on any exception.
	 */
	private class ResourceDownloadTask implements Runnable {

		private MapSurface surface;
		private String resourceName;

		public ResourceDownloadTask(MapSurface surface, String resourceName) {
			this.surface = surface;
			this.resourceName = resourceName;
		}

		@Override
		public void run() {
			try {
				// The request is made without extra parameters.
				byte[] payload = ResourceFetcher.requestBytes(resourceName, (Map) null);
				surface.provideResource(resourceName, payload);
			} catch (Exception ex) {
				surface.reportResourceError(resourceName);
			}
		}

	}

	static final class LayerEntry {
		Layer layer;
		int priority;

		public LayerEntry(Layer layer, int priority) {
			this.layer = layer;
			this.priority = priority;
		}
	}

	/**
	 * Reads eglGetError until it returns EGL_SUCCESS, logging each code in hex after the prompt.
	 */
	static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	/**
	 * In edit mode the cache path is null and configureSurface is skipped, so nativeMapHandle
	 * stays 0 and most methods do nothing.
	 */
	public MapSurface(Context context, Handler handler) {
		super(context);
		layers = Collections.synchronizedList(new ArrayList<Layer>());
		this.handler = handler;
		if (isInEditMode()) {
			cachePath = null;
		} else {
			File cache = RuntimeHelper.getCacheDirectory(context);
			// A missing cache directory is passed on to nativeMapCreate as null.
			cachePath = cache != null ? cache.getAbsolutePath() : null;
			configureSurface(context);
		}
	}

	/**
	 * The context factory and config chooser must be set before setRenderer, and setRenderMode
	 * after it, as GLSurfaceView requires.
	 */
	private void configureSurface(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Geometric mean of the two axis densities, e.g. xdpi 160 and ydpi 250 give sqrt(40000) =
		// 200.
		screenDpi = (float) Math.sqrt(dm.xdpi * dm.ydpi);
		contextFactory = new ContextFactory();
		setEGLContextFactory(contextFactory);
		// Exact 5/6/5 color with no alpha; 0 depth and stencil accept any config.
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
		setRenderer(this);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Frames are drawn only when requestRender is called, which native code does through
		// requestRender(boolean).
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// The last argument is true only on SDK levels above FROYO for models not in
		// unsupportedModels.
		nativeMapHandle = nativeMapCreate(cachePath, 100, 100, screenDpi,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
						&& !unsupportedModels.contains(Build.MODEL));
		nativeDeviceHandle = nativeDeviceCreate();
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable ex) {
			return;
		}

	}

	// Called from native code.
	private void spatialReferenceInitialized() {
		// just notify status once
		if (spatialRefState.getAndSet(1) != 1) {
			// getAndSet returns the old value, so only a change from 0 to 1 posts INITIALIZED;
			// releaseTask resets the state to 0, so a new native map can notify again.
			notifyStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		}
		// Called now that the state is 1, so the native spatial reference is read and cached in
		// spatialReference.
		getSpatialReference();
	}

	boolean isSpatialReferenceReady() {
		// compareAndSet(1, 1) never changes the value and is true only while the state is 1.
		return spatialRefState.compareAndSet(1, 1);
	}

	boolean getNeedsRedraw() {
		return needsRedraw;
	}

	// Called from native code.
	private void requestRender(boolean needsRedraw) {
		// Schedules a frame on the GL thread before the rest of the bookkeeping.
		super.requestRender();
		this.needsRedraw = needsRedraw;
		// needsRedraw false means the native map has settled; if its extent now differs from the
		// one saved before the last navigation, feature layers refresh and lastExtent moves on, so
		// later settled callbacks with the same extent do not refresh again.
		if((lastExtent != null) && !needsRedraw) {
			if( animationListener != null ) {
				animationListener.onAnimationFinished();
			}
			Envelope currentExtent = currentExtent();
			if (!lastExtent.equals(currentExtent)) {
				lastExtent = currentExtent;
				refreshFeatureLayers();
			}
		}
		// Listeners get onAnimating on every callback, after onAnimationFinished when the map has
		// settled.
		if( animationListener != null ) {
		    animationListener.onAnimating(needsRedraw);
		}
	}

	// Called from native code.
	private void requestResourceDownload(String resourceName) {
		// The fetch runs on the downloader's executor, and its result returns through
		// provideResource or reportResourceError.
		downloader.primaryExecutor
				.submit(new ResourceDownloadTask(this, resourceName));
	}

	void reportResourceError(String resourceName) {
		// A download can finish after releaseTask zeroed the handle; the result is then dropped.
		if (nativeMapHandle != 0) {
			nativeResourceError(nativeMapHandle, resourceName);
		}
	}

	void provideResource(String resourceName, byte[] payload) {
		// Same guard as reportResourceError: no map, no delivery.
		if (nativeMapHandle != 0) {
			nativeSetResource(nativeMapHandle, resourceName, payload);
		}
	}

	public void refreshFeatureLayers() {
		// Iterating a synchronized list requires holding its lock, which also keeps adds and
		// removes out during the refresh.
		synchronized (layers) {
			for (Layer layer : layers) {
				if (layer instanceof ArcGISFeatureLayer) {
					((ArcGISFeatureLayer) layer).refresh();
				}
			}
		}
	}

	boolean pan(float dx, float dy, boolean animate) {
		// Saved before the change so requestRender can tell whether the extent moved once the map
		// settles; true means the command was sent, false means no map or no spatial reference
		// yet.
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			needsRedraw = nativeMapPan(nativeMapHandle, dx, dy, animate);
			return true;
		}
		return false;
	}

	boolean setScale(double scale, boolean animate) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			// The native result says whether more frames are needed, e.g. while an animation runs.
			needsRedraw = nativeMapSetScale(nativeMapHandle, scale, animate);
			return true;
		}
		return false;
	}

	boolean setScaleAt(double scale, Point anchor) {
		lastExtent = currentExtent();
		// Unlike setScale there is no animate flag, and a null anchor returns false.
		if ((nativeMapHandle != 0) && isSpatialReferenceReady() && (anchor != null)) {
			needsRedraw = nativeMapSetScaleAt(nativeMapHandle, scale, anchor.getX(), anchor.getY());
			return true;
		}
		return false;
	}

	double getScale() {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			return nativeMapGetScale(nativeMapHandle);
		}
		// NaN tells callers that no scale is available yet.
		return Double.NaN;
	}

	public boolean zoom(double factor) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			// Same snapshot-and-forward pattern as pan, without animation.
			needsRedraw = nativeMapZoom(nativeMapHandle, factor);
			return true;
		}
		return false;
	}

	public boolean zoomAt(double factor, float x, float y, boolean animate) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			needsRedraw = nativeMapZoomAt(nativeMapHandle, factor, x, y, animate);
			return true;
		}
		return false;
	}

	public void pause(boolean pause) {
		// Pauses or unpauses the map currently held, if any.
		setPaused(pause, nativeMapHandle);
	}

	/**
	 * pauseState is 0 at start, 1 once resume unpaused the map, -1 after a pause. Pausing acts
	 * from 0 or 1 and only once; pause(false) acts only from 1, moving it to 0, and from -1 does
	 * nothing. The handle is a parameter so releaseTask can pause its copy after zeroing the
	 * field.
	 */
	synchronized void setPaused(boolean pause, long nativeHandle) {
		if (nativeHandle != 0) {
			if (pause) {
				if (pauseState.getAndSet(-1) != -1) {
					nativeMapPause(nativeHandle, true, nativeDeviceHandle);
				}
			} else {
				if (pauseState.compareAndSet(1, 0)) {
					nativeMapPause(nativeHandle, false, nativeDeviceHandle);
				}
			}
		}
	}

	/**
	 * Recreates the native map at the current view size when the handle is 0, then unpauses only
	 * from state 0: a first resume moves 0 to 1, a second does nothing, and after a pause (-1) it
	 * does nothing either.
	 */
	public synchronized void resume() {
		if (nativeMapHandle == 0) {
			nativeMapHandle = nativeMapCreate(cachePath, getWidth(),
					getHeight(), screenDpi, (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
							&& !unsupportedModels.contains(Build.MODEL));
		}
		if ((nativeMapHandle != 0) && pauseState.compareAndSet(0, 1)) {
			nativeMapUnPause(nativeMapHandle, nativeDeviceHandle);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the map's view size follows the view's, also where no GL surface is ever made
		if (nativeMapHandle != 0) {
			nativeMapSetup(nativeMapHandle, w, h);
		}
	}

	/**
	 * Context setup is done in ContextFactory.createContext, so nothing is needed here.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (nativeMapHandle != 0) {
			// Gives the native map the GL surface size before the listener is told.
			nativeMapSetup(nativeMapHandle, width, height);
			if( sizeChangedListener != null ) {
				sizeChangedListener.onMapSurfaceSizeChanged();
			}
		}

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Do not render if there is no map instance.
		if (nativeMapHandle == 0) {
			return;
		}
		long nativeLockHandle;
		// Mode -1 or 1 draws to the screen; mode 0 means renderToBitmap is waiting for an
		// offscreen render.
		switch (renderState.mode) {
		case -1:
		case 1:
			// The native lock is held for the whole render and released in finally even if
			// rendering throws.
			nativeLockHandle = lockMap();
			try {
				nativeMapRender(nativeLockHandle, nativeDeviceHandle);
			} finally {
				unlockMap(nativeLockHandle);
			}
			break;
		case 0: // Bitmap is requested and we need to draw the bitmap.
			// For a non-positive size the latch is not counted down, so renderToBitmap returns
			// after its 30 second wait with whatever bitmap renderState holds.
			if ((renderState.width <= 0) || (renderState.height <= 0)) {
				break;
			}
			// Locks renderState so the bitmap field is not swapped while another thread reads or
			// replaces it.
			synchronized (renderState) {
				nativeLockHandle = lockMap();
				try {
					if ((renderState.bitmap != null)
							&& (renderState.width == renderState.bitmap
									.getWidth())
							&& (renderState.height == renderState.bitmap
									.getHeight())) {
						// if the cached bitmap can be reused
						nativeMapRenderToFile(nativeMapHandle,
								renderState.centerX, renderState.centerY,
								renderState.bitmap, nativeDeviceHandle);
					} else {
						// Create new bitmap
						Bitmap bitmap = Bitmap.createBitmap(renderState.width,
								renderState.height, Bitmap.Config.ARGB_8888);
						nativeMapRenderToFile(nativeMapHandle,
								renderState.centerX, renderState.centerY,
								bitmap, nativeDeviceHandle);
						try {
							// The old bitmap is recycled only after the new one is rendered;
							// recycle errors are ignored and the field is cleared in finally
							// before the new bitmap is stored.
							if (renderState.bitmap != null
									&& !renderState.bitmap.isRecycled()) {
								renderState.bitmap.recycle();
							}
						} catch (Exception e) {
							// Do nothing.
						} finally {
							renderState.bitmap = null;
						}
						renderState.bitmap = bitmap;
					}
				} finally {
					unlockMap(nativeLockHandle);
				}
			}
			// Releases the thread waiting in renderToBitmap, after the native lock is already
			// released.
			renderState.doneLatch.countDown();
			break;
		default:
			break;
		}
	}

	/**
	 * Request shared between the thread calling renderToBitmap and the GL thread: configure sets
	 * the size, center and a fresh latch, onDrawFrame renders into bitmap and counts the latch
	 * down, and requested keeps repeat callers from forcing extra redraws.
	 */
	static class RenderRequest {
		private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

		Bitmap bitmap;
		AtomicBoolean requested = new AtomicBoolean(false);
		CountDownLatch doneLatch = null;
		short mode = -1;
		float centerX = 0;
		float centerY = 0;
		int width = 0;
		int height = 0;

		public Bitmap getBitmap() {
			return bitmap;
		}

		RenderRequest() {
			decodeOptions.inPurgeable = true;
		}

		public boolean isDone() {
			return mode == 1;
		}

		/**
		 * Setting mode to 0 switches onDrawFrame to offscreen rendering; each call replaces the
		 * latch with a new one-count latch.
		 */
		void configure(float centerX, float centerY, int width, int height) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.width = width;
			this.height = height;
			mode = 0;
			doneLatch = new CountDownLatch(1);
		}
	}

	void notifyStatus(OnStatusChangedListener.STATUS status) {
		// Posted through the handler, so this can be called from native callbacks; the bundle
		// carries status.getValue() under "status" and obj identifies this surface.
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("status", status.getValue());
		message.setData(data);
		message.obj = this;
		handler.sendMessage(message);
	}

	final transient Handler handler;
	private MapAnimationListener animationListener;
	/**
	 * Set in configureSurface; stays null in edit mode.
	 */
	volatile ContextFactory contextFactory;
	/**
	 * Java-side list kept in the same order and indexes as the layers added to the native map.
	 */
	final List<Layer> layers;
	/**
	 * Weak reference to a running web map task, cancelled by releaseTask.
	 */
	WeakReference<WebMapLayersTask> pendingTaskRef;

	SizeChangedListener sizeChangedListener = null;

	/**
	 * Default used in edit mode, where configureSurface never measures the display.
	 */
	private float screenDpi = 120.0F;
	SpatialReference spatialReference = null;

	final RenderRequest renderState = new RenderRequest();
	/**
	 * Pause state machine used by setPaused and resume: 0 initial, 1 running, -1 paused.
	 */
	final AtomicInteger pauseState = new AtomicInteger(0);

	/**
	 * 0 until native code reports the spatial reference, 1 after; reset to 0 by releaseTask, and
	 * most queries require 1.
	 */
	final AtomicInteger spatialRefState = new AtomicInteger(0);

	private volatile boolean needsRedraw = false;
	/**
	 * Extent captured before the last navigation command; null when no map or no valid extent,
	 * which disables the comparison in requestRender.
	 */
	private Envelope lastExtent;
	private boolean interacting = false;

	/**
	 * Flipped once from false to true by releaseTask and never reset here, so the teardown body
	 * runs at most once.
	 */
	final AtomicBoolean releasing = new AtomicBoolean(false);

	/**
	 * 0 means no native map, as in edit mode or after release; volatile so other threads see
	 * releaseTask zero it.
	 */
	volatile long nativeMapHandle = 0;

	volatile long nativeDeviceHandle = 0;

	final String cachePath;

	void removeAllLayers() {
		if ((nativeMapHandle != 0 && isSpatialReferenceReady())) {
			// Native removal indexes count down from the end: for three layers with handles, list
			// positions 0, 1 and 2 are removed at indexes 2, 1 and 0; layers without a handle are
			// skipped and use up no index.
			int index = layers.size();
			for (Layer layer : layers) {
				if (layer.nativeHandle != 0) {
					nativeMapRemoveLayerAtIndex(nativeMapHandle,
							layer.nativeHandle, --index);
				}
			}
			layers.clear();
		}
	}

	/**
	 * Sets render resolution, wires the layer to this surface, adds it natively, then mirrors it
	 * in layers at the same index, or appends when index is negative. Returns the native result,
	 * or -1 with a log when the map or layer handle is 0; a negative native result throws.
	 */
	int addLayer(Layer layer, int index) {
		int result = -1;
		if ((nativeMapHandle == 0)
				|| (layer.nativeHandle == 0)) {
			Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
		} else {
			if( layer instanceof TiledLayer ) {
				setLayerResolution(layer, TiledLayer.maxPixelsPerInch);
			} else if( layer instanceof DynamicLayer ) {
				setLayerResolution(layer, DynamicLayer.maxRenderPixelsPerInch);
			}
			// set before the native add, which may already report the layer loaded
			layer.statusHandler = handler;
			layer.mapSurface = this;
			result = nativeMapAddLayer(nativeMapHandle, layer.nativeHandle,
					index);
			if (result < 0) {
				throw new RuntimeException("Failed to add the layer: " + layer);
			}
			// Sublayers are wired to this surface but not added to the native map or to layers
			// themselves.
			if (layer instanceof GroupLayer) {
				addGroupLayer((GroupLayer) layer);
			}
			if (index < 0) {
				layers.add(layer);
			} else {
				layers.add(index, layer);
			}
		}
		return result;
	}

	/**
	 * Recurses through nested groups; only leaf sublayers get the handler, surface and render
	 * resolution.
	 */
	private void addGroupLayer(GroupLayer layer) {
		Layer[] sublayers = layer.getLayers();
		if (sublayers != null && sublayers.length > 0) {
			for (Layer sublayer : sublayers) {
				if (sublayer instanceof GroupLayer) {
					addGroupLayer((GroupLayer) sublayer);
				} else {
					sublayer.statusHandler = handler;
					sublayer.mapSurface = this;
					if (sublayer instanceof TiledLayer) {
						setLayerResolution(sublayer, TiledLayer.maxPixelsPerInch);
					} else if (sublayer instanceof DynamicLayer) {
						setLayerResolution(sublayer, DynamicLayer.maxRenderPixelsPerInch);
					}
				}
			}
		}
	}

	/**
	 * Uses the screen density unless it exceeds the cap and the layer does not ask for native
	 * resolution; with a cap of 200, a 320 dpi screen gives 200 and a 160 dpi screen gives 160.
	 */
	private void setLayerResolution(Layer layer, float maxPixelsPerInch) {
		if (layer.isRenderNativeResolution()
				|| screenDpi < maxPixelsPerInch) {
			layer.setRenderPixelsPerInch(screenDpi);
		} else {
			layer.setRenderPixelsPerInch(maxPixelsPerInch);
		}
		
	}

	public void removeLayer(int index) {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			// An index outside the list throws IndexOutOfBoundsException from List.get.
			Layer layer = layers.get(index);
			if (layer != null) {
				nativeMapRemoveLayerAtIndex(nativeMapHandle,
						layer.nativeHandle, index);
				// Detached from this surface after the native removal, so no further status
				// reaches the handler.
				layer.statusHandler = null;
				layer.mapSurface = null;
				layers.remove(index);
			}
		}
	}

	public double getResolution() {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			return nativeMapGetResolution(nativeMapHandle);
		}
		// NaN when no map or no spatial reference yet.
		return Double.NaN;
	}

	Point getMapAnchor() {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			double[] anchor = nativeMapGetMapAnchor(nativeMapHandle);
			// Native data must be exactly an x, y pair; anything else yields null.
			if ((anchor != null) && (anchor.length == 2)) {
				return new Point(anchor[0], anchor[1]);
			}
		}
		return null;
	}

	boolean setMapAnchor(Point point, boolean animate) {
		lastExtent = currentExtent();
		// Unlike pan, this needs only a map and a non-empty point, not a ready spatial reference.
		if ((nativeMapHandle != 0) && (point != null) && !point.isEmpty()) {
			needsRedraw = nativeMapSetMapAnchor(nativeMapHandle, point.getX(),
					point.getY(), animate);
			return true;
		}
		return false;
	}

	Envelope getMaxExtent() {
		if (nativeMapHandle != 0) {
			double[] extent = nativeMapGetMaxExtent(nativeMapHandle);
			// Values are xmin, ymin, xmax, ymax, the same order setMaxExtent sends.
			if ((extent != null) && (extent.length == 4)) {
				return new Envelope(extent[0], extent[1], extent[2], extent[3]);
			}
		}
		return null;
	}

	void setMaxExtent(Envelope env) {
		// Null or empty envelopes are ignored.
		if ((nativeMapHandle != 0) && (env != null) && !env.isEmpty()) {
			nativeMapSetMaxExtent(nativeMapHandle, env.getXMin(),
					env.getYMin(), env.getXMax(), env.getYMax());
		}
	}

	void setBackground(int start, int end, float x1, float y1) {
		if (nativeMapHandle != 0) {
			// Each color is split into 0 to 255 channels in r, g, b, a order; 0x80FF0000 becomes
			// {255, 0, 0, 128}.
			int[] startPoint = new int[4];
			startPoint[0] = Color.red(start);
			startPoint[1] = Color.green(start);
			startPoint[2] = Color.blue(start);
			startPoint[3] = Color.alpha(start);
			int[] endPoint = new int[4];
			endPoint[0] = Color.red(end);
			endPoint[1] = Color.green(end);
			endPoint[2] = Color.blue(end);
			endPoint[3] = Color.alpha(end);
			nativeSetBackground(nativeMapHandle, startPoint, endPoint, x1, y1);
		}
	}

	boolean setSpatialReference(SpatialReference reference, Envelope extent) {
		if (nativeMapHandle != 0) {
			// reference and extent are dereferenced, so both must be non-null whenever a map
			// exists.
			return nativeSetSpatialReference(nativeMapHandle,
					reference.getID(), reference.getText(), extent.getXMin(),
					extent.getYMin(), extent.getXMax(), extent.getYMax());
		}
		return false;
	}

	boolean setAnchorResolution(Point point, double resolution,
			boolean animate) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			// The anchor is set first; needsRedraw comes from the resolution call alone.
			nativeMapSetMapAnchor(nativeMapHandle, point.getX(), point.getY(),
					animate);
			needsRedraw = nativeMapSetResolution(nativeMapHandle, resolution,
					animate);
			return true;
		}
		return false;
	}

	boolean setResolution(double resolution, boolean animate) {
		lastExtent = currentExtent();
		// Needs only a map, not a ready spatial reference.
		if (nativeMapHandle != 0) {
			needsRedraw = nativeMapSetResolution(nativeMapHandle, resolution,
					animate);
			return true;
		}
		return false;
	}

	boolean setResolutionAt(double resolution, float x, float y,
			boolean animate) {
		lastExtent = currentExtent();
		// Same as setResolution, zooming about the screen point x, y.
		if (nativeMapHandle != 0) {
			needsRedraw = nativeMapSetResolutionAt(nativeMapHandle,
					resolution, x, y, animate);
			return true;
		}
		return false;
	}

	public boolean zoomToGeometry(Geometry geometry, int margin, boolean animate) {
		// Null or empty geometry returns false before lastExtent is touched.
		if ((geometry == null) || geometry.isEmpty()) {
			return false;
		}
		lastExtent = currentExtent();
		if (nativeMapHandle != 0) {
			// Before the spatial reference is ready only the geometry's envelope can be applied,
			// and only with positive width and height; the method still returns false.
			if (!isSpatialReferenceReady()) {
				Envelope extent = new Envelope();
				geometry.queryEnvelope(extent);
				if (!extent.isEmpty()
						&& (extent.getWidth() > 0)
						&& (extent.getHeight() > 0)) {
					nativeMapSetExtent(nativeMapHandle, extent.getXMin(),
							extent.getYMin(), extent.getXMax(),
							extent.getYMax());
				}
			} else {
				// Points are gathered by geometry type; a Point only recenters, and any other type
				// leaves points null and returns false.
				Point[] points = null;
				if (geometry instanceof Envelope) {
					Envelope env = (Envelope) geometry;
					points = new Point[] { env.getUpperLeft(),
							env.getUpperRight(), env.getLowerLeft(),
							env.getLowerRight() };
				} else if (geometry instanceof MultiPath) {
					MultiPath poly = (MultiPath) geometry;
					points = new Point[poly.getPointCount()];
					for (int i = 0; i < points.length; ++i) {
						points[i] = poly.getPoint(i);
					}
				} else if (geometry instanceof MultiPoint) {
					MultiPoint poly = (MultiPoint) geometry;
					points = new Point[poly.getPointCount()];
					for (int i = 0; i < points.length; ++i) {
						points[i] = poly.getPoint(i);
					}
				} else if (geometry instanceof Point) {
					return setMapAnchor((Point) geometry, animate);
				}
				if ((points != null) && (points.length > 1)) {
					// The new resolution is derived from the current one, so it must be a positive
					// number.
					double resolution = getResolution();
					if (!Double.isNaN(resolution) && !(resolution <= 0)) {
						// The first screen point seeds both corners of the screen-space bounding
						// box.
						Point min = toScreenPoint((Point) points[0].copy());
						if ((min != null) && !min.isEmpty()) {
							Point max = (Point) min.copy();
							for (int i = 0; i < points.length; ++i) {
								Point temp = toScreenPoint(points[i]);
								if ((temp != null) && !temp.isEmpty()) {
									if (temp.getX() < min.getX()) {
										min.setX(temp.getX());
									} else if (temp.getX() > max.getX()) {
										max.setX(temp.getX());
									}
									if (temp.getY() < min.getY()) {
										min.setY(temp.getY());
									} else if (temp.getY() > max.getY()) {
										max.setY(temp.getY());
									}
								} else {
									// A single point that cannot be projected to the screen aborts
									// the zoom.
									return false;
								}
							}
							// Midpoint of the box on screen, mapped back to map units to become
							// the new anchor.
							double x = (max.getX() - min.getX()) / 2
									+ min.getX();
							double y = (max.getY() - min.getY()) / 2
									+ min.getY();
							Point mapAnchor = toMapPoint(new Point(x, y));
							if ((mapAnchor == null) || mapAnchor.isEmpty()) {
								return false;
							}
							int width = getWidth();
							int height = getHeight();
							// The margin is subtracted once from each dimension: 800 by 600 with
							// margin 40 leaves 760 by 560; otherwise the margin is treated as 0.
							if ((margin > 0) && ((width > margin) || (height > margin))) {
								width -= margin;
								height -= margin;
							} else {
								margin = 0;
							}
							double scaleHor = (max.getX() - min.getX())
									/ width;
							double scaleVert = (max.getY() - min.getY())
									/ height;
							// The larger ratio makes the box fit both ways: a 400 by 200 box in
							// 800 by 600 gives 0.5 and 0.333, so 0.5, and resolution 10 becomes 5,
							// making the box fill the width.
							double scale = scaleHor > scaleVert ? scaleHor
									: scaleVert;
							return setAnchorResolution(mapAnchor, scale
									* resolution, animate);
						}
					}
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public Polygon getQueryExtent() {
		if (nativeMapHandle != 0) {
			// Extent array is xmin, ymin, xmax, ymax; any NaN or wrong length yields null.
			double[] extents = nativeQueryExtent(nativeMapHandle);
			if (extents != null && extents.length == 4
					&& !Double.isNaN(extents[0]) && !Double.isNaN(extents[1])
					&& !Double.isNaN(extents[2]) && !Double.isNaN(extents[3])) {
				Polygon polygon = new Polygon();
				// Ring corners run (xmin, ymin), (xmax, ymin), (xmax, ymax), (xmin, ymax) and the
				// path is closed.
				polygon.startPath(new Point(extents[0], extents[1]));
				polygon.lineTo(new Point(extents[2], extents[1]));
				polygon.lineTo(new Point(extents[2], extents[3]));
				polygon.lineTo(new Point(extents[0], extents[3]));
				polygon.closeAllPaths();
				return polygon;
			}
		}
		return null;
	}

	/**
	 * Same checks as getQueryExtent but returns an Envelope, compared with equals in
	 * requestRender.
	 */
	private Envelope currentExtent() {
		if (nativeMapHandle != 0) {
			double[] extents = nativeQueryExtent(nativeMapHandle);
			if (extents != null && extents.length == 4
					&& !Double.isNaN(extents[0]) && !Double.isNaN(extents[1])
					&& !Double.isNaN(extents[2]) && !Double.isNaN(extents[3])) {
				return new Envelope(extents[0], extents[1], extents[2], extents[3]);
			}
		}
		return null;
	}

	Point toScreenPoint(Point point) {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady() && (point != null)) {
			float[] results = nativeMapToScreenPoint(nativeMapHandle,
					point.getX(), point.getY());
			if ((results != null) && (results.length == 2)) {
				return new Point(results[0], results[1]);
			}
		}
		return null;
	}

	Point toMapPoint(Point point) {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady() && (point != null)) {
			double[] results = nativeMapToMapPoint(nativeMapHandle,
					(float) point.getX(), (float) point.getY());
			if ((results != null) && (results.length == 2)) {
				return new Point(results[0], results[1]);
			}
		}
		return null;
	}

	Point screenToMap(float x, float y) {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			// Same as toMapPoint but takes raw screen coordinates.
			double[] results = nativeMapToMapPoint(nativeMapHandle, x, y);
			if ((results != null) && (results.length == 2)) {
				return new Point(results[0], results[1]);
			}
		}
		return null;
	}

	/**
	 * Cached after the first success. Native data is {wkid text, wkt}: "12" creates from wkid 12,
	 * while non-numeric or non-positive text falls back to the wkt; if both fail the field stays
	 * null and the next call asks again.
	 */
	public SpatialReference getSpatialReference() {
		if ((spatialReference == null) && (nativeMapHandle != 0)
				&& isSpatialReferenceReady()) {
			String[] strResult = nativeMapGetSpatialReference(nativeMapHandle);
			if ((strResult != null) && (strResult.length == 2)) {
				int searchResult = -1;
				try {
					if ((strResult[0] != null)
							&& ((searchResult = Integer.parseInt(strResult[0]))) > 0) {
						spatialReference = SpatialReference.create(searchResult);
						return spatialReference;
					}
				} catch (NumberFormatException e) {
					// ignore this
				}
				if ((strResult[1] != null) && strResult[1].length() > 0) {
					spatialReference = SpatialReference.create(strResult[1]);
				}
			}
		}
		return spatialReference;
	}

	Layer[] getLayers() {
		// Returns a new array, so callers can iterate without holding the list lock.
		return layers.toArray(new Layer[layers.size()]);
	}

	boolean setOrientationAt(double angle, float x, float y,
			boolean animate) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			needsRedraw = nativeMapSetOrientationAt(nativeMapHandle, angle,
					x, y, animate);
			return true;
		}
		return false;
	}

	boolean setOrientation(double angle, boolean animate) {
		lastExtent = currentExtent();
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			needsRedraw = nativeMapSetOrientation(nativeMapHandle, angle,
					animate);
			return true;
		}
		return false;
	}

	double getOrientation() {
		if ((nativeMapHandle != 0) && isSpatialReferenceReady()) {
			return nativeMapGetOrientation(nativeMapHandle);
		}
		// 0 when no map or no spatial reference yet.
		return 0;
	}

	double getMinResolution() {
		if (nativeMapHandle != 0) {
			// NaN when no map, as with getMaxResolution.
			return nativeGetMinResolution(nativeMapHandle);
		}
		return Double.NaN;
	}

	void setMinResolution(double resolution) {
		if (nativeMapHandle != 0) {
			nativeSetMinResolution(nativeMapHandle, resolution);
		}
	}

	double getMaxResolution() {
		if (nativeMapHandle != 0) {
			return nativeGetMaxResolution(nativeMapHandle);
		}
		return Double.NaN;
	}

	void setMaxResolution(double resolution) {
		if (nativeMapHandle != 0) {
			nativeSetMaxResolution(nativeMapHandle, resolution);
		}
	}

	/**
	 * Either measured in configureSurface or the 120 default.
	 */
	float getScreenDpi() {
		return screenDpi;
	}

	private void forceRedraw() {
		nativeForceRedraw(nativeMapHandle);
		// Cleared right after the redraw request, so the next renderToBitmap can force a redraw
		// again.
		renderState.requested.set(false);
	}

	/**
	 * Configures renderState, forces one redraw, then waits up to 30 seconds for onDrawFrame. A
	 * same-size earlier bitmap is reused by onDrawFrame, so a later request of that size can
	 * overwrite a bitmap returned before.
	 */
	Bitmap renderToBitmap(float centerX, float centerY, int width, int height) {
		Bitmap bitmap = null;
		if (nativeMapHandle != 0) {
				renderState.configure(centerX, centerY, width, height);
				if (renderState.requested.compareAndSet(false, true)) {
					forceRedraw();
				}
				try {
					// The timeout result is not checked; on timeout the current renderState bitmap
					// is returned, and on interrupt null.
					renderState.doneLatch.await(30, TimeUnit.SECONDS);
					bitmap = renderState.getBitmap();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Switches onDrawFrame back to screen rendering whatever the outcome.
					renderState.mode = -1;
				}
			}
		return bitmap;
	}

	Bitmap createSymbolSwatch(Symbol symbol, Geometry geometry, int width,
			int height, int color) {
		Bitmap bitmap = null;
		if (nativeMapHandle != 0 && symbol != null && geometry != null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			try {
				// Red and blue are exchanged: 0xFF112233 is sent as 0xFF332211.
				nativeCreateGraphicImage(nativeMapHandle, symbol.toJson(),
						Color.argb(Color.alpha(color), Color.blue(color),
								Color.green(color), Color.red(color)), bitmap,
								GeometryEngine.geometryToEsriShape(geometry));
			} catch (Exception ex) {
				Log.e("ArcGIS", "Can not create the swatch for the symbol.", ex);
				// Any failure, including from toJson or shape conversion, is logged and rethrown
				// as IllegalArgumentException.
				throw new IllegalArgumentException(ex);
			}
		}
		return bitmap;
	}

	Bitmap[] createSymbolSwatches(Symbol[] symbols, Geometry[] geometries, int width,
			int height, int color) {
		Bitmap[] bitmaps = new Bitmap[0];
		// Arrays must be non-null and equal in length; otherwise an empty array is returned, never
		// null.
		if (nativeMapHandle != 0 && symbols != null && geometries != null && symbols.length == geometries.length) {
			bitmaps = new Bitmap[symbols.length];
			try {
				String[] symbolJsons = new String[symbols.length];
				Object[] esriShapes = new Object[symbols.length];
				for (int i = 0; i < symbols.length; i++) {
					symbolJsons[i] = symbols[i].toJson();
					esriShapes[i] = GeometryEngine.geometryToEsriShape(geometries[i]);
					bitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				// One native call fills all bitmaps, with the same red and blue exchange as
				// createSymbolSwatch.
				nativeCreateGraphicImages(nativeMapHandle, symbolJsons.length, symbolJsons, esriShapes, 
						width, height, Color.argb(Color.alpha(color),
								Color.blue(color), Color.green(color), Color.red(color)), bitmaps);
			} catch (Exception ex) {
				Log.e("ArcGIS", "Can not create the swatch for the symbol.", ex);
				throw new IllegalArgumentException(ex);
			}
		}
		return bitmaps;
	}

	long getGpsLayerHandle() {
		if( nativeMapHandle != 0 ) {
			// 0 when no map exists.
			return nativeGetGPSLayer(nativeMapHandle);
		}
		return 0;
	}
	/**
	 * Synchronized on this, the same monitor releaseTask holds while zeroing the handle, so a lock
	 * is either taken before release or sees 0.
	 */
	protected synchronized long lockMap() {
		// returns 0 when there is no map
		return nativeMapHandle != 0 ? nativeLock(nativeMapHandle) : 0;
	}
	
	void unlockMap(long nativeLockHandle) {
		// Ignoring 0 lets callers always pair lockMap with unlockMap in finally.
		if (nativeLockHandle != 0) {
			nativeUnlock(nativeLockHandle);
		}
	}

	private native long nativeDeviceCreate();

	private native long nativeMapCreate(String cacheDir, int w, int h, float dpi, boolean billBoard);

	private native boolean nativeMapPan(long nativeMapHandle, float x, float y, boolean animating);

	private native void nativeMapPause(long nativeMapHandle, boolean pause, long nativeDeviceHandle);

	private native void nativeMapRelease(long nativeMapHandle);

	private native void nativeMapRender(long nativeMapHandle, long nativeDeviceHandle);

	private native boolean nativeMapRenderToFile(long nativeMapHandle,
			float centerX, float centerY, Bitmap bitmap, long nativeDeviceHandle);

	private native boolean nativeMapSetScale(long nativeMapHandle, double scale,
			boolean animating);

	private native boolean nativeMapSetScaleAt(long nativeMapHandle, double scale,
			double anchorX, double anchorY);

	private native double nativeMapGetScale(long nativeMapHandle);

	private native void nativeMapSetup(long nativeMapHandle, int w, int h);

	private native void nativeMapUnPause(long nativeMapHandle, long nativeDeviceHandle);

	private native boolean nativeMapZoom(long nativeMapHandle, double scale);

	private native boolean nativeMapZoomAt(long nativeMapHandle, double scale, float x, float y,
			boolean animating);

	private native double nativeMapGetResolution(long nativeMapHandle);

	native void nativeCreateGraphicImage(long nativeLockHandle,
			String node, int selectColor, Bitmap bitmap, byte[] geometry);

	native void nativeCreateGraphicImages(long nativeLockHandle, int count, 
			String[] node, Object[] geometries, int width, int height, int selectColor, Bitmap[] bitmaps);

	native double[] nativeMapGetMapAnchor(long nativeMapHandle);

	native double[] nativeMapGetMaxExtent(long nativeMapHandle);

	native String[] nativeMapGetSpatialReference(long nativeMapHandle);

	native boolean nativeMapSetMapAnchor(long nativeMapHandle, double x, double y, boolean animating);

	native void nativeMapSetMaxExtent(long nativeMapHandle, double xMin, double yMin, double xMax, double yMax);

	private native boolean nativeMapSetResolution(long nativeMapHandle, double resolution, boolean animating);

	private native boolean nativeMapSetResolutionAt(long nativeMapHandle, double resolution, float x, float y, boolean animating);

	native double[] nativeQueryExtent(long nativeMapHandle);

	native float[] nativeMapToScreenPoint(long nativeMapHandle, double mapX, double mapY);

	native double[] nativeMapToMapPoint(long nativeMapHandle, float screenX, float screenY);

	native void nativeSetBackground(long nativeMapHandle, int[] start, int[] end, float x1, float y1);

	native boolean nativeSetSpatialReference(long nativeMapHandle,
			int wkid, String wkt, double xmin, double ymin, double xmax, double ymax);

	native void nativeResourceError(long nativeMapHandle, String resourceName);

	native void nativeSetResource(long nativeMapHandle, String resourceName, byte[] payload);

	native int nativeMapAddLayer(long nativeMapHandle, long nativeLayerHandle, int index);

	native int nativeMapGetLayerCount(long nativeMapHandle);

	native void nativeMapRemoveLayerAtIndex(long nativeMapHandle, long nativeLayerHandle, int index);

	native void nativeMapSetExtent(long nativeMapHandle, double xMin, double yMin, double xMax, double yMax);

	native boolean nativeMapSetOrientationAt(long nativeMapHandle,
			double mapAngle, float x, float y, boolean animating);

	native double nativeMapGetOrientation(long nativeMapHandle);

	native boolean nativeMapSetOrientation(long nativeMapHandle, double angle, boolean animating);

	native void nativeSetMinResolution(long nativeMapHandle, double resolution);

	native void nativeSetMaxResolution(long nativeMapHandle, double resolution);

	native double nativeGetMinResolution(long nativeMapHandle);

	native double nativeGetMaxResolution(long nativeMapHandle);

	native long nativeGetGPSLayer(long nativeMapHandle);

	native void nativeSetAnimating(long nativeMapHandle, boolean animating);

	native void nativeForceRedraw(long nativeMapHandle);

	native void nativeDisableWrapAround(long nativeMapHandle);

	native void nativeEnableWrapAround(long nativeMapHandle);

	native boolean nativeIsWrapAroundEnabled(long nativeMapHandle);

	native void nativeInitMagnifier(long nativeMapHandle, Bitmap mapRing, Bitmap outerMask);

	native void nativeDisplayMagnifierAt(long nativeMapHandle, float x, float y);

	native void nativeToggleMagnifier(long nativeMapHandle, boolean display);

	native void nativeSetInteracting(long nativeMapHandle, boolean interacting);

	native void nativeSetSelectionColorWidth(long nativeMapHandle, int width);

	native void nativeSetMaxScale(long nativeMapHandle, double scale);

	native double nativeGetMaxScale(long nativeMapHandle);

	native void nativeSetMinScale(long nativeMapHandle, double scale);

	native double nativeGetMinScale(long nativeMapHandle);
	
	/**
	 * The returned lock handle is what onDrawFrame passes to nativeMapRender and later to
	 * nativeUnlock.
	 */
	native long nativeLock(long nativeMapHandle);
	
	native long nativeUnlock(long nativeLockHandle);

	/**
	 * Runs ResourceDownloadTask; shut down by releaseTask.
	 */
	final transient TaskExecutors downloader = new TaskExecutors();
	Runnable releaseTask = new Runnable() {

		@Override
		public void run() {
			// Cleared before the once-only check, so readiness checks fail at once even if release
			// already ran.
			spatialRefState.set(0);
			if (releasing.compareAndSet(false, true)) {
					// Same monitor as lockMap, resume and setPaused, so none of them overlaps the
					// teardown.
					synchronized (MapSurface.this) {
						// The field is zeroed first, so other threads see no map while teardown
						// works on the copy.
						long nativeMapHandleCopy = nativeMapHandle;
						nativeMapHandle = 0;
						// Cancel the running WebMapLayersTask if it is not finished.
						if (pendingTaskRef != null) {
							try {
								WebMapLayersTask task = pendingTaskRef.get();
								if (task != null) {
									task.cancel(true);
								}
								pendingTaskRef = null;
							} catch (NullPointerException npe) {
							}
						}
						downloader.shutdown();
						try {
							// Pauses through the copy because the field is already 0; pauseState
							// becomes -1.
							setPaused(true, nativeMapHandleCopy);
						} catch (Exception ex) {
							Log.w("ArcGIS", "Can not release the context.", ex);
						}
						// Layers are recycled under the list lock, and the list is cleared even if
						// one recycle throws.
						synchronized (layers) {
							try {
								for (Layer layer : layers) {
									layer.recycle();
								}
							} catch (Exception ex) {
								Log.w("ArcGIS", "Can not release layers.", ex);
							} finally {
								layers.clear();
							}
						}
						// The native map is freed last, after its layers were recycled.
						if (nativeMapHandleCopy != 0) {
							nativeMapRelease(nativeMapHandleCopy);
						}
				}
			}
		}
	};
	
	void setAnimationListener(MapAnimationListener listener) {
		animationListener = listener;
	}

	/**
	 * Java-side flag, kept even while no native map exists.
	 */
	boolean wrapAroundEnabled = false;
	
	public void setWrapAround(boolean enable) {
		wrapAroundEnabled = enable;
		if (nativeMapHandle != 0) {
			if (enable) {
				nativeEnableWrapAround(nativeMapHandle);
			} else {
				nativeDisableWrapAround(nativeMapHandle);
			}
		}
	}

	public boolean isWrapAroundEnabled() {
		// With the flag on and a map present the native answer wins; otherwise the flag is
		// returned.
		if (wrapAroundEnabled && nativeMapHandle != 0) {
			return nativeIsWrapAroundEnabled(nativeMapHandle);			
		}
		return wrapAroundEnabled;
	}
	
	public void initMagnifier(Bitmap viewFinderMask, Bitmap viewFinderRing) {
		// Both bitmaps go to the native magnifier; ignored without a map.
		if (nativeMapHandle != 0) {
			nativeInitMagnifier(nativeMapHandle, viewFinderMask, viewFinderRing);
		}
	}
	
	public void displayMagnifierAt(float x, float y) {
		if (nativeMapHandle != 0) {
			nativeDisplayMagnifierAt(nativeMapHandle, x, y);
		}
	}
	
	public void toggleMagnifier(boolean display) {
		if (nativeMapHandle != 0) {
			nativeToggleMagnifier(nativeMapHandle, display);
		}
	}

	public void setInteracting(boolean interacting) {
		// Only changes are forwarded; without a map the field is left as is, so the value is sent
		// once a map exists.
		if (nativeMapHandle != 0 && interacting != this.interacting) {
			this.interacting = interacting;
			nativeSetInteracting(nativeMapHandle, interacting);
		}
	}

	public void setSelectionColorWidth(int argb) {
		// Value forwarded unchanged.
		if (nativeMapHandle != 0) {
			nativeSetSelectionColorWidth(nativeMapHandle, argb);
		}
	}

	public void setMaxScale(double scale) {
		if (nativeMapHandle != 0) {
			// Ignored without a map.
			nativeSetMaxScale(nativeMapHandle, scale);
		}
	}

	public double getMaxScale() {
		if (nativeMapHandle != 0) {
			return nativeGetMaxScale(nativeMapHandle);
		}
		// Scale limits read 0 without a map, unlike the resolution getters, which return NaN.
		return 0;
	}

	public void setMinScale(double scale) {
		if (nativeMapHandle != 0) {
			// Ignored without a map, as with setMaxScale.
			nativeSetMinScale(nativeMapHandle, scale);
		}
	}

	public double getMinScale() {
		if (nativeMapHandle != 0) {
			return nativeGetMinScale(nativeMapHandle);
		}
		return 0;
	}
}
