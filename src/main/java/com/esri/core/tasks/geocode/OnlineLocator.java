package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParams;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindTask;
import com.esri.core.internal.tasks.geocode.FindParams;
import com.esri.core.internal.tasks.geocode.GeocodeTask;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParams;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.internal.tasks.geocode.SuggestTask;
import com.esri.core.io.UserCredentials;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Locator backed by a remote geocode service. Every operation builds an internal task from this
 * instance's URL and credentials and runs it on the calling thread, returning the parsed result.
 */
class OnlineLocator extends Locator {

    /**
     * Used only by the no-argument constructor. The other constructors take the URL as given,
     * without checking it.
     */
    private static final String ESRI_WORLD_LOCATOR_URL = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";

    private String url;
    /**
     * Null means requests go out without credentials. When present, it is the copy made in the
     * constructor, so later changes to the caller's object do not reach this locator.
     */
    private UserCredentials credential;
    
    /**
     * Constructs the Locator for the default <b>Esri</b> World Geocoder, which is used to geocode and reverse geocode
     * addresses for locations around the world.
     */	
	public OnlineLocator() {
		credential = null;
		url = ESRI_WORLD_LOCATOR_URL;
	}

    /**
     * Constructs a Locator with the URL to the geocode service.
     *
     * @param geocodeServiceUrl The URL of the geocode service.
     */
	public OnlineLocator(String geocodeServiceUrl) {
		url = geocodeServiceUrl;
		credential = null;
	}

    /**
     * Constructs a Locator with the URL to the geocode service and optional credentials for secured services.
     *
     * @param geocodeServiceUrl The URL of the geocode service.
     * @param credentials The credentials for a secured geocode service. A copy of them is kept.
     */
	public OnlineLocator(String geocodeServiceUrl, UserCredentials credentials) {
		url = geocodeServiceUrl;
		// A null credentials argument is allowed and gives an unsecured locator. Otherwise only a
		// copy is stored, as the javadoc promises.
		if (credentials != null)
			credential = credentials.getCopy();
		else
			credential = null;
	}
	
    /**
     * Gets the URL to the geocode service.
     */
	@Override
	public String getUrl() {
		return url;
	}

    /**
     * Gets metadata for the geocode service.
     *
     * @return An object with metadata about the geocode service.
     * @throws JsonParseException when the information read from the server
     * cannot be deserialized to instantiate the LocatorServiceInfo object.
     */
	@Override
	public LocatorServiceInfo getInfo() throws JsonParseException {
		// The metadata request sends no extra parameters, only the service URL with credentials
		// built for that same URL.
		JsonParser response = HttpRequestHandler.getJsonWithCredentials(url, null,
                ServiceCredentials.create(this.url, credential));
		return LocatorServiceInfo.fromJson(response);
	}

    /**
     * Geocodes an address.
     *
     * @param addresses A map of field and value pairs as defined in the SingleLineAddressField and
     * MultiPartAddressFields returned by the Locator service metadata.
     * @param attributesToReturn A list of fields to include in the output for each address record geocoded.
     * @return A list of LocatorGeocodeResult objects representing the addresses geocoded.
     * @throws JsonParseException if the response data cannot be deserialized
     * to construct a LocatorGeocodeResult object.
     */
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> addresses,
			List<String> attributesToReturn) throws JsonParseException {
		// The cast picks the SpatialReference overload. A bare null would not compile here,
		// because it also matches geocode(LocatorGeocodeParameters).
		return geocode(addresses, attributesToReturn, (SpatialReference)null);		
	}

    /**
     * Geocodes an address.
     *
     * @param addresses A map of field and value pairs as defined in the SingleLineAddressField and
     * MultiPartAddressFields returned by the Locator service metadata.
     * @param attributesToReturn A list of fields to include in the output for each address record geocoded.
     * @param outSpatialRef The spatial reference of the output locations.
     * @return A list of LocatorGeocodeResult objects representing the addresses geocoded.
     * @throws JsonParseException if the response data cannot be deserialized
     * to construct a LocatorGeocodeResult object.
     */
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> addresses,
			List<String> attributesToReturn, SpatialReference outSpatialRef)
	throws JsonParseException {
		// The convenience overloads all reduce to a LocatorGeocodeParameters, so every geocode
		// request goes through the single method below.
		LocatorGeocodeParameters params = createGeocodeParams(addresses,
				attributesToReturn, outSpatialRef);
		return geocode(params);	
	}

    /**
     * Geocodes an address described by the given parameters.
     *
     * @param params LocatorGeocodeParameters containing the input address to geocode and the list of fields
     * to be included in the results.
     * @return A list of LocatorGeocodeResult objects that represent the addresses found for the input address.
     * @throws JsonParseException if the response data cannot be deserialized
     * to construct a LocatorGeocodeResult object.
     */
	@Override
	public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters params)
	throws JsonParseException {
		// params must not be null, since its internalParams field is read directly.
		GeocodeTask geocodeTask = new GeocodeTask(params.internalParams, url, credential);
		return geocodeTask.execute();
	}

    /**
     * Identifies addresses from text strings.
     *
     * @param findParams The parameters for the find operation.
     * @return A list of LocatorGeocodeResult objects that represent the addresses found.
     * @throws JsonParseException if the response data cannot be deserialized
     * to construct a LocatorGeocodeResult object.
     */
	@Override
	public List<LocatorGeocodeResult> find(LocatorFindParameters findParams)
	throws JsonParseException {
		FindParams p = findParams.getParams();
		// This uses getUrl() while the other operations read the field. They give the same value
		// unless a subclass overrides getUrl().
		FindTask findTask = new FindTask(p, getUrl(), credential);
		return findTask.execute();
	}

    /**
     * Determine address for a geometry, using default values.
     *
     * @param locationToQuery The geometry for which an address is to be produced.
     * @param maxDistance The maximum radius around a point address is to be determined.
     * @return LocatorReverseGeocodeResult object describing the search result.
     */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point locationToQuery,
			double maxDistance) {
		// Null spatial references are passed on, leaving both the input and output reference unset
		// in the request.
		return reverseGeocode(locationToQuery, maxDistance, null, null);
	}

    /**
     * Determine address for a geometry, optionally specify spatial references.
     *
     * @param locationToQuery The geometry for which an address is to be produced.
     * @param maxDistance The maximum radius around a point address is to be determined.
     * @param inSpatialRef Spatial reference of the input locationToQuery.
     * @param outSpatialRef The spatial reference of the returned geometry.
     * @return LocatorReverseGeocodeResult object describing the search result.
     */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point locationToQuery,
			double maxDistance, SpatialReference inSpatialRef,
			SpatialReference outSpatialRef) {
		ReverseGeocodeParams p = generateReverseGeocodeParams(locationToQuery,
				maxDistance, inSpatialRef, outSpatialRef);		
		ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(p, url, credential);
		return geocodeTask.execute();
	}

    /**
     * Geocodes a list of addresses in one request.
     *
     * @param addresses A list of addresses to be geocoded. These addresses are a set of field and value pairs as defined
     * in the SingleLineAddressField and MultiPartAddressFields returned by the Locator service metadata.
     * @param spatialReference Spatial reference of the geometries in the returned results.
     * @return The result of the batch geocode operation.
     * @throws JsonParseException if the response data cannot be deserialized.
     */
    @Override
    public BatchGeocodeResult batchGeocode(
            List<Map<String, String>> addresses,
            SpatialReference spatialReference) throws JsonParseException{
        BatchGeocodeParams params = createBatchGeocodeParams(addresses,
                spatialReference);
        BatchGeocodeTask batchGeocodeTask = new BatchGeocodeTask(params, url, credential);
        return batchGeocodeTask.execute();
    }

    /**
     * Finds X,Y locations for a record returned from the suggest operation, using its text and magic key.
     *
     * @param suggestionToQuery The suggestion to find.
     * @param maxLocations The maximum number of locations to return from the find operation.
     * @param attributesToReturn A list of attributes to return in each address match.
     * @param outSpatialRef The spatial reference for geometries associated with the address match.
     * @return A list of LocatorGeocodeResult objects that represent the addresses found for the suggestion.
     * @throws JsonParseException if the response data cannot be deserialized
     * to construct a LocatorGeocodeResult object.
     */
	@Override
	public List<LocatorGeocodeResult> find(
			LocatorSuggestionResult suggestionToQuery, int maxLocations,
			List<String> attributesToReturn, SpatialReference outSpatialRef)
    throws JsonParseException{
		// Builds the find request from the suggestion's text and magic key, so the service can
		// resolve the chosen suggestion. suggestionToQuery must not be null.
		LocatorFindParameters params = new LocatorFindParameters(suggestionToQuery.getText());
		params.setMagicKey(suggestionToQuery.getMagicKey());
		params.setOutFields(attributesToReturn);
		params.setMaxLocations(maxLocations);
		params.setOutSR(outSpatialRef);
		
		// The parameters are converted only after all setters have run, so every value set above
		// is included.
		FindParams p = params.getParams();	
		FindTask findTask = new FindTask(p, url, credential);
		return findTask.execute();
	}

    /**
     * Generate reverse geocoding input parameters
     *
     * @param locationToQuery The point geometry to find an address for.
     * @param maxDistance The tolerance around the input geometry within which address matching may occur.
     * @param inSpatialRef The spatial reference of the input locationToQuery.
     * @param outSpatialRef The spatial reference of the returned point.
     * @return Input parameters for reverse geocoding
     */
	private ReverseGeocodeParams generateReverseGeocodeParams(
			Point locationToQuery, double maxDistance,
			SpatialReference inSpatialRef, SpatialReference outSpatialRef) {
		// The fields are copied without validation. A null location or a negative distance reaches
		// the request unchanged.
		ReverseGeocodeParams params = new ReverseGeocodeParams();
		params.location = locationToQuery;
		params.distance = maxDistance;
		params.inSpatialReference = inSpatialRef;
		params.outSpatialReference = outSpatialRef;
		return params;
	}

    /**
     * Generate geocoding parameters.
     *
     * @param addresses A Map of field and value pairs corresponding to the SingleLineAddressField and
     * MultiPartAddressFields returned by the Locator service metadata. This collection of field/value pairs
     * makes up the address to be geocoded.
     * @param attributesToReturn A list of fields to include in the output for each address record geocoded.
     * @param outSpatialRef Spatial reference of the geometry returned in candidate.
     * @return Input parameter for geocoding.
     */
	private LocatorGeocodeParameters createGeocodeParams(
			Map<String, String> addresses, List<String> attributesToReturn,
			SpatialReference outSpatialRef) {
		LocatorGeocodeParameters params = new LocatorGeocodeParameters();
		params.setAddressFields(addresses);
		params.setOutFields(attributesToReturn);
		params.setOutSR(outSpatialRef);		
		return params;
	}

    /**
     * Generate batch geocoding parameters.
     *
     * @param addresses A list of addresses to be geocoded. These addresses are a set of field and value pairs as defined
     * in the SingleLineAddressField and MultiPartAddressFields returned by the Locator service metadata.
     * @param spatialReference Spatial reference of the geometries in returned candidates.
     * @return Input parameter for batch geocoding.
     */
    private BatchGeocodeParams createBatchGeocodeParams(
            List<Map<String, String>> addresses, SpatialReference spatialReference) {
        BatchGeocodeParams params = new BatchGeocodeParams();
        // The caller's list is stored by reference, not copied. Changing it before the task runs
        // changes what is sent.
        params.addresses = addresses;
        params.outSpatialReference = spatialReference;
        return params;
    }


    /**
     * Gets suggestions of X,Y locations from text.
     *
     * @param params Input parameters for suggest request.
     * @return A list of LocatorSuggestionResult objects.
     */
    @Override
    public List<LocatorSuggestionResult> suggest(LocatorSuggestionParameters params) {
    	// Suggest reuses FindParams as its internal parameter type, the same type used by find.
    	FindParams p = params.getInternalParameters();
    	SuggestTask suggestTask = new SuggestTask(p, url, credential);
    	return suggestTask.execute();
	}
}
