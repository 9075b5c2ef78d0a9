/*
 * Offline locator that keeps a handle to a native geocoder created from a file path and forwards
 * geocoding calls to native methods through it. The constructors create the handle, getInfo
 * rebuilds service metadata from flat string arrays, and the geocode and find overloads converge
 * on nativeGeocode, which normalizes out fields and projects the search extent before the native
 * geocode call. Batch geocoding and suggestions always throw GeocodeException. The handle is
 * shared by every call and released by dispose, which finalize also calls; the static initializer
 * runs NativeInitializer before any native method is used.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.NativeInitializer;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A locator task that references a locator service on a local file system.
 *
 */
class LocalLocator extends Locator {

	/**
	 * Cap on candidates for address-map geocoding; find passes the caller's own maxLocations
	 * instead.
	 */
	private static final int MAX_LOCATIONS = 10;
	/**
	 * Compared against the fourth entry of each native field group to set the required flag; any
	 * other text means not required.
	 */
	private static final String TRUE = "true";
	private static final String REVERSE_ERROR = "Unable to find address for the specified location.";
	private static final String BATCH_GEOCODING_NOT_SUPPORTED = "Batch geocoding not supported for offline locators.";
	private static final String SUGGESTIONS_NOT_SUPPORTED = "Suggestions are not supported for offline locators.";
	/**
	 * Native handle shared by every call; set back to zero by dispose.
	 */
	private long mNativePtr = 0;
	private String mFilePath = null;

    /**
     * Creates a new local locator with the specified locator file path.
     *
     * @param url
     *            Path to the local file system locator.
     */
	public LocalLocator(String url) {
		// Passes false for redefineSettings together with fixed values for the remaining settings,
		// including 200 as memoryLimit.
		mNativePtr = createNativeLocator(url, false, false, true, false, 200);
		mFilePath = url;
	}

    /**
     * Creates a new local locator with the specified locator file path and
     * geocoding settings
     *
     * @param url
     *            Path to the local file system locator.
     *
     * @param settings
     *            The geocoding parameters.
     */
	public LocalLocator(String url, LocatorSettings settings) {
		// Forwards each LocatorSettings value with true for redefineSettings; settings must not be
		// null because its getters are called directly.
		mNativePtr = createNativeLocator(url, true, settings.getCacheRelations(),
				settings.getExcludeRedundantRelations(), settings.getPreloadDictionaries(), settings.getMemoryLimit());
		mFilePath = url;
	}

	@Override
	public String getUrl() {
		return mFilePath;
	}
	
	@Override
	public LocatorServiceInfo getInfo() {
		LocatorServiceInfo serviceInfo = new LocatorServiceInfo();
		// get candidate fields
		String[] candidateFields = getCandidateFields(mNativePtr);
		List<LocatorFieldInfo> fieldInfos = new ArrayList<LocatorFieldInfo>();
		// Native arrays are flat groups of four strings (name, alias, type, required); for example
		// eight entries produce two LocatorFieldInfo objects. A null array or a length not
		// divisible by four yields an empty list rather than a partial one.
		if (candidateFields != null && candidateFields.length % 4 == 0) {
			for (int i = 0; i < candidateFields.length; i += 4) {
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(candidateFields[i]);
				info.setAlias(candidateFields[i + 1]);
				info.setType(candidateFields[i + 2]);
				info.setRequired(candidateFields[i + 3].equals(TRUE));
				fieldInfos.add(info);
			}
		}
		serviceInfo.setCandidateFields(fieldInfos); 
		// get address fields
		fieldInfos = new ArrayList<LocatorFieldInfo>();
		String[] addressFields = getAddressFields(mNativePtr);
		if (addressFields != null && addressFields.length % 4 == 0) {
			for (int i = 0; i < addressFields.length; i += 4) {
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(addressFields[i]);
				info.setAlias(addressFields[i + 1]);
				info.setType(addressFields[i + 2]);
				info.setRequired(addressFields[i + 3].equals(TRUE));
				fieldInfos.add(info);
			}
		}
		serviceInfo.setAddressFields(fieldInfos); 
		// get intersection canditate fields
		fieldInfos = new ArrayList<LocatorFieldInfo>();
		String[] intersectionCanditateFields = getIntersectionCanditateFields(mNativePtr);
		if (intersectionCanditateFields != null && intersectionCanditateFields.length % 4 == 0) {
			for (int i = 0; i < intersectionCanditateFields.length; i += 4) {
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(intersectionCanditateFields[i]);
				info.setAlias(intersectionCanditateFields[i + 1]);
				info.setType(intersectionCanditateFields[i + 2]);
				info.setRequired(intersectionCanditateFields[i + 3].equals(TRUE));
				fieldInfos.add(info);
			}
		}
		serviceInfo.setIntersectionCandidateFields(fieldInfos); 
		// get single line address fields
		String[] singleLineAddressField = getSingleLineAddressField(mNativePtr);
		// Only the first group of four is read; a null, empty or misaligned array leaves the
		// single-line field unset.
		if (singleLineAddressField != null && singleLineAddressField.length > 0 && singleLineAddressField.length % 4 == 0) {
			LocatorFieldInfo info = new LocatorFieldInfo();
			info.setName(singleLineAddressField[0]);
			info.setAlias(singleLineAddressField[1]);
			info.setType(singleLineAddressField[2]);
			info.setRequired(singleLineAddressField[3].equals(TRUE));
			serviceInfo.setSingleLineAddressField(info); 
		}
		// get spatial reference
		serviceInfo.setSpatialReference(SpatialReference.create(getSpatialReference(mNativePtr)));
		// get description
		serviceInfo.setServiceDescription(getServiceDescription(mNativePtr));

		return serviceInfo;
	}
	
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> address, List<String> outFields) {
		// The cast to SpatialReference selects the three-argument overload for the null output
		// reference.
		return geocode(address, outFields, (SpatialReference)null);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> address, List<String> outFields, SpatialReference outSR) {
		LocatorGeocodeParameters parameters = new LocatorGeocodeParameters();
		parameters.setAddressFields(address);
		parameters.setOutFields(outFields);
		parameters.setOutSR(outSR);
		return geocode(parameters);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters parameters) {
		Map<String, String> address = parameters.getAddressFields();
		if (address != null && !address.isEmpty()) {
			// Flattens the map into alternating key and value entries, so {Address=380 New York
			// St, City=Redlands} becomes a four-element array in the map's iteration order.
			// Because this always gives at least two entries, nativeGeocode never treats this path
			// as single-line.
			String[] fieldValues = new String[address.size()*2];
			int i=0;
			for (Map.Entry<String, String> entry : address.entrySet()) {
				fieldValues[i++] = entry.getKey();
				fieldValues[i++] = entry.getValue();
			}
			return nativeGeocode(fieldValues, parameters.getOutFields(), parameters.getSearchExtent(), 
					parameters.getInSR(), parameters.getOutSR(), MAX_LOCATIONS);
		} else {
			// A null or empty address map is rejected before any native call is made.
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		}
	}

	@Override
	public List<LocatorGeocodeResult> find(LocatorFindParameters parameters) {
		String text = parameters.getText();
		if (text != null && !text.isEmpty()) {
			// A one-element array is what makes nativeGeocode choose single-line mode.
			String[] fieldValues = new String[1];
			fieldValues[0] = text;
			return nativeGeocode(fieldValues, parameters.getOutFields(), parameters.getSearchExtent(), 
					parameters.getInSR(), parameters.getOutSR(), parameters.getMaxLocations());
		} else {
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		}
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance) {
		return reverseGeocode(location, distance, null, null);
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance, SpatialReference inSR,
			SpatialReference outSR) {
		LocatorReverseGeocodeResult result = null;

		// project location.
		Point projected = location;
		// Projection happens only when both spatial references are given and their text differs
		// exactly; otherwise the point's coordinates are passed unchanged.
		boolean differentSRs = inSR != null && outSR != null && !inSR.getText().equals(outSR.getText());
		if (differentSRs)
			projected = (Point) GeometryEngine.project(location, inSR, outSR);

		// The outSR text goes to the native call as its spatial reference argument, or null when
		// no outSR is given.
		result = reverseGeocode(mNativePtr, projected.getX(), projected.getY(), distance,
				outSR == null ? null : outSR.getText());
		// A null native result is turned into an exception, so callers never receive null.
		if (result == null)
			throw new GeocodeException(REVERSE_ERROR);
		
		return result;
	}
	
	@Override
	public BatchGeocodeResult batchGeocode(List<Map<String, String>> addresses,
			SpatialReference outSR) {
		// Not available offline; throws before touching the native handle.
		throw new GeocodeException(BATCH_GEOCODING_NOT_SUPPORTED);
	}
	
	@Override
	public List<LocatorGeocodeResult> find(LocatorSuggestionResult suggestion,
			int maxLocations, List<String> outFields, SpatialReference outSR) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
	
	@Override
	public List<LocatorSuggestionResult> suggest(LocatorSuggestionParameters params) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
	
	@Override
	public Future<List<LocatorSuggestionResult>> suggest(
			LocatorSuggestionParameters params,
			CallbackListener<List<LocatorSuggestionResult>> callback) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
	
	@Override
	public Future<List<LocatorGeocodeResult>> find(LocatorSuggestionResult suggestion,
			int maxLocations, List<String> outFields, SpatialReference outSR,
			CallbackListener<List<LocatorGeocodeResult>> callback) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
	
	@Override
	public void dispose() {
		// Clears the handle after releasing it so later calls pass zero instead of the released
		// value.
		dispose(mNativePtr);
		mNativePtr = 0;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Calls dispose during garbage collection so the native handle is released even when
		// callers never call dispose themselves.
		dispose();
		super.finalize();
	}

	// Returns an array containing address fields of type
	// 1.name, 2.alias, 3.type, 4.required (true/false)	
	private native String[] getAddressFields(long nativePtr);

	// Returns an array containing candidate fields of type
	// 1.name, 2.alias, 3.type, 4.required (true/false)
	private native String[] getCandidateFields(long nativePtr);
	
	// Returns an array containing intersection candidate fields of type
	// 1.name, 2.alias, 3.type, 4.required (true/false)
	private native String[] getIntersectionCanditateFields(long nativePtr);
	
	// Returns an array describing the single line address field:
	// 1.name, 2.alias, 3.type, 4.required (true/false)
	private native String[] getSingleLineAddressField(long nativePtr);
	
	// Returns the spatial reference
	private native String getSpatialReference(long nativePtr);
	
	// Returns the service description
	private native String getServiceDescription(long nativePtr);

	// Geocodes the provided data and returns the result as a list of features.
	private List<LocatorGeocodeResult> nativeGeocode(
			String[] values, List<String> outFields, Geometry searchExtent, SpatialReference inSR, SpatialReference outSR, int maxLocations){
		// A null out-field list becomes an empty array, so the native call always receives an
		// array.
		String[] outFieldsArray = null;
		if (outFields == null) {
			outFieldsArray = new String[0];
		} else {
			outFieldsArray = new String[outFields.size()];
		}
		if (outFields != null) {
			for (int i=0; i < outFieldsArray.length; i++){
				outFieldsArray[i] = outFields.get(i);
			}
		}

		// The search extent is projected from inSR to outSR first, so when both are given the
		// extent sent natively is in outSR.
		searchExtent = checkAndProject(searchExtent, inSR, outSR);
		// The extent is serialized to the Esri shape byte format; null means no extent is sent.
		byte[] searchExtentShape = (searchExtent == null) ? null : GeometryEngine.geometryToEsriShape(searchExtent);
		String outSpatialReference = (outSR == null) ? null : outSR.getText();
		// One value only comes from find's free text; geocode's key and value pairs always give an
		// even count of two or more.
		boolean singleLine = values.length == 1;
		// Exact match is always true and autocomplete always false for both the geocode and find
		// paths.
		LocatorGeocodeResult[] results = geocode(mNativePtr, 
				singleLine, values, true, false, 
				outFieldsArray, searchExtentShape, outSpatialReference, maxLocations);
		
		// Null native results become an empty list; the array is copied into a new ArrayList so
		// callers can modify the returned list.
		return results == null ? new ArrayList<LocatorGeocodeResult>() : new ArrayList<LocatorGeocodeResult>(Arrays.asList(results));
	}

	private static Geometry checkAndProject(Geometry geometry, SpatialReference inSR, SpatialReference outSR){
		Geometry result = geometry;
		// This comparison ignores case, unlike the check in reverseGeocode; a null geometry or
		// either missing reference returns the input unchanged.
		if (geometry != null && inSR != null && outSR != null && !inSR.getText().equalsIgnoreCase(outSR.getText()))
			result = GeometryEngine.project(geometry, inSR, outSR);
		return result;
	}

	//*************************************************************************
	// Native functions
	//*************************************************************************
	static{
		// Runs once when the class loads, before any constructor can call createNativeLocator.
		NativeInitializer.getInstance().initialize();
	};

    private native long createNativeLocator(String pathOrUrl, boolean redefineSettings, 
            boolean cacheRelations, boolean excludeRedundantRelations, 
            boolean preloadDictionaries, long memoryLimit); 

	// Disposes the native geocode task wrapper.
	private native void dispose(long nativePtr); 

	// Retrieves the specified reverse geocode information for the provided location and spatial reference.
	private native LocatorReverseGeocodeResult reverseGeocode(long nativePtr,
			double x, double y, double distance, String wkid);

	// Geocodes the provided data and returns the result as an array of features.
	private native LocatorGeocodeResult[] geocode(long nativePtr, 
			boolean singleLine, String[] values, boolean exactMatch, boolean autocomplete, String[] outFields,
			byte[] searchExtentShape, String outSpatialReference, int maxLocations);
}
