package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes the parameters for a tile cache export operation.
 */
public class ExportTileCacheParameters extends ActionInput {

	private static final String TILE_PACKAGE_FIELD = "tilePackage";

	private static final String LEVELS_FIELD = "levels";

	private static final String EXPORT_BY_FIELD = "exportBy";

	private static final String EXPORT_EXTENT_FIELD = "exportExtent";

	private static final String RECOMPRESS_FIELD = "optimizeTilesForSize";

	private static final String RECOMPRESSION_QUALITY_FIELD = "compressionQuality";

	private static final String CREATE_ITEM_FIELD = "createItem";

	private static final String AREA_OF_INTEREST_FIELD = "areaOfInterest";

	/**
	 * Describes the way tiles are organized and can be exported. ID export
	 * tiles by level ID.
	 * <p>
	 * All values for this enum are case sensitive.
	 */
	public static enum ExportBy {
		/**
		 * Level Id.
		 */
		ID("levelId");

		private String _value;

		private ExportBy(String value) {
			this._value = value;
		}

		public final String getValue() {
			return _value;
		}

		/**
		 * Gets the enum value corresponding to the specified string.
		 * 
		 * @param value
		 *            The string value to retrieve the enum.
		 * @return The corresponding enum value, otherwise null if not found.
		 */
		public static ExportBy fromString(String value) {
			if ("levelId".equals(value)) {
				return ID;
			}

			return null;
		}

		@Override
		public final String toString() {
			return _value;
		}
	}

	private static final long serialVersionUID = 1L;

	private ExportBy mExportBy = ExportBy.ID;
	/**
	 * NaN until a range is set; these values are only read into the request when mUsingRange is
	 * true.
	 */
	private double mMinRange = Double.NaN;
	private double mMaxRange = Double.NaN;

	// The values that are actually used in the parameters to the export
	// operation
	private boolean mUsingRange = false;
	/**
	 * Null in range mode. When mUsingRange is false, generateLevels iterates this array, so it
	 * must be non-null by then.
	 */
	private double[] mLevels;

	private boolean mRecompressTileCache;
	private int mRecompressionQuality;
	private boolean mCreateItem = false;
	private boolean mCreateAsTilePackage;

	private Geometry mAreaOfInterest;
	private SpatialReference mAreaOfInterestSR;

	/*
	 * Private constructor used for creating parameters object from JSON.
	 */
	private ExportTileCacheParameters() {

	}

	/**
	 * Initializes an instance of the <code>ExportTileCacheParameters</code>
	 * class with the necessary data to export a tile cache over a specified
	 * range of tile levels in a bounded area of interest.
	 * 
	 * @param createAsTilePackage
	 *            Indicates whether tile caches are exported as tile packages.
	 * @param minLevel
	 *            The minimum range of levels to include in the export.
	 * @param maxLevel
	 *            The maximum range of levels to include in the export.
	 * @param areaOfInterest
	 *            The geographic area to include in the export. Only Envelope
	 *            and Polygon geometry types are supported.
	 * @param spatialReference
	 *            A spatial reference for the area of interest geometry.
	 */
	public ExportTileCacheParameters(boolean createAsTilePackage, int minLevel, int maxLevel, Geometry areaOfInterest,
			SpatialReference spatialReference) {
		mCreateAsTilePackage = createAsTilePackage;
		mMinRange = minLevel;
		mMaxRange = maxLevel;
		// Range mode: mLevels stays null and the levels parameter becomes "min-max".
		mUsingRange = true;
		mExportBy = ExportBy.ID;
		mAreaOfInterest = areaOfInterest;
		mAreaOfInterestSR = spatialReference;
	}

	/**
	 * Initializes an instance of the <code>ExportTileCacheParameters</code>
	 * class with the necessary data to export a tile cache for an area of
	 * interest.
	 * <p>
	 * This method allows exact level ID(s) to be provided.
	 * 
	 * @param createAsTilePackage
	 *            A flag indicating whether tile caches are exported as tile
	 *            packages.
	 * @param levels
	 *            The levels of detail to export the tile cache to.
	 * @param exportBy
	 *            Describes the way tiles are organized and can be exported. ID
	 *            export tiles by level ID.
	 * @param areaOfInterest
	 *            The geographic area to include in the export. Only Envelope
	 *            and Polygon geometry types are supported.
	 * @param spatialReference
	 *            A spatial reference for the area of interest geometry.
	 */
	public ExportTileCacheParameters(boolean createAsTilePackage, double[] levels, ExportBy exportBy,
			Geometry areaOfInterest, SpatialReference spatialReference) {
		// mUsingRange keeps its default of false, so the levels array, not a range, is what gets
		// sent.
		mCreateAsTilePackage = createAsTilePackage;
		mLevels = levels;
		mExportBy = exportBy;
		mAreaOfInterest = areaOfInterest;
		mAreaOfInterestSR = spatialReference;
	}

	/**
	 * Gets the flag indicating if tiles should be recompressed to optimized for
	 * size.
	 */
	public boolean getRecompressTileCache() {
		return mRecompressTileCache;
	}

	/**
	 * Sets the flag indicating if tiles should be recompressed to optimized for
	 * size.
	 */
	public void setRecompressTileCache(boolean recompressTileCache) {
		mRecompressTileCache = recompressTileCache;
	}

	/**
	 * Gets the value used to recompress the tiles (0 to 100).
	 */
	public int getRecompressionQuality() {
		return mRecompressionQuality;
	}

	/**
	 * Sets the value used to recompress the tiles (0 to 100). Must be in range
	 * [0, 100]
	 */
	public void setRecompressionQuality(int recompressionQuality) {
		if (recompressionQuality < 0 || recompressionQuality > 100)
			throw new IllegalArgumentException("Recompression quality must be in range 0-100");

		mRecompressionQuality = recompressionQuality;
	}

	/**
	 * Gets the smallest tile level to include in the export.
	 * 
	 * @return The minimum tile level.
	 */
	public int getMinLevelOfDetail() {
		// Round up as this will be converted to an integer.

		return (int) Math.ceil(mMinRange);
	}

	/**
	 * Sets the smallest tile level to include in the export.
	 * 
	 * @param minLevel
	 *            The minimum detail level.
	 */
	public void setMinLevelOfDetail(int minLevel) {
		// Using a range implies exporting by level ID
		mExportBy = ExportBy.ID;
		// Switching to range mode leaves any earlier mLevels in place, and it still takes part in
		// equals and hashCode.
		mUsingRange = true;
		mMinRange = minLevel;
	}

	/**
	 * Gets the largest tile level to include in the export.
	 * 
	 * @return The maximum level of detail.
	 */
	public int getMaxLevelOfDetail() {
		// Round up as this will be converted to an integer.

		return (int) Math.ceil(mMaxRange);
	}

	/**
	 * Sets the largest tile level to include in the export.
	 * 
	 * @param maxLevel
	 *            The maximum detail level.
	 */
	public void setMaxLevelOfDetail(int maxLevel) {
		// Using a range implies exporting by level ID
		mExportBy = ExportBy.ID;
		mUsingRange = true;
		mMaxRange = maxLevel;
	}

	/**
	 * Gets the array of specific levels to create the cache for.
	 * 
	 * @return The array specifying levels of detail to include in the export.
	 */
	public double[] getLevels() {
		return mLevels;
	}

	/**
	 * Sets the array of specific levels to create the cache for.
	 * <p>
	 * Levels in the array are interpreted according to the
	 * <code>ExportBy</code> parameter.
	 * 
	 * @param levels
	 *            An array of specific levels of detail to include in the
	 *            export.
	 */
	public void setLevels(double[] levels) {
		// Switching to list mode keeps the old min and max values, which still take part in equals
		// and hashCode.
		mUsingRange = false;
		mLevels = levels;
	}

	/**
	 * Gets a value indicating if the service output should be added to ArcGIS
	 * Online.
	 * 
	 * @return A boolean indicating if the service output should be added to
	 *         ArcGIS Online.
	 */
	public boolean isOutputToGeoWarehouse() {
		return mCreateItem;
	}

	/**
	 * Sets a value indicating if the service output should be added to ArcGIS
	 * Online.
	 * 
	 * @param createItem
	 *            The boolean indicating if the service output should be added
	 *            to ArcGIS Online.
	 */
	public void setOutputToGeoWarehouse(boolean createItem) {
		mCreateItem = createItem;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();

		params.put(TILE_PACKAGE_FIELD, mCreateAsTilePackage ? "true" : "false");
		params.put(LEVELS_FIELD, generateLevels());
		params.put(EXPORT_BY_FIELD, mExportBy.getValue());
		params.put(RECOMPRESS_FIELD, mRecompressTileCache ? "true" : "false");
		params.put(CREATE_ITEM_FIELD, mCreateItem ? "true" : "false");

		// Quality is only sent when recompression is on. toJson, by contrast, always writes it.
		if (mRecompressTileCache)
			params.put(RECOMPRESSION_QUALITY_FIELD, Integer.toString(mRecompressionQuality));

		// An Envelope is sent only as exportExtent. A Polygon is sent as its bounding envelope
		// plus the polygon itself. Any other geometry type sends neither field.
		if (mAreaOfInterest instanceof Envelope) {
			params.put(EXPORT_EXTENT_FIELD, GeometryEngine.geometryToJson(mAreaOfInterestSR, mAreaOfInterest));
		} else if (mAreaOfInterest instanceof Polygon) {
			Envelope envelope = new Envelope();
			mAreaOfInterest.queryEnvelope(envelope);
			params.put(EXPORT_EXTENT_FIELD, GeometryEngine.geometryToJson(mAreaOfInterestSR, envelope));

			// Get geometry in WGS84 to pass as an feature collection...
			SpatialReference wgs84 = SpatialReference.create(4326);
			// The polygon is reprojected to WGS84 (WKID 4326) and wrapped as a single-feature
			// collection in areaOfInterest.
			Geometry geomInWGS84 = GeometryEngine.project(mAreaOfInterest, mAreaOfInterestSR, wgs84);

			// The cast relies on projecting a Polygon giving back a Polygon.
			params.put(AREA_OF_INTEREST_FIELD,
					String.format("{ \"features\": [{\"geometry\":%s}]}", GeometryEngine.geometryToJson(wgs84,
							(Polygon) geomInWGS84)));
		}

		return params;
	}

	/*
	 * The area of interest must be an area geometry.
	 */
	@Override
    public boolean validate() {
		// mAreaOfInterest must be non-null here, or getType() throws.
		return Geometry.isArea(mAreaOfInterest.getType().value());
	}

	public static ExportTileCacheParameters fromJson(JsonParser jsonParser) throws JsonParseException {
		ExportTileCacheParameters parameters = null;

		if (JsonGeneratorUtil.isObjectStart(jsonParser)) {
			parameters = new ExportTileCacheParameters();

			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				// Moves from the field name to its value. Every branch below reads the current
				// token as that value.
				jsonParser.nextToken();

				if (fieldName.equals(TILE_PACKAGE_FIELD)) {
					parameters.mCreateAsTilePackage = jsonParser.getBooleanValue();
				} else if (fieldName.equals(LEVELS_FIELD)) {
					// The levels text is either a single "min-max" range or a comma-separated
					// list, the same forms generateLevels writes.
					parameters.getLevelsFromJSON(jsonParser.getText());
				} else if (fieldName.equals(EXPORT_BY_FIELD)) {
					// An unrecognised value leaves mExportBy null. equals and hashCode tolerate
					// that.
					parameters.mExportBy = ExportBy.fromString(jsonParser.getText());
				} else if (fieldName.equals(AREA_OF_INTEREST_FIELD)) {

					// The area of interest is stored as a JSON string holding geometry JSON, as
					// toJson writes it. It is parsed again as its own document.
					MapGeometry mapGeom = GeometryEngine.jsonToGeometry(JsonGeneratorUtil.createParser(jsonParser
							.getText()));
					if (mapGeom != null) {
						parameters.mAreaOfInterest = mapGeom.getGeometry();
						parameters.mAreaOfInterestSR = mapGeom.getSpatialReference();
					}
				} else if (fieldName.equals(RECOMPRESS_FIELD)) {
					parameters.mRecompressTileCache = jsonParser.getBooleanValue();
				} else if (fieldName.equals(RECOMPRESSION_QUALITY_FIELD)) {
					parameters.mRecompressionQuality = jsonParser.getIntValue();
				} else if (fieldName.equals(CREATE_ITEM_FIELD)) {
					parameters.mCreateItem = jsonParser.getBooleanValue();
				} else {
					// Skips nested objects or arrays of unknown fields so the loop stays at this
					// object's level. Scalars need no skipping.
					jsonParser.skipChildren();
				}
			}
		}

		return parameters;
	}

	public String toJson() {
		StringWriter stringWriter = new StringWriter();
		JsonGenerator generator = JsonGeneratorUtil.createGenerator(stringWriter);

		generator.writeStartObject();

		generator.writeBooleanField(TILE_PACKAGE_FIELD, mCreateAsTilePackage);
		// Written as the same string sent in requests, so getLevelsFromJSON can read it back.
		generator.writeStringField(LEVELS_FIELD, generateLevels());
		generator.writeStringField(EXPORT_BY_FIELD, mExportBy.getValue());

		// The geometry is embedded as a string, not a nested object, to match fromJson.
		generator.writeStringField(AREA_OF_INTEREST_FIELD,
				GeometryEngine.geometryToJson(mAreaOfInterestSR, mAreaOfInterest));

		generator.writeBooleanField(RECOMPRESS_FIELD, mRecompressTileCache);
		generator.writeNumberField(RECOMPRESSION_QUALITY_FIELD, mRecompressionQuality);
		generator.writeBooleanField(CREATE_ITEM_FIELD, mCreateItem);

		generator.writeEndObject();

		generator.close();

		return stringWriter.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Area of interest
		int geometryHashCode = 0;
		if (mAreaOfInterest != null)
			geometryHashCode = generateGeometryHashcode(mAreaOfInterest);

		// The geometry contributes only its vertex coordinates, and null contributes 0.
		result = prime * result + geometryHashCode;

		// Area of interest SR
		int srHashCode = 0;
		if (mAreaOfInterestSR != null)
			srHashCode = mAreaOfInterestSR.getID();

		result = prime * result + srHashCode;

		result = prime * result + (mCreateAsTilePackage ? 1231 : 1237);

		// Levels
		int levelsHashCode = 0;
		if (mLevels != null)
			levelsHashCode = Arrays.hashCode(mLevels);

		result = prime * result + levelsHashCode;

		// Export By
		int exportByHashCode = 0;
		if (mExportBy != null)
			exportByHashCode = mExportBy.hashCode();

		result = prime * result + exportByHashCode;
		result = prime * result + (mRecompressTileCache ? 1231 : 1237);
		result = prime * result + mRecompressionQuality;
		result = prime * result + Double.valueOf(mMinRange).hashCode();
		result = prime * result + Double.valueOf(mMaxRange).hashCode();
		result = prime * result + (mCreateItem ? 1231 : 1237);

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		ExportTileCacheParameters other = (ExportTileCacheParameters) obj;

		if (mAreaOfInterest == null) {
			if (other.mAreaOfInterest != null)
				return false;

		} else if (!GeometryEngine.equals(mAreaOfInterest, other.mAreaOfInterest, mAreaOfInterestSR))
			return false;

		if (mAreaOfInterestSR == null) {
			if (other.mAreaOfInterestSR != null)
				return false;
		} else if (other.mAreaOfInterestSR == null || mAreaOfInterestSR.getID() != other.mAreaOfInterestSR.getID())
			return false;

		if (mCreateAsTilePackage != other.mCreateAsTilePackage)
			return false;

		if (mLevels == null) {
			if (other.mLevels != null)
				return false;
		} else if (!Arrays.equals(mLevels, other.mLevels))
			return false;

		if (mExportBy == null) {
			if (other.mExportBy != null)
				return false;
		} else if (!mExportBy.equals(other.mExportBy))
			return false;

		if (mRecompressTileCache != other.mRecompressTileCache)
			return false;
		else if (mRecompressionQuality != other.mRecompressionQuality)
			return false;
		else if (mMinRange != other.mMinRange)
			return false;
		else if (mMaxRange != other.mMaxRange)
			return false;
		else if (mCreateItem != other.mCreateItem)
			return false;

		return true;
	}

	/*
	 * Helper function to generate level request parameter
	 */
	private String generateLevels() {
		String levels;

		if (mUsingRange) {
			// Both ends are rounded up, e.g. 2.0 and 5.0 give "2-5", and 2.3 gives 3.
			levels = String.format("%d-%d", (int) Math.ceil(mMinRange), (int) Math.ceil(mMaxRange));
		} else {
			StringBuilder levelsSB = new StringBuilder();

			int count = 0;
			for (double lvl : mLevels) {
				levelsSB.append(count++ > 0 ? "," : "");
				// With ID, each level is truncated to an int, e.g. {1.0, 2.0, 5.9} gives "1,2,5".
				// Otherwise Double.toString is used, e.g. "5.9".
				levelsSB.append(mExportBy == ExportBy.ID ? Integer.valueOf((int) lvl).toString() : Double
						.valueOf(lvl).toString());
			}

			levels = levelsSB.toString();
		}

		return levels;
	}

	/*
	 * Helper function to deserialize levels
	 */
	private void getLevelsFromJSON(String text) {
		// Any '-' is read as a range, e.g. "3-7" gives min 3.0 and max 7.0. "1-3-5" splits into
		// three parts and is rejected.
		if (text.contains("-")) {
			String[] minMax = text.split("-");

			if (minMax.length != 2)
				throw new IllegalArgumentException("Currently only support a single range for tile cache levels");

			mUsingRange = true;

			mMinRange = Double.valueOf(minMax[0]);
			mMaxRange = Double.valueOf(minMax[1]);
		} else {
			// For example, "1,2,5" gives {1.0, 2.0, 5.0}. mUsingRange is not touched here, so it
			// stays false from the private constructor.
			String[] levels = text.split(",");
			mLevels = new double[levels.length];

			for (int lvl = 0; lvl < levels.length; ++lvl) {
				mLevels[lvl] = Double.valueOf(levels[lvl]);
			}
		}
	}

	/*
	 * Generate hashcodes for points
	 */
	private int generateGeometryHashcode(Geometry geometry) {

		// The hash depends on point order. Geometry types other than MultiPath, MultiPoint and
		// Envelope must be a Point, or the cast below throws.
		int hash = 1;
		final int base = 31;

		if (geometry != null) {
			if (geometry instanceof MultiPath) {
				MultiPath path = (MultiPath) geometry;
				for (int i = 0; i < path.getPointCount(); ++i) {
					hash = generatePointHashCode(base, hash, path.getPoint(i));
				}
			} else if (geometry instanceof MultiPoint) {
				MultiPoint point = (MultiPoint) geometry;
				for (int i = 0; i < point.getPointCount(); ++i) {
					hash = generatePointHashCode(base, hash, point.getPoint(i));
				}
			} else if (geometry instanceof Envelope) {
				Envelope env = (Envelope) geometry;

				// The four corners are hashed in a fixed order so equal envelopes hash equally.
				hash = generatePointHashCode(base, hash, env.getUpperLeft());
				hash = generatePointHashCode(base, hash, env.getUpperRight());
				hash = generatePointHashCode(base, hash, env.getLowerLeft());
				hash = generatePointHashCode(base, hash, env.getLowerRight());
			} else {
				Point pt = (Point) geometry;
				hash = generatePointHashCode(base, hash, pt);
			}
		}

		return hash;
	}

	private int generatePointHashCode(int base, int hash, Point pt) {
		// hash = 31 * hash + h(x) + h(y). x and y are added, so swapping them within one point
		// gives the same hash.
		hash = base * hash;

		hash += Double.valueOf(pt.getX()).hashCode();
		hash += Double.valueOf(pt.getY()).hashCode();

		return hash;
	}

}
