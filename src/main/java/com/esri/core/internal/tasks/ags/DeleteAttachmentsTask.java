/*
 * Deletes attachments by posting the input's form values (f=json, the comma-joined attachmentIds
 * and an optional gdbVersion) to the feature's deleteAttachments url. Each element of the
 * "deleteAttachmentResults" array becomes one FeatureEditResult, in response order. Any other
 * field is skipped.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deletes attachments of one feature with a POST to serviceURL/<objectId>/deleteAttachments and
 * returns one result per attachment id.
 */
public class DeleteAttachmentsTask extends ServiceTask<FeatureEditResult[]>
{
	private static final long	serialVersionUID	= 1L;

	public DeleteAttachmentsTask(AttachmentInput _input, String serviceURL, UserCredentials _credentials,
			TaskListener<FeatureEditResult[]> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public DeleteAttachmentsTask(AttachmentInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	@Override
	public FeatureEditResult[] execute() throws IOException
	{
		// The cast holds because both constructors take an AttachmentInput.
		AttachmentInput input = (AttachmentInput) actionInput;
		// For example, serviceURL ".../FeatureServer/0" with objectId 12 posts to
		// ".../FeatureServer/0/12/deleteAttachments".
		JsonParser jp = HttpRequestHandler.postForm(new StringBuilder(serviceURL).append('/')
				.append(input.getObjectId()).append("/deleteAttachments").toString(),
				input.generateRequestParams(), false, getServiceCredentials());

		ArrayList<FeatureEditResult> results = new ArrayList<FeatureEditResult>();
		// A response that is not a JSON object throws instead of returning an empty result.
		if (!JsonGeneratorUtil.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the Delete Attachments result response.");
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("deleteAttachmentResults".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY)
			{
				while (jp.nextToken() != JsonToken.END_ARRAY)
					results.add(FeatureEditResult.fromJson(jp));
			}
			else
				jp.skipChildren();
		}
		jp.close();

		// If the response has no "deleteAttachmentResults" array, the returned array is empty.
		return results.toArray(new FeatureEditResult[] {});
	}
}
