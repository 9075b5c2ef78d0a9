package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Describes a layer by its id and source, with an optional definition expression.
 */
public class LayerInfo implements LayerInfoItem {

	private LayerSource layerSource;
	private int id = -1;
	private String definitionExpression;

	/**
	 * layer ID (as included in the layerDefinition parameter) that identifies the layer in the map service to which the
	 * modifications are applied
	 * 
	 * @return
	 */
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public LayerSource getLayerSource() {
		return layerSource;
	}

	public void setLayerSource(LayerSource layerSource) {
		this.layerSource = layerSource;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	/**
	 * The only constructor, so id is always the given layerId rather than the -1 default.
	 */
	public LayerInfo(int layerId, LayerSource layerSource) {
		this.id = layerId;
		this.layerSource = layerSource;
	}

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);

		jsonGen.writeStartObject();
		toJson(jsonGen);
		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	/**
	 * Writes fields only; the caller must already have opened the object and must close it
	 * afterwards.
	 */
	protected void toJson(JsonGenerator jsonGen) {
		jsonGen.writeNumberField("id", id);
		jsonGen.writeFieldName("source");
		// layerSource must be set; its JSON is inserted verbatim.
		jsonGen.writeRawValue(layerSource.toJson());

		// definitionExpression can be null
		if (definitionExpression != null && definitionExpression.length() > 0) {
			jsonGen.writeStringField("definitionExpression", definitionExpression);
		}
	}
}
