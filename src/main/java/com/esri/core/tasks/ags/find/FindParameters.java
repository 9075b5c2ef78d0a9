package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.find.FindParams;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.LayerInfo;

import java.util.Map;

/**
 * Sets parameters of the find task.
 * <p>
 * params field may contain a space, in which case quotation mark should be used to wrap the field alias in the format
 * "field alias" as the value of the searchFields parameter.
 * </p>
 * 
 * <p>
 * The sample code:
 * 
 * <pre>
 * <code>
 *       FindParameters fParams = new FindParameters();
 * 
 *       //setup query text, search Baltimore at all layers
 *       fParams.setSearchText("Baltimore");
 *       fParams.setLayerIds(new int[]{-1});
 *       
 *       //containing search text
 *       fParams.setContainsSearchText(true);
 *       
 *       //output geometry
 *       fParams.setReturnGeometry(true);
 *       SpatialReference outSr = SpatialReference.create(4326);
 *       fParams.setOutputSpatialRef(outSr);
 * 
 *       // setup where clause for layer 0
 *       Map<Integer, String> layerDefs = new HashMap<Integer, String>();
 *       layerDefs.put(0, "NAME = 'MD'");
 *       fParams.setLayerDefs(layerDefs);
 * 
 *       //apply dynamic layer
 *       DynamicLayerInfo[] dynamicLayerInfos = new DynamicLayerInfo[]{new DynamicLayerInfo(3, new LayerTableSource("MDInfo", new JoinTable("MD.FIPS", "MDInfo.STATE_FIPS", "MDInfo")))};
 *       fParams.setDynamicLayers(dynamicLayerInfos);
 *       
 *       //find
 *       List&lt;FindResult&gt; layerFindResults = mFindTask.execute(fParams);
 * 
 *       //prossess return result
 *       for (FindResult r : layerFindResults) {
 *         processFindResult(r);
 *       }
 *     }
 * </code>
 * </pre>
 * 
 * </p>
 */
public class FindParameters {

	/**
	 * Created once and never replaced. Every setter except setDynamicLayers writes straight into
	 * it.
	 */
	private final FindParams _params = new FindParams();
	/**
	 * Keeps the caller's array as given. _params holds only the LayerInfo objects derived from it.
	 */
	private DynamicLayerInfo[] dynamicLayerInfos;

	/**
	 * Creates an empty set of parameters, one or more setter methods should be
	 * called on the object before using it for the task.
	 */
	public FindParameters() {
	}

	/**
	 * Sets the search text and layer Ids on which to perform find.
	 * 
	 * @param searchText
	 *            the text to search.
	 * @param layerIds
	 *            only search these layers based on the layer Id.
	 */
	public FindParameters(String searchText, int[] layerIds) {
		// Only text and layer ids are set here. Every other value keeps the FindParams default.
		_params.setSearchText(searchText);
		_params.setLayerIds(layerIds);
	}

	// Retrieves all params for this find operation.
	FindParams getParams() {
		// Returns the live instance. FindTask reads it when execute runs, so setter calls made
		// between executes change the next request.
		return _params;
	}

	/**
	 * Gets the text to search.
	 */
	public String getSearchText() {
		return _params.getSearchText();
	}

	/**
	 * Sets the text to search.
	 * 
	 * @param searchText
	 *            the search text.
	 */
	public void setSearchText(String searchText) {
		_params.setSearchText(searchText);
	}

	/**
	 * Gets whether the search should match values containing the search text.
	 * 
	 * @return true if values containing the search text match
	 */
	public boolean isContainsSearchText() {
		return _params.isContainsSearchText();
	}

	/**
	 * Sets whether the search should match values containing the search text.
	 * 
	 * @param containsSearchText
	 *            true if values containing the search text match.
	 */
	public void setContainsSearchText(boolean containsSearchText) {
		_params.setContainsSearchText(containsSearchText);
	}

	/**
	 * Gets the fields to search against.
	 * 
	 * @return list of fields to search.
	 */
	public String[] getSearchFields() {
		return _params.getSearchFields();
	}

	/**
	 * Sets the fields to search against.
	 * 
	 * @param searchFields
	 *            list of fields to search.
	 */
	public void setSearchFields(String[] searchFields) {
		_params.setSearchFields(searchFields);
	}

	/**
	 * Gets the spatial reference to project the results to.
	 * 
	 * @return the spatial reference.
	 */
	public SpatialReference getOutputSpatialRef() {
		return _params.getOutputSpatialRef();
	}

	/**
	 * Sets the spatial reference to project the returned geometry to. Returned
	 * only when {@link FindParameters#isReturnGeometry()} equal to true.
	 * 
	 * @param outputSpatialRef
	 *            the spatial reference.
	 */
	public void setOutputSpatialRef(SpatialReference outputSpatialRef) {
		_params.setOutputSpatialRef(outputSpatialRef);
	}

	/**
	 * Gets the SQL definition which applied to layers.
	 * 
	 * @return A map of SQL definitions that are applied to layers.
	 */
	public Map<Integer, String> getLayerDefs() {
		return _params.getLayerDefs();
	}

	/**
	 * Sets the SQL definitions to be applied to layers.
	 * 
	 * @param layerDefs
	 *            A map of SQL definitions that are applied to layers.
	 */
	public void setLayerDefs(Map<Integer, String> layerDefs) {
		_params.setLayerDefs(layerDefs);
	}

	/**
	 * Gets the Ids of the layers to search on.
	 * 
	 * @return the layers Ids to be searched.
	 */
	public int[] getLayerIds() {
		return _params.getLayerIds();
	}

	/**
	 * Sets the Ids of the layers to search on.
	 * 
	 * @param layerIds
	 *            the layer Ids to be searched.
	 */
	public void setLayerIds(int[] layerIds) {
		_params.setLayerIds(layerIds);
	}

	/**
	 * Gets whether the find will returns Geometry of features.
	 * 
	 * @return true if we return geometry of features.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * Sets whether the find will returns Geometry of features.
	 * 
	 * @param returnGeometry
	 *            true if we return geometry of features.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Gets the maximum Allowable Offset. This option can be used to specify the
	 * offset value used by Generalize.
	 * 
	 * @return the maximum Allowable Offset.
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Sets the maximum Allowable Offset. This option can be used to specify the
	 * offset value used by Generalize.
	 * 
	 * @param maxAllowableOffset
	 *            the maximum Allowable Offset.
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * The number of decimal places in the response geometries returned by the
	 * query operation. This applies to x- and y-values only (not z- or
	 * m-values).
	 * 
	 * @return the number of decimal places
	 */
	public int getGeometryPrecision() {
		return _params.getGeometryPrecision();
	}

	/**
	 * The number of decimal places in the response geometries returned by the
	 * query operation. This applies to x- and y-values only (not z- or
	 * m-values).
	 * 
	 * @param geometryPrecision
	 *            the number of decimal places
	 */
	public void setGeometryPrecision(int geometryPrecision) {
		_params.setGeometryPrecision(geometryPrecision);
	}

	/**
	 * Gets the dynamic layer info.
	 * 
	 * @return the dynamicLayerInfos
	 */
	public DynamicLayerInfo[] getDynamicLayers() {
		return dynamicLayerInfos;
	}

	/**
	 * Sets the dynamic layer info.
	 * 
	 * @param dynamicLayerInfos
	 *            the dynamicLayerInfos to set
	 */
	public void setDynamicLayers(DynamicLayerInfo[] dynamicLayerInfos) {
		// A null array clears the stored array but leaves any layer infos set earlier in _params
		// unchanged.
		this.dynamicLayerInfos = dynamicLayerInfos;
		if (dynamicLayerInfos != null) {
			// One LayerInfo per entry, in the same order. For example, DynamicLayerInfo(3, source)
			// becomes LayerInfo(3, source). An empty array sets an empty layer-info array.
			LayerInfo[] ls = new LayerInfo[dynamicLayerInfos.length];
			int j = 0;
			for (DynamicLayerInfo d : dynamicLayerInfos) {
				// A null element in the array throws NullPointerException at getId.
				ls[j++] = new LayerInfo(d.getId(), d.getLayerSource());
			}
			// The getter still returns the original DynamicLayerInfo array, not these derived
			// objects.
			_params.setLayerInfos(ls);
		}
	}

	/**
	 * Gets whether the result should return the z-coordinate, if the geometry
	 * contains z-values.
	 * 
	 * @return true if the result contains z-coordinate.
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets whether the result should return the z-coordinate, if the geometry
	 * contains z-values.
	 * 
	 * @param returnZ
	 *            true if the result contains z-coordinate.
	 */
	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * Gets whether the result should return the m-coordinate, if the geometry
	 * contains m-values.
	 * 
	 * @return true if the result contains m-coordinate.
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets whether the result should return the m-coordinate, if the geometry
	 * contains m-values.
	 * 
	 * @param returnM
	 *            true if the result contains m-coordinate.
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/**
	 * Gets the geodatabase version.
	 * 
	 * @return name of the geodatabase version.
	 */
	public String getGdbVersion() {
		return _params.getGdbVersion();
	}

	/**
	 * The geodatabase version.
	 * 
	 * @param gdbVersion
	 *            the name of the geodatabase version.
	 */
	public void setGdbVersion(String gdbVersion) {
		_params.setGdbVersion(gdbVersion);
	}
}
