package com.esri.android.map.event;

import com.esri.core.io.EsriErrorCode;
import com.esri.core.io.EsriSecurityException;

import java.io.Serializable;

/**
 * OnStatusChangedListener is an optional interface to observe the status
 * changes of the MapView such as when initialization of the MapView completes
 * or fails.
 */
public interface OnStatusChangedListener extends Serializable {

	/**
	 * OnStatusChangedListener.STATUS is defined in order to provide reason and
	 * root cause for a failure.
	 * <p>
	 * Usage:
	 * <ul>
	 * <li><code>int <em>statusCode</em> = STATUS.INITIALIZATION_FAILED.getValue();</code>
	 * </li>
	 * <li><code>EsriErrorCode <em>error</em> = STATUS.INITIALIZATION_FAILED.getError(); 
	 * </code></li>
	 * </ul>
	 */
	public static enum STATUS {
		/**
		 * STATUS.INITIALIZED = 0
		 */
		INITIALIZED(0),

		/**
		 * STATUS.LAYER_LOADED = 1
		 */
		LAYER_LOADED(1),

		/**
		 * STATUS.LAYER_LOADING_FAILED = 2
		 */
		LAYER_LOADING_FAILED(2),

		/**
		 * STATUS.INITIALIZATION_FAILED = -1000
		 */
		INITIALIZATION_FAILED(EsriStatusException.INIT_FAILED);

		final int value;
		EsriErrorCode error;

		private STATUS(int value) {
			this.value = value;
			// Only negative codes get an error: above -10000 a status exception, below it a
			// security exception, and exactly -10000 none. INITIALIZATION_FAILED starts with a
			// status exception for -1000.
			if (value < 0) {
				if (value > -10000) {
					error = new EsriStatusException(value);
				} else if (value < -10000) {
					error = new EsriSecurityException(value);
				} else {
					error = null;
				}
			}

		}

		/**
		 * getValue() returns the substitution Status Code when INITIALIZATION_FAILED.
		 * <p>
		 * Usage:
		 * <ul>
		 * <li><code>int statusCode = STATUS.INITIALIZATION_FAILED.getValue();</code></li>
		 * </ul>
		 * <p>
		 * Status Codes:
		 * 
		 * <ul>
		 * <li><strong>EsriStatusException, EsriSecurityException</strong></li>
		 * <li>STATUS.getValue() = <strong><em>substitution code of specific error</em></strong>
		 * when the Status is INITIALIZATION_FAILED(-1000) and has an error; otherwise, it is the same as
		 * normal STATUS Code.</li>
		 * </ul>
		 * 
		 * @return int value of status code.
		 */
		public final int getValue() {
			int statusCode = 0;
			// For INITIALIZATION_FAILED with an error, the error's own code wins, so a failure
			// built from -4010 reports -4010 rather than -1000. Any other constant, or one whose
			// error is null, reports its fixed value.
			if (error != null && this == INITIALIZATION_FAILED) {
				if (error instanceof EsriStatusException) {
					statusCode = ((EsriStatusException) error).code;
				} else {
					// Any error that is not a status exception is cast to a security exception, so
					// an error of another EsriErrorCode type set through fromInt(int,
					// EsriErrorCode) throws ClassCastException here.
					statusCode = ((EsriSecurityException) error).getCode();
				}
			} else {
				statusCode = value;
			}
			return statusCode;
		}

		/**
		 * getError() returns the EsriErrorCode attached to this status, which may be
		 * an EsriStatusException, an EsriSecurityException, or {@code null}.
		 * <p>
		 * Status Codes of EsriStatusException:
		 * <ul>
		 * <li><strong>INIT_FAILED</strong> = -1000<br>
		 * when the initialization of the layer or MapView failed</li>
		 * <li><strong>INIT_FAILED_LAYER_LOADING</strong> = -3010<br>
		 * when a layer cannot be loaded into the map</li>
		 * <li><strong>INIT_FAILED_MAPVIEW</strong> = -2000<br>
		 * when initialization of MapView failed</li>
		 * <li><strong>INIT_FAILED_BAD_URL</strong> = -4000</li>
		 * <li><strong>SPATIAL_REFERENCE_INVALID</strong> = -4010<br>
		 * when the spatial reference of the layer is not compatible with the map</li>
		 * </ul>
		 * Codes below -10000 are reported as EsriSecurityException.
		 * 
		 * @return EsriErrorCode error substition
		 */
		public final EsriErrorCode getError() {
			return error;
		}

		/**
		 * fromInt() converts an integer to a STATUS constant.
		 * <p>
		 * Usage:
		 * <ul>
		 * <li><code>STATUS <em>status</em> = STATUS.fromInt(-1);</code></li>
		 * </ul>
		 * 
		 * @param value an integer
		 * @return STATUS constant if the value match one of them; INITIALIZATION_FAILED
		 *         if value is less than 0; otherwise {@code null}.
		 */
		public static STATUS fromInt(int value) {
			STATUS status = null;
			switch (value) {
			case 0:
				status = INITIALIZED;
				break;
			case 1:
				status = LAYER_LOADED;
				break;
			case 2:
				status = LAYER_LOADING_FAILED;
				break;
			default:
				// Every negative value maps to the single shared INITIALIZATION_FAILED constant
				// and overwrites its error, so the last conversion is seen by every holder of that
				// constant and by other threads. Positive values above 2 return null.
				if (value < 0) {
					status = INITIALIZATION_FAILED;
					if (value > -10000) {
						status.error = new EsriStatusException(value);
					} else if (value < -10000) {
						status.error = new EsriSecurityException(value);
					} else {
						status.error = null;
					}
				}
				break;
			}
			return status;
		}
		
		/**
		 * fromInt() converts an integer to a STATUS constant and sets given error to it.
		 * <p>
		 * Usage:
		 * <ul>
		 * <li><code>STATUS <em>status</em> = STATUS.fromInt(-1, <em>errorObject</em>);</code></li>
		 * </ul>
		 * 
		 * @param value an integer
		 * @see STATUS#fromInt(int)
		 * @return STATUS constant for the value, with the given error set on it.
		 */
		public static STATUS fromInt(int value, EsriErrorCode error) {
			STATUS status = fromInt(value);
			// The given error replaces any derived one, even null. For a value that yields no
			// constant, such as 3, status is null and this throws NullPointerException.
			status.error = error;
			return status;
		}
	}

	/**
	 * Carries a negative status code; the message comes from describeCode and is fixed at
	 * construction.
	 */
	class EsriStatusException extends Exception implements EsriErrorCode {

		private static final long serialVersionUID = 1L;

		public final static int INIT_FAILED = -1000;

		public final static int INIT_FAILED_ARCGIS_TILE_LAYER = -1001;

		public final static int INIT_FAILED_ARCGIS_DYNAMIC_LAYER = -1002;

		public final static int INIT_FAILED_ARCGIS_IMAGE_LAYER = -1003;

		public final static int INIT_FAILED_ARCGIS_FEATURE_LAYER = -1004;

		public final static int INIT_FAILED_BING_LAYER = -1005;

		public final static int INIT_FAILED_GRAPHICS_LAYER = -1006;

		public final static int INIT_FAILED_OSM_LAYER = -1007;

		public final static int INIT_FAILED_KML_LAYER = -1008;

		public final static int INIT_FAILED_RASTER_LAYER = -1009;

		public final static int INIT_FAILED_LAYER_LOADING = -3010;

		public final static int INIT_FAILED_MAPVIEW = -2000;

		public final static int INIT_FAILED_MAPVIEW_BASE_LAYER = -2001;

		public final static int INIT_FAILED_WEBMAP = -3000;

		public final static int INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER = -3001;

		public final static int INIT_FAILED_UNSUPPORTED_LAYER = -3002;

		public final static int INIT_FAILED_BAD_URL = -4000;

		public final static int SPATIAL_REFERENCE_INVALID = -4010;

		int code;

		public EsriStatusException(int code) {
			super(describeCode(code));
			this.code = code;
		}

		static final String describeCode(int value) {
			// Codes without a case, such as -1007 to -1009 or -4000, get an empty message.
			String s = "";
			switch (value) {
			case INIT_FAILED_ARCGIS_TILE_LAYER:
				s = "The ArcGISTiledMapServiceLayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_DYNAMIC_LAYER:
				s = "The ArcGISDynamicMapServicelayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_IMAGE_LAYER:
				s = "The ArcGISImageServiceLayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_FEATURE_LAYER:
				s = "The ArcGISFeaturelayer cannot be initialized.";
				break;
			case INIT_FAILED_BING_LAYER:
				s = "The BingMapslayer cannot be initialized.";
				break;
			case INIT_FAILED_GRAPHICS_LAYER:
				s = "The GraphicsLayer cannot be initialized.";
				break;
			case INIT_FAILED:
				s = "The layer or MapView cannot be initialized.";
				break;
			case INIT_FAILED_MAPVIEW:
				s = "The MapView cannot initialized.";
				break;
			case INIT_FAILED_WEBMAP:
				s = "The MapView cannot be initialized with given WebMap URL.";
				break;
			case INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER:
				s = "The MapView cannot be initialized with given WebMap URL, one of the WebMap Layer is unsupported.";
				break;
			case INIT_FAILED_MAPVIEW_BASE_LAYER:
				s = "The base layer of the MapView cannot be initialized.";
				break;
			case INIT_FAILED_UNSUPPORTED_LAYER:
				s = "A layer cannot be loaded into the map due to being an unsupported type.";
				break;
			case INIT_FAILED_LAYER_LOADING:
			// Both codes share the spatial reference message.
			case SPATIAL_REFERENCE_INVALID:
				s = "The layer cannot be loaded into the map as the spatial reference of the layer is not compatible with the spatial reference of the map.";
				break;
			}
			return s;
		}

		/* (non-Javadoc)
		 * @see com.esri.core.io.EsriErrorCode#getCode()
		 */
		@Override
		public int getCode() {
			return code;
		}

		/* (non-Javadoc)
		 * @see java.lang.Throwable#toString()
		 */
		@Override
		public String toString() {
			return "EsriStatusException [code:" + code + ", Message:" + getMessage() + "]";
		}

		/* (non-Javadoc)
		 * @see com.esri.core.io.EsriErrorCode#getDescription()
		 */
		@Override
		public String getDescription() {
			return getMessage();
		}
	}

	void onStatusChanged(Object source, STATUS status);
}
