package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Helpers for maps that wrap around the 180th meridian.
 */
public final class WrapAroundUtil {

	/** Half the width of the world in WGS84 degrees. */
	public static final double WGS84_MAX_X = 180.0;

	/** Half the width of the world in Web Mercator meters (pi times the sphere radius). */
	public static final double WEB_MERCATOR_MAX_X = Math.PI * 6378137.0;

	private WrapAroundUtil() {
	}

	/**
	 * Moves the envelope by whole world widths so that its center lies between min and max. The
	 * envelope keeps its size, so it may still reach past either limit.
	 */
	public static void normalizeEnvelope(Envelope envelope, double min, double max,
			SpatialReference sr) {
		double width = max - min;
		double centerX = envelope.getCenterX();
		if (width > 0 && (centerX < min || centerX > max)) {
			// With min -180 and max 180 the width is 360. A center of 200 moves by -360 to -160,
			// and a center of -190 moves by +360 to 170. A center exactly at max is left where it
			// is.
			envelope.offset(-Math.floor((centerX - min) / width) * width, 0);
		}
	}

	/**
	 * True when the x range reaches past the world edge of the spatial reference, which is taken
	 * as Web Mercator unless it is WGS84.
	 */
	public static boolean crossesDateline(double xmin, double xmax, SpatialReference sr) {
		// A null reference gets the Web Mercator limit, about 20037508.34 meters.
		double limit = sr != null && sr.isWGS84() ? WGS84_MAX_X : WEB_MERCATOR_MAX_X;
		return xmin < -limit || xmax > limit;
	}
}
