/*
 * Displays a tiled layer from an OGC Web Map Tile Service. It takes service and layer metadata
 * either from a capabilities fetch on the URL or from a given layer info, picks a layer, tile
 * matrix set, style and format, and turns the matrices into a TileInfo of scales and resolutions.
 * Initialisation runs on the service executor through layerInitialise and initLayer, which resolve
 * these values in a fixed order and cache them in fields. getTile then reads the cached matrix
 * set, link, style, format and template to build each request. The setters for layer ID, style,
 * format and tile matrix set are read during that resolution, so they are set before it runs.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.ogc.common.CrsEnvelope;
import com.esri.core.internal.tasks.wmts.WMTSGetTileInput;
import com.esri.core.internal.tasks.wmts.WMTSTileTask;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSStyle;
import com.esri.core.ogc.wmts.WMTSTileMatrix;
import com.esri.core.ogc.wmts.WMTSTileMatrixLimits;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.esri.core.ogc.wmts.WMTSTileMatrixSetLink;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Layer representation of OGC Web Map Tile Service It can be created from full
 * service URL or from previously downloaded layer information
 */
public class WMTSLayer extends TiledServiceLayer {

	/**
	 * Used with DPI to turn one map unit into a scale factor; see computeUnitScale.
	 */
	private static final double INCHES_PER_METER = 39.37;
	private static final double DPI = 90.71446714322002;
	/**
	 * Used as the metre length of one decimal degree for angular spatial references.
	 */
	private static final double METERS_PER_DEGREE = 111319.491;
	/**
	 * Caches the result of computeExtent; once non-null it is returned without recomputation.
	 */
	private Envelope extent;
	private WMTSServiceInfo serviceInfo;
	/**
	 * REST is the default; fetchServiceInfo also passes this mode when fetching capabilities, so
	 * setServiceMode must precede initialisation to affect that fetch.
	 */
	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;
	private WMTSLayerInfo layerInfo;
	private WMTSTileMatrixSet tileMatrixSet;
	private WMTSTileMatrixSetLink tileMatrixSetLink;
	private String tileMatrixSetId;
	private String layerId;
	private String style;
	private String format;
	/**
	 * Comes from the template constructor, or is replaced in resolveFormat when the layer offers a
	 * tile resource URL for the chosen format.
	 */
	private String tileTemplate;
	private SpatialReference spatialReference;
	/**
	 * Only the template constructor sets this; getTile passes it to REST requests.
	 */
	private boolean useTemplate;

	/**
	 * Creates new WMTSLayer
	 * 
	 * @param layerInfo
	 *            layer info
	 * @param spatialReference
	 *            spatial reference to use, if null then first available spatial
	 *            reference will be used
	 */
	public WMTSLayer(WMTSLayerInfo layerInfo, SpatialReference spatialReference) {
		// Passing false to the superclass defers initialisation; this constructor takes the
		// service URL from the layer info and then starts initialisation itself.
		super(false);
		if (layerInfo == null)
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");
		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		String serviceUrl = layerInfo.getServiceInfo().getServiceUrl();
		setUrl(serviceUrl);
		layerInitialise();
	}

	/**
	 * Creates new WMTSLayer
	 * 
	 * @param layerInfo
	 *            layer info
	 * @param spatialReference
	 *            spatial reference to use, must not be null
	 * @param tileTemplate
	 *            template to use to generate tile url
	 */
	public WMTSLayer(WMTSLayerInfo layerInfo, SpatialReference spatialReference,
			String tileTemplate) {
		// Neither a URL nor layerInitialise is used here, so this instance relies on the caller or
		// superclass to start initialisation.
		super(true);
		if (layerInfo == null)
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");
		if (spatialReference == null)
			throw new IllegalArgumentException(
					"Parameter spatialReference must not be null");
		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		this.tileTemplate = tileTemplate;
		this.useTemplate = true;
	}

	/**
	 * Create new WMTSLayer with layer URL
	 * 
	 * @param url
	 *            layer URL
	 * @param credentials
	 *            {@link UserCredentials},it can be <code>null</code>
	 * @param initialise
	 *            initialise layer
	 */
	public WMTSLayer(String url, UserCredentials credentials, boolean initialise) {
		// The URL is stored by the superclass and later read through getUrl for the capabilities
		// fetch and every tile request.
		super(url);
		this.credentials = credentials;

		// With initialise false nothing is fetched until the caller invokes layerInitialise.
		if (initialise) {
			layerInitialise();
		}
	}

	/**
	 * Create new WMTSLayer with layer URL
	 * 
	 * @param url
	 *            layer URL
	 */
	public WMTSLayer(String url) {
		this(url, null, true);
	}

	/**
	 * Create new WMTSLayer with layer URL
	 * 
	 * @param url
	 *            layer URL
	 * @param credentials
	 *            {@link UserCredentials},it can be <code>null</code>
	 */
	public WMTSLayer(String url, UserCredentials credentials) {
		this(url, credentials, true);
	}

	/**
	 * Perform asynchronously layer initialisation.
	 */
	public void layerInitialise() {
		try {
			// initLayer runs on an executor thread, so every resolved field is filled in
			// asynchronously and status changes report the outcome.
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
			// A rejected submission is reported as an initialisation failure instead of
			// propagating.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
		}
	}

	/**
	 * Get WMTSServiceInfo
	 */
	public WMTSServiceInfo getWmtsServiceInfo() {
		return serviceInfo;
	}

	@Override
	public String getName() {
		String name = super.getName();
		if (StringUtil.isEmpty(name)) {
			try {
				// Falls back to the layer's title and stores it through setName, so the lookup
				// happens once. Any failure, for example before service info is available, is
				// swallowed and the empty name is returned.
				WMTSLayerInfo mainHandler = createMainHandler();
				if (mainHandler != null) {
					name = mainHandler.getTitle();
					setName(name);
				}
			} catch (Exception e) {
				// unable to get layer name
			}
		}
		return name;
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		// The service title is only available after fetchServiceInfo has run during
		// initialisation.
		if (StringUtil.isEmpty(title) && serviceInfo != null) {
			title = serviceInfo.getTitle();
		}
		return title;
	}

	/**
	 * Get user specified layer identifier
	 * 
	 */
	public String getLayerId() {
		if (layerId == null || layerId.isEmpty()) {
			// get first layer ID
			try {
				// Falls back to the identifier of the resolved layer, and keeps it in layerId so
				// later calls skip the lookup.
				WMTSLayerInfo mainHandler = createMainHandler();
				if (mainHandler != null) {
					layerId = mainHandler.getIdentifier();
				}
			} catch (Exception e) {
				// unable to get layer id
			}
		}

		return layerId;
	}

	/**
	 * Set layer id
	 * 
	 * @param layerId
	 *            the layerId to set
	 */
	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	/**
	 * Get specified style
	 * 
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Set style ID
	 * 
	 * @param style
	 *            the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Get image format
	 * 
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Set image format
	 * 
	 * @param format
	 *            the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Get service mode (REST or KVP)
	 * 
	 * @return the serviceMode
	 */
	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	/**
	 * Set service mode (REST or KVP)
	 * 
	 * @param serviceMode
	 *            the serviceMode to set
	 */
	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	/**
	 * Set tile matrix set ID
	 * 
	 * @param tileMatrixSetId
	 *            tile matrix set ID
	 */
	public void setTileMatrixSet(String tileMatrixSetId) {
		// Clearing the cached set and link makes the next resolveTileMatrixSet look the set up
		// again from this ID.
		this.tileMatrixSet = null;
		this.tileMatrixSetLink = null;
		this.tileMatrixSetId = tileMatrixSetId;
	}

	@Override
	protected byte[] getTile(int level, int col, int row) {
		byte[] tileData = null;

		// The level is an index into the matrix list, matching the order initTileInfo used to
		// build scales and resolutions.
		WMTSTileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(level);
		String tileMatrixId = tileMatrix.getIdentifier();
		// Tiles outside the link's limits return null without any request.
		if (isTileInLimits(tileMatrixId, col, row)) {
			WMTSGetTileInput params = null;
			switch (serviceMode) {
			case REST:
				// REST requests are built from the tile template and the matrix identifiers; KVP
				// requests instead name the layer, style and format explicitly.
				params = new WMTSGetTileInput(tileTemplate, style, tileMatrixSet.getIdentifier(),
						tileMatrixId, row, col);
				params.setUseLevelTemplate(useTemplate);
				break;
			case KVP:
				params = new WMTSGetTileInput(layerInfo.getIdentifier(), style, format, tileMatrixSet
						.getIdentifier(), tileMatrixId, row, col);
				break;
			}
			tileData = new WMTSTileTask(params, getUrl(), getCredentials()).execute();
		}
		return tileData;
	}

	private boolean isTileInLimits(String tileMatrixId, int col, int row) {
		// Limits come from the link chosen in resolveTileMatrixSet, keyed by the matrix
		// identifier.
		WMTSTileMatrixLimits limits = tileMatrixSetLink.getTileMatrixLimitsById(tileMatrixId);
		// if there is no limits we assume there is unlimited set of tiles
		if (limits == null)
			return true;
		// matrixLimits != null, perform check
		if ((col >= limits.getMinTileCol()) && (col <= limits.getMaxTileCol())
				&& (row >= limits.getMinTileRow())
				&& (row <= limits.getMaxTileRow())) {
			// Bounds are inclusive: with columns 2 to 5 and rows 0 to 3, column 5 row 3 passes
			// while column 6 fails.
			return true;
		}
		return false;
	}

	@Override
	protected void initLayer() {

        // A zero ID means no native layer exists yet; create is tried once, and a second zero ends
        // initialisation with INIT_FAILED.
        if (this.getID() == 0) {
            this.nativeHandle = create();
        }

        if (this.getID() == 0) {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
            Log.e("ArcGIS", "url =" + this.getUrl());
            return;
        }

		try {
			// Service info must come first because createMainHandler needs it to pick a layer when
			// no layer info was supplied.
			fetchServiceInfo();

			WMTSLayerInfo mainHandler = createMainHandler();

			// Resolves the layer's matrix set and stores it and its link in fields that getTile
			// and isTileInLimits depend on.
			WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();

			resolveStyle(mainHandler);

			resolveFormat(mainHandler);

			// If no matrix set was resolved this throws, and the catch below reports INIT_FAILED.
			SpatialReference wmtsSpatialReference = tileMatrixSet
					.getSupportedCRS();

			// Compute extent
			Envelope envelope = computeExtent(mainHandler, tileMatrixSet,
					wmtsSpatialReference);

			setInitialExtent(envelope);
			setFullExtent(envelope);

			// Must run before initTileInfo, which converts scales to resolutions using this
			// default spatial reference.
			setDefaultSpatialReference(wmtsSpatialReference);

			initTileInfo();

			// The superclass initialisation runs only after tile info is set.
			super.initLayer();
		} catch (Exception e) {
			Log.e("ArcGIS", "url =" + this.getUrl(), e);
			// Security errors keep their own status code so listeners can tell authentication
			// failures from other initialisation failures.
			if (e instanceof EsriSecurityException) {
				EsriSecurityException ese = (EsriSecurityException) e;
				changeStatus(OnStatusChangedListener.STATUS.fromInt(ese.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			}
		}
	}

	private void resolveFormat(WMTSLayerInfo mainHandler) {

		if (StringUtil.isEmpty(format)) {
			// With no requested format the first one the layer offers is used; a requested format
			// must be among the offered ones or initialisation fails.
			format = mainHandler.getFormats().get(0);
		} else {
			if (!mainHandler.getFormats().contains(format))
				throw new IllegalStateException("Requested format " + format
						+ " is unsupported");
		}

		// Looks up the tile resource for the chosen format; when none exists tileTemplate keeps
		// its previous value, which may be null.
		ResourceUrlInfo resourceUrlByTypeAndFormat = layerInfo
				.getResourceUrlByTypeAndFormat("tile", format);
		if (resourceUrlByTypeAndFormat != null)
			tileTemplate = resourceUrlByTypeAndFormat.getTemplate();

	}

	private void resolveStyle(WMTSLayerInfo mainHandler) {
		// With no requested style the layer's default style is used; if there is none, style stays
		// empty.
		if (StringUtil.isEmpty(style)) {
			WMTSStyle defaultStyle = mainHandler.getDefaultStyle();
			if (defaultStyle != null)
				style = defaultStyle.getIdentifier();
		} else {
			if (!mainHandler.getStyleIds().contains(style))
				throw new IllegalStateException("Requested style " + style
						+ " is invalid");
		}
	}

	private Envelope computeExtent(WMTSLayerInfo layerInfo,
			WMTSTileMatrixSet tileMatrixSet, SpatialReference spatialReference) {
		// The parameter layerInfo shadows the field of the same name.
		if (extent != null)
			return extent;

		extent = new Envelope();
		// Prefers the layer's own extent for the matrix set's CRS ID, then the matrix set's
		// extent.
		CrsEnvelope wgs84Extent = layerInfo.getExtentByWkid(tileMatrixSet
				.getSupportedCRS().getID());
		if (wgs84Extent != null)
			extent = wgs84Extent.getEnvelope();
		else {
			extent = tileMatrixSet.getExtent();
		}
		if (extent == null || extent.isEmpty()) {
			// Otherwise derives the extent from the first matrix. Example: tile width 256, matrix
			// width 4 and resolution 10 give xMax = xMin + 10240, with yMin measured downward from
			// the top-left corner's y.
			WMTSTileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(0);
			double resolution = scaleToResolution(
					tileMatrix.getScaleDenominator(), spatialReference);
			Point topLeftCorner = tileMatrix.getTopLeftCorner();
			double xMin = topLeftCorner.getX();
			double yMax = topLeftCorner.getY();

			double xMax = xMin + tileMatrix.getTileWidth()
					* tileMatrix.getMatrixWidth() * resolution;
			double yMin = yMax - tileMatrix.getTileHeight()
					* tileMatrix.getMatrixHeight() * resolution;
			extent = new Envelope(xMin, yMin, xMax, yMax);
		}
		return extent;
	}

	/**
	 * Picks the layer by layerId when set, else the first layer of the service, and keeps it in
	 * layerInfo. An unknown ID or no service info ends in IllegalStateException.
	 */
	private WMTSLayerInfo createMainHandler() {
		if (layerInfo == null) {
			if (serviceInfo != null) {
				if (layerId != null) {
					layerInfo = serviceInfo.getLayerInfo(layerId);
					if (layerInfo == null) {
						throw new IllegalStateException("Requested layer "
								+ layerId + " is invalid");
					}
				} else {
					List<WMTSLayerInfo> layerInfos = serviceInfo
							.getLayerInfos();
					layerInfo = layerInfos.get(0);
				}
			}
		}
		if (layerInfo == null) {
			throw new IllegalStateException(
					"Unable to get layer information");
		}
		return layerInfo;
	}

	private WMTSServiceInfo fetchServiceInfo() throws IOException,
			ParserConfigurationException, SAXException {
		// Service info is obtained only once: taken from the supplied layer info when present,
		// otherwise fetched from the URL with the credentials and current service mode.
		if (serviceInfo == null) {
			if (layerInfo != null) {
				serviceInfo = layerInfo.getServiceInfo();
			} else {
				serviceInfo = WMTSServiceInfo.fetch(getUrl(), getCredentials(),
						serviceMode);
			}
		}
		return serviceInfo;
	}

	private WMTSTileMatrixSet resolveTileMatrixSet() {
		if (tileMatrixSet == null) {
			WMTSLayerInfo layerInfo = createMainHandler();
			WMTSServiceInfo serviceInfo = getWmtsServiceInfo();

			WMTSTileMatrixSetLink link = null;

			// A requested spatial reference picks the first link whose matrix set supports it.
			// Links naming sets missing from the service are skipped, and no match throws.
			if (spatialReference != null) {
				List<WMTSTileMatrixSetLink> tileMatrixSetLinks = layerInfo
						.getTileMatrixSetLinks();
				// Find tile matrix set that supports given spatial reference
				for (WMTSTileMatrixSetLink candidate : tileMatrixSetLinks) {
					WMTSTileMatrixSet tileMatrixSet = serviceInfo
							.getTileMatrixSet(candidate
									.getTileMatrixSetIdentifier());
					if (tileMatrixSet == null)
						continue;
					if (spatialReference.equals(tileMatrixSet
							.getSupportedCRS())) {
						link = candidate;
						break;
					}
				}
				if (link == null)
					throw new IllegalStateException(
							"Given spatial reference: "
									+ spatialReference.getID()
									+ ", is not supported");
			} else {
				// Without a spatial reference the set named by setTileMatrixSet is used, else the
				// layer's first link. If that ID has no link, the set stays unresolved.
				if (tileMatrixSetId != null && !tileMatrixSetId.isEmpty()) {
					link = layerInfo.getTileMatrixSetLinkById(tileMatrixSetId);
				} else {
					// try to get default one
					link = layerInfo.getTileMatrixSetLinks().get(0);
				}
			}

			if (link != null) {
				tileMatrixSet = serviceInfo.getTileMatrixSet(link
						.getTileMatrixSetIdentifier());
				// Checked before the link is stored, so a rejected set also leaves
				// tileMatrixSetLink unset.
				validateTileMatrices(tileMatrixSet);
				tileMatrixSetLink = link;
			}
		}
		return tileMatrixSet;
	}

	/**
	 * Every matrix must share the first matrix's top-left corner and tile size, because
	 * initTileInfo builds one TileInfo from the first matrix's origin and tile dimensions. Sets
	 * with zero or one matrix pass.
	 */
	private void validateTileMatrices(WMTSTileMatrixSet tileMatrixSet) {
		List<WMTSTileMatrix> tileMatrices = tileMatrixSet.getTileMatrices();
		int numTileMatrices = tileMatrices == null ? 0 : tileMatrices.size();
		if (numTileMatrices > 1) {
			WMTSTileMatrix tileMatrix0 = tileMatrices.get(0);
			for (int i = 1; i < numTileMatrices; i++) {
				WMTSTileMatrix tileMatrix = tileMatrices.get(i);
				if (!tileMatrix0.getTopLeftCorner().equals(
						tileMatrix.getTopLeftCorner())
						|| tileMatrix0.getTileHeight() != tileMatrix
								.getTileHeight()
						|| tileMatrix0.getTileWidth() != tileMatrix
								.getTileWidth()) {
					throw new IllegalStateException(
							"Unsupported WMTS tile matrix");
				}
			}
		}
	}

	private void initTileInfo() {
		// fill resolutions and scales
		WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();
		if (tileMatrixSet != null) {
			List<WMTSTileMatrix> tileMatrices = tileMatrixSet
					.getTileMatrices();
			if (tileMatrices != null) {
				int numLevels = tileMatrices.size();
				double[] scales = new double[numLevels];
				double[] resolutions = new double[numLevels];
				int i = 0;
				for (WMTSTileMatrix tileMatrix : tileMatrices) {
					// Each matrix's scale denominator becomes the scale for the level at the same
					// index.
					scales[i] = tileMatrix.getScaleDenominator();
					resolutions[i] = scaleToResolution(scales[i],
							getDefaultSpatialReference());
					i++;
				}
				// Origin and tile size come only from the first matrix, which validateTileMatrices
				// made representative of all levels.
				WMTSTileMatrix tileMatrix0 = tileMatrices.get(0);
				Point topLeftCorner = tileMatrix0.getTopLeftCorner();
				TileInfo tileInfo = new TileInfo(topLeftCorner, // origin
						scales, // scales
						resolutions, // resolutions
						numLevels, // number of matrices
						90, // desired dpi
						tileMatrix0.getTileWidth(), // tile width
						tileMatrix0.getTileHeight()); // tile height
				setTileInfo(tileInfo);
			}
		}
	}

	/**
	 * Divides the scale by the scale of one unit per pixel. For a metre-based reference that
	 * divisor is about 3571.43, so a scale of 1,000,000 gives about 280 units per pixel.
	 */
	private static double scaleToResolution(double scale,
			SpatialReference spatialReference) {
		double unitsPerPixel = scale / computeUnitScale(spatialReference, 1.0,
				DPI);
		return unitsPerPixel;
	}

	private static double computeUnitScale(SpatialReference spatialReference,
			double resolution, double dpi) {
		// Stays NaN for a null spatial reference or a unit that is neither angular nor linear, and
		// that NaN then flows into the resolutions.
		double scale = Double.NaN;
		if (spatialReference != null) {
			Unit spatialUnit = spatialReference.getUnit();
			Unit.UnitType type = spatialUnit.getUnitType();
			if ((type == Unit.UnitType.ANGULAR)
					|| (type == Unit.UnitType.LINEAR)) {
				double factor = METERS_PER_DEGREE;
				// Angular units are first converted to decimal degrees and then to metres. For
				// degrees this gives about 3.98e8 per unit, so a scale of 1,000,000 yields about
				// 0.0025 degrees per pixel.
				if (type == Unit.UnitType.ANGULAR) {
					// First we'll convert to decimal degrees (unit code 9102), then to meters
					factor = METERS_PER_DEGREE * Unit.convertUnits(1.0, spatialUnit, Unit
							.create(9102));
				} else if (type == Unit.UnitType.LINEAR) {
					// Linear units use their length in metres directly, for example 1 for metres.
					factor = ((LinearUnit) spatialUnit).convertToMeters(1.0);
				}
				double inchesPerUnit = factor * resolution * INCHES_PER_METER;
				scale = inchesPerUnit * dpi;
			}
		}

		return scale;
	}

}
