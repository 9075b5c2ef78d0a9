package com.esri.core.symbol;

import java.util.Locale;

/**
 * Specifies the line type for text decoration.
 */
public enum FontDecoration {
	
	/**
	 * Draws a line in the foreground of the text.
	 */
	LINE_THROUGH("line-through"),

	/**
	 * Draws a line under the text.
	 */
	UNDERLINE,

	/**
	 * The default value.
	 */
	NONE;

	private String value = null;

	FontDecoration () {
	}
	
	/**
	 * LINE_THROUGH needs an explicit value because its lowercased name would be "line_through".
	 */
	FontDecoration (String value) {
		this.value = value;
	}
	
	/**
	 * Gets a font decoration value as a FontDecoration object.
	 *
	 * @param v a string
	 * @return a decoration value
	 */
	public static FontDecoration fromString(String v) {
		if (v != null) {
			for (FontDecoration f : FontDecoration.values()) {
				// Matching goes through toString, so "LINE-THROUGH" matches while "line_through"
				// returns null, as does null or unknown input.
				if (v.equalsIgnoreCase(f.toString())) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return (value == null) ? name().toLowerCase(Locale.ENGLISH) : value;
	}
}
