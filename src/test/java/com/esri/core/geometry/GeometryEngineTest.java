/*
 * Checks the GeometryEngine conversions that the photo upload and display paths rely on:
 * projection between WGS84 and Web Mercator in both directions, geometry JSON round trips, and the
 * shapefile byte layout of a polygon. Each test is self-contained and uses fixed coordinates with
 * worked expected values.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class GeometryEngineTest {

	/**
	 * A photo's lat/long goes to Web Mercator for upload (UploadService) and the
	 * map centre comes back to WGS84 for display (PhotoDetailEditFragment).
	 */
	@Test
	public void photoLatLongProjectsToWebMercatorAndBack() {
		float[] latlong = { 45f, -90f };
		Point point = new Point(latlong[1], latlong[0]);
		Point mercator = (Point) GeometryEngine.project(point, SpatialReference.create(SpatialReference.WKID_WGS84),
				SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR));
		// Longitude -90 gives x = -90/180 × π × 6378137 ≈ -10018754.17 m; latitude 45 gives y =
		// 6378137 × ln(tan(67.5°)) ≈ 6378137 × 0.881374 ≈ 5621521.49 m.
		assertEquals(-10018754.171394622, mercator.getX(), 1e-6);
		assertEquals(5621521.486192066, mercator.getY(), 1e-6);

		// The point is projected back from the auxiliary-sphere reference, not the one it was
		// projected to, and it must still return the original degrees within 1e-9.
		SpatialReference mapSR = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
		Point center = (Point) GeometryEngine.project(mercator, mapSR, SpatialReference.create(SpatialReference.WKID_WGS84));
		assertEquals(45.0, center.getY(), 1e-9);
		assertEquals(-90.0, center.getX(), 1e-9);
	}

	/** Features go to the service as geometry JSON and come back the same way. */
	@Test
	public void pointJsonRoundTripKeepsSpatialReference() throws Exception {
		// Both coordinates are exact binary fractions, so the parsed point can be compared with
		// plain equality.
		String json = GeometryEngine.geometryToJson(SpatialReference.create(102100), new Point(-10018754.5, 5621521.25));
		JsonParser parser = new JsonFactory().createJsonParser(json);
		MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
		assertEquals(new Point(-10018754.5, 5621521.25), mapGeometry.getGeometry());
		assertEquals(102100, mapGeometry.getSpatialReference().getID());
		// A null next token shows that jsonToGeometry consumed the whole input.
		assertNull(parser.nextToken());
	}

	/** Shapes follow the shapefile record layout: polygon rings are written closed. */
	@Test
	public void polygonShapeFollowsShapefileLayout() {
		Polygon polygon = new Polygon();
		polygon.startPath(0, 0);
		polygon.lineTo(0, 10);
		polygon.lineTo(10, 10);
		polygon.lineTo(10, 0);
		byte[] shape = GeometryEngine.geometryToEsriShape(polygon);
		ByteBuffer buffer = ByteBuffer.wrap(shape).order(ByteOrder.LITTLE_ENDIAN);
		// In the shapefile record, byte 0 holds shape type 5 (polygon) and byte 4 starts four
		// bounding-box doubles, so xmax is at 20. The part count is at 36 and the point count at
		// 40, and it is 5 for four vertices because the ring is closed. The length is the 44-byte
		// header plus one 4-byte part index plus five 16-byte points, 132 bytes.
		assertEquals(5, buffer.getInt(0));
		assertEquals(10.0, buffer.getDouble(20), 0);
		assertEquals(1, buffer.getInt(36));
		assertEquals(5, buffer.getInt(40));
		assertEquals(44 + 4 + 5 * 16, shape.length);

		Polygon back = (Polygon) GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
		// Reading the shape back drops the closing vertex, leaving four points, the last of which
		// is the fourth one given, (10, 0).
		assertEquals(4, back.getPointCount());
		assertEquals(new Point(10, 0), back.getPoint(3));
	}
}
