/*
 * Holds a static check that treats a null double array as empty.
 */
package com.esri.core.internal.util;

/**
 * Static array helpers.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	public static boolean isEmpty(double[] values) {
		return values == null || values.length == 0;
	}
}
