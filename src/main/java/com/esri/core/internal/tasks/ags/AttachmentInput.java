package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of the attachment operations of one feature: the feature's object id, and either the
 * content to add (a file, or a stream with its name) or the ids of the attachments to delete.
 */
public class AttachmentInput extends ActionInput
{
	private static final long	serialVersionUID	= 1L;

	long						objectId;
	File						file;
	/**
	 * Transient: a serialized copy comes back with a null stream.
	 */
	transient InputStream		stream;
	String						streamName;
	String						mimeType;
	long[]						attachmentIds;
	String						gdbVersion;

	public AttachmentInput()
	{
	}

	public long getObjectId()
	{
		return objectId;
	}

	public void setObjectId(long objectId)
	{
		this.objectId = objectId;
	}

	/**
	 * The file is uploaded under its own file name; name is kept as the attachment name.
	 */
	public void setAttachment(File file, String name)
	{
		this.file = file;
		// Both setters write streamName. Neither clears the other one's content field.
		this.streamName = name;
	}

	public void setAttachment(InputStream stream, String name, String contentType)
	{
		this.stream = stream;
		this.streamName = name;
		this.mimeType = contentType;
	}

	public void setContentType(String contentType)
	{
		this.mimeType = contentType;
	}

	public File getFile()
	{
		return file;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setAttachmentIds(long[] attachmentIds)
	{
		this.attachmentIds = attachmentIds;
	}

	public String getGdbVersion()
	{
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion)
	{
		this.gdbVersion = gdbVersion;
	}

	/**
	 * The form or query values; the content of an added attachment goes into the multipart body
	 * instead.
	 */
	@Override
	public Map<String, String> generateRequestParams()
	{
		// LinkedHashMap keeps insertion order, so "f" is always first.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// An empty array is treated like null and sends no attachmentIds. For example, {3, 7, 12}
		// becomes "3,7,12".
		if (attachmentIds != null && attachmentIds.length > 0)
		{
			StringBuilder ids = new StringBuilder();
			for (long id : attachmentIds)
			{
				if (ids.length() > 0)
					ids.append(',');
				ids.append(id);
			}
			params.put("attachmentIds", ids.toString());
		}
		if (gdbVersion != null)
			params.put("gdbVersion", gdbVersion);
		return params;
	}

	@Override
	public boolean validate()
	{
		// Only the object id is checked, and 0, the default, passes.
		return objectId >= 0;
	}
}
