/*
 * Turns the find settings into an ordered map of request parameters. Entries from additionalParams
 * go in first, and the computed keys are put afterwards. outFields therefore always replaces a
 * same-named extra, while outSR and searchExtent replace extras only when they are set. The
 * outFields value always starts with Score unless the wildcard is requested.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * generate parameters input for finding.
 * 
 * 
 */
public class FindParams extends ActionInput {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = ",";

	private static final String WILDCARD = "*";

	private static final String SCORE = "Score";

	private static final String OUT_FIELDS = "outFields";

	private static final String OUT_SR = "outSR";

	private static final String SEARCH_EXTENT = "searchExtent";

	/**
	 * out fields list
	 */
	public List<String> outFields;

	/**
	 * Out SpatialReference.
	 */
	public SpatialReference outSpatialReference = null;

	/**
	 * The spatial reference of the search extent.
	 */
	public SpatialReference inSpatialReference = null;

	/**
	 * Determines the extent out of which the result candidates will be
	 * retrieved.
	 */
	public Envelope searchExtent = null;

	/**
	 * Additional parameters.
	 */
	public Map<String, String> additionalParams;

	@Override
	public boolean validate() {
		// Always true, so no field is checked before the parameters are built.
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (this.additionalParams != null) {
			// Added first so that the keys written below overwrite any entries with the same
			// names.
			params.putAll(this.additionalParams);
		}
		StringBuilder fieldExpBuilder = new StringBuilder();
		// Examples: null gives "Score"; a list containing "*" gives "*" alone; ["Name","City"]
		// gives "Score,Name,City".
		if (outFields == null) {
			fieldExpBuilder.append(SCORE);
		} else if (outFields.contains(WILDCARD)) {
			fieldExpBuilder.append(WILDCARD);
		} else {
			fieldExpBuilder.append(SCORE);
			for (String field : outFields) {
				fieldExpBuilder.append(SEPARATOR).append(field);
			}
		}
		params.put(OUT_FIELDS, fieldExpBuilder.toString());

		if (outSpatialReference != null) {
			params.put(OUT_SR, String.valueOf(outSpatialReference.getID()));
		}
		// The extent is sent only when it is non-empty and its spatial reference is known;
		// otherwise this key is left out or keeps any value from additionalParams.
		if (searchExtent != null && !searchExtent.isEmpty() && inSpatialReference != null) {
			params.put(SEARCH_EXTENT, GeometryEngine.geometryToJson(inSpatialReference, searchExtent));
		}

		return params;
	}
}
