package com.esri.core.symbol;

import java.util.Locale;

/**
 * Applies a style to text.
 */
public enum FontStyle {

	/**
	 * Italic text style.
	 */
	ITALIC,

	/**
	 * The default value.
	 */
	NORMAL;

	/**
	 * Gets a font style value as a FontStyle object.
	 * 
	 * @param v a string
	 * @return a font style value
	 */
	public static FontStyle fromString(String v) {
		// Case-insensitive match against the lowercase name. Null or unknown input returns null.
		if (v != null) {
			for (FontStyle f : FontStyle.values()) {
				if (v.equalsIgnoreCase(f.toString())) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		// Locale.ENGLISH keeps the result stable under locales such as Turkish, where "I"
		// lowercases to a dotless i.
		return name().toLowerCase(Locale.ENGLISH);
	}
}
