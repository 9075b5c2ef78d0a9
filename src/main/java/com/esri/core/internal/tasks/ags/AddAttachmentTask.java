/*
 * Uploads one attachment to an existing feature as a multipart POST and returns the service's edit
 * result. addAttachment builds the target URL from the service URL, the input's object id and an
 * optional gdbVersion query, then picks a file-based or stream-based MultipartWriter and posts it.
 * It then walks the top-level JSON object and parses only the addAttachmentResult member. execute
 * just delegates, so both entry points do the same work.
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

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Add Attachment metadata and file.
 * 
 * 
 */
public class AddAttachmentTask extends ServiceTask<FeatureEditResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 * @param listener
	 */
	public AddAttachmentTask(AttachmentInput params, String url, UserCredentials credentials,
			TaskListener<FeatureEditResult> listener) {
		super(params, url, credentials, listener);
	}

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credential
	 */
	public AddAttachmentTask(AttachmentInput params, String url, UserCredentials credential) {
		super(params, url, credential);
	}

	@Override
	public FeatureEditResult execute() throws JsonParseException {
		return addAttachment();
	}

	/**
	 * Add an attachment and its metadata to an existing feature.
	 * 
	 * @return feature edit result
	 * @throws JsonParseException
	 */
	public FeatureEditResult addAttachment() throws JsonParseException {
		// Both constructors only accept AttachmentInput, so this cast matches the input that was
		// passed in.
		AttachmentInput input = (AttachmentInput) actionInput;
		StringBuilder builder = new StringBuilder(serviceURL);
		// Example: service URL S, object id 12 and no gdbVersion give S + "/12/addAttachment".
		builder.append('/').append(input.getObjectId());
		builder.append("/addAttachment").append(input.getGdbVersion() == null ? "" : ("?gdbVersion="+ input.getGdbVersion()));

		// A non-null file takes precedence; otherwise the stream and its name are sent. Both cases
		// use the same "attachment" part name and the input's MIME type.
		MultipartWriter mpWriter = (input.getFile() != null) ? new MultipartWriter(input.getFile(), "attachment",
				input.getMimeType()) : new MultipartWriter(input.getStream(), input.getStreamName(), "attachment",
				input.getMimeType());
		JsonParser parser = HttpRequestHandler.postStreamWithRetry(builder.toString(), mpWriter,
				1, getServiceCredentials());
		FeatureEditResult result = null;
        // A response that does not begin with an object raises EsriServiceException before any
        // field is read.
        if (!JsonGeneratorUtil.isObjectStart(parser)) {
			throw new EsriServiceException("Unable to parse the Add Attachement result response.");
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String cfName = parser.getCurrentName();
			// Moves onto the field's value, so fromJson or skipChildren starts at that value.
			parser.nextToken();
			if ("addAttachmentResult".equals(cfName)) {
				result = FeatureEditResult.fromJson(parser);
			} else {
				// Skips the whole value, nested or not, so the loop only ever sees top-level field
				// names.
				parser.skipChildren();
			}
		}
		parser.close();
		// Stays null if the response object has no addAttachmentResult member.
		return result;
	}
}
