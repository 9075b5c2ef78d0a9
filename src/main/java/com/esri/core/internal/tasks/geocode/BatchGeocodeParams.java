/*
 * Builds the request parameters for a batch geocode: a JSON "addresses" value with one record per
 * address map, plus outSR when an output spatial reference is set. Each record holds an attributes
 * object. Its OBJECTID comes from the map or from a running counter, followed by the map's other
 * entries as strings.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;

/**
 * generate parameters input for batch geocoding.
 *
 */
public class BatchGeocodeParams extends ActionInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Out SpatialReference
	 */
	public SpatialReference outSpatialReference = null;

	/**
	 * Addresses
	 */
	public List<Map<String, String>> addresses;

	@Override
	public boolean validate() {
		// Always true, so nothing is checked before the parameters are built.
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// When addresses is null, the value stored under this key is null.
		params.put("addresses", buildRecordsJson());
		if (outSpatialReference != null) {
			params.put("outSR", String.valueOf(outSpatialReference.getID()));
		}
		return params;
	}

	private String buildRecordsJson() {
		String jsonAddrs = null;
		if (addresses != null) {
			StringWriter writer = new StringWriter();
			JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);

			// Numbers records that lack an OBJECTID key, starting at 0 and rising only for those
			// records. Example: with three maps where only the second has OBJECTID "7", the ids
			// are 0, 7, 1.
			int objectIdCounter = 0;
			try {
				jsonGen.writeStartObject();
				jsonGen.writeArrayFieldStart("records");

				for (Map<String, String> addressesFields : addresses) {
					jsonGen.writeStartObject();
					jsonGen.writeFieldName("attributes");
					jsonGen.writeStartObject();

					// write objectid
					jsonGen.writeFieldName("OBJECTID");
					if (!addressesFields.containsKey("OBJECTID")) {
						jsonGen.writeNumber(objectIdCounter++);
					} else {
						// The given OBJECTID must parse as an int, or NumberFormatException
						// escapes this method.
						jsonGen.writeNumber(Integer.parseInt(addressesFields.get("OBJECTID")));
					}

					Set<String> fields = addressesFields.keySet();
					for (String field : fields) {
						// This skip ignores case but containsKey above does not. A key such as
						// "ObjectId" is therefore dropped here and the record gets a counter id
						// instead.
						if ("OBJECTID".equalsIgnoreCase(field)) {
							continue;
						}
						jsonGen.writeFieldName(field);
						jsonGen.writeString(addressesFields.get(field));
					}
					jsonGen.writeEndObject();
					jsonGen.writeEndObject();
				}

				jsonGen.writeEndArray();
				jsonGen.writeEndObject();
				// Closing flushes the generator's buffered output into the writer before toString
				// reads it.
				jsonGen.close();
			} catch (IOException e) {
				// ignore
			}

			// If an IOException was swallowed above, this holds only what was written up to that
			// point.
			jsonAddrs = writer.toString();
		}
		return jsonAddrs;
	}
}
