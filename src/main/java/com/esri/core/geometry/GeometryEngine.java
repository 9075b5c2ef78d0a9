package com.esri.core.geometry;

import com.esri.core.internal.RuntimeHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/**
 * Static operations on geometries: projection between WGS84 and Web Mercator,
 * geometry JSON, the shape byte format (the record contents of a shapefile)
 * and spatial relations (worked out by JTS).
 */
public class GeometryEngine {

	/* Radius of the sphere Web Mercator projects onto (the WGS84 semi-major axis). */
	private static final double EARTH_RADIUS = 6378137.0;

	/* The latitude Web Mercator maps to y = pi * R, the edge of its square world. */
	private static final double MAX_LATITUDE = 85.0511287798066;

	/**
	 * Shape type codes of the shapefile format. Each Z code is its plain code plus 10, and
	 * geometryFromEsriShape relies on that to split a code into a base type and a Z flag.
	 */
	private static final int SHAPE_NULL = 0;
	private static final int SHAPE_POINT = 1;
	private static final int SHAPE_POLYLINE = 3;
	private static final int SHAPE_POLYGON = 5;
	private static final int SHAPE_MULTIPOINT = 8;
	private static final int SHAPE_POINT_Z = 11;
	private static final int SHAPE_POLYLINE_Z = 13;
	private static final int SHAPE_POLYGON_Z = 15;
	private static final int SHAPE_MULTIPOINT_Z = 18;

	/* Shapefile readers treat any measure below -1e38 as "no data". */
	private static final double NO_MEASURE = -Double.MAX_VALUE;

	/**
	 * Jackson's JsonFactory can be shared across threads once it is configured, and this one is
	 * never reconfigured.
	 */
	private static final JsonFactory JSON_FACTORY = new JsonFactory();

	/**
	 * One JTS factory with the default precision model and no SRID, so the relation tests compare
	 * plain planar coordinates.
	 */
	private static final GeometryFactory JTS = new GeometryFactory();

	private GeometryEngine() {
	}

	/**
	 * Loads the native library the spatial reference calls into.
	 */
	static void loadNativeLibrary() {
		RuntimeHelper.initialize();
	}

	/**
	 * Projects a geometry from one spatial reference to another. Within one
	 * spatial reference the result is a copy; between WGS84 (4326) and Web
	 * Mercator (102100, 102113, 3857) the coordinates are projected.
	 * Latitudes beyond the reach of Web Mercator are clamped to its edge.
	 * 
	 * @throws IllegalArgumentException
	 *             for any other pair of spatial references.
	 */
	public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
		// Even an identical reference yields a copy, so the caller never gets the input instance
		// back as the result.
		if (sameReference(inputSR, outputSR))
			return geometry.copy();
		// A null reference on only one side matches no projection and ends in the exception below.
		if (inputSR != null && outputSR != null) {
			if (inputSR.isWGS84() && outputSR.isAnyWebMercator())
				return transform(geometry, TO_WEB_MERCATOR);
			if (inputSR.isAnyWebMercator() && outputSR.isWGS84())
				return transform(geometry, TO_WGS84);
		}
		throw new IllegalArgumentException("Cannot project from " + describe(inputSR) + " to "
				+ describe(outputSR));
	}

	/**
	 * Projects a WGS84 longitude and latitude to the given spatial reference.
	 */
	public static Point project(double x, double y, SpatialReference outputSR) {
		// x is the longitude and y the latitude. The cast holds because transforming a point
		// always yields a point.
		return (Point) project(new Point(x, y), SpatialReference.create(SpatialReference.WKID_WGS84), outputSR);
	}

	/**
	 * Moves the geometry by whole turns of the world so that the centre of its
	 * extent lies between -180 and 180 degrees of longitude (or the Web
	 * Mercator equivalent). Geometries in other spatial references are
	 * returned as copies, unmoved.
	 */
	public static Geometry normalizeCentralMeridian(Geometry geometry, SpatialReference sr) {
		// One turn of the world in map units: 360 degrees, or 2 * pi * 6378137, about 40075016.69
		// metres in Web Mercator. Zero marks a reference that cannot be normalized.
		double period = sr.isWGS84() ? 360.0 : sr.isAnyWebMercator() ? 2 * Math.PI * EARTH_RADIUS : 0;
		Envelope envelope = new Envelope();
		geometry.queryEnvelope(envelope);
		if (period == 0 || envelope.isEmpty())
			return geometry.copy();
		// This is the shift in whole turns that brings the extent centre into [-180, 180). With
		// centre 190, floor((190 + 180) / 360) = 1, the shift is -360 and the new centre is -170.
		// With centre -190, floor(-10 / 360) = -1, the shift is +360 and the centre becomes 170. A
		// centre of exactly 180 moves to -180.
		final double shift = -Math.floor((envelope.getCenterX() + period / 2) / period) * period;
		return transform(geometry, new VertexTransform() {
			@Override
			Point apply(Point p) {
				// Only x moves, and the whole geometry moves by one amount, so parts that cross
				// the antimeridian stay connected.
				return new Point(p.getX() + shift, p.getY(), p.getZ());
			}
		});
	}

	/**
	 * Two nulls count as the same reference, so projecting with no references at all returns a
	 * copy.
	 */
	private static boolean sameReference(SpatialReference a, SpatialReference b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// With a WKID on either side the WKIDs decide (SpatialReference.equals would look up the
		// text of a WKID otherwise); without WKIDs the text does.
		if (a.getID() > 0 || b.getID() > 0)
			return a.getID() == b.getID() || (a.isAnyWebMercator() && b.isAnyWebMercator());
		return a.equals(b);
	}

	private static String describe(SpatialReference sr) {
		return sr == null ? "no spatial reference" : sr.getID() > 0 ? "wkid " + sr.getID() : "a spatial reference without wkid";
	}

	/**
	 * Maps one vertex to a new point. Every implementation here carries z through unchanged and
	 * gives one output per input vertex.
	 */
	private static abstract class VertexTransform {
		abstract Point apply(Point p);
	}

	private static final VertexTransform TO_WEB_MERCATOR = new VertexTransform() {
		@Override
		Point apply(Point p) {
			// Clamped because tan(pi/4 + lat/2) grows without bound toward the pole, and at 90
			// degrees y would be infinite. At 85.0511287798066 degrees y equals pi * R, about
			// 20037508.34. That is the x of longitude 180, so the world is square.
			double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getY()));
			// For example, longitude 180 gives x = pi * 6378137, about 20037508.34.
			double x = EARTH_RADIUS * Math.toRadians(p.getX());
			double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
			return new Point(x, y, p.getZ());
		}
	};

	private static final VertexTransform TO_WGS84 = new VertexTransform() {
		@Override
		Point apply(Point p) {
			double longitude = Math.toDegrees(p.getX() / EARTH_RADIUS);
			// This inverts the formula above: y = 0 gives latitude 0 and y = pi * R gives
			// 85.0511287798066. Longitude is not wrapped, so an x beyond pi * R gives more than
			// 180 degrees.
			double latitude = Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / EARTH_RADIUS)) - Math.PI / 2);
			return new Point(longitude, latitude, p.getZ());
		}
	};

	/* Applies the transform to every vertex (both corners of an envelope) of a copy. */
	private static Geometry transform(Geometry geometry, VertexTransform transform) {
		// Empty geometries are copied as they are, so an empty point never reaches the formulas.
		if (geometry.isEmpty())
			return geometry.copy();
		switch (geometry.getType()) {
		case POINT:
			return transform.apply((Point) geometry);
		// Only two corners are moved. That is enough because every transform here increases with x
		// and with y, so the lower-left corner stays lower-left.
		case ENVELOPE: {
			Envelope envelope = (Envelope) geometry;
			Point min = transform.apply(envelope.getLowerLeft());
			Point max = transform.apply(envelope.getUpperRight());
			return new Envelope(min.getX(), min.getY(), max.getX(), max.getY());
		}
		case MULTIPOINT: {
			MultiPoint result = new MultiPoint();
			for (Point p : ((MultiPoint) geometry).points)
				result.points.add(transform.apply(p));
			return result;
		}
		// Any other type is taken to be a polygon or a polyline.
		default: {
			MultiPath source = (MultiPath) geometry;
			MultiPath result = geometry.getType() == Geometry.Type.POLYGON ? new Polygon() : new Polyline();
			for (Point p : source.points)
				result.points.add(transform.apply(p));
			// The vertex count and order are unchanged, so the source path starts still index the
			// right vertices.
			result.pathStarts.addAll(source.pathStarts);
			return result;
		}
		}
	}

	// ---------------------------------------------------------------- JSON

	/**
	 * Writes a geometry as geometry JSON: {x,y[,z]}, {xmin,ymin,xmax,ymax},
	 * {points}, {paths} or {rings} (rings repeat their first vertex at the
	 * end), with the spatial reference when one is given. Missing coordinates
	 * are written as null.
	 */
	public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator g = JSON_FACTORY.createJsonGenerator(writer);
			g.writeStartObject();
			switch (geometry.getType()) {
			case POINT: {
				Point p = (Point) geometry;
				writeNumberField(g, "x", p.getX());
				writeNumberField(g, "y", p.getY());
				// A NaN z is left out rather than written as null, so 2D points carry no z field.
				if (!Double.isNaN(p.getZ()))
					writeNumberField(g, "z", p.getZ());
				break;
			}
			case ENVELOPE: {
				Envelope e = (Envelope) geometry;
				writeNumberField(g, "xmin", e.getXMin());
				writeNumberField(g, "ymin", e.getYMin());
				writeNumberField(g, "xmax", e.getXMax());
				writeNumberField(g, "ymax", e.getYMax());
				break;
			}
			case MULTIPOINT: {
				List<Point> points = ((MultiPoint) geometry).points;
				// Only the first vertex decides whether z is written. Later vertices with a NaN z
				// then get a null z.
				boolean hasZ = hasZ(points);
				if (hasZ)
					g.writeBooleanField("hasZ", true);
				g.writeArrayFieldStart("points");
				for (Point p : points)
					writeVertex(g, p, hasZ);
				g.writeEndArray();
				break;
			}
			default: {
				MultiPath multiPath = (MultiPath) geometry;
				boolean polygon = multiPath.getType() == Geometry.Type.POLYGON;
				boolean hasZ = hasZ(multiPath.points);
				if (hasZ)
					g.writeBooleanField("hasZ", true);
				g.writeArrayFieldStart(polygon ? "rings" : "paths");
				for (int path = 0; path < multiPath.getPathCount(); path++) {
					g.writeStartArray();
					for (int i = multiPath.getPathStart(path); i < multiPath.getPathEnd(path); i++)
						writeVertex(g, multiPath.points.get(i), hasZ);
					// The closing vertex exists only in the JSON; toMultiPath drops it again when
					// the JSON is read.
					if (polygon)
						writeVertex(g, multiPath.points.get(multiPath.getPathStart(path)), hasZ);
					g.writeEndArray();
				}
				g.writeEndArray();
			}
			}
			if (spatialReference != null) {
				g.writeFieldName("spatialReference");
				// The spatial reference produces its own JSON text, which is copied in as it
				// stands.
				g.writeRawValue(spatialReference.toJson());
			}
			g.writeEndObject();
			// Closing flushes the generator's buffer into the writer. Without it the returned
			// string may be incomplete.
			g.close();
		} catch (IOException e) {
			// A StringWriter does not fail.
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	private static boolean hasZ(List<Point> points) {
		// An empty list has no z, and only the first point is checked.
		return !points.isEmpty() && !Double.isNaN(points.get(0).getZ());
	}

	private static void writeNumberField(JsonGenerator g, String name, double value) throws IOException {
		g.writeFieldName(name);
		writeNumber(g, value);
	}

	private static void writeNumber(JsonGenerator g, double value) throws IOException {
		// JSON has no NaN, so a missing coordinate becomes null. readNumber turns null back into
		// NaN.
		if (Double.isNaN(value))
			g.writeNull();
		else
			g.writeNumber(value);
	}

	private static void writeVertex(JsonGenerator g, Point p, boolean hasZ) throws IOException {
		g.writeStartArray();
		writeNumber(g, p.getX());
		writeNumber(g, p.getY());
		if (hasZ)
			writeNumber(g, p.getZ());
		g.writeEndArray();
	}

	/**
	 * Reads geometry JSON from the parser, positioned on the geometry's
	 * START_OBJECT (or before the first token of a new parser), and leaves it
	 * on the matching END_OBJECT. The kind of geometry follows from the fields
	 * present. Returns null when the parser is not on an object (e.g. on a
	 * JSON null); the geometry is null for an object with no geometry fields.
	 */
	public static MapGeometry jsonToGeometry(JsonParser parser) {
		try {
			// A fresh parser has no current token yet, so it is first moved onto its first one.
			if (parser.getCurrentToken() == null)
				parser.nextToken();
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				// For an array this skips the whole value, keeping the caller's parser in step.
				// For a scalar it does nothing.
				parser.skipChildren();
				return null;
			}
			double x = Double.NaN, y = Double.NaN, z = Double.NaN;
			double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;
			boolean isPoint = false, isEnvelope = false, hasZ = false, hasM = false;
			List<double[]> points = null;
			List<List<double[]>> paths = null, rings = null;
			SpatialReference spatialReference = null;
			// Each branch must leave the parser on the last token of its value. Otherwise the next
			// nextToken would not land on a field name or on the closing END_OBJECT.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				// The parser is on a FIELD_NAME here, and the following nextToken moves it onto
				// that field's value.
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("x".equals(name)) {
					isPoint = true;
					x = readNumber(parser);
				} else if ("y".equals(name)) {
					y = readNumber(parser);
				} else if ("z".equals(name)) {
					z = readNumber(parser);
				} else if ("xmin".equals(name)) {
					isEnvelope = true;
					xmin = readNumber(parser);
				} else if ("ymin".equals(name)) {
					ymin = readNumber(parser);
				} else if ("xmax".equals(name)) {
					xmax = readNumber(parser);
				} else if ("ymax".equals(name)) {
					ymax = readNumber(parser);
				} else if ("hasZ".equals(name)) {
					// Only a literal true counts. false, null and the string "true" all leave hasZ
					// false.
					hasZ = parser.getCurrentToken() == JsonToken.VALUE_TRUE;
				} else if ("hasM".equals(name)) {
					hasM = parser.getCurrentToken() == JsonToken.VALUE_TRUE;
				} else if ("points".equals(name)) {
					points = readVertices(parser);
				} else if ("paths".equals(name)) {
					paths = readPaths(parser);
				} else if ("rings".equals(name)) {
					rings = readPaths(parser);
				} else if ("spatialReference".equals(name)) {
					spatialReference = SpatialReference.fromJson(parser);
				} else {
					// Unknown fields, including nested objects and arrays, are skipped whole.
					parser.skipChildren();
				}
			}
			// A third value in a vertex is a z unless the geometry has only measures.
			boolean zThird = hasZ || !hasM;
			// The first kind found wins, in this order: point, envelope, multipoint, polyline,
			// polygon. With none of them present the geometry stays null.
			Geometry geometry = null;
			if (isPoint) {
				// "x": null gives an empty point, whatever y and z hold.
				geometry = Double.isNaN(x) ? new Point() : new Point(x, y, z);
			} else if (isEnvelope) {
				geometry = new Envelope(xmin, ymin, xmax, ymax);
			} else if (points != null) {
				MultiPoint multiPoint = new MultiPoint();
				// For example, {"hasM":true,"points":[[1,2,3]]} gives a NaN z. Adding "hasZ":true,
				// or leaving out "hasM", makes z 3.
				for (double[] vertex : points)
					multiPoint.points.add(toPoint(vertex, zThird));
				geometry = multiPoint;
			} else if (paths != null) {
				geometry = toMultiPath(new Polyline(), paths, zThird);
			} else if (rings != null) {
				geometry = toMultiPath(new Polygon(), rings, zThird);
			}
			return new MapGeometry(geometry, spatialReference);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read geometry JSON", e);
		}
	}

	private static double readNumber(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.VALUE_NULL)
			return Double.NaN;
		// Numbers sent as strings, such as "12.5", are parsed. A string that is not a number
		// throws NumberFormatException, which nothing here catches.
		if (token == JsonToken.VALUE_STRING)
			return Double.parseDouble(parser.getText());
		return parser.getDoubleValue();
	}

	/* Reads [[x,y,...],...] from the parser, positioned on the outer START_ARRAY. */
	private static List<double[]> readVertices(JsonParser parser) throws IOException {
		List<double[]> vertices = new ArrayList<double[]>();
		// Each inner START_ARRAY opens one vertex, and the inner loop reads values up to that
		// vertex's END_ARRAY. Vertices may differ in length.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			List<Double> values = new ArrayList<Double>();
			while (parser.nextToken() != JsonToken.END_ARRAY)
				values.add(readNumber(parser));
			double[] vertex = new double[values.size()];
			for (int i = 0; i < vertex.length; i++)
				vertex[i] = values.get(i);
			vertices.add(vertex);
		}
		return vertices;
	}

	private static List<List<double[]>> readPaths(JsonParser parser) throws IOException {
		List<List<double[]>> paths = new ArrayList<List<double[]>>();
		while (parser.nextToken() != JsonToken.END_ARRAY)
			paths.add(readVertices(parser));
		return paths;
	}

	private static Point toPoint(double[] vertex, boolean zThird) {
		// A vertex needs at least x and y, and a shorter one throws
		// ArrayIndexOutOfBoundsException. Values past the third, such as measures, are ignored.
		return new Point(vertex[0], vertex[1], zThird && vertex.length > 2 ? vertex[2] : Double.NaN);
	}

	/* Fills the multipath; a polygon ring's repeated first vertex is dropped. */
	private static MultiPath toMultiPath(MultiPath multiPath, List<List<double[]>> paths, boolean zThird) {
		boolean polygon = multiPath instanceof Polygon;
		for (List<double[]> path : paths) {
			int count = path.size();
			// Only an exact x,y match with the first vertex counts as closing, so unclosed rings
			// are kept whole, and count > 1 keeps a one-vertex ring. For example,
			// [[0,0],[1,0],[1,1],[0,0]] gives three vertices.
			if (polygon && count > 1 && path.get(0)[0] == path.get(count - 1)[0]
					&& path.get(0)[1] == path.get(count - 1)[1])
				count--;
			for (int i = 0; i < count; i++) {
				if (i == 0)
					multiPath.startPath(toPoint(path.get(i), zThird));
				else
					multiPath.lineTo(toPoint(path.get(i), zThird));
			}
		}
		return multiPath;
	}

	// ---------------------------------------------------------------- shape

	/**
	 * Encodes a geometry as the contents of a shapefile record (little-endian):
	 * Point, MultiPoint, PolyLine or Polygon, or their Z variants when the
	 * vertices have z. An envelope is written as a one-ring polygon, an empty
	 * geometry as a Null shape. Returns null for a null geometry.
	 */
	public static byte[] geometryToEsriShape(Geometry geometry) {
		if (geometry == null)
			return null;
		if (geometry.isEmpty())
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(SHAPE_NULL).array();
		switch (geometry.getType()) {
		case POINT: {
			Point p = (Point) geometry;
			boolean hasZ = !Double.isNaN(p.getZ());
			// 4 bytes of type plus 8 each for x and y make 20. The Z variant adds 8 for z and 8
			// for a measure, making 36.
			ByteBuffer buffer = ByteBuffer.allocate(hasZ ? 36 : 20).order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(hasZ ? SHAPE_POINT_Z : SHAPE_POINT).putDouble(p.getX()).putDouble(p.getY());
			if (hasZ)
				buffer.putDouble(p.getZ()).putDouble(NO_MEASURE);
			return buffer.array();
		}
		case MULTIPOINT: {
			List<Point> points = ((MultiPoint) geometry).points;
			boolean hasZ = hasZ(points);
			int n = points.size();
			// 4 bytes of type, 32 of box and 4 of count make 40, then 16 per vertex. Z adds a
			// 16-byte z range and 8 per z. Three points with z take 40 + 48 + 16 + 24 = 128.
			ByteBuffer buffer = ByteBuffer.allocate(40 + 16 * n + (hasZ ? 16 + 8 * n : 0)).order(
					ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(hasZ ? SHAPE_MULTIPOINT_Z : SHAPE_MULTIPOINT);
			putBox(buffer, geometry);
			buffer.putInt(n);
			putVertices(buffer, points, hasZ);
			return buffer.array();
		}
		case ENVELOPE: {
			Envelope e = (Envelope) geometry;
			Polygon ring = new Polygon();
			// The corners go in clockwise order, the orientation shapefiles use for outer rings.
			ring.startPath(e.getLowerLeft());
			ring.lineTo(e.getUpperLeft());
			ring.lineTo(e.getUpperRight());
			ring.lineTo(e.getLowerRight());
			return geometryToEsriShape(ring);
		}
		default: {
			MultiPath multiPath = (MultiPath) geometry;
			boolean polygon = multiPath.getType() == Geometry.Type.POLYGON;
			boolean hasZ = hasZ(multiPath.points);
			// Polygon rings are written closed: each repeats its first vertex at the end.
			List<Point> vertices = new ArrayList<Point>();
			int parts = multiPath.getPathCount();
			int[] starts = new int[parts];
			for (int path = 0; path < parts; path++) {
				// Part starts count the closing vertices added for polygons, so they index into
				// vertices, not into multiPath.points.
				starts[path] = vertices.size();
				vertices.addAll(multiPath.points.subList(multiPath.getPathStart(path), multiPath.getPathEnd(path)));
				if (polygon)
					vertices.add(multiPath.points.get(multiPath.getPathStart(path)));
			}
			int n = vertices.size();
			// 4 bytes of type, 32 of box, 4 of part count and 4 of vertex count make 44. Add 4 per
			// part start and 16 per vertex, and for Z another 16 plus 8 per vertex. One ring of
			// four vertices is written as five: 44 + 4 + 80 = 128.
			ByteBuffer buffer = ByteBuffer.allocate(44 + 4 * parts + 16 * n + (hasZ ? 16 + 8 * n : 0)).order(
					ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(polygon ? (hasZ ? SHAPE_POLYGON_Z : SHAPE_POLYGON) : (hasZ ? SHAPE_POLYLINE_Z
					: SHAPE_POLYLINE));
			putBox(buffer, geometry);
			buffer.putInt(parts).putInt(n);
			for (int start : starts)
				buffer.putInt(start);
			putVertices(buffer, vertices, hasZ);
			return buffer.array();
		}
		}
	}

	private static void putBox(ByteBuffer buffer, Geometry geometry) {
		Envelope box = new Envelope();
		geometry.queryEnvelope(box);
		// xmin, ymin, xmax, ymax is the order the format stores the box in.
		buffer.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
	}

	/* Writes the x,y pairs, then for Z shapes the z range and the z values. */
	private static void putVertices(ByteBuffer buffer, List<Point> vertices, boolean hasZ) {
		// The format stores every x,y pair before any z, so z takes a second pass.
		for (Point p : vertices)
			buffer.putDouble(p.getX()).putDouble(p.getY());
		if (hasZ) {
			double zmin = Double.POSITIVE_INFINITY, zmax = Double.NEGATIVE_INFINITY;
			for (Point p : vertices) {
				zmin = Math.min(zmin, p.getZ());
				zmax = Math.max(zmax, p.getZ());
			}
			buffer.putDouble(zmin).putDouble(zmax);
			for (Point p : vertices)
				buffer.putDouble(p.getZ());
		}
	}

	/**
	 * Decodes the contents of a shapefile record (any of the Point, MultiPoint,
	 * PolyLine and Polygon shapes, plain, Z or M; measures are dropped). A Null
	 * shape gives an empty geometry of the requested type (null when the type
	 * is UNKNOWN). When an ENVELOPE is requested, the extent of the shape is
	 * returned.
	 */
	public static Geometry geometryFromEsriShape(byte[] shape, Geometry.Type type) {
		ByteBuffer buffer = ByteBuffer.wrap(shape).order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = buffer.getInt();
		// The Z shapes are 10 above the plain ones, the M shapes 20 above.
		int baseType = shapeType % 10;
		// For example, 15 gives base 5 with Z, while 25 gives base 5 without Z, so its measures
		// are never read.
		boolean hasZ = shapeType / 10 == 1;
		Geometry geometry;
		switch (baseType) {
		case SHAPE_NULL:
			return emptyGeometry(type);
		case SHAPE_POINT:
			double x = buffer.getDouble();
			double y = buffer.getDouble();
			// The measure after a PointZ's z is left unread.
			geometry = new Point(x, y, hasZ ? buffer.getDouble() : Double.NaN);
			break;
		case SHAPE_MULTIPOINT: {
			// Skips the 32-byte bounding box; an extent, when asked for, is worked out from the
			// vertices.
			buffer.position(buffer.position() + 32);
			int n = buffer.getInt();
			List<Point> points = readShapeVertices(buffer, n, hasZ);
			MultiPoint multiPoint = new MultiPoint();
			multiPoint.points.addAll(points);
			geometry = multiPoint;
			break;
		}
		case SHAPE_POLYLINE:
		case SHAPE_POLYGON: {
			buffer.position(buffer.position() + 32);
			int parts = buffer.getInt();
			int n = buffer.getInt();
			// One extra slot holds the vertex count, so each part ends where the next one starts.
			// With 2 parts, starts {0, 5} and n = 9, the parts are [0,5) and [5,9).
			int[] starts = new int[parts + 1];
			for (int i = 0; i < parts; i++)
				starts[i] = buffer.getInt();
			starts[parts] = n;
			List<Point> points = readShapeVertices(buffer, n, hasZ);
			boolean polygon = baseType == SHAPE_POLYGON;
			MultiPath multiPath = polygon ? new Polygon() : new Polyline();
			for (int part = 0; part < parts; part++) {
				int end = starts[part + 1];
				Point first = points.get(starts[part]);
				// Shapefile rings repeat their first vertex. That vertex is dropped when x and y
				// both match, as toMultiPath does for JSON.
				if (polygon && end - starts[part] > 1 && first.getX() == points.get(end - 1).getX()
						&& first.getY() == points.get(end - 1).getY())
					end--;
				multiPath.startPath(first);
				for (int i = starts[part] + 1; i < end; i++)
					multiPath.lineTo(points.get(i));
			}
			geometry = multiPath;
			break;
		}
		default:
			// Codes whose base type is none of the above, such as 2 or 4, are rejected.
			throw new IllegalArgumentException("Unknown shape type " + shapeType);
		}
		// The requested type matters only for ENVELOPE and for Null shapes. Otherwise the shape's
		// own type is returned.
		if (type == Geometry.Type.ENVELOPE && geometry.getType() != Geometry.Type.ENVELOPE) {
			Envelope envelope = new Envelope();
			geometry.queryEnvelope(envelope);
			return envelope;
		}
		return geometry;
	}

	private static List<Point> readShapeVertices(ByteBuffer buffer, int n, boolean hasZ) {
		// All x,y pairs come first. The z values follow as a separate block after a 16-byte z
		// range.
		double[] xy = new double[2 * n];
		for (int i = 0; i < xy.length; i++)
			xy[i] = buffer.getDouble();
		if (hasZ)
			buffer.position(buffer.position() + 16);
		List<Point> points = new ArrayList<Point>(n);
		for (int i = 0; i < n; i++)
			points.add(new Point(xy[2 * i], xy[2 * i + 1], hasZ ? buffer.getDouble() : Double.NaN));
		return points;
	}

	private static Geometry emptyGeometry(Geometry.Type type) {
		switch (type) {
		case POINT:
			return new Point();
		case ENVELOPE:
			return new Envelope();
		case MULTIPOINT:
			return new MultiPoint();
		case POLYLINE:
			return new Polyline();
		case POLYGON:
			return new Polygon();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- relations

	/**
	 * True when the first geometry lies inside the second (both in the given
	 * spatial reference).
	 */
	public static boolean within(Geometry inner, Geometry outer, SpatialReference sr) {
		// The spatial reference is not used: geometries are compared as planar x,y with z dropped.
		return toJts(inner).within(toJts(outer));
	}

	/**
	 * True when the two geometries cover the same point set, whatever their
	 * kinds or vertex order; false when only one of them is null.
	 */
	public static boolean equals(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
		// Two nulls are equal, but null is never equal to a geometry.
		if (geometry1 == null || geometry2 == null)
			return geometry1 == geometry2;
		// Empty geometries equal each other whatever their types, and equal nothing else.
		if (geometry1.isEmpty() || geometry2.isEmpty())
			return geometry1.isEmpty() && geometry2.isEmpty();
		return toJts(geometry1).equalsTopo(toJts(geometry2));
	}

	/*
	 * Converts to a JTS geometry. Polygon rings are combined by the even-odd
	 * rule, so a ring inside another is a hole whatever its orientation.
	 */
	private static org.locationtech.jts.geom.Geometry toJts(Geometry geometry) {
		switch (geometry.getType()) {
		case POINT: {
			Point p = (Point) geometry;
			return p.isEmpty() ? JTS.createPoint() : JTS.createPoint(new Coordinate(p.getX(), p.getY()));
		}
		case ENVELOPE: {
			Envelope e = (Envelope) geometry;
			// JTS's Envelope takes x1, x2, y1, y2, hence this argument order.
			return e.isEmpty() ? JTS.createPolygon() : JTS.toGeometry(new org.locationtech.jts.geom.Envelope(e
					.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
		}
		case MULTIPOINT:
			return JTS.createMultiPointFromCoords(coordinates(((MultiPoint) geometry).points, false));
		case POLYLINE: {
			MultiPath multiPath = (MultiPath) geometry;
			LineString[] lines = new LineString[multiPath.getPathCount()];
			for (int path = 0; path < lines.length; path++)
				lines[path] = JTS.createLineString(coordinates(
						multiPath.points.subList(multiPath.getPathStart(path), multiPath.getPathEnd(path)), false));
			return JTS.createMultiLineString(lines);
		}
		default: {
			MultiPath multiPath = (MultiPath) geometry;
			// Starts from an empty polygon and XORs each ring in. An outer ring with a ring inside
			// it gives the outer area with a hole. Two disjoint rings give a multipolygon.
			org.locationtech.jts.geom.Geometry area = JTS.createPolygon();
			for (int path = 0; path < multiPath.getPathCount(); path++)
				area = area.symDifference(JTS.createPolygon(coordinates(
						multiPath.points.subList(multiPath.getPathStart(path), multiPath.getPathEnd(path)), true)));
			return area;
		}
		}
	}

	private static Coordinate[] coordinates(List<Point> points, boolean close) {
		Coordinate[] coordinates = new Coordinate[points.size() + (close ? 1 : 0)];
		for (int i = 0; i < points.size(); i++)
			coordinates[i] = new Coordinate(points.get(i).getX(), points.get(i).getY());
		if (close)
			coordinates[points.size()] = coordinates[0];
		return coordinates;
	}
}
