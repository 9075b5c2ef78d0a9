/*
 * Builds a data-layer source that wraps a DataSource and writes itself as a JSON object with the
 * wrapped source's JSON nested inside.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class LayerDataSource extends LayerSource {

	DataSource dataSource;

	public LayerDataSource() {
		// The type is fixed here, so toJson always writes "dataLayer" for this class.
		setType(LayerType.DATALAYER);
	}

	/**
	 * The data source of this layer.
	 * 
	 * @return
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);

		jsonGen.writeStartObject();
		jsonGen.writeFieldName("type");
		jsonGen.writeString(getType().toString());
		jsonGen.writeFieldName("dataSource");
		// The data source must be set before this call; its JSON text is inserted as is, without
		// escaping.
		jsonGen.writeRawValue(getDataSource().toJson());
		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public String toString() {
		return "dataSource=" + dataSource;
	}
}
