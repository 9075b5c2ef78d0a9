/*
 * Describes one WMTS GetTile request in one of two styles, chosen by the constructor. In REST
 * style a URL template is filled with tile values; in KVP style the layer, style, format and tile
 * indices become query parameters. validate and generateRequestParams both switch on that mode. In
 * REST mode the result is a map whose only key is REST_URL, holding the finished URL that
 * WMTSTileTask requests directly.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.HashMap;
import java.util.Map;

public class WMTSGetTileInput extends WMTSRequestInput {

	private static final long serialVersionUID = 1L;
	private String restUrlTemplate;
	private String layer;
	private String style;
	private String format;
	private String tileMatrixSet;
	private String tileMatrix;
	private int tileRow;
	private int tileCol;
	/**
	 * When set, the REST template is filled from {level}, {row} and {col} instead of the full WMTS
	 * placeholder names.
	 */
	private boolean useLevelTemplate;
	private WMTSServiceMode serviceMode;

	public WMTSGetTileInput(String restUrlTemplate, String style,
			String tileMatrixSet, String tileMatrix, int tileRow, int tileCol) {
		super("GetTile");
		this.restUrlTemplate = restUrlTemplate;
		this.style = style;
		this.tileMatrixSet = tileMatrixSet;
		this.tileMatrix = tileMatrix;
		this.tileRow = tileRow;
		this.tileCol = tileCol;
		// In REST mode layer and format stay null, and neither is checked.
		serviceMode = WMTSServiceMode.REST;
	}

	public WMTSGetTileInput(String layer, String style, String format,
			String tileMatrixSet, String tileMatrix, int tileRow, int tileCol) {
		super("GetTile");
		this.layer = layer;
		this.style = style;
		this.format = format;
		this.tileMatrixSet = tileMatrixSet;
		this.tileMatrix = tileMatrix;
		this.tileRow = tileRow;
		this.tileCol = tileCol;
		serviceMode = WMTSServiceMode.KVP;
	}

	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	public void setUseLevelTemplate(boolean useLevelTemplate) {
		this.useLevelTemplate = useLevelTemplate;
	}

	public boolean validate() {
		boolean valid = false;
		// Both constructors set serviceMode and nothing changes it afterwards, so one of the two
		// cases always applies.
		switch (serviceMode) {
		case REST:
			valid = isRestValid();
			break;
		case KVP:
			valid = isKvpValid();
			break;
		}
		return valid;
	}

	public Map<String, String> generateRequestParams() {
		Map<String, String> params = null;
		switch (serviceMode) {
		case REST:
			params = buildRestParams();
			break;
		case KVP:
			// KVP starts from the base map of extra parameters plus Service, Request and Version;
			// the tile keys put afterwards override any extra parameter of the same name.
			params = super.generateRequestParams();
			putKvpParams(params);
			break;
		}

		return params;
	}

	private boolean isKvpValid() {
		// Only require layer, style, format, tilematrixset, tilematrix,
		// tilerow, tilecol
		return !isNullOrEmpty(layer) && !isNullOrEmpty(style)
				&& !isNullOrEmpty(format) && !isNullOrEmpty(tileMatrixSet)
				&& !isNullOrEmpty(tileMatrix) && tileRow >= 0 && tileCol >= 0;
	}

	/**
	 * Style and tile matrix set are required here even when the level template ignores them; a
	 * negative row or column fails either check.
	 */
	private boolean isRestValid() {
		// Only require style, URL template, tilematrixset, tilematrix, tilerow,
		// tilecol
		return !isNullOrEmpty(restUrlTemplate) && !isNullOrEmpty(style)
				&& !isNullOrEmpty(tileMatrixSet) && !isNullOrEmpty(tileMatrix)
				&& tileRow >= 0 && tileCol >= 0;
	}

	private void putKvpParams(Map<String, String> params) {
		params.put("Layer", layer);
		params.put("Style", style);
		params.put("Format", format);
		params.put("TileMatrixSet", tileMatrixSet);
		params.put("TileMatrix", tileMatrix);
		params.put("TileRow", Integer.valueOf(tileRow).toString());
		params.put("TileCol", Integer.valueOf(tileCol).toString());

	}

	private Map<String, String> buildRestParams() {
		Map<String, String> params = new HashMap<String, String>();
		String restUrl = restUrlTemplate;

		String formattedUrl = null;
		if (useLevelTemplate) {
			// Example: template "tiles/{level}/{row}/{col}.png" with tileMatrix "3", row 5 and col
			// 7 becomes "tiles/3/5/7.png".
			formattedUrl = substituteTemplate(restUrl, "level", tileMatrix);
			formattedUrl = substituteTemplate(formattedUrl, "row",
					Integer.valueOf(tileRow).toString());
			formattedUrl = substituteTemplate(formattedUrl, "col",
					Integer.valueOf(tileCol).toString());
		} else {
			// The braces keep {TileMatrix} from matching inside {TileMatrixSet}, so the order of
			// these substitutions does not change the result.
			formattedUrl = substituteTemplate(restUrl, "Style", style);
			formattedUrl = substituteTemplate(formattedUrl, "TileMatrixSet",
					tileMatrixSet);
			formattedUrl = substituteTemplate(formattedUrl, "TileMatrix",
					tileMatrix);
			formattedUrl = substituteTemplate(formattedUrl, "TileRow",
					Integer.valueOf(tileRow).toString());
			formattedUrl = substituteTemplate(formattedUrl, "TileCol",
					Integer.valueOf(tileCol).toString());
		}
		params.put(REST_URL, formattedUrl);

		return params;
	}

	private String substituteTemplate(String value, String templateKey,
			String replacement) {
		// Matching ignores case, so {STYLE} and {style} both match. Only the first occurrence is
		// replaced, and a template without the key comes back unchanged.
		String templateStr = "{" + templateKey.toLowerCase() + "}";
		int idx = value.toLowerCase().indexOf(templateStr);
		if (idx >= 0) {
			int endIdx = idx + templateStr.length();
			String preStr = value.substring(0, idx);
			String postStr = value.substring(endIdx);
			value = preStr + replacement + postStr;
		}
		return value;
	}

	private boolean isNullOrEmpty(String s) {
		return (s == null) || (s.isEmpty());
	}

	/**
	 * Key under which the REST request map carries the filled-in URL.
	 */
	public static final String REST_URL = "RestUrl";
}
