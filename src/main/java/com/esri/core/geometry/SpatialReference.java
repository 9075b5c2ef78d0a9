package com.esri.core.geometry;

import com.esri.core.internal.geometry.ConversionType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * A spatial reference is responsible for defining the coordinate system used,
 * for example, by a Geometry. It may be specified as a Well-known ID (WKID),
 * which is a code number uniquely assigned to a coordinate system, or as a
 * Well-known text string (WKT), which is a string containing information about
 * how to interpret a Geometry's coordinates.
 */
public class SpatialReference implements Serializable {
	/* 
	 * Determines if a de-serialized file is compatible with this class.
	 */
	private static final long serialVersionUID = 1L;

	static {
		// enable native code.
		GeometryEngine.loadNativeLibrary();
	}
	
	/**
	 * Defines java - JNI types for spatial reference.
	 */
	public static enum Type {
		LOCAL(0), GEOGRAPHIC(1), PROJECTED(2);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public static Type fromCode(int code) {
			switch (code) {
			case 0:
				return LOCAL;
			case 1:
				return GEOGRAPHIC;
			case 2:
				return PROJECTED;
			}
			// Unknown codes map to LOCAL
			return LOCAL;
		}

		public static int toCode(Type type) {
			return type.code;
		}
	}
	
	/**
	 * These fields are public and not final, so any caller can reassign them and change isWGS84
	 * and isAnyWebMercator.
	 */
	public static int WKID_WGS84 = 4326;
	public static int WKID_WGS84_WEB_MERCATOR = 102113;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;
	
	private int wkid = -1;
	private String wkt = null;
	private Unit unit = null;
	private double tolerance = Double.NaN;
	private SpatialReference gcs = null;

	protected SpatialReference() {

	}

	/**
	 * Constructs a spatial reference via a WKID, or Well-Known ID.
	 * 
	 * @param wkid
	 */
	protected SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	/**
	 * Constructs a spatial reference via a WKT string.
	 * 
	 * @param wkt
	 */
	private SpatialReference(String wkt) {
		this.wkt = wkt;
	}

	/**
	 * Creates a spatial reference from a Well-Known ID (WKID), an integer code.
	 * 
	 * @param wkid
	 *            An integer representing a spatial reference.
	 * @return A spatial reference specified by the Well-Known ID.
	 */
	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	/**
	 * Creates a spatial reference from a Well-Known text string (WKT). The
	 * WKID is looked up from the WKT by the native engine.
	 * 
	 * @param wkt
	 *            well-known text string.
	 * @return a spatial reference specified by the wkt.
	 */
	public static SpatialReference create(String wkt) {
		SpatialReference spatialReference = new SpatialReference(wkt);
		// The WKID comes from the engine; a result of 0 is what the other methods treat as "text
		// only".
		spatialReference.wkid = nativeGetWKID(wkt);
		return spatialReference;
	}

	/**
	 * Create a local spatial reference with a certain unit.
	 * 
	 * @param unit
	 *            The unit of the local spatial reference.
	 * @return A local spatial reference with the given unit.
	 */
	public static SpatialReference createLocal(Unit unit) {
		SpatialReference spatialReference = new SpatialReference();
		spatialReference.unit = unit;
		return spatialReference;
	}

	/**
	 * Creates a local spatial reference with default unit.
	 * 
	 * @return A local spatial reference.
	 */
	public static SpatialReference createLocal() {
		return new SpatialReference();
	}

	/**
	 * Creates a spatial reference from a JSON-encapsulated
	 * map_spatialreference.
	 * 
	 * @param parser
	 *            A JSONParser object from which a spatial reference is read.
	 * 
	 * @return A spatial reference constructed from a JSON-encapsulated
	 *         map_spatialreference.
	 * @throws JsonParseException
	 */
	public static SpatialReference fromJson(JsonParser parser)
			throws JsonParseException {

		SpatialReference spatialReference = null;
		// When the parser is not positioned on a usable object, this returns null rather than
		// throwing.
		if (InternalUtils.isObjectStart(parser)) {
			int wkid = 0;
			String wkt = null;

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken();

				JsonToken jsonToken = parser.getCurrentToken();
				// A JSON null leaves the field at its default, so "wkid": null acts like an absent
				// wkid.
				if (jsonToken == JsonToken.VALUE_NULL) {
					continue;
				}
				if ("wkid".equals(fieldName)) {
					wkid = parser.getIntValue();
				} else if ("wkt".equals(fieldName)) {
					wkt = parser.getText();
				} else {
					// Unknown fields may hold objects or arrays; skipping their children keeps the
					// loop aligned on the next field name.
					parser.skipChildren();
				}
			}

			// Zero and negative wkid values are ignored, so a wkid of 0 with a wkt falls through
			// to create(wkt).
			if (wkid > 0) {
				try {
					spatialReference = create(wkid);
				} catch (IllegalArgumentException exception) {
					// Fall back to the wkt if one was given. Otherwise,
					// re-throw the exception.
					if (wkt == null || wkt.length() == 0) {
						throw exception;
					}
				}

			}

			// Reached when there was no positive wkid, or when create(wkid) failed and a non-empty
			// wkt exists; an empty wkt string is treated like no wkt.
			if (spatialReference == null && wkt != null && wkt.length() != 0) {
				spatialReference = create(wkt);
			}
		}
		return spatialReference;
	}

	/**
	 * Converts the spatial reference to a JSON-encapsulated
	 * map_spatialreference.
	 * 
	 * @return The JSON string representing spatial reference.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");

		// Write the wkid, if we have one
		if (wkid > 0) {
			// A positive WKID is written on its own; otherwise the WKT is written, and a local
			// reference with neither serializes as "{}", which fromJson reads back as null.
			sb.append("\"wkid\":" + wkid);
		} else if (wkt != null) {
			sb.append("\"wkt\":\"").append(JsonStringEncoder.getInstance().quoteAsString(wkt)).append("\"");
		}

		sb.append("}");

		return sb.toString();

	}

	/**
	 * Represents the type of the coordinate system. Can take on one of 3 values.
	 */
	public Type getCoordinateSystemType() {
		// A wkid of exactly 0 means the instance came from create(String) and the engine found no
		// WKID for the text, so the type is read from the WKT; any other value, including -1, goes
		// to the WKID lookup.
		return wkid == 0 ? Type
				.fromCode(nativeGetCoordinateSystemTypeFromWKT(this.wkt))
				: Type.fromCode(nativeGetCoordinateSystemType(this.wkid));
	}
	

	/**
	 * Gets the well-known ID of the spatial reference.
	 * 
	 * @return The well-known ID.
	 */
	public int getID() {
		return wkid;
	}

	/**
	 * Gets the latest WKID associated with the spatial reference.
	 * 
	 * @return The latest well-known ID, or -1 if the spatial reference has
	 *         no WKID.
	 */
	public int getLatestID() {
		// Three states: 0 means built from WKT with no engine WKID, -1 means no WKID and no WKT
		// was given, and anything else is passed to the engine as a WKID.
		if (wkid == 0)
			return nativeGetLatestIDFromWKT(this.wkt);
		else if (wkid != -1)
			return nativeGetLatestID(this.wkid);
		else
			return -1;
	}

	/**
	 * Gets the old (original) WKID associated with the spatial reference.
	 * 
	 * @return The old (original) WKID associated with the spatial reference,
	 *         or -1 if the spatial reference has no WKID.
	 */
	public int getOldID(){
		if (wkid == 0)
			return nativeGetOldIDFromWKT(this.wkt);
		else if (wkid != -1)
			return nativeGetOldID(this.wkid);
		else
			return -1;
	}
	
	/**
	 * Returns the wkt text of the spatial reference object, looking it up
	 * from the WKID if needed. Returns null if neither wkt nor wkid is set.
	 * 
	 * @return Text for this spatial reference object
	 */
	public String getText() {
		// With wkid -1 and no wkt there is nothing to look up. A wkid of 0 with a null wkt still
		// reaches the engine call below.
		if (wkt == null && wkid == -1) {
			return null;
		}
		if (wkt == null) {
			// The looked-up text is cached in wkt, so later calls and equals use the stored
			// string.
			wkt = nativeGetWKT(wkid);
		}
		return wkt;
	}

	/**
	 * Returns the unit of this spatial reference
	 * 
	 * @return the Unit
	 */
	public Unit getUnit() {
		if (unit == null) {
			// Only a positive WKID is resolved through the engine; otherwise the unit comes from
			// the WKT, and stays null for a local reference made without a unit.
			if (wkid > 0) {
				unit = Unit.create(nativeGetUnit(wkid));
			} else if (wkt != null) {
				unit = Unit.createFromWkt(wkt);
			}
		}
		return unit;
	}

	/**
	 * Returns the tolerance of the given type from the native engine.
	 */
	double getToleranceAt(int type) {
		return nativeGetTolerance(this.wkid, type);
	};

	/**
	 * Returns the tolerance of type 0, computed once and cached.
	 * 
	 * @return the Tolerance
	 */
	public double getTolerance() {
		// NaN marks "not yet computed"; if the engine returns NaN, it is asked again on each call.
		if (Double.isNaN(tolerance)) {
			tolerance = getToleranceAt(0);
		}
		return tolerance;
	}

	/**
	 * gets the Geographic Coordinate System from the spatial reference
	 * 
	 * @return GCS
	 */
	public SpatialReference getGCS() {
		if (gcs == null) {
			// The GCS is built from the engine's WKID only, so it carries no WKT even when this
			// reference was made from text.
			int GCSWKID = nativeGetGCS(this.wkid);
			gcs = new SpatialReference(GCSWKID);
		}
		return gcs;
	}

	/**
	 * Returns the extent of the geometries that can be panned inside the
	 * framework, or null if none is available.
	 * 
	 * @return the PannableExtent
	 */

	public Envelope getPannableExtent() {
		if (this.wkid != -1) {
			double[] tmp = nativeGetPannableExtent(this.wkid);
			// Anything other than a four-element array yields null instead of an envelope.
			if (tmp != null && tmp.length == 4)
				return new Envelope(tmp[0], tmp[1], tmp[2], tmp[3]);
			else
				return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns if spatial reference is the same as WGS84
	 */
	public boolean isWGS84() {
		return this.wkid == WKID_WGS84;
	}
	
	/**
	 * Returns if spatial reference is the same as Web Mercator (any of 102113, 102100 or 3857)
	 */
	public boolean isAnyWebMercator() {
		// All three Web Mercator IDs are accepted, and equals treats any two of them as the same
		// reference.
		return this.wkid == WKID_WGS84_WEB_MERCATOR ||
				this.wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE ||
				this.wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
	}

	/**
	 * write this object by value for serialization
	 * 
	 */
	Object writeReplace() throws java.io.InvalidObjectException {
		// Serialization writes a SpatialReferenceSerializer in place of this object, so the cached
		// unit, tolerance and GCS fields are not written directly.
		SpatialReferenceSerializer ss = new SpatialReferenceSerializer();
		ss.setSpatialReferenceByValue(this);
		return ss;
	}

	public int hashCode() {
		if (isAnyWebMercator())
			return WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
		return wkid > 0 ? wkid : 0;
	}

	/**
	 * Returns true if the given object describes the same spatial reference.
	 */
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SpatialReference)) {
			return false;
		}
		final SpatialReference rhs = (SpatialReference) o;
		int rhswkid = rhs.getID();
		// Compare using WKID first if possible
		if (this.getID() == rhswkid){ 
			return true;
		}else{
			// The WKIDs differ and at least one of them is set.
			if ((this.getID() > 0 || rhswkid > 0)){
				
				// Different WKIDs that are both Web Mercator are treated
				// as equal.
				if(this.isAnyWebMercator() && rhs.isAnyWebMercator())
					return true;

				// Differing WKIDs are not compared by text, whichever side holds the WKID.
				return false;
			}
		}
		// Compare using WKT
		String rhsWKT = rhs.getText();
		if ((rhsWKT != null) && (getText() != null)) {
			// Text comparison ignores case, so WKTs that differ only in letter case are equal.
			// getText may fetch and cache the WKT from the engine on either object.
			return getText().toLowerCase().equals(rhsWKT.toLowerCase());
		} else {
			return false;
		}
	}

	public String toString() {
		return "SpatialReference [mWKID=" + wkid + ", mWKT=" + wkt
				+ ", mUnit=" + unit + ", mTolerance=" + tolerance + ", mGCS="
				+ gcs + "]";
	}
	
	/**
	 * Returns the convergence angle at the given point.
	 * 
	 * @param point 
	 * @return the ConvergenceAngle
	 */
	public double getConvergenceAngle(Point point) {
		return nativeGetConvergenceAngle(point.getX(),point.getY(),wkid);
	}
	
	/**
	 * Converts the input point coordinates into an array of output coordinate strings.
	 * 
	 * If the input coordinates are null or the input spatial reference is null, throw an exception.
	 * If input point is null, throw an exception. 
	 * 
	 * @param inputPoints
	 *            The input point coordinates.
	 * @param inputSpatialReference
	 * 			  The input spatial reference of the inputPoints .
	 * @param conversionType
	 * 			  ConversionType to specify the output coordinate string representation.
	 * @param xy_precision
	 * 			  Precision of the x and y values.
	 * @param z_precision
	 * 			  Precision of the z value.
	 * @param addZ
	 * 			  Whether to add z.
	 * @param addM
	 * 			  Whether to add m.
	 * @return 
	 * 			  Output coordinate strings corresponding to input points. 
	 */	
	static List<String> pointsToStrings(List<Point> inputPoints,	
			SpatialReference inputSpatialReference, ConversionType conversionType, int xy_precision,
			int z_precision, boolean addZ, boolean addM)
	{
		if (inputPoints == null || inputSpatialReference == null)
		{
			throw new RuntimeException("Conversion of points failed. Input points and/or spatial reference is null.");
		}

		// Both the WKID and the text are passed; getText may fill the cached wkt from the engine
		// first. A null conversionType throws here.
		String[] outputStrings = nativeFromPoints(pointsToArray(inputPoints), inputSpatialReference.getID(),
				inputSpatialReference.getText(), conversionType.getCode(), xy_precision, z_precision, addZ, addM);
		// The returned list is backed by the engine's array and has a fixed size.
		return Arrays.asList(outputStrings);
	}


	/**
	 * Converts input coordinate strings into an array of output points.
	 * 
	 * If the input coordinates are null or the input spatial reference is null, throw an exception.
	 * 
	 * @param inputStrings
	 *            Input coordinate strings.
	 * @param inputSpatialReference
	 * 			  The spatial reference of the output points.
	 * @param conversionType
	 * 			  ConversionType of the input coordinate strings.
	 * @param conversionMode
	 * 			  Conversion mode passed to the native engine.
	 * @return 
	 * 			  Output points corresponding to the input coordinate strings. 
	 */
	static List<Point> stringsToPoints(List<String> inputStrings, SpatialReference inputSpatialReference,
			ConversionType conversionType,
			int conversionMode ) {
		if (inputStrings == null || inputSpatialReference == null)
		{
			throw new RuntimeException("Conversion of coordinates failed. Input coordinates and/or spatial reference is null.");
		}

		// Null elements in inputStrings reach the engine unchecked.
		double[][] outputPoints =  nativeToPoints(inputStrings.toArray(new String[]{}), inputSpatialReference.getID(),
				inputSpatialReference.getText(), conversionType.getCode(), 
			 	conversionMode);
		
		return arrayToPoints(outputPoints);
	}

	/**
	 * Converts a double array of coordinates into a list of points.
	 * 
	 * @param point2D
	 *            Points represented in the form of a two dimensional array
	 *            where {lon, lat} coordinate pairs of the first and subsequent
	 *            points occupy rows 0 to (n-1). Each {lon, lat} coordinate pair
	 *            is represented as a double array, where lon is at array index
	 *            0 and lat is at array index 1.
	 * @return A list of points converted from the input points.
	 */
	private static List<Point> arrayToPoints(double[][] point2D) {
		if (point2D == null)
			return null;

		List<Point> pointList = new LinkedList<Point>();
		for (int i = 0, n = point2D.length; i < n; i++) {
			// Each row must have at least two elements; only x and y are read, so any z or m from
			// the engine is dropped.
			pointList.add(new Point(point2D[i][0], point2D[i][1]));
		}

		return pointList;
	}
	
	/**
	 * Converts point coordinates into a two dimensional array of double values. 
	 * 
	 * @param points
	 *            The input point coordinates.
	 * @return 
	 * 			  A two dimensional array where each {lon, lat} coordinate pair
	 *            occupies a row with the first point occupying row 0. Each
	 *            {lon, lat} coordinate pair is represented as a double array,
	 *            where lon is at array index 0 and lat is at array index
	 *            1.			
	 */
	private static double[][] pointsToArray(List<Point> points)
	{
		if(points == null)
		{
			return null;
		}

		double[][] output = null;

		// Each row holds only x and y, so z and m are never sent to the engine even when addZ or
		// addM is set.
		output = new double[points.size()][2]; 
		int i = 0;
		for(Point point: points)
		{
			// A single null point aborts the whole conversion rather than being skipped.
			if(point == null)
			{
				throw new RuntimeException("Conversion of one or more points failed. One of the input points is null.");
			}
			output[i][0] = point.getX();
			output[i][1] = point.getY();
			i++;
		}
		return output;
	}
	
	static native int nativeGetWKID(String wktString);

	static native int nativeGetCoordinateSystemTypeFromWKT(String wktString);

	static native int nativeGetCoordinateSystemType(int wkid);
	
	static native int nativeGetLatestIDFromWKT(String wktString);

	static native int nativeGetOldIDFromWKT(String wktString);

	static native String nativeGetWKT(int wkid);

	static native int nativeGetUnit(int wkid);

	static native double nativeGetTolerance(int wkid, int type);

	static native int nativeGetGCS(int wkid);

	static native int nativeGetLatestID(int wkid);

	static native int nativeGetOldID(int wkid);

	static native double[] nativeGetPannableExtent(int wkid);

	static native double nativeGetConvergenceAngle(double x, double y, int wkid);
	
	static native String[] nativeFromPoints(double[][] input_doubles, int wkid, String esrientry, int conversionType, 
			int xy_precision, int z_precision, boolean addZ, boolean addM);
	
	static native double[][] nativeToPoints(String[] inputCoordinates, int wkid, String esriEntry, int conversionType, 
			int conversionMode);
	
}
