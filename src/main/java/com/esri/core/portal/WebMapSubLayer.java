package com.esri.core.portal;

import com.esri.core.map.FeatureSet;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds one sub-layer entry of a web map as read from JSON. Instances are only created through
 * fromJson, because the constructor is private.
 */
public class WebMapSubLayer {
	int layerId;
	String layerUrl;
	String layerDefinition;
	String title;
	String name;
	String legendUrl;
	FeatureSet featureSet;
	WebMapPopupInfo popupInfo;
	boolean showLegend = false;
	// true once "showLegend" has been read from the JSON
	boolean showLegendSet = false;
	
	private WebMapSubLayer() {
		// -1 marks that no integer "id" was read, and getLayerId returns it as is.
		layerId = -1;
	}

	/**
	 * Gets the title of the layer.
	 * 
	 * @return String
	 */
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String str){
		title = str;
	}
	
	/**
	 * Gets the name of the layer.
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String str){
		name = str;
	}

	/**
	 * Gets the layer definition.
	 * 
	 * @return the layer definition as a JSON string
	 */
	public String getLayerDefinition() {
		return layerDefinition;
	}

	/**
	 * Gets the Feature Set.
	 * 
	 * @return FeatureSet
	 */
	public FeatureSet getFeatureSet() {
		return featureSet;
	}

	/**
	 * Gets the layer ID.
	 * 
	 * @return the layer ID, or -1 if none was given
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * Gets the layer URL.
	 * 
	 * @return String
	 */
	public String getLayerURL() {
		return layerUrl;
	}

	/**
	 * Gets the popup info.
	 * 
	 * @return WebmapPopupInfo
	 */
	public WebMapPopupInfo getWebMapPopupInfo() {
		return popupInfo;
	}

	/**
	 * Checks if the legend should be shown for the layer.
	 * 
	 * @return {@code true} if the legend should be shown, {@code false} otherwise.
	 */
	public boolean isShowLegend() {
		return showLegend;
	}	
	
	/**
	 * Lets package code tell an explicit "showLegend": false apart from the default false.
	 */
	boolean isShowLegendSet() {
		return showLegendSet;
	}
	
	public String getLegendURL() {
		return legendUrl;
	}

	/**
	 * Expects the parser on START_OBJECT and leaves it on the matching END_OBJECT. A null parser
	 * or any other current token gives null. Unknown fields are skipped whole, so nested values
	 * cannot knock the loop out of step.
	 */
	static WebMapSubLayer fromJson(JsonParser jsonParser)
			throws PortalException,IOException {
		WebMapSubLayer layer = null;
		if (jsonParser != null
				&& jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
			layer = new WebMapSubLayer();
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				jsonParser.nextToken(); // move on value
				// An "id" whose value is not an integer matches no branch, is skipped, and leaves
				// layerId at -1.
				if ("id".equals(fieldname)
						&& jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					layer.layerId = jsonParser.getIntValue();

				} else if ("layerUrl".equals(fieldname)) {
					layer.layerUrl = jsonParser.getText();

				} else if ("popupInfo".equals(fieldname)) {
					layer.popupInfo = WebMapPopupInfo.fromJson(jsonParser);

				} else if ("featureSet".equals(fieldname)) {
					layer.featureSet = FeatureSet.fromJson(jsonParser, true);

				} else if ("layerDefinition".equals(fieldname)) {
					// The definition is kept as raw JSON text. readTree consumes the whole value,
					// so the loop resumes at the next field.
					ObjectMapper mapper = new ObjectMapper();
					layer.layerDefinition = mapper.readTree(jsonParser)
							.toString();

				} else if ("showLegend".equals(fieldname)) { 
					layer.showLegend = jsonParser.getBooleanValue();
					layer.showLegendSet = true;
				}else if("title".equals(fieldname)){
				    layer.title = jsonParser.getText();
				}else if("name".equals(fieldname)){
					layer.name = jsonParser.getText();
				}else if("legendURL".equals(fieldname)){
					layer.legendUrl = jsonParser.getText();
				}
				else {
					jsonParser.skipChildren();
				}
			}
		}
		return layer;
	}
}
