package com.esri.core.symbol;

import java.util.Locale;

/**
 * Applies a weight to text.
 */
public enum FontWeight {

	/**
	 * Bold font weight 
	 */
	BOLD,

	/**
	 * The default value.
	 */
	NORMAL;

	/**
	 * Gets a font weight value as a FontWeight object.
	 * 
	 * @param v a string
	 * @return a font weight value
	 */
	public static FontWeight fromString(String v) {
		// Case-insensitive match against the lowercase name. Null or unknown input gives null.
		if (v != null) {
			for (FontWeight f : FontWeight.values()) {
				if (v.equalsIgnoreCase(f.toString())) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		// Lowercasing with Locale.ENGLISH makes "bold" independent of the device's default locale.
		return name().toLowerCase(Locale.ENGLISH);
	}
}
