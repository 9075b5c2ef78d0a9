package com.esri.core.map;

import android.graphics.Color;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.TextSymbol;

/**
 * Provides utility methods for use with the Graphic class.
 * 
 */
public class GraphicsUtil {

	/**
	 * Get the Spatial Reference from a Graphic instance.
	 * 
	 * @param graphic
	 *            the graphic instance
	 * @return the spatial reference of the graphic, or null if the graphic is
	 *         null
	 */
	public static final SpatialReference getSpatialReference(Graphic graphic) {
		// Reads the package-level field directly; there is no public getter on Graphic.
		return graphic == null ? null : graphic.spatialReference;
	}

	/**
	 * For each Graphic whose TextSymbol has no text, copies the value of its
	 * "text" attribute (matched ignoring case) into the TextSymbol. Graphics
	 * whose TextSymbol already has text are left unchanged.
	 * 
	 * @param featureSet
	 *            - the FeatureSet whose Graphics that should be updated.
	 */
	public static final void updateTextSymbolsText(FeatureSet featureSet) {
		if (featureSet == null)
			return;

		Graphic[] graphics = featureSet.getGraphics();
		if (graphics == null)
			return;

		for (Graphic g : graphics) {
			if (g == null)
				continue;

			// Each getSymbol call returns a fresh copy, so textSymbol below is a copy.
			if (g.getSymbol() == null)
				continue;

			if (!(g.getSymbol() instanceof TextSymbol))
				continue;

			TextSymbol textSymbol = (TextSymbol) g.getSymbol();
			// Text that is blank or whitespace-only counts as missing and gets filled in.
			if (textSymbol.getText() != null && textSymbol.getText().trim().length() > 0)
				continue;

			String[] attributeNames = g.getAttributeNames();
			if (attributeNames == null)
				continue;

			Object textAttributeValue = null;
			// The first name equal to "text" ignoring case wins, in attribute insertion order.
			for (String attributeName : attributeNames) {
				if (attributeName == null)
					continue;

				if (attributeName.equalsIgnoreCase("text")) {
					textAttributeValue = g.getAttributeValue(attributeName);
					break;
				}
			}

			if (textAttributeValue != null) {
				textSymbol.setText(textAttributeValue.toString());
				// Required because textSymbol is a copy; without this the new text would never
				// reach the graphic.
				g.setSymbol(textSymbol);
			}
		}
	}

	/**
	 * Converts a String attribute value to the native type of its field, based
	 * on the field type. Field types that are not handled are returned as
	 * null. JSON Field types vs Android Field Types:
	 * "esriFieldTypeOID", Long; "esriFieldTypeString", String;
	 * "esriFieldTypeDate", Long; "esriFieldTypeGUID", String;
	 * "esriFieldTypeGlobalID", String; "esriFieldTypeInteger", Integer;
	 * "esriFieldTypeSmallInteger", Integer; "esriFieldTypeDouble", Double;
	 * "esriFieldTypeSingle", Double;
	 * 
	 * @param value
	 *            - the String representation of the field value
	 * @param attributeName
	 *            - the String name of the attribute field that it represents
	 * @param fields
	 *            - an Array of the Field objects obtained from the service
	 *            representing all field information.
	 * @return An Object that is the native type of the attribute.
	 */
	public static final Object convertStringFieldValue(String value, String attributeName, Field[] fields) {
		// Null, empty or whitespace-only values give null whatever the field type.
		if (value == null || value.trim().equals(""))
			return null;

		if (attributeName == null || fields == null)
			return null;

		for (Field field : fields) {
			// The first field whose name equals attributeName exactly decides the type. With no
			// match, the result is null.
			if (!field.getName().equals(attributeName))
				continue;

			Object result = null;
			switch (field.getFieldType()) {
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger:
				try {
					result = Integer.valueOf(value);
				} catch (NumberFormatException nfe) {
					// Falls back to base 16, so "1A" gives 26. If both parses fail,
					// NumberFormatException propagates.
					result = new Integer(Integer.parseInt(value, 16));
				}
				break;
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle:
				// A non-numeric value makes Double.valueOf throw NumberFormatException.
				result = Double.valueOf(value);
				break;
			case Field.esriFieldTypeOID:
			case Field.esriFieldTypeDate:
				try {
					result = Long.valueOf(value);
				} catch (NumberFormatException nfe) {
					// A non-numeric OID or date value is returned as the original String.
					result = value;
				}
				break;
			case Field.esriFieldTypeString:
			case Field.esriFieldTypeGlobalID:
			case Field.esriFieldTypeGUID:
				result = value;
				break;
			default:
				value = null;
			}

			return result;
		}

		return null;
	}

	/**
	 * Converts an int that represents an ARGB color into an int that represents
	 * an ABGR color.
	 * 
	 * @param color
	 *            - the integer color
	 * @return the ABGR converted color in an int
	 */
	public static final int colorToAbgr(int color) {
		// Swaps the red and blue bytes: ARGB 0xFF112233 becomes ABGR 0xFF332211.
		return Color.alpha(color) << 24 | Color.blue(color) << 16 | Color.green(color) << 8 | Color.red(color);
	}

	/**
	 * Converts an int that represents an ABGR color into an int that represents
	 * an ARGB color.
	 */
	public static final int abgrToColor(int color)
	{
		// Inverse of colorToAbgr: ABGR 0xFF332211 gives ARGB 0xFF112233.
		return Color.argb(
				0xFF & (color >> 24),
				0xFF & color,
				0xFF & (color >> 8),
				0xFF & (color >> 16));
	}
}
