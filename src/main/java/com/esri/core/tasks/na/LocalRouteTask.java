/*
 * Solves routes against a local network through native calls, holding a native task handle and an
 * attribute-helper handle for the task's lifetime. Default parameters come from native code with
 * English and the desktop style set on them, and fetching them also loads and caches the network
 * description, which is what creates the attribute helper. solve loads the directions resource for
 * the requested style and language when directions are wanted, lets the helper substitute
 * impedance and accumulate attributes, then calls the native solver. dispose releases both handles
 * and zeroes them, and finalize calls it.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.Initializer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

class LocalRouteTask extends RouteTask {

	static {
		// Runs once when the class loads, so initialization happens before any native method of an
		// instance can be called.
		Initializer.getInstance().initialize();
	}

	/**
	 * Codes that generateFallbackLanguage matches requests against; getNetworkDescription also
	 * reports this list as the supported languages.
	 */
	private final static String[] directions_languages = { "ar", "de", "en", "es", "fr", "he", "it", "ja", "ko", "lt", "nl", "pl", "pt-BR", "pt-PT", "ru", "sv", "zh-CN" };
	/**
	 * Accepted style names, compared ignoring case; updateDirectionsRes maps each to a resource
	 * folder name.
	 */
	private final static String[] directions_styles = { "NA Desktop", "NA Campus", "NA Navigation" };

	private NetworkDescription mDescription = null;
	/**
	 * Style and language of the directions resource last passed to native code, so
	 * updateDirectionsRes reloads only when either one changes.
	 */
	private String mCachedDirectionsLanguage = null;
	private String mCachedDirectionsStyle = null;
	private long mNativePtr;
	/**
	 * Stays zero until getNetworkDescription first builds the description, so solve passes a zero
	 * helper if neither that nor retrieveDefaultRouteTaskParameters ran first.
	 */
	private long mAttributeHelper;

	public LocalRouteTask(String pathToNapFile, String networkName) {
		mNativePtr = createNativeRouteTask(pathToNapFile, networkName);
	}

	@Override
	public RouteParameters retrieveDefaultRouteTaskParameters() {

		long nativePtr = getDefaultParameters(mNativePtr);
		RouteParameters parameters = new LocalRouteParameters(nativePtr);
		// support language and style are fixed, no need for the query
		parameters.setDirectionsLanguage("en");
		parameters.setDirectionsStyleName("NA Desktop");

		// Loading the description here also creates the attribute helper that solve depends on.
		if (mDescription == null)
			mDescription = getNetworkDescription();
		return parameters;
	}

	@Override
	public RouteResult solve(RouteParameters routeParams) {
		updateDirectionsRes(routeParams);

		// Output slots filled by augmentAttributes: slot 0 holds a replacement impedance name,
		// slot 1 the directions time attribute, and slot 2 is passed to updateConvenience; the
		// coefficients start at 1.0 and may be overwritten.
		String augmentedAttributeName[] = new String[3];
		double usedAttributeCoefficients[] = { 1.0, 1.0, 1.0 };
		String augmentedAccumulate[] = augmentAttributes(mAttributeHelper,
				routeParams.getImpedanceAttributeName(),
				routeParams.getAccumulateAttributeNames(),
				augmentedAttributeName, usedAttributeCoefficients);

		// If we find one, we update the parameters
		if (augmentedAttributeName[0] != null && augmentedAccumulate != null) {
			routeParams.setImpedanceAttributeName(augmentedAttributeName[0]);
			routeParams.setAccumulateAttributeNames(augmentedAccumulate);
			((LocalRouteParameters) routeParams)
					.setDirectionsTimeAttributeName(augmentedAttributeName[1]);
		}

		// The cast means a RouteParameters that is not a LocalRouteParameters fails here with a
		// ClassCastException.
		long nativePtr = solve(mNativePtr,
				((LocalRouteParameters) routeParams).getNativeHandle(), 0,
				routeParams);
		RouteResult rr = new RouteResult(nativePtr, routeParams);
		rr.updateConvenience(augmentedAttributeName[1],
				augmentedAttributeName[2], usedAttributeCoefficients[0],
				usedAttributeCoefficients[1], usedAttributeCoefficients[2]);
		return rr;
	}

	@Override
	public NetworkDescription getNetworkDescription() {
		NetworkDescription descr = mDescription;
		// Only the first call queries native code, adds the fixed language and style lists and
		// creates the attribute helper, so the helper is made once per cached description.
		if (mDescription != null)
			descr = mDescription;
		else {
			descr = getNetworkDescription(mNativePtr);
			descr.mSupportedDirectionsLanguages = Arrays
					.asList(directions_languages);
			descr.mSupportedDirectionsStyles = Arrays
					.asList(directions_styles);
			mDescription = descr;
			mAttributeHelper = createAttributeHelper(mNativePtr, null, null,
					null, null, null);
		}

		return descr;
	}

	@Override
	public void dispose() {

		// Each handle is zeroed after release, so a later dispose, such as the one from finalize
		// after an explicit call, passes zero to native code.
		dispose(mNativePtr);
		mNativePtr = 0;

		releaseAttributeHelper(mAttributeHelper);
		mAttributeHelper = 0;
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	private native long getDefaultParameters(long nativePtr);

	private native long createNativeRouteTask(String pathToNapFile, String networkName);

	private native NetworkDescription getNetworkDescription(long nativePtr);

	private native void dispose(long nativePtr);

	private native long solve(long nativePtr, long parpointer,
			long params_length, RouteParameters routeParams);

	private native void setDirectionsResource(long nativePtr,
			String directionsStringArray);

	/*
	 * Determine whether the direction resource is to be updated. If yes, load
	 * the json resource and pass into the native RouteTask object.
	 */
	private void updateDirectionsRes(RouteParameters routeParams) {

		if (!routeParams.isReturnDirections()) // No directions is processed, so no need to update.
			return;

		SolveCondition sc = new SolveCondition(
				SolveCode.INVALID_DIRECTIONS_STYLE);
		SolveCondition sc_language = new SolveCondition(
				SolveCode.INVALID_DIRECTIONS_LANGUAGE);

		String cur_direction_style = routeParams.getDirectionsStyleName();
		// A null result means no supported language matched, reported as an invalid directions
		// language.
		String cur_direction_language = generateFallbackLanguage(routeParams
				.getDirectionsLanguage());
		if (cur_direction_language == null) {
			throw new NetworkAnalystException(
					new SolveCondition[] { sc_language }, routeParams);
		}

		if (!containsCaseIgnore(directions_styles, cur_direction_style)) {
			throw new NetworkAnalystException(new SolveCondition[] { sc },
					routeParams);
		}

		// Both caches start null, so the first call with directions always loads; after that, only
		// a style or language differing ignoring case triggers a reload.
		if (mCachedDirectionsStyle == null
				|| !mCachedDirectionsStyle.equalsIgnoreCase(cur_direction_style)
				|| mCachedDirectionsLanguage == null
				|| !mCachedDirectionsLanguage
						.equalsIgnoreCase(cur_direction_language)) {
			// Read from one of the files
			String standard_name = "desktop";
			if ("NA Campus".equalsIgnoreCase(cur_direction_style))
				standard_name = "campus";
			else if ("NA Navigation".equalsIgnoreCase(cur_direction_style))
				standard_name = "navigation";

			// Example: style "NA Campus" with language "pt-BR" gives res/campus/pt-BR.json,
			// resolved relative to this class's package.
			String path = "res/" + standard_name + "/" + cur_direction_language
					+ ".json";
			InputStream io = getClass().getResourceAsStream(path);
			if (io == null)
				throw new NetworkAnalystException("Directions file missing");

			Scanner s = new Scanner(io);
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one string; an empty resource makes next() throw NoSuchElementException.
			String directionsResource = s.useDelimiter("\\A").next();
			s.close();
			setDirectionsResource(mNativePtr, directionsResource);
			// Also update the cache
			mCachedDirectionsStyle = cur_direction_style;
			mCachedDirectionsLanguage = cur_direction_language;

		}
	}

	/*
	 * Case-insensitive membership test; null or empty inputs give false.
	 */

	private static boolean containsCaseIgnore(String[] names, String t) {
		if (names == null || names.length == 0 || t == null)
			return false;

		for (String s : names) {
			if (t.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	/*
	 * Process fallback. Returns the supported language equal to the given one
	 * (ignoring case), otherwise a supported language the given one starts with.
	 */
	private static String generateFallbackLanguage(String cur_language) {
		if (cur_language == null)
			return null;

		String cur_best = null;
		String exact = null;

		// Example: "pt-br" equals "pt-BR" ignoring case and is returned as exact; "en-US" has no
		// exact match but starts with "en", so "en" is returned; "pt" gives null, because the test
		// is whether the request starts with a supported code, not the reverse.
		for (String lan : directions_languages) {
			if (lan.equalsIgnoreCase(cur_language)) {
				exact = lan;
				continue;
			}
			if (cur_language.toLowerCase().startsWith(lan.toLowerCase()))
				cur_best = lan;
		}

		if (exact != null)
			return exact;
		return cur_best;
	}

	static native long createAttributeHelper(long nativePtr,
			String[] costAttributeNames, String[] costAttributeUnits,
			String restrictionAttributeNames, String[] accumulateAttributeNames, String emissionBasedRestrictionAttributeNames);

	/**
	 * Fills attributeNameArray and coefficientArray in place and returns the accumulate names to
	 * use; solve treats a null return or a null slot 0 as no substitution.
	 */
	static native String[] augmentAttributes(long attributeHelper,
			String attribute, String[] accumulation,
			String[] attributeNameArray, double[] coefficientArray);

	static native void releaseAttributeHelper(long attributeHelper);
}
