/*
 * Holds a text symbol's font settings (family, size, style, weight, decoration) and turns them
 * into and out of JSON. An instance is built empty, from a size or from a font JSON node; toJson
 * writes the fields back out, and copy, equals and hashCode all use the same five fields.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Font settings of a text symbol.
 */
class FontProperties {

	private static final String FONT_KEY = "font";
	private static final String FAMILY_KEY = "family";
	private static final String SIZE_KEY = "size";
	private static final String STYLE_KEY = "style";
	private static final String WEIGHT_KEY = "weight";
	private static final String DECORATION_KEY = "decoration";

	private String family;
	/**
	 * Default size used by the no-argument and JSON constructors when no size is given.
	 */
	private float size = 8;
	private FontStyle style;
	private FontWeight weight;
	private FontDecoration decoration;

	public FontProperties() {
	}

	public FontProperties(float size) {
		this.size = size;
	}

	public FontProperties(JsonNode json) {
		family = JsonGeneratorUtil.getString(json, FAMILY_KEY);

		// The field initializer has already run here, so a node with no size key keeps the default
		// of 8.
		this.size = JsonGeneratorUtil.getFloat(json, SIZE_KEY, this.size);

		style = FontStyle.fromString(JsonGeneratorUtil.getString(json, STYLE_KEY));
		weight = FontWeight.fromString(JsonGeneratorUtil.getString(json, WEIGHT_KEY));
		decoration = FontDecoration.fromString(JsonGeneratorUtil.getString(json,
		                DECORATION_KEY));
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public FontStyle getStyle() {
		return style;
	}

	public void setStyle(FontStyle style) {
		this.style = style;
	}

	public FontWeight getWeight() {
		return weight;
	}

	public void setWeight(FontWeight weight) {
		this.weight = weight;
	}

	public FontDecoration getDecoration() {
		return decoration;
	}

	public void setDecoration(FontDecoration decoration) {
		this.decoration = decoration;
	}

	public String toJson() throws Exception {
		StringWriter stringWriter = new StringWriter();
		JsonGenerator json = JsonGeneratorUtil.createGenerator(stringWriter);
		// A size of zero or less writes nothing, so the method returns an empty string;
		// TextSymbol.toJson relies on that to leave the font field out.
		if(size > 0){
			json.writeStartObject();
			// The size is truncated to an int, so 10.7 is written as 10 and the fraction is lost
			// on a round trip.
			json.writeNumberField(SIZE_KEY, (int) size);
			if(family != null){
				json.writeStringField(FAMILY_KEY, family);
			}
			if(style != null){
				json.writeStringField(STYLE_KEY, style.toString());
			}
			if(weight != null){
				json.writeStringField(WEIGHT_KEY, weight.toString());
			}
			if(decoration != null){
				json.writeStringField(DECORATION_KEY, decoration.toString());
			}
			json.writeEndObject();
		}
		// Closing the generator flushes its buffered output into the writer before the string is
		// read.
		json.close();
		return stringWriter.toString();
	}

	/**
	 * A field-by-field copy that shares the family string and the style, weight and decoration
	 * references with the source.
	 */
	public FontProperties copy() {
		FontProperties result = new FontProperties();
		result.family = family;
		result.size = size;
		result.style = style;
		result.weight = weight;
		result.decoration = decoration;
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
		        * result
		        + ((decoration == null) ? 0 : decoration.hashCode());
		result = prime * result + ((family == null) ? 0 : family.hashCode());
		// floatToIntBits matches the size test in equals, so 0.0f and -0.0f count as different and
		// NaN equals NaN.
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result
				+ ((style == null) ? 0 : style.hashCode());
		result = prime * result
				+ ((weight == null) ? 0 : weight.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontProperties other = (FontProperties) obj;
		// Decoration, style and weight are compared by reference, not with equals.
		if (decoration != other.decoration)
			return false;
		if (family == null) {
			if (other.family != null)
				return false;
		} else if (!family.equals(other.family))
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (style != other.style)
			return false;
		if (weight != other.weight)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Weight and decoration are left out of this text.
		return "Font [family=" + family + ", size=" + size + ", style=" + style + "]";
	}

}
