package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.analysis.Viewshed;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;
import com.esri.core.internal.map.RasterLayerInternal;
import com.esri.core.io.UserCredentials;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;
import com.esri.core.renderer.ColormapRenderer;
import com.esri.core.renderer.RasterRenderer;

/**
 * A Layer constructed from a RasterSource, either a FileRasterSource or a
 * FunctionRasterSource.
 */
public class RasterLayer extends Layer {

	private RasterSource rasterSource;
	private RasterRenderer renderer;
	private boolean functionSource = false;

	/**
	 * Constructs a RasterLayer with a RasterSource object.
	 * 
	 * @param rasterSource
	 *            The raster source.
	 */
	public RasterLayer(RasterSource rasterSource) {
		super(false);
		this.rasterSource = rasterSource;
		// Runs after rasterSource is set, since initLayer reads it.
		this.initLayer();
	}

	/** Creates the native raster layer. */
	@Override
	protected long create() {
		return RasterLayerInternal.createLayer(this);
	}
	
	@Override
	protected void initLayer() {
		try {
			if (this.rasterSource instanceof FileRasterSource) {
				// Reuses an existing native handle, so a repeated initLayer binds the source again
				// without creating a new layer.
				if (nativeHandle == 0) {
					nativeHandle = create();
				}
				FileRasterSource fileSource = (FileRasterSource) rasterSource;
				RasterLayerInternal.bindFileSource(nativeHandle, fileSource.getId());
			} else if (this.rasterSource instanceof FunctionRasterSource) {
				// Set before any native call, so the brightness, contrast, gamma and renderer
				// methods take the function path even if binding fails.
				functionSource = true;
				if (nativeHandle == 0) {
					nativeHandle = AnalysisLayerInternal.createLayer();
				}
				FunctionRasterSource fs = (FunctionRasterSource) rasterSource;
				AnalysisLayerInternal.setAnalysisFunction(nativeHandle, fs.getId());
			}
			// Stays 0 when the source is neither a FileRasterSource nor a FunctionRasterSource.
			if (nativeHandle != 0) {

				SpatialReference sr = null;
				if ( !functionSource ) {
					sr = SpatialReference.create(RasterLayerInternal.getSpatialReference(nativeHandle));
				} else {
					// A function source gets WGS84 only if the native layer accepts it; otherwise
					// the default spatial reference is set to null.
					if ( AnalysisLayerInternal.checkSpatialReference(nativeHandle, SpatialReference.WKID_WGS84) )
						sr = SpatialReference.create(SpatialReference.WKID_WGS84);
				}

				setDefaultSpatialReference(sr);

				// calculate and store the full extent from the raster source
				Envelope fullExtent = getFullExtent();
				setFullExtent(fullExtent);

				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} else {
				Log.e("ArcGIS", "Could not access the raster source.");
				// Same error status as the exception path below.
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_RASTER_LAYER));
			}
		}
		catch (Exception e) {
			// Any failure during binding ends in the error status instead of leaving the
			// constructor with an exception.
			Log.e("ArcGIS", "Could not access the raster source.", e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_RASTER_LAYER));
		}
	}

	@Override
	public void reinitializeLayer(UserCredentials userCredentials) {
		super.reinitializeLayer(userCredentials);
	}
	
	/**
	 * Gets the brightness of the raster layer, or NaN for a
	 * FunctionRasterSource.
	 * 
	 * @return The brightness of the raster layer.
	 */
	public float getBrightness() {
		
		// Function sources log a warning on every call and return NaN without touching the native
		// layer.
		if (functionSource) {
			Log.w("ArcGIS", "Method getBrightness() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else {
			return RasterLayerInternal.getBrightness(nativeHandle);
		}
	}

	/**
	 * Sets the brightness of the raster layer. Not supported for a
	 * FunctionRasterSource.
	 * 
	 * @param brightness
	 *            The brightness value.
	 */
	public void setBrightness(float brightness) {

		if (functionSource) {
			Log.w("ArcGIS", "Method setBrightness(float) is not yet supported for FunctionRasterSource.");
		} else {
			RasterLayerInternal.setBrightness(nativeHandle, brightness);
		}
	}

	/**
	 * Gets the contrast of the raster layer, or NaN for a
	 * FunctionRasterSource.
	 * 
	 * @return The contrast of the raster layer.
	 */
	public float getContrast() {

		if (functionSource) {
			Log.w("ArcGIS", "Method getContrast() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else {
			return RasterLayerInternal.getContrast(nativeHandle);
		}
	}

	/**
	 * Sets the contrast of the raster layer. Not supported for a
	 * FunctionRasterSource.
	 * 
	 * @param contrast
	 *            The contrast value.
	 */
	public void setContrast(float contrast) {

		if (functionSource) {
			Log.w("ArcGIS", "Method setContrast(float) is not yet supported for FunctionRasterSource.");
		} else {
			RasterLayerInternal.setContrast(nativeHandle, contrast);
		}
	}

	/**
	 * Gets the gamma of the raster layer, or NaN for a FunctionRasterSource.
	 * 
	 * @return The gamma of the raster layer.
	 */
	public float getGamma() {
		
		if (functionSource) {
			Log.w("ArcGIS", "Method getGamma() is not yet supported for FunctionRasterSource.");
			return Float.NaN;
		} else {
			return RasterLayerInternal.getGamma(nativeHandle);
		}
	}

	/**
	 * Sets the gamma of the raster layer. Not supported for a
	 * FunctionRasterSource.
	 * 
	 * @param gamma
	 *            The gamma value.
	 */
	public void setGamma(float gamma) {

		if (functionSource) {
			Log.w("ArcGIS", "Method setGamma(float) is not yet supported for FunctionRasterSource.");
		} else {
			RasterLayerInternal.setGamma(nativeHandle, gamma);
		}
	}

	/**
	 * Sets the current renderer for the displayed raster layer. For a
	 * FunctionRasterSource, only a ColormapRenderer is supported; it is
	 * applied to the last function, a Viewshed.
	 * 
	 * @param renderer
	 *            The renderer to be set.
	 */
	public void setRenderer(RasterRenderer renderer) {

		if (functionSource) {
			// Requires the last function of the source to be a Viewshed; other renderer types only
			// log a warning.
			if ( renderer instanceof ColormapRenderer ) {
				FunctionRasterSource functionRasterSource = (FunctionRasterSource) rasterSource;
				com.esri.core.analysis.ViewshedColormapper.applyColormap((Viewshed) functionRasterSource.getFunctions().getLast(), (ColormapRenderer) renderer);
				// The renderer is stored only once applied, so an unsupported one leaves
				// getRenderer unchanged.
				this.renderer = renderer;
			} else
				Log.w("ArcGIS", "Method setRenderer(RasterRenderer) is not yet supported for FunctionRasterSource.");
		} else {
			RasterLayerInternal.setRenderer(nativeHandle, renderer);
			this.renderer = renderer;
		}
	}

	/**
	 * Gets the current renderer for the displayed raster layer.
	 * 
	 * @return The current renderer, or null if none was set.
	 */
	public RasterRenderer getRenderer() {
		return this.renderer;
	}

	/**
	 * Gets the full extent of the raster layer.
	 * 
	 * @return The full extent of the raster layer.
	 */
	@Override
	public Envelope getFullExtent() {

		return super.getFullExtent();
	}

	/**
	 * Gets the raster source from which the current raster layer is
	 * constructed.
	 * 
	 * @return The raster source.
	 */
	public RasterSource getRasterSource() {

		return this.rasterSource;
	}
}
