/*
 * Calls the locator's findAddressCandidates operation with FindParams' request parameters and the
 * credentials, and returns the address candidates. query reads the top-level response object and
 * parses each element of the candidates array into a LocatorGeocodeResult. It gives each one the
 * response's spatialReference. Because that field may precede or follow the array, it is set on
 * candidates parsed after it and back-filled on those parsed before it.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geocoding is used to geocode a single record.
 * 
 * 
 */
public class GeocodeTask extends ServiceTask<List<LocatorGeocodeResult>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 */
	public GeocodeTask(FindParams params, String url, UserCredentials credentials) {
		this(params, url, credentials, null);
	}

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 * @param listener
	 */
	public GeocodeTask(FindParams params, String url, UserCredentials credentials,
			TaskListener<List<LocatorGeocodeResult>> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws JsonParseException {
		return query();
	}

	/**
	 * Performs the geocode operation.
	 * 
	 * @return result
	 * @throws JsonParseException
	 */
	public List<LocatorGeocodeResult> query() throws JsonParseException {
		// Example: service URL S gives S + "/findAddressCandidates".
		String url = getServiceURL() + "/findAddressCandidates";
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(url, actionInput.generateRequestParams(),
				getServiceCredentials());

		// A response that is not an object raises EsriServiceException before anything is parsed.
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		// Returned empty rather than null when the response has no candidates array.
		List<LocatorGeocodeResult> candidates = new ArrayList<LocatorGeocodeResult>();
		SpatialReference sr = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves onto the field's value, so each branch starts reading at that value.
			parser.nextToken();
			if ("candidates".equals(name)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LocatorGeocodeResult g = LocatorGeocodeResult.fromJson(parser);
					// Handles spatialReference appearing before candidates.
					if (sr != null) {
						g.setSpatialreference(sr);
					}
					candidates.add(g);
				}
			} else if ("spatialReference".equals(name)) {
				sr = SpatialReference.fromJson(parser);
				// Handles spatialReference appearing after candidates: every candidate already
				// collected gets it now.
				if (!candidates.isEmpty()) {
					for (LocatorGeocodeResult g : candidates) {
						g.setSpatialreference(sr);
					}
				}
			} else {
				// Skips the full value of any other field, so nested names are never read as
				// top-level ones.
				parser.skipChildren();
			}
		}

		return candidates;
	}
}
