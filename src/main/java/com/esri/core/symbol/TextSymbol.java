package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a marker symbol with text
 * 
 */
public class TextSymbol extends MarkerSymbol {

	/**
	 * The labels are the exact strings used in JSON. fromString and toString convert between the
	 * enum and its label.
	 */
	public enum HorizontalAlignment {
		LEFT("left"), RIGHT("right"), CENTER("center");

		String label;

		HorizontalAlignment(String label) {
			this.label = label;
		}

		@Override
		public final String toString() {
			return label;
		}

		/**
		 * Matching is exact and case-sensitive, and any unknown or null input returns null.
		 */
		public static HorizontalAlignment fromString(String horizontalAlign) {
			HorizontalAlignment alignment = null;

			if ("left".equals(horizontalAlign)) {
				alignment = HorizontalAlignment.LEFT;
			} else if ("right".equals(horizontalAlign)) {
				alignment = HorizontalAlignment.RIGHT;
			} else if ("center".equals(horizontalAlign)) {
				alignment = HorizontalAlignment.CENTER;
			}

			return alignment;
		}
	}

	/**
	 * Specifies the text vertical alignment.
	 * 
	 */
	public enum VerticalAlignment {
		TOP("top"), MIDDLE("middle"), BOTTOM("bottom");

		String label;

		VerticalAlignment(String label) {
			this.label = label;
		}

		@Override
		public final String toString() {
			return label;
		}

		/**
		 * Matching is exact and case-sensitive, and any unknown or null input returns null.
		 */
		public static VerticalAlignment fromString(String verticalAlign) {
			VerticalAlignment alignment = null;

			if ("top".equals(verticalAlign)) {
				alignment = VerticalAlignment.TOP;
			} else if ("middle".equals(verticalAlign)) {
				alignment = VerticalAlignment.MIDDLE;
			} else if ("bottom".equals(verticalAlign)) {
				alignment = VerticalAlignment.BOTTOM;
			}

			return alignment;
		}
	}

	/**
	 * The type name written to JSON and matched by the parsers.
	 */
	public static final String TYPE = "esriTS";

	/**
	 * Font size lives only here. Width and height are copies of it, taken when the symbol is
	 * built.
	 */
	private FontProperties font = new FontProperties();
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;
	private String text = null;
	private int color;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a text symbol with attributes
	 * 
	 * @param size
	 *            the font size of the text
	 * @param text
	 *            the string that will be displayed as text
	 * @param color
	 *            the color of the text
	 */
	public TextSymbol(int size, String text, int color) {
		super();
		// The size must be set before init, because init copies the font size into the width and
		// height.
		this.font.setSize(size);

		// set text, color and default alignment
		init(text, color, HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM);
	}

	/**
	 * Construct a text symbol with attributes and initial alignment values
	 * 
	 * @param size
	 *            the font size of the text
	 * @param text
	 *            the string that will be displayed as text
	 * @param color
	 *            the color of the text
	 * @param horizontalAlignment
	 *            horizontal alignment of the text
	 * @param verticalAlignment
	 *            vertical alignment of the text
	 */
	public TextSymbol(int size, String text, int color,
			HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment) {
		super();
		this.font.setSize(size);

		// set text, color and alignment
		init(text, color, horizontalAlignment, verticalAlignment);
	}

	/**
	 * Clone constructor to construct a new text symbol from an existing one
	 * 
	 * @param other
	 *            the text symbol with the attributes to copy to the new object
	 */
	public TextSymbol(TextSymbol other) {
		// The font is copied, so later font changes on either symbol do not affect the other.
		super(other);
		try {
			this.font = other.font.copy();
		} catch (Exception e) {
			// If the copy fails, the new symbol falls back to default font settings.
			this.font = new FontProperties();
		}
		// copy other attributes
		init(other.getText(), other.getColor(), other.getHorizontalAlignment(),
				other.getVerticalAlignment());
	}

	/**
	 * Constructs a text symbol with a specified font family
	 * 
	 * @param fontFamily
	 *            the specified font family
	 * @param text
	 *            the string that will be displayed as text
	 * @param color
	 *            the color of the text
	 */
	public TextSymbol(String fontFamily, String text, int color) {
		super();
		// The font size stays at its default here, so width and height come from that default.
		this.font.setFamily(fontFamily);

		// set text, color and default alignment
		init(text, color, HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM);
	}

	/**
	 * Constructs a text symbol from a JSON node object
	 * 
	 * @param node
	 *            the JSON node containing values to initialize the symbol
	 */
	public TextSymbol(JsonNode node) {
		super(node);

		if (node != null) {
			// Font settings are read from a nested "font" object when one exists; otherwise from
			// the symbol node itself.
			JsonNode fontNode = node.get("font");
			if (fontNode != null) {
				this.font = new FontProperties(fontNode);
			} else {
				this.font = new FontProperties(node);
			}

			// A missing color leaves the current value, which starts at 0.
			this.color = JsonGeneratorUtil.getColor(node, "color", this.color);

			String ha = JsonGeneratorUtil.getString(node, "horizontalAlignment");
			if (ha != null) {
				try {
					// An unrecognised alignment string yields null, meaning no alignment is
					// written back out in toJson.
					this.horizontalAlignment = HorizontalAlignment
							.fromString(ha);
				} catch (Exception e) {
				}
			}

			String va = JsonGeneratorUtil.getString(node, "verticalAlignment");
			if (va != null) {
				try {
					this.verticalAlignment = VerticalAlignment.fromString(va);
				} catch (Exception e) {
				}
			}

			this.text = JsonGeneratorUtil.getString(node, "text");

			// Width and height are taken from the parsed font size, as in init.
			this.setWidth(this.font.getSize());
			this.setHeight(this.font.getSize());
		}
	}

	/**
	 * Width and height are captured from the font size at this point. A later setSize does not
	 * update them.
	 */
	private void init(String text, int color,
			HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment) {
		this.text = text;
		this.color = color;

		// width and height follow the font size
		setWidth(getSize());
		setHeight(getSize());

		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * Gets the text of the text symbol
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text of the text symbol
	 * 
	 * @param text
	 */
	public TextSymbol setText(String text) {
		// Returns this so that calls can be chained.
		this.text = text;
		return this;
	}

	/**
	 * Gets the color of the text
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the color of the text
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Gets the size of the text
	 */
	public float getSize() {
		return font.getSize();
	}

	/**
	 * Sets the size of the text
	 * @param size
	 */
	public TextSymbol setSize(float size) {
		// Only the font size changes; width and height keep their earlier values.
		font.setSize(size);
		return this;
	}

	/**
	 * Returns a JSON-represenation of the symbol object
	 */
	@Override
	public String toJson() {
		StringWriter stringWriter = new StringWriter();
		JsonGenerator json = JsonGeneratorUtil.createGenerator(stringWriter);

		json.writeStartObject();
		super.writeJsonFields(json);
		JsonGeneratorUtil.writeStringIfNotEmpty(json, "type",
				TextSymbol.TYPE);
		JsonGeneratorUtil.writeFloatField(json, "xoffset", offsetX);
		JsonGeneratorUtil.writeFloatField(json, "yoffset", offsetY);

		// font
		// The font JSON is inserted raw. When the size is not positive, FontProperties.toJson
		// returns an empty string, and the font field is then left out.
		String fontJson = font.toJson();
		if (fontJson.length() > 0) {
			json.writeFieldName("font");
			json.writeRawValue(fontJson);
		}

		// text properties
		if (text != null) {
			JsonGeneratorUtil.writeStringIfNotEmpty(json, "text", text);
		}

		JsonGeneratorUtil.writeColorField(json, "color", this.color);

		if (this.verticalAlignment != null) {
			JsonGeneratorUtil.writeStringIfNotEmpty(json, "verticalAlignment",
					verticalAlignment.toString());

		}
		if (this.horizontalAlignment != null) {
			JsonGeneratorUtil.writeStringIfNotEmpty(json, "horizontalAlignment",
					horizontalAlignment.toString());
		}

		json.writeEndObject();
		json.close();

		return stringWriter.toString();
	}

	/**
	 * Returns a deep copy of the object
	 */
	@Override
	public Symbol copy() {
		// Goes through the clone constructor, which gives the copy its own font object.
		return new TextSymbol(this);
	}

	/**
	 * Gets the horizontal alignment of the text
	 */
	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Sets the horizontal alignment of the text
	 * 
	 * @param horizontalAlignment
	 */
	public TextSymbol setHorizontalAlignment(
			HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		return this;
	}

	/**
	 * Gets the vertical alignment of the text
	 */
	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Sets the vertical alignment of the text
	 * 
	 * @param verticalAlignment
	 */
	public TextSymbol setVerticalAlignment(
			VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		return this;
	}

	/**
	 * Gets the font family of the text
	 */
	public String getFontFamily() {
		return this.font.getFamily();
	}

	/**
	 * Sets the font family of the text
	 * 
	 * @param fontFamily
	 */
	public TextSymbol setFontFamily(String fontFamily) {
		this.font.setFamily(fontFamily);
		return this;
	}

	/**
	 * Gets the font style of the text
	 */
	public FontStyle getFontStyle() {
		return this.font.getStyle();
	}

	/**
	 * Sets the font style of the text
	 * 
	 * @param fontStyle
	 */
	public TextSymbol setFontStyle(FontStyle fontStyle) {
		this.font.setStyle(fontStyle);
		return this;
	}

	/**
	 * Gets the font weight of the text
	 */
	public FontWeight getFontWeight() {
		return this.font.getWeight();
	}

	/**
	 * Sets the font weight of the text
	 * 
	 * @param fontWeight
	 */
	public TextSymbol setFontWeight(FontWeight fontWeight) {
		this.font.setWeight(fontWeight);
		return this;
	}

	/**
	 * Gets the font decoration of the text
	 */
	public FontDecoration getFontDecoration() {
		return this.font.getDecoration();
	}

	/**
	 * Sets the font decoration of the text
	 * 
	 * @param fontDecoration
	 */
	public TextSymbol setFontDecoration(FontDecoration fontDecoration) {
		this.font.setDecoration(fontDecoration);
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// hashCode and equals use the same fields, on top of the superclass state: color, font,
		// alignments and text.
		result = prime * result + color;
		result = prime * result
		        + ((font == null) ? 0 : font.hashCode());
		result = prime
		        * result
		        + ((horizontalAlignment == null) ? 0 : horizontalAlignment
		                .hashCode());
		result = prime * result
				+ ((text == null) ? 0 : text.hashCode());
		result = prime
				* result
				+ ((verticalAlignment == null) ? 0 : verticalAlignment
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a TextSymbol.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TextSymbol other = (TextSymbol) obj;
		if (color != other.color) {
			return false;
		}
		if (font == null) {
			if (other.font != null) {
				return false;
			}
		} else if (!font.equals(other.font)) {
			return false;
		}
		if (horizontalAlignment != other.horizontalAlignment) {
			return false;
		}
		if (text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!text.equals(other.text)) {
			return false;
		}
		if (verticalAlignment != other.verticalAlignment) {
			return false;
		}
		return true;
	}
}
