package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The DrawingInfo is used to describe the layer's visualization style.
 */
public class DrawingInfo implements Serializable {
	
	/**
	 * These keys are shared by fromJson and toJson, so reading and writing use the same names.
	 */
	private static final String showLabelsKey = "showLabels";

	private static final String scaleSymbolsKey = "scaleSymbols";

	private static final String labelingInfoKey = "labelingInfo";

	private static final String transparencyKey = "transparency";

	private static final String rendererKey = "renderer";

	private static final long serialVersionUID = 1L;

	LabelingInfo[] labelingInfo;
	boolean scaleSymbols;
	boolean showLabels;
	Renderer renderer;
	/**
	 * No range is enforced on transparency; it is stored and written as given.
	 */
	int transparency;

	/**
	 * Creates a new DrawingInfo.
	 */
	public DrawingInfo(Renderer renderer, int transparency) {
		this.renderer = renderer;
		this.transparency = transparency;
	}
	
	public DrawingInfo() {
	}

	/**
	 * Gets the renderer used for the layer.
	 * @return the renderer for the layer
	 */
	public Renderer getRenderer() {
		return renderer;
	}

	/**
	 * Sets the renderer.
	 * 
	 * @param renderer The renderer to use for this layer.
	 */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Gets the transparency of the layer as an int.
	 * @return the layer's transparency as an int
	 */
	public int getTransparency() {
		return transparency;
	}

	/**
	 * Sets the transparency of the layer.
	 * 
	 * @param trans The transparency of the layer.
	 */
	public void setTransparency(int trans) {
		transparency = trans;
	}

	/**
	 * Gets the labeling info for this layer.
	 * @return the labeling info array
	 */
	public LabelingInfo[] getLabelingInfo() {
		return labelingInfo;
	}

	/**
	 * Sets the labeling info of the layer.
	 * 
	 * @param labelingInfo The labeling info for the a layer.
	 */
	public void setLabelingInfo(LabelingInfo[] labelingInfo) {
		this.labelingInfo = labelingInfo;
	}

	/**
	 * Gets a bool indicating whether or not symbols are scaled when resizing the
	 * Map.
	 * @return true if symbols are scaled
	 */
	public boolean getScaleSymbols() {
		return scaleSymbols;
	}

	/**
	 * Sets a bool indicating whether or not symbols are scaled when resizing the
	 * Map.
	 * 
	 * @param scaleSymbols True if symbols are scaled, false otherwise.
	 */
	public void setScaleSymbols(boolean scaleSymbols) {
		this.scaleSymbols = scaleSymbols;
	}

	/**
	 * Gets a bool indicating whether or not the labels are shown on the layer.
	 * @return true if labels are shown
	 */
	public boolean getShowLabels() {
		return showLabels;
	}

	/**
	 * Sets a bool indicating whether or not the labels are shown on the layer.
	 * 
	 * @param showLabels True if labels are shown, false otherwise.
	 */
	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}
	
	/**
	  * This method is used towards JSON parse.
	  */
	public static DrawingInfo fromJson(JsonParser parser) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Returns null unless the parser is on START_OBJECT. Keys absent from the JSON keep their
		// defaults: null renderer and labeling info, 0 transparency and false flags.
		DrawingInfo drawingInfo = null;
		JsonToken t = parser.getCurrentToken();
		if (t != JsonToken.START_OBJECT)
			return null;
		drawingInfo = new DrawingInfo();

		while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			// advance to the value token
			t = parser.nextToken();

			if (rendererKey.equals(name)) {
				drawingInfo.renderer = JsonGeneratorUtil.readFeatureRenderer(parser);
			} else if (transparencyKey.equals(name))
				drawingInfo.transparency = Integer.parseInt(parser.getText());
			else if (labelingInfoKey.equals(name)) {
				ArrayList<LabelingInfo> labelingInfos = new ArrayList<LabelingInfo>();
				t = parser.getCurrentToken();

				// LabelingInfo.fromJson is called with the parser on each element's start token
				// and must leave it on that element's end token. Otherwise the END_ARRAY check
				// loses its place.
				if (t == JsonToken.START_ARRAY) {
					while ((t = parser.nextToken()) != JsonToken.END_ARRAY) {
						LabelingInfo li = LabelingInfo.fromJson(parser);
						labelingInfos.add(li);
					}
				}

				// A labelingInfo that is not an array, or is empty, becomes an empty array rather
				// than null.
				drawingInfo.labelingInfo = labelingInfos.toArray(new LabelingInfo[0]);
			} else if (scaleSymbolsKey.equals(name))
				drawingInfo.scaleSymbols = parser.getBooleanValue();
			else if (showLabelsKey.equals(name))
				drawingInfo.showLabels = parser.getBooleanValue();
			else
				parser.skipChildren();
		}

		return drawingInfo;
	}
	
	/**
	  * Serializes this drawing info to JSON.
	  */
	public String toJson() {
		// Transparency and both flags are always written. Renderer and labeling info are written
		// only when non-null, and their own JSON is embedded raw.
		StringWriter w = new StringWriter();
		JsonGenerator jsonGenerator = JsonGeneratorUtil.createGenerator(w);
		jsonGenerator.writeStartObject();
		
		if (renderer != null) {
			jsonGenerator.writeFieldName(rendererKey);
			jsonGenerator.writeRawValue(renderer.toJson());
		}

		jsonGenerator.writeNumberField(transparencyKey, transparency);
		jsonGenerator.writeBooleanField(scaleSymbolsKey, scaleSymbols);
		jsonGenerator.writeBooleanField(showLabelsKey, showLabels);

		if (labelingInfo != null) {
			jsonGenerator.writeFieldName(labelingInfoKey);
			jsonGenerator.writeStartArray();
			// Every element must be non-null, since toJson is called on each one.
			for(LabelingInfo labelingInfo : this.labelingInfo){
				jsonGenerator.writeRawValue(labelingInfo.toJson());
			}
			jsonGenerator.writeEndArray();
		}
		
		jsonGenerator.writeEndObject();
		jsonGenerator.close();
		return w.toString();
	}
	
	/**
	 * Returns a readable description, listing at most the first five labeling infos.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("DrawingInfo [renderer=")
				.append(renderer).append(", transparency=").append(transparency)
				.append(", labelingInfos=").append(labelingInfo != null ? 
						Arrays.asList(labelingInfo).subList(0, Math.min(labelingInfo.length, 5)) : null)
				.append(", scaleSymbols=").append(scaleSymbols)
				.append(", showLabels=").append(showLabels).append("]")
				.toString();
	}
}
