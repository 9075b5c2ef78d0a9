/*
 * Keeps an ordered list of per-layer sync entries and turns it into a JSON array string. The
 * output is either complete or, for REST requests, leaves out layers whose direction is NONE.
 * fromJson builds the list back from an array.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerSyncInfos extends ArrayList<LayerSyncInfo> {

	private static final long serialVersionUID = 1L;

	public String toJson() {
		return toJsonInternal(false);
	}

	public static LayerSyncInfos fromJson(JsonParser jsonParser)
			throws JsonParseException {
		LayerSyncInfos layerSyncInfos = new LayerSyncInfos();

		// Assumes the parser is on the array start. Each step lands on an element's START_OBJECT,
		// and LayerSyncInfo.fromJson consumes it through END_OBJECT, so "[]" gives an empty list
		// and two objects give two entries.
		while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
			layerSyncInfos
					.add((LayerSyncInfo.fromJson(jsonParser)));
		}

		return layerSyncInfos;
	}

	String toJsonForRest() {
		return toJsonInternal(true);
	}

	private String toJsonInternal(boolean useId) {
		StringWriter sw = new StringWriter();
		JsonGenerator jsonGen = null;

		try {
			jsonGen = JsonGeneratorUtil.createGenerator(sw);
			jsonGen.writeStartArray();
			for (LayerSyncInfo info : this) {
				// For REST requests, layers without a sync direction are left out
				if (!useId || info.getSyncDirection() != SyncDirection.NONE) {
					info.toJson(jsonGen);
				}
			}
			jsonGen.writeEndArray();
		} finally {
			if (jsonGen != null) {
				try {
					jsonGen.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sw.toString();
	}
}
