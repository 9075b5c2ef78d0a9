/*
 * Builds the request parameters for a layer request. It always asks for JSON output, adds the
 * dynamic layer description as JSON when one was given, and adds the advanced-symbols flag only
 * when that flag is set.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.map.DynamicLayerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLayerRequestParams extends ActionInput {

	private static final long serialVersionUID = 1L;

	private DynamicLayerInfo dynamicLayerInfo;

	private boolean returnAdvancedSymbols = false;

	public DynamicLayerRequestParams() {
	}

	public DynamicLayerRequestParams(DynamicLayerInfo dynamicLayerInfo) {
		this.dynamicLayerInfo = dynamicLayerInfo;
	}

	public void setReturnAdvancedSymbols(boolean b) {
		this.returnAdvancedSymbols = b;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public Map<String, String> generateRequestParams() {

		// LinkedHashMap keeps insertion order, so the parameters come out as f, then layer, then
		// returnadvancedsymbols.
		Map<String, String> m = new LinkedHashMap<String, String>();

		m.put("f", "json");
		if (dynamicLayerInfo != null) {
			m.put("layer", dynamicLayerInfo.toJson());
		}
		// When the flag is false the key is left out entirely, so the value sent is only ever
		// "true".
		if (this.returnAdvancedSymbols) {
			m.put("returnadvancedsymbols", String.valueOf(returnAdvancedSymbols));
		}

		return m;

	}

}
