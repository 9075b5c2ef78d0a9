package com.esri.core.tasks.ags.find;

import com.esri.core.internal.tasks.ags.find.FindExecutor;
import com.esri.core.io.UserCredentials;

import java.util.List;

import org.codehaus.jackson.JsonParseException;

/**
 * Task to find features by searching their attributes. The find service is made
 * available by wrapping the text, field names and other parameters in a usable
 * task with {@link FindParameters#FindParameters(String, int[])}. The results
 * are represented by a list of {@link FindResult} objects.
 * <p>
 * Make sure the underlying server supports Find.
 * </p>
 * <p>
 * Example code:
 * 
 * <pre>
 * <code>
 *     // the map server's find service url
 *     String findUrlString = "http://sampleserver3.arcgisonline.com/ArcGIS/rest/services/SanFrancisco/MapServer";
 * 
 *     FindTask mFindTask = new FindTask(findUrlString);
 * 
 *     // setup search criteria
 *     FindParameters fParams = new FindParameters();
 * 
 *     // setup query text, search Golden Gate at all layers
 *     fParams.setSearchText("golden gate");
 *     fParams.setLayerIds(new int[]{-1});
 *     
 *     // containing search text
 *     fParams.setContainsSearchText(true);
 *     
 *     // output geometry
 *     fParams.setReturnGeometry(true);
 *     SpatialReference outSr = SpatialReference.create(4326);
 *     fParams.setOutputSpatialRef(outSr);
 * 
 *     // setup where clause for layer 0
 *     Map&lt;Integer, String&gt; layerDefs = new HashMap&lt;Integer, String&gt;();
 *     layerDefs.put(0, "POP04_SQMI &lt;= 1000");
 *     fParams.setLayerDefs(layerDefs);
 * 
 *     //apply dynamic layer
 *     DynamicLayerInfo[] dynamicLayerInfos = new DynamicLayerInfo[]{new DynamicLayerInfo(3, new LayerTableSource("TimeZone", new JoinTable("CTFIPS", "ANRC_TRACT", "TimeZone")))};
 *     fParams.setDynamicLayers(dynamicLayerInfos);
 *     
 *     //find
 *     List&lt;FindResult&gt; layerFindResults = mFindTask.execute(fParams);
 * 
 *     //prossess return result
 *     for (FindResult r : layerFindResults) {
 *       processFindResult(r);
 *     }
 *     
 * </code>
 * </pre>
 * 
 * </p>
 * 
 * @see FindResult
 */
public class FindTask {

	private String _url;
	private UserCredentials _credentials;

	/**
	 * Constructs a FindTask object to call the given URL, the URL should be
	 * from either map service or feature service.
	 * 
	 * @param url
	 *            the URL of the map service to find features.
	 */
	public FindTask(String url) {
		// No credentials. The executor receives null.
		_url = url;
	}

	/**
	 * Constructs a FindTask object to call the given URL, the URL should be
	 * from either map service or feature service.
	 * 
	 * @param url
	 *            the URL of the map service to find features.
	 * @param credentials
	 *            secured service credentials.
	 */
	public FindTask(String url, UserCredentials credentials) {
		// Stored as given. Unlike GenerateRendererTask, this does not call getCopy.
		_url = url;
		_credentials = credentials;
	}

	/**
	 * Gets the list of {@link FindResult} based on the parameter values. It
	 * queries all the layer and table features matching the criteria in
	 * {@code params}.
	 * 
	 * @param params
	 *            the search criteria.
	 * 
	 * @return the list of matched Find results.
	 */
	public List<FindResult> execute(FindParameters params)
			throws JsonParseException {
		// Builds a new executor for each call and returns its list directly on the calling thread.
		// A null params throws NullPointerException here.
		FindExecutor find = new FindExecutor(params.getParams(), _url,
				_credentials);
		return find.execute();
	}
}
