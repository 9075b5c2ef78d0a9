/*
 * Posts the form built by an ApplyEditsInput to the service's "/applyEdits" endpoint and reads the
 * JSON reply into three arrays of edit results. The parser is walked one top-level field at a
 * time. The add, delete and update result arrays are decoded with FeatureEditResult.fromJson, and
 * every other field is skipped whole.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * <b> <u>Purpose</u>: </b> Apply Edits Task class
 * 
 */
public class ApplyEditsTask extends ServiceTask<FeatureEditResult[][]>
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public FeatureEditResult[][] execute() throws JsonParseException
	{
		return applyEdits();
	}

	public ApplyEditsTask(ApplyEditsInput _input, String serviceURL, UserCredentials _credentials,
			TaskListener<FeatureEditResult[][]> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public ApplyEditsTask(ApplyEditsInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public FeatureEditResult[][] applyEdits() throws JsonParseException
	{
		JsonParser jp = HttpRequestHandler.postForm(serviceURL + "/applyEdits", actionInput.generateRequestParams(),
				false, getServiceCredentials());
		// Slot 0 holds add results, slot 1 delete results and slot 2 update results; a slot whose
		// field is missing from the reply, or is not an array, stays null.
		FeatureEditResult[][] results = new FeatureEditResult[3][];
		// One list is reused for all three arrays, so it is cleared before each one and copied out
		// with toArray before the next field refills it.
		ArrayList<FeatureEditResult> feList = new ArrayList<FeatureEditResult>();

		if (!JsonGeneratorUtil.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the editing result response.");
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			// Advances from the field name to its value, so the checks below see the value's first
			// token.
			jp.nextToken();

			if ("addResults".equals(fieldName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					feList.clear();
					// Each fromJson call has to leave the parser on the last token of its element;
					// otherwise the next nextToken would not land on the following element or on
					// END_ARRAY.
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						FeatureEditResult fer = FeatureEditResult.fromJson(jp);
						feList.add(fer);
					}
					results[0] = feList.toArray(new FeatureEditResult[] {});
				}
			}
			else if ("deleteResults".equals(fieldName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					feList.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						FeatureEditResult fer = FeatureEditResult.fromJson(jp);
						feList.add(fer);
					}
					results[1] = feList.toArray(new FeatureEditResult[] {});
				}
			}
			else if ("updateResults".equals(fieldName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					feList.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						FeatureEditResult fer = FeatureEditResult.fromJson(jp);
						feList.add(fer);
					}
					results[2] = feList.toArray(new FeatureEditResult[] {});
				}
			}
			else
			{
				// skipChildren passes over a whole nested object or array, so the loop resumes at
				// the next top-level field.
				jp.skipChildren();
			}
		}
		jp.close();

		return results;
	}
}
