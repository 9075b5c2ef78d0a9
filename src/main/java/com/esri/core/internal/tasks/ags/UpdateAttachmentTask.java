/*
 * Replaces an existing attachment of a feature. The object id from an AttachmentUpdateInput forms
 * "<service URL>/<object id>/updateAttachment", and the attachment id and optional gdbVersion
 * become form fields. The new content is posted as a multipart part named "attachment". The JSON
 * reply is scanned for "updateAttachmentResult", which is decoded into the returned
 * FeatureEditResult.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.MultipartWriter;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.HashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UpdateAttachmentTask extends ServiceTask<FeatureEditResult>
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public FeatureEditResult execute() throws JsonParseException
	{
		return updateAttachment();
	}

	public UpdateAttachmentTask(AttachmentUpdateInput _input, String serviceURL, UserCredentials _credentials,
			TaskListener<FeatureEditResult> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public UpdateAttachmentTask(AttachmentUpdateInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public FeatureEditResult updateAttachment() throws JsonParseException
	{
		AttachmentUpdateInput updateInput = ((AttachmentUpdateInput) actionInput);

		StringBuilder urlStringBuilder = new StringBuilder(serviceURL);
		urlStringBuilder.append('/').append(updateInput.getObjectId());
		urlStringBuilder.append("/updateAttachment");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The map holds Objects, so the id goes in as a boxed Long rather than as a string.
		params.put("attachmentId", updateInput.getAttachmentId());
		
		if (updateInput.getGdbVersion() != null)
			params.put("gdbVersion", updateInput.getGdbVersion());

        MultipartWriter writer;
        
        // A non-null file takes precedence; otherwise the stream and its inputFileName are used,
        // and getFileName is passed in both branches.
        if(updateInput.getFile() != null)
            writer = new MultipartWriter(updateInput.getFile(), "attachment", updateInput.getFileName(),
                    params);
        else
            writer = new MultipartWriter(updateInput.getInputStream(), updateInput.getInputFileName(), "attachment",
                    updateInput.getFileName(), params);

		JsonParser jp = HttpRequestHandler.postStreamWithRetry(urlStringBuilder.toString(), writer, 1,
				getServiceCredentials());
		// Stays null if the reply has no updateAttachmentResult field, and null is then returned.
		FeatureEditResult result = null;

		// A reply that does not start with a JSON object raises EsriServiceException.
		if (!JsonGeneratorUtil.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the Update Attachement result response.");
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("updateAttachmentResult".equals(fieldName))
			{
				result = FeatureEditResult.fromJson(jp);
			}
			else
			{
				// Any other field is skipped as a whole, so the loop stays on top-level names.
				jp.skipChildren();
			}
		}
		jp.close();

		return result;
	}

}
