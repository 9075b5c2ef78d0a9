package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the compressed geometry text of route directions into a polyline.
 * <p>
 * The text is a run of signed base-32 integers such as "+1m91-6fkfr+202tp". The first value is
 * the xy multiplier, the rest are x,y pairs, each a difference from the previous point; a
 * coordinate is the running sum divided by the multiplier. When the first value is 0 the text
 * has a header: 0, version, flags (1 = z, 2 = m), xy multiplier, then the z and m multipliers
 * the flags announce; z and m values follow the xy pairs after a "|" and are not read here.
 */
public final class CompressedGeometryUtil {

	/**
	 * A token is a sign and base-32 digits (0-9, a-v), or the "|" separator; any other characters
	 * are skipped by find.
	 */
	private static final Pattern TOKEN = Pattern.compile("[+-][0-9a-v]+|\\|");

	private CompressedGeometryUtil() {
	}

	/**
	 * Null for null or empty text.
	 */
	public static Geometry decompress(String compressed) {
		if (compressed == null || compressed.length() == 0) {
			return null;
		}
		List<String> tokens = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher(compressed);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}

		int index = 0;
		// Text with no tokens makes this get throw IndexOutOfBoundsException.
		double xyFactor = value(tokens.get(index++));
		if (xyFactor == 0) {
			index++; // version
			long flags = value(tokens.get(index++));
			xyFactor = value(tokens.get(index++));
			if ((flags & 1) != 0) {
				index++; // z multiplier
			}
			if ((flags & 2) != 0) {
				index++; // m multiplier
			}
		}

		Polyline polyline = new Polyline();
		long x = 0;
		long y = 0;
		boolean first = true;
		// Stops at "|" or when no full pair is left, so a trailing odd token is dropped.
		while (index + 1 < tokens.size() && !"|".equals(tokens.get(index))) {
			x += value(tokens.get(index++));
			y += value(tokens.get(index++));
			if (first) {
				// The sums stay integral and are divided only here. With a multiplier of 10 and x
				// deltas 25 then -5, x is 2.5 and then 2.0.
				polyline.startPath(x / xyFactor, y / xyFactor);
				first = false;
			} else {
				polyline.lineTo(x / xyFactor, y / xyFactor);
			}
		}
		return polyline;
	}

	private static long value(String token) {
		// Radix 32 takes the leading sign, so "+a" gives 10 and "-10" gives -32.
		return Long.parseLong(token, 32);
	}
}
