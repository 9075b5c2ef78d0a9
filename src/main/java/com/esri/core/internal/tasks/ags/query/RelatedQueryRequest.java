package com.esri.core.internal.tasks.ags.query;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;

/**
 * Runs a related records query and gives, per origin object id, the related features as a
 * FeatureResult.
 */
public class RelatedQueryRequest {

	private final ActionInput input;
	private final String url;
	private final UserCredentials credentials;

	public RelatedQueryRequest(ActionInput input, String url, UserCredentials credentials) {
		this.input = input;
		this.url = url;
		this.credentials = credentials;
	}

	/**
	 * Returns null when the response holds no related record group, like the task it runs. A group
	 * without records maps to null.
	 */
	public Map<Long, FeatureResult> execute() throws IOException {
		Map<Integer, FeatureSet> groups = new QueryRelatedRecordsTask(input, url, credentials).queryRelatedRecords();
		if (groups == null)
			return null;
		// A LinkedHashMap keeps the groups in the order the task's map iterates them.
		Map<Long, FeatureResult> results = new LinkedHashMap<Long, FeatureResult>();
		for (Map.Entry<Integer, FeatureSet> group : groups.entrySet()) {
			FeatureSet set = group.getValue();
			FeatureResult result = null;
			// A null set is kept as a null value rather than dropped, so each group of the
			// response still has its key.
			if (set != null)
				result = new FeatureResultImpl(Arrays.asList(set.getGraphics()), set.getDisplayFieldName(),
						set.getObjectIdFieldName(), set.getFields(), set.isExceededTransferLimit());
			// The int key is widened to a Long without change, e.g. 42 becomes 42L.
			results.put(Long.valueOf(group.getKey().longValue()), result);
		}
		return results;
	}
}
