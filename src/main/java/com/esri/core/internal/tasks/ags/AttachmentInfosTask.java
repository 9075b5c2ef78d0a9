/*
 * Requests the attachment list of one feature from "<service URL>/<object id>/attachments" and
 * turns the JSON reply into AttachmentInfo objects. Only the top-level "attachmentInfos" array is
 * decoded; other fields are skipped with skipChildren.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AttachmentInfosTask extends ServiceTask<AttachmentInfo[]>
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public AttachmentInfo[] execute() throws JsonParseException
	{
		return fetchAttachmentInfos();
	}

	public AttachmentInfosTask(AttachmentInput _input, String serviceURL, UserCredentials _credentials,
			TaskListener<AttachmentInfo[]> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public AttachmentInfosTask(AttachmentInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public AttachmentInfo[] fetchAttachmentInfos() throws JsonParseException
	{
		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(new StringBuilder(serviceURL).append('/').append(
 ((AttachmentInput) actionInput).getObjectId()).append("/attachments")
				.toString(), actionInput.generateRequestParams(), getServiceCredentials());

		// The list starts empty and is filled only from the attachmentInfos array, so a reply
		// without that field gives an empty array rather than null.
		ArrayList<AttachmentInfo> attInfoList = new ArrayList<AttachmentInfo>();
		// A reply that does not start with a JSON object raises EsriServiceException before any
		// field is read.
		if (!JsonGeneratorUtil.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the result response.");
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			// Moves from the field name onto its value so START_ARRAY can be checked.
			jp.nextToken();
			if ("attachmentInfos".equals(fieldName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					// Clearing here means that if the array field appears more than once, only its
					// last occurrence is kept.
					attInfoList.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						AttachmentInfo attInfo = AttachmentInfo.fromJson(jp);
						attInfoList.add(attInfo);
					}
				}
			}
			else
				jp.skipChildren();
		}
		jp.close();

		AttachmentInfo[] data = attInfoList.toArray(new AttachmentInfo[] {});
		return data;
	}

}
