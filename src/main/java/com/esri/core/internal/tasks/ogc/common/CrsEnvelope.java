package com.esri.core.internal.tasks.ogc.common;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.wms.LayerExtent;

import java.util.List;

/**
 * An envelope and the CRS its coordinates are in, as read from an OWS bounding box. The CRS codes
 * are read the way WMS reads its SRS codes.
 */
public class CrsEnvelope {

	/**
	 * The CRS of a WGS84BoundingBox: longitude and latitude, in that order.
	 */
	public static final String WGS84_CRS = "urn:ogc:def:crs:OGC:2:84";

	private String crs;
	private Envelope envelope;

	public String getCrs() {
		return crs;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	/**
	 * The WKID a CRS code names, or -1.
	 */
	public static int toWkid(String crs) {
		// Delegates to LayerExtent so OWS bounding boxes and WMS SRS codes map to the same WKIDs.
		return LayerExtent.getWkid(crs);
	}

	/**
	 * The CRS code for a spatial reference, taken from the supported codes when one names it.
	 */
	public static String toCrs(SpatialReference spatialReference, List<String> supportedCrs) {
		return LayerExtent.getSrs(spatialReference, supportedCrs);
	}

	/**
	 * Whether coordinates in this CRS come latitude first for the given OWS version.
	 */
	public static boolean requiresAxisFlip(String version, String crs) {
		// Same axis order rule as WMS, so both read bounding box corners the same way.
		return LayerExtent.isAxisSwapped(version, crs);
	}
}
