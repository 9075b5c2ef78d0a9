package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A container for the results of a batch geocoding operation. 
 *
 */
public class BatchGeocodeResult {
	
	private SpatialReference _spatialReference;
	private List<LocatorGeocodeResult> _locations;
	
	/**
	 * Constructs a container for the batch geocoding results. 
	 */
	public BatchGeocodeResult() {
		_locations = new ArrayList<LocatorGeocodeResult>();
	}
	
	void setSpatialReference(SpatialReference sr) {
		_spatialReference = sr;
	}
	
	/**
	 * Gets the spatial reference of the return features.
	 * 
	 * @return The spatial reference of the features in the geocode service response.
	 */
	public SpatialReference getSpatialReference() {
		return _spatialReference;
	}
	
	/**
	 * Gets the geocoded locations.
	 * 
	 * @return The list of geocoded locations.
	 */
	public List<LocatorGeocodeResult> getLocations() {
		return _locations;
	}
	
	
	/**
	 * Reads one JSON object whose keys are processed in any order. Throws EsriServiceException
	 * when the parser is not at an object start.
	 */
	public static BatchGeocodeResult fromJson(JsonParser parser) throws JsonParseException {
		
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		BatchGeocodeResult ret = new BatchGeocodeResult();
		while(parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			// Moves from the field name to its value, so the branches below start on the value
			// token.
			parser.nextToken();
			if ("spatialReference".equals(field)) {
					SpatialReference sr = SpatialReference.fromJson(parser);
					// A null spatial reference leaves the field unchanged, so it stays null unless
					// the response supplies one.
					if (sr != null) {
						ret.setSpatialReference(sr);
					}
			}
			else if ("locations".equals(field)) {
					// Each step lands on the next element's first token. The loop stops at the
					// closing bracket, so "locations" is expected to hold an array.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						LocatorGeocodeResult result = LocatorGeocodeResult.fromJson(parser);
						// Null entries are dropped, so the list can be shorter than the JSON
						// array.
						if (result != null) {
							ret._locations.add(result);
						}
					}
			}
			else {
				// Skips a nested value whole, so its inner keys are not read as top-level fields.
				parser.skipChildren();
			}
		}
		return ret;
	}
}
