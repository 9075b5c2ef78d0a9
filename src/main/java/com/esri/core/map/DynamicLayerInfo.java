package com.esri.core.map;

import org.codehaus.jackson.JsonGenerator;

/**
 * The DynamicLayerInfo represents the information about specific MapServiceLayerInfo
 * in Dynamic Map Service.<br/>
 * The DynamicLayerInfo used to handle the image representation of certain layer.<br/>
 */
public class DynamicLayerInfo extends LayerInfo {

	/**
	 * Both stay null until set; a null drawingInfo means the drawing info is taken from the
	 * MapServer.
	 */
	private TimeOptions layerTimeOptions;
	private DrawingInfo drawingInfo;

	/**
	 * Creates a new DynamicLayerInfo.<br/>
	 * The DynamicLayerInfo used to handle the image representation of certain
	 * layer.<br/>
	 */
	public DynamicLayerInfo(int layerId, DrawingInfo drawingInfo, LayerSource layerSource) {
		super(layerId, layerSource);
		this.drawingInfo = drawingInfo;
	}
	
	/**
	 * Creates a new DynamicLayerInfo.<br/>
	 * The DynamicLayerInfo used to handle the image representation of certain
	 * layer.<br/>
	 * The layer source is a map source for the given layer id.
	 */
	public DynamicLayerInfo(int layerId, DrawingInfo drawingInfo){
		// Defaults the source to a map source with the same layer ID.
		this(layerId, drawingInfo, new LayerMapSource(layerId));
	}
	
	public DynamicLayerInfo(int layerId) {
		this(layerId, null, new LayerMapSource(layerId));
	}
	
	/**
	 * Resets the DynamicLayerInfo to the default values:<br/>
	 * 1) Absence of changes in the DrawingInfo - the Drawing Info is taken from the MapServer<br/>
	 * 2) Absence of changes in the DataSource - the Data Source is taken from the MapServer<br/>
	 */
	public void resetToDefault(){
		// Clearing the drawing info and rebuilding the map source with the current ID undoes both
		// kinds of change made through the setters.
		drawingInfo = null;
		setLayerSource(new LayerMapSource(getId()));
	}

	/**
	 * Gets the drawing info.
	 * @return the drawingInfo
	 */
	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}
	
	/**
	 * Sets the drawing info.
	 * @param drawingInfo the drawingInfo to set
	 */
	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	/**
	 * Gets the time options of the layer.
	 * @return the layerTimeOptions
	 */
	public TimeOptions getLayerTimeOptions() {
		return layerTimeOptions;
	}
	
	/**
	 * Sets the time options on the layer.
	 * @param layerTimeOptions the layerTimeOptions to set
	 */
	public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	/**
	 * The base class fields are written first. drawingInfo and layerTimeOptions are appended only
	 * when set, so unset values are left out instead of being written as null.
	 */
	@Override
	protected void toJson(JsonGenerator gen) {
		super.toJson(gen);

		if (drawingInfo != null) {
			gen.writeFieldName("drawingInfo");
			gen.writeRawValue(drawingInfo.toJson());
		}
		
		if (layerTimeOptions != null) {
			gen.writeFieldName("layerTimeOptions");
			gen.writeRawValue(layerTimeOptions.toJson());
		}
	}

	@Override
	public String toString() {
		return  "DynamicLayerInfo [Drawing Info=" + drawingInfo + ", Time Options=" + layerTimeOptions + "]"; 
	}
}
