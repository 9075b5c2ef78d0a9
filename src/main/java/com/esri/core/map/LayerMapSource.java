/*
 * Builds a layer source that points at a map service layer by numeric id, with a version name, and
 * writes both as a flat JSON object.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class LayerMapSource extends LayerSource {

	private int layerId;
	/**
	 * Starts as an empty string rather than null, so a new instance writes a string for "version".
	 */
	private String versionName = "";

	public LayerMapSource(int layerId) {
		setType(LayerType.MAPLAYER);
		this.layerId = layerId;
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int mapLayerId) {
		this.layerId = mapLayerId;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);

		jsonGen.writeStartObject();
		jsonGen.writeStringField("type", getType().toString());
		// The key is "mapLayerId", the same key LayerSource.fromJson reads back; for example, id 4
		// gives "mapLayerId":4.
		jsonGen.writeNumberField("mapLayerId", layerId);
		jsonGen.writeStringField("version", versionName);
		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}
	
	@Override
	public String toString() {
		return "LayerMapSource [" + super.toString() + ",layerId=" + layerId + ", versionName=" + versionName + "]";
	}
}
