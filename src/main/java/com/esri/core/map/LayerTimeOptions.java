/*
 * Pairs a layer id with its TimeOptions and writes them as a JSON object keyed by that id.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class LayerTimeOptions implements LayerInfoItem {
	private int id;
	private TimeOptions timeOptions;

	public LayerTimeOptions(int layerId) {
		// With no options given, a new default TimeOptions is used, so timeOptions is not null
		// after this constructor.
		this(layerId, new TimeOptions());
	}

	public LayerTimeOptions(int layerId, TimeOptions timeOptions) {
		this.setId(layerId);
		this.setTimeOptions(timeOptions);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public TimeOptions getTimeOptions() {
		return timeOptions;
	}

	public void setTimeOptions(TimeOptions timeOptions) {
		this.timeOptions = timeOptions;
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
	 * Writes only the field and its value, so it can be called inside an object the caller has
	 * already opened; for example, id 5 gives "5": followed by the options' JSON.
	 */
	public void toJson(JsonGenerator jsonGen) {
		jsonGen.writeFieldName(((Integer) id).toString());
		jsonGen.writeRawValue(timeOptions.toJson());
	}

}
