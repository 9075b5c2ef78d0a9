/*
 * Opens a stream on a feature's attachments resource: the URL is the service URL plus "/" plus the
 * input's object id plus "/attachments", sent with the input's parameters and the task's
 * credentials.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class AttachmentDownloadTask extends ServiceTask<InputStream>
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public InputStream execute()
	{
		return downloadAttachment();
	}

	public AttachmentDownloadTask(AttachmentInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public InputStream downloadAttachment()
	{
		// The stream is returned unread and is not closed here, so the caller owns it and has to
		// close it.
		return ResourceFetcher.openStream2(new StringBuilder(serviceURL).append('/').append(
 ((AttachmentInput) actionInput).getObjectId()).append("/attachments")
				.toString(), actionInput.generateRequestParams(), getServiceCredentials());
	}
}
