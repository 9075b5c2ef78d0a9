package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature template with a name, a description, prototype attributes and a drawing tool.
 */
public class FeatureTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String description;

	private Map<String, Object> prototype;

	private DRAWING_TOOL drawingTool;

	/**
	 * The prototype map is stored as given, so later changes to it show through getPrototype.
	 */
	public FeatureTemplate(String name, String description,
			Map<String, Object> prototype, DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
	}

	public FeatureTemplate() {
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the prototype which contains feature attributes.
	 */
	public Map<String, Object> getPrototype() {
		return prototype;
	}

	/**
	 * @return the drawingTool
	 */
	public DRAWING_TOOL getDrawingTool() {
		return drawingTool;
	}

	/**
	 * The parser must be on START_OBJECT, otherwise null is returned. Unknown keys are skipped
	 * with their children.
	 */
	public static FeatureTemplate fromJson(JsonParser jp)
			throws JsonParseException {
		FeatureTemplate featureTemplate = null;

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			// There was an error.
			return null;
		}

		featureTemplate = new FeatureTemplate();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if ("name".equals(name)) {
				featureTemplate.name = jp.getText();
			} else if ("description".equals(name)) {
				featureTemplate.description = jp.getText();
			} else if ("drawingTool".equals(name)) {
				// A tool name that matches no constant leaves drawingTool null instead of failing.
				String toolName = jp.getText();
				if (toolName != null) {
					featureTemplate.drawingTool = DRAWING_TOOL
							.fromString(toolName);
				}
			} else if ("prototype".equals(name)) {
				// The prototype is read as a graphic and only its attributes are kept; its
				// geometry is dropped.
				Graphic g = JsonGeneratorUtil.readGraphic(jp);
				if (g != null) {
					featureTemplate.prototype = g.getAttributes();
				}
			} else {
				jp.skipChildren();
			}
		}

		return featureTemplate;

	}
	
	public static enum DRAWING_TOOL {

		/**
		 * No drawing tool.
		 */
		NONE("esriFeatureEditToolNone"),

		/**
		 * Draw a single point.
		 */
		POINT("esriFeatureEditToolPoint"),

		/**
		 * Draw a polyline.
		 */
		LINE("esriFeatureEditToolLine"),

		/**
		 * Draw a polygon.
		 */
		POLYGON("esriFeatureEditToolPolygon"),

		/**
		 * Draw a polygon using auto complete.
		 */
		AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),

		/**
		 * Draw a circle.
		 */
		CIRCLE("esriFeatureEditToolCircle"),

		/**
		 * Draw an ellipse.
		 */
		ELLIPSE("esriFeatureEditToolEllipse"),

		/**
		 * Draw a rectangle.
		 */
		RECTANGLE("esriFeatureEditToolRectangle"),

		/**
		 * Draw freehand.
		 */
		FREEHAND("esriFeatureEditToolFreehand"),

		/**
		 * Draw a triangle.
		 */
		TRIANGLE("esriFeatureEditToolTriangle"),
		
		LEFT_ARROW("esriFeatureEditToolLeftArrow"),
		
		RIGHT_ARROW("esriFeatureEditToolRightArrow"),
		
		UP_ARROW("esriFeatureEditToolUpArrow"),
		
		DOWN_ARROW("esriFeatureEditToolDownArrow"),

		TEXT("esriFeatureEditToolText");

		/**
		 * This is the tool's name in service JSON. fromString matches it exactly, case included.
		 */
		String value;

		private DRAWING_TOOL(String val) {
			this.value = val;
		}

		public final String getValue() {
			return value;
		}

		/**
		 * Searches all constants one by one. Returns null for null or for a string that matches
		 * none.
		 */
		public static DRAWING_TOOL fromString(String str) {
			if (str == null)
				return null;

			for (DRAWING_TOOL dt : EnumSet.allOf(DRAWING_TOOL.class)) {
				if (dt.value.equals(str))
					return dt;
			}

			return null;
		}

	}


}
