/*
 * Builds the form parameters for an apply-edits request. Added and updated features are serialized
 * to JSON arrays, with the input's spatial reference passed to the serializer, and deleted object
 * ids become a comma-separated list. Each group is sent only when its array is non-null. Added
 * features always carry geometry, while updates follow the withGeometry flag.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplyEditsInput extends ActionInput
{
	private static final long	serialVersionUID	= 1L;

	public boolean				withGeometry	= true;
	
	public Feature[] adds;
	public Feature[] updates;
	public long[] deletes;
	
	SpatialReference spatialReference; // spatial reference used when serializing the features
	private String gdbVersion = null;
	
	public SpatialReference getSpatialReference()
	{
		return spatialReference;
	}
	public void setSpatialReference(SpatialReference spatialReference)
	{
		this.spatialReference = spatialReference;
	}
	
	public String getGdbVersion()
	{
		return gdbVersion;
	}
	public void setGdbVersion(String gdbVersion)
	{
		this.gdbVersion = gdbVersion;
	}
	
	@Override
	public Map<String, String> generateRequestParams()
	{
		// LinkedHashMap keeps the keys in insertion order, so the request lists f, adds, deletes,
		// updates and gdbVersion in that order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		
		if (adds != null)
			params.put("adds", featuresToJson(adds, true));
		if (deletes != null)
			params.put("deletes", objectIdsToString(deletes));
		if (updates != null)
			params.put("updates", featuresToJson(updates, withGeometry));
		
		if (gdbVersion != null)
			params.put("gdbVersion", gdbVersion);

		return params;
	}

	@Override
	public boolean validate()
	{
		return true;
	}
	
	/**
	 * Skips null features and features whose JSON comes back null, and puts commas only between
	 * written entries; for example [a, null, b] yields "[ja,jb]", and an all-null array still
	 * yields "[]".
	 */
	String featuresToJson(Feature[] feats, boolean withGeometry){
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean isFirst = true;
		for (Feature f : feats) {
			if (f != null) {
				if (isFirst) {
					String json = JsonGeneratorUtil.featureToJson(f, 
							spatialReference, withGeometry);
					if (json != null) {
						sb.append(json);
						isFirst = false;
					}
				} else {
					String json = JsonGeneratorUtil.featureToJson(f, 
							spatialReference, withGeometry);
					if (json != null) {
						sb.append(',');
						sb.append(json);
					}
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Drops negative ids, so {5, -1, 7} becomes "5,7"; if no id is kept the result is an empty
	 * string, which is still sent as the deletes value.
	 */
	String objectIdsToString(long[] array) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (long id : array) {
			if (id >= 0) {
				if (isFirst) {
					sb.append(id);
					isFirst = false;
				} else {
					sb.append(','); sb.append(id);
				}
			}
		}
		return sb.toString();
	}
}
