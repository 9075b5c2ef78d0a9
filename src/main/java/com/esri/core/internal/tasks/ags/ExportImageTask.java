/*
 * Fetches an exported image as raw bytes: execute calls exportImage, which sends the map from the
 * ExportImageParams given at construction to the service URL with "/exportImage" appended, using
 * the task's credentials.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask extends ServiceTask<byte[]>
{

	private static final long	serialVersionUID	= 1L;

	@Override
	public byte[] execute()
	{
		return exportImage();
	}

	public ExportImageTask(ExportImageParams _input, String serviceURL, UserCredentials _credentials,
			TaskListener<byte[]> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public ExportImageTask(ExportImageParams _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public byte[] exportImage()
	{
		// The bytes are returned as received, with no decoding here.
		byte[] data = ResourceFetcher.requestBytesWithContext(serviceURL + "/exportImage",
				actionInput.generateRequestParams(), getServiceCredentials());
		return data;
	}
}
