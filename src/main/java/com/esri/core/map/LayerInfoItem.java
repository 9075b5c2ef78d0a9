package com.esri.core.map;

/**
 * Layer info interface with an id and a JSON representation.
 *
 */
public interface LayerInfoItem {
	/**
	 * layer ID (as included in the layerDefinition parameter) that identifies the layer in the map service to which the
	 * modifications are applied
	 * 
	 * @return
	 */
	public int getId();

	public void setId(int id);

	/**
	 * Returns the item's JSON text.
	 */
	public String toJson();

}
