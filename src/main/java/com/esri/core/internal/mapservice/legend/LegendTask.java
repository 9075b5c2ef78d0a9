/*
 * Fetches the map service's legend as JSON and hands each sublayer its entries. The execute method
 * walks the top-level object and passes each element of the "layers" array to readLayer, which
 * collects that element's legend list and sets it on every entry of the shared layers array whose
 * id matches. Any other field is skipped whole.
 */
package com.esri.core.internal.mapservice.legend;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches the legend of a map service (url/legend) and gives each sublayer its legend entries.
 */
public class LegendTask extends ServiceTask<Boolean> {

	private static final long serialVersionUID = 1L;

	private final ArcGISLayerInfo[] layers;

	public LegendTask(ArcGISLayerInfo[] allLayers, String mapServiceUrl, UserCredentials credentials) {
		// No action input is passed; the map service root url is kept, and execute appends
		// "/legend" to it.
		super(null, mapServiceUrl, credentials);
		this.layers = allLayers;
	}

	/**
	 * True when the legend was read; sublayers the response does not name keep their legend.
	 */
	@Override
	public Boolean execute() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL + "/legend", params,
				getServiceCredentials());
		try {
			// A response that is not a JSON object returns FALSE and leaves every sublayer's
			// legend unchanged. The finally block still closes the parser.
			if (!JsonGeneratorUtil.isObjectStart(jp))
				return Boolean.FALSE;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				// This step moves from the field name to its value, so the value's token type can
				// be tested, or the value skipped.
				jp.nextToken();
				if ("layers".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY)
						readLayer(jp);
				} else {
					// skipChildren passes over the whole nested object or array of an unused
					// field, so the next nextToken lands on the following field name.
					jp.skipChildren();
				}
			}
		} finally {
			jp.close();
		}
		return Boolean.TRUE;
	}

	/**
	 * Reads one {"layerId":..., "legend":[...]} entry and sets the legend on the sublayer with
	 * that id.
	 */
	private void readLayer(JsonParser jp) throws IOException {
		// layerId stays -1 when the entry has no "layerId". A null legend means no "legend" array
		// was seen, and then no sublayer is touched.
		int layerId = -1;
		List<Legend> legend = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("layerId".equals(name)) {
				layerId = jp.getIntValue();
			} else if ("legend".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				legend = new ArrayList<Legend>();
				while (jp.nextToken() != JsonToken.END_ARRAY)
					legend.add(Legend.fromJson(jp));
			} else {
				jp.skipChildren();
			}
		}
		if (legend != null && layers != null) {
			for (ArcGISLayerInfo layer : layers) {
				// Every sublayer with this id gets the same list instance. A null entry in the
				// array is passed over.
				if (layer != null && layer.getId() == layerId)
					layer.setLegend(legend);
			}
		}
	}
}
