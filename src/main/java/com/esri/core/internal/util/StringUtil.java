package com.esri.core.internal.util;

import java.util.List;

/**
 * Static string helpers. A null string counts as empty.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Only null and zero length count as empty, so " " is not empty, though hasText rejects it.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	/**
	 * True when the string holds at least one character that is not white space.
	 */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * An empty list gives an empty array. A null element throws NullPointerException on unboxing.
	 */
	public static int[] toIntArray(List<Integer> values) {
		int[] out = new int[values.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = values.get(i);
		}
		return out;
	}
}
