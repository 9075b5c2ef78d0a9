package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.WrapAroundUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A layer that dynamically generates images depending on the requested extent.
 * Subclasses should implement the abstract getImage method.
 */
public abstract class DynamicLayer extends Layer implements PopupLayer {

	private static final long serialVersionUID = 1L;
	/**
	 * The maximum pixel density requested when the layer is not rendered at
	 * native resolution.
	 */
	static float maxRenderPixelsPerInch = 213f;
	/**
	 * The spatial references supported by this layer. Null if no spatial
	 * references information is retrieved for this layer.
	 */
	protected SpatialReference supportedSRs[] = null;
	/**
	 * The task currently loading data.
	 */
	Future<?> pendingTask = null;
	/**
	 * Construct a new dynamic layer given a URL.
	 *
	 * @param url
	 *            the URL of the resource to use.
	 */
	public DynamicLayer(String url) {
		setUrl(url);
	}

	/**
	 * Asynchronously get the image, cancelling any pending request first.
	 *
	 * @param width
	 *            The image width in pixels
	 * @param height
	 *            The image height in pixels
	 * @param requestEnv
	 *            The requested envelope to be rendered in the image
	 * @param callback
	 *            CallbackListener called on success/failure of asynchronous
	 *            method
	 */
	protected void getImageAsych(final int width, final int height,
			final Envelope requestEnv,
			final CallbackListener<byte[]> callback) {
		final String url = getUrl();
		// Only the newest request is kept. cancel(true) interrupts a running getImage, and
		// publishImage then drops its result because the thread is interrupted.
		if (pendingTask != null)
			pendingTask.cancel(true);
		try {
			// If the executor rejects the task, the request is dropped silently: no callback runs
			// and pendingTask still holds the cancelled future.
			pendingTask = getPoolExecutor().submit(new Runnable() {
				public void run() {
					TaskCallbackAdapter<byte[]> taskCallbackAdapter = new TaskCallbackAdapter<byte[]>(
							url, callback);
					try {
						// Any Throwable, including one caused by cancellation, goes to the
						// callback's onError instead of escaping the pool thread.
						byte[] res = getImage(width, height, requestEnv);
						taskCallbackAdapter.onCompletion(
								(short) 1, res);
					} catch (Throwable t) {
						taskCallbackAdapter.onError(t);
					}
				}
			});

		} catch (RejectedExecutionException e) {
           /* intentionally do nothing */
		}

	}

	/**
	 * Set the {@link ImageFilter} for this layer.
	 *
	 * @param filter
	 *            ImageFilter to be used when rendering the layer, or null for
	 *            none.
	 */
	public void setImageFilter(ImageFilter filter) {
		this.imageFilter = filter;
	}

	@Override
	public void recycle() {
		// Pending work is cancelled before the superclass recycles the layer, so a running request
		// is interrupted first.
		cancelPendingTasks();
		super.recycle();
	}

	/**
	 * Cancels all task currently in progress. They may still be processed if
	 * they have already started.
	 */
	public void cancelPendingTasks() {
		// The catch covers a race: the callback adapter on a pool thread can set pendingTask to
		// null between the null check and the cancel call.
		try {
			if (pendingTask != null)
				pendingTask.cancel(true);
			pendingTask = null;
		} catch (NullPointerException e) {
		}
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		SpatialReference spatialRef = getDefaultSpatialReference();
		if (spatialRef != null) {
			int spatialRefId = spatialRef.getID();
			String wkt = spatialRef.getText();
			Envelope fullExtent = getFullExtent();
			boolean isWrapArounding = false;
			// Wrap-around is passed to native code only for WGS84 or Web Mercator, and only when a
			// map surface exists.
			if(null != mapSurface && (spatialRef.isWGS84() || spatialRef.isAnyWebMercator())){
			     isWrapArounding = mapSurface.wrapAroundEnabled;
			}
			int[] supportSrid = null;
			String[] supportSridText = null;
			// get all supported spatial references for this layer
			if(supportedSRs != null && supportedSRs.length > 0) {
				supportSrid = new int[supportedSRs.length];
				supportSridText = new String[supportedSRs.length];
				for(int i = 0 ; i < supportedSRs.length; i++) {
					SpatialReference ref = supportedSRs[i];
					try {
						// get the WKID for this spatial reference
						int wkid = ref.getID();
						// WKID is valid
						if(wkid >= 0) {
							supportSrid[i] = ref.getID();
						} else {
							// WKID is not valid so get full text
							supportSridText[i] = ref.getText();
						}
					} catch (Exception e) {
						continue;
					}
				}
			}

			// Initialization fails with status -1002 when the full extent is missing or empty, or
			// when native initialization returns false.
			if (fullExtent != null
					&& !fullExtent.isEmpty()
					&& nativeInitialize(nativeHandle, spatialRefId,
							wkt, fullExtent.getXMin(),
							fullExtent.getYMin(), fullExtent.getXMax(),
							fullExtent.getYMax(), supportSrid,supportSridText,isWrapArounding)) {

				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
			}
		} else {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
		}
	}

	/**
	 *
	 * @return The brightness value for the layer. Returns {@link Float#NaN
	 *         Float.NaN} if the native layer has not been created.
	 */
	public float getBrightness() {
		return nativeHandle == 0 ? Float.NaN : nativeGetBrightness(nativeHandle);
	}

	/**
	 * Set the brightness for the layer. Ignored if the native layer has not
	 * been created.
	 *
	 * @param brightness
	 *            The brightness value.
	 */
	public void setBrightness(float brightness) {
		if (nativeHandle != 0) {
			nativeSetBrightness(nativeHandle, brightness);
		}
	}

	/**
	 *
	 * @return The contrast value for the layer. Returns {@link Float#NaN
	 *         Float.NaN} if the native layer has not been created.
	 */
	public float getContrast() {
		return nativeHandle == 0 ? Float.NaN : nativeGetContrast(nativeHandle);
	}

	/**
	 * Set the contrast for the layer. Ignored if the native layer has not
	 * been created.
	 *
	 * @param contrast
	 *            The contrast value.
	 */
	public void setContrast(float contrast) {
		if (nativeHandle != 0) {
			nativeSetContrast(nativeHandle, contrast);
		}
	}

	/**
	 *
	 * @return The gamma value for the layer. Returns Float.NaN if the native
	 *         layer has not been created.
	 */
	public float getGamma() {
		return nativeHandle == 0 ? Float.NaN : nativeGetGamma(nativeHandle);
	}

	/**
	 * Set the gamma for the layer. Ignored if the native layer has not been
	 * created.
	 *
	 * @param gamma
	 *            The gamma value.
	 */
	public void setGamma(float gamma) {
		if (nativeHandle != 0) {
			nativeSetGamma(nativeHandle, gamma);
		}
	}

	ImageCallback lastCallback;
	double requestedXMin, requestedYMin, requestedXMax, requestedYMax;

	/**
	 *
	 * @param pixelWidth
	 *            Image screen pixel width
	 * @param pixelHeight
	 *            Image screen pixel height
	 * @param xMin
	 *            Envelope min X
	 * @param yMin
	 *            Envelope min Y
	 * @param xMax
	 *            Envelope max X
	 * @param yMax
	 *            Envelope max Y
	 */
	protected void requestImage(final int pixelWidth, final int pixelHeight,
			double xMin, double yMin, double xMax, double yMax) {

		// The latest bounds are recorded before the request goes out, so a slower response for
		// older bounds is discarded by publishImage. The callback keeps the bounds as given, even
		// when the envelope sent to getImage is wrapped.
		this.requestedXMin = xMin;
		this.requestedYMin = yMin;
		this.requestedXMax = xMax;
		this.requestedYMax = yMax;
		lastCallback = new ImageCallback(xMin, yMin, xMax, yMax);

		getImageAsych(pixelWidth, pixelHeight,
				createRequestEnvelope(xMin, yMin, xMax, yMax), lastCallback);
	}

	/** Obtain a new version of this layer's data. */
	public void refresh() {
		if (nativeHandle != 0) {
			nativeRefresh(nativeHandle);
		}
	}

	/**
	 * Get an image with the given pixel size and envelope.
	 *
	 * @param pixelWidth
	 *            The image width in pixels
	 * @param pixelHeight
	 *            The image height in pixels
	 * @param requestEnv
	 *            The requested envelope to be rendered in the image
	 * @return A byte array containing the image bytes, or {@code null} if there
	 *         is no image.
	 */
	protected abstract byte[] getImage(final int pixelWidth,
			final int pixelHeight, final Envelope requestEnv) throws IOException;

	private double centerMeridian;
	private boolean crossDateline;
	private ImageFilter imageFilter;

	/**
	 *
	 * @return boolean if wraparound is enabled.
	 */
	protected boolean isWrapAroundEnabled() {
		return null == mapSurface ? false : mapSurface.isWrapAroundEnabled();
	}

	/**
	 *
	 * @return boolean is cross dateline.
	 */
	protected boolean isCrossDateline() {
		return crossDateline;
	}

	/**
	 *
	 * @return double center meridian.
	 */
	protected double getCenterMeridan() {
		return centerMeridian;
	}

	/**
	 *
	 * @param xMin
	 *            Envelope min X
	 * @param yMin
	 *            Envelope min Y
	 * @param xMax
	 *            Envelope max X
	 * @param yMax
	 *            Envelope max Y
	 * @return The created envelope
	 */
	Envelope createRequestEnvelope(double xMin, double yMin, double xMax,
                                   double yMax) {
		Envelope requestEnv = new Envelope(xMin, yMin, xMax, yMax);
		// Only WGS84 and Web Mercator envelopes are wrapped; any other spatial reference, or
		// wrap-around turned off, returns the envelope unchanged.
		if (isWrapAroundEnabled()) {
			if (getSpatialReference().isWGS84()) {
				requestEnv = wrapAroundEnvelope(requestEnv, WrapAroundUtil.WGS84_MAX_X, false);
			} else if (getSpatialReference().isAnyWebMercator()) {
				requestEnv = wrapAroundEnvelope(requestEnv, WrapAroundUtil.WEB_MERCATOR_MAX_X, true);
			}
		}
		return requestEnv;
	}

	private Envelope wrapAroundEnvelope(Envelope rawEnv, double wrapLimit,
			boolean isWebMercator) {
		double env_xMin = rawEnv.getXMin();
		double env_xMax = rawEnv.getXMax();
		boolean draw3times = false;
		// Reset on every call, while centerMeridian keeps its previous value when no crossing is
		// found.
		crossDateline = false;
		// An envelope lying wholly inside the wrap limits is only normalized; the dateline check
		// runs only for envelopes reaching past them.
		if (env_xMin <= wrapLimit && env_xMin >= -wrapLimit
				&& env_xMax <= wrapLimit && env_xMax >= -wrapLimit) {
			draw3times = true;
		}
		WrapAroundUtil.normalizeEnvelope(rawEnv, -wrapLimit, wrapLimit, getSpatialReference());
		if (!draw3times) {
			Point center = rawEnv.getCenter();
			crossDateline = WrapAroundUtil
					.crossesDateline(rawEnv.getXMin(), rawEnv.getXMax(), getSpatialReference());
			if (crossDateline) {
				// A crossing envelope is recentered on x = 0. For example, a normalized WGS84
				// envelope spanning 170 to 190 becomes -10 to 10, and the center meridian recorded
				// is 180. Web Mercator centers are projected first, so the meridian is in WGS84
				// degrees.
				rawEnv.offset(-rawEnv.getCenterX(), 0);
				if (isWebMercator) {
					center = (Point) GeometryEngine.project(center,
							getSpatialReference(), SpatialReference
									.create(SpatialReference.WKID_WGS84));
				}
				centerMeridian = center.getX();
			}
		}
		return rawEnv;
	}

	/**
	 * Unless the layer renders at native resolution, the requested pixel
	 * density is capped at {@link #maxRenderPixelsPerInch}.
	 */
	@Override
	public void setRenderNativeResolution(boolean isRenderNativeResolution) {
		super.setRenderNativeResolution(isRenderNativeResolution);
		// The pixel density changes only when the layer has a nonzero dpi. Without native
		// resolution a 320 dpi screen is capped at 213, while a 160 dpi screen is kept.
		float dpi = getDpi();
		if (dpi != 0) {
			float requestedDpi = mapSurface.getScreenDpi();
			if (!isRenderNativeResolution
					&& requestedDpi >= maxRenderPixelsPerInch)
				requestedDpi = maxRenderPixelsPerInch;

			setRenderPixelsPerInch(requestedDpi);
		}
	}

	/**
	 * Callback for getImage
	 */
	class ImageCallback implements CallbackListener<byte[]> {
		private double xMin;
		double yMin;
		double xMax;
		double yMax;

		@Override
		public void onCallback(byte[] result) {
			publishImage(result);
		}

		ImageCallback(double xMin, double yMin, double xMax, double yMax) {
			this.xMin = xMin;
			this.yMin = yMin;
			this.xMax = xMax;
			this.yMax = yMax;
		}

		@Override
		public void onError(Throwable e) {
			// do not log errors caused by the task cancelation
			if ((e instanceof InterruptedException)
					|| (e instanceof InterruptedIOException))
				return;
			Log.e("ArcGIS", "ImageCallback.onError", e);
		}

		/**
		 * Filters the image if needed and passes it to the native layer.
		 *
		 * @param s
		 *            The image as a byte array.
		 *
		 */
		public void publishImage(byte[] s) {
			// An interrupted thread means this request was cancelled by a newer one, so nothing is
			// published.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			// Exact double comparison is enough here, since a current callback carries the very
			// values passed to requestImage.
			if (xMin != requestedXMin || xMax != requestedXMax
					|| yMin != requestedYMin || yMax != requestedYMax) {
				// Dumping this image since it may be from an outdated request.
				return;
			}
			// s is a byte array containing the image
			// filter the image
			byte[] imageData = s;
			// Decoding as mutable ARGB_8888 lets the filter work on the bitmap; the result is
			// re-encoded as lossless PNG, for which the quality argument has no effect.
			if (imageFilter != null && imageData != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inMutable = true;
				Bitmap filterImage = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length, options);
				filterImage = imageFilter.applyFilter(filterImage);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				filterImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
				imageData = stream.toByteArray();
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			// A null image is passed to the native layer with length 0.
			int length = imageData == null ? 0 : imageData.length;
			if (nativeHandle != 0) {
				nativeSetImage(getID(), xMin, yMin, xMax, yMax, imageData,
						length);
			}
		}
	}

	@Override
	public boolean isPopupEditable(Feature graphic) {
		// Popups on dynamic layers are always read-only: no editing, deleting or geometry updates.
		return false;
	}

	@Override
	public boolean isPopupDeletable(Feature graphic) {
		return false;
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature graphic) {
		return false;
	}

	class TaskCallbackAdapter<V> implements TaskListener<V> {
		private final CallbackListener<V> listener;

		public TaskCallbackAdapter(String url,
				final CallbackListener<V> listener) {
			this.listener = listener;
		}

		@Override
		public void onError(Throwable error) {
			listener.onError(error);
			pendingTask = null;

		}

		@Override
		public void onCompletion(short status, V result) {
			// status 1 signals success
			if (status == 1) {
				listener.onCallback(result);
			}

			// pendingTask is cleared after every outcome, including a status other than 1, which
			// never reaches the listener.
			pendingTask = null;
		}
	}

	native long nativeCreateLayer();

	/**
	 * supportedSR and supportedSRText are both null when the layer lists no supported spatial
	 * references.
	 */
	native boolean nativeInitialize(long nativeHandle, int spatialRef,
			String textSR, double xmin, double ymin, double xmax, double ymax,int[] supportedSR, String[] supportedSRText,boolean isWrapArounded);

	native void nativeSetImage(long nativeHandle, double xMin, double yMin,
			double xMax, double yMax, byte[] bytes, int length);

	native void nativeRefresh(long nativeHandle);

	native void nativeSetBrightness(long nativeHandle, float brightness);

	native float nativeGetBrightness(long nativeHandle);

	native void nativeSetContrast(long nativeHandle, float contrast);

	native float nativeGetContrast(long nativeHandle);

	native void nativeSetGamma(long nativeHandle, float gamma);

	native float nativeGetGamma(long nativeHandle);

}
