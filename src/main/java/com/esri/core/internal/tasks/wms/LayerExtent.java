package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An extent of a WMS layer or service: an envelope and the SRS its coordinates are in, such as
 * "EPSG:3857".
 */
public class LayerExtent {

	/**
	 * Extent types: WMS 1.3.0 names the reference system CRS, earlier versions SRS.
	 */
	public static final String CRS = "CRS";
	public static final String SRS = "SRS";

	/**
	 * Longitude/latitude in that axis order in every version.
	 */
	public static final String GEOGRAPHIC = "CRS:84";
	/**
	 * Geographic WGS 84, whose axis order is latitude/longitude under WMS 1.3.0.
	 */
	public static final String GEOGRAPHIC_AXIS_SWAPPED = "EPSG:4326";
	public static final String WEB_MERCATOR = "EPSG:3857";
	public static final String WEB_MERCATOR_ALT = "EPSG:102100";

	/**
	 * Any two of these codes count as the same system in getSrs.
	 */
	private static final int[] WEB_MERCATOR_WKIDS = { 3857, 3785, 102100, 102113, 900913 };

	private String type;
	private String srs;
	private Envelope envelope;

	public void setType(String type) {
		this.type = type;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	/**
	 * The WKID an SRS string names: "EPSG:3857" and "urn:ogc:def:crs:EPSG::3857" give 3857, "CRS:84"
	 * and the OGC CRS84 URN give 4326, and the unofficial 900913 gives 102100. Anything else gives
	 * -1.
	 */
	public static int getWkid(String srs) {
		if (srs == null)
			return -1;
		// Case is ignored, so "crs:84" and "epsg:3857" are accepted.
		String upper = srs.trim().toUpperCase();
		// The CRS84 forms are checked before the EPSG test because they contain no "EPSG".
		if (upper.equals(GEOGRAPHIC) || upper.endsWith("CRS84") || upper.endsWith(":84"))
			return SpatialReference.WKID_WGS84;
		if (!upper.contains("EPSG"))
			return -1;
		int wkid;
		try {
			// The code after the last colon: "urn:ogc:def:crs:EPSG::3857" gives "3857". A string
			// with no colon is parsed whole and fails, giving -1.
			wkid = Integer.parseInt(upper.substring(upper.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
		if (wkid == 900913)
			wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
		// Zero or a negative code gives -1.
		return wkid > 0 ? wkid : -1;
	}

	/**
	 * The WKIDs of the SRS strings that name one, in the set's order.
	 */
	public static int[] getWkids(Set<String> srsSet) {
		if (srsSet == null)
			return null;
		List<Integer> wkids = new ArrayList<Integer>();
		for (String srs : srsSet) {
			int wkid = getWkid(srs);
			// Unknown codes are dropped, and so are repeats: "EPSG:3857" and
			// "urn:ogc:def:crs:EPSG::3857" give a single 3857.
			if (wkid != -1 && !wkids.contains(wkid))
				wkids.add(wkid);
		}
		int[] result = new int[wkids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = wkids.get(i);
		return result;
	}

	/**
	 * The SRS string for a spatial reference. From a list of supported ones, the first naming the
	 * same WKID is taken, and any Web Mercator code stands for another; without a match the EPSG
	 * form of the WKID is returned.
	 */
	public static String getSrs(SpatialReference spatialReference, List<String> supported) {
		if (spatialReference == null)
			return null;
		int wkid = spatialReference.getID();
		if (supported != null) {
			for (String srs : supported) {
				int candidate = getWkid(srs);
				// For example, a map in 102100 is matched by a supported "EPSG:3857".
				if (candidate == wkid || (isWebMercator(wkid) && isWebMercator(candidate)))
					return srs;
			}
		}
		return "EPSG:" + wkid;
	}

	/**
	 * WMS 1.3.0 uses the axis order of the reference system, which is latitude first for the
	 * geographic EPSG codes (4000 to 4999), so their coordinates come swapped.
	 */
	public static boolean isAxisSwapped(String version, String srs) {
		// Only EPSG strings are swapped, so "CRS:84" keeps longitude first even under 1.3.0.
		if (!"1.3.0".equals(version) || srs == null || !srs.toUpperCase().contains("EPSG"))
			return false;
		int wkid = getWkid(srs);
		// For example, EPSG:4326 gives true and EPSG:3857 gives false.
		return wkid >= 4000 && wkid < 5000;
	}

	/**
	 * A new envelope with x and y exchanged.
	 */
	public static Envelope swapAxes(Envelope envelope) {
		if (envelope == null)
			return null;
		// The arguments go xmin, ymin, xmax, ymax, so the old y bounds become the new x bounds.
		return new Envelope(envelope.getYMin(), envelope.getXMin(), envelope.getYMax(), envelope.getXMax());
	}

	private static boolean isWebMercator(int wkid) {
		for (int w : WEB_MERCATOR_WKIDS) {
			if (w == wkid)
				return true;
		}
		return false;
	}
}
