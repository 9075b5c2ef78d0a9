/*
 * Fetches an exported map as raw bytes: execute delegates to exportMap, which sends the parameters
 * built by the BinaryActionInput given at construction to the service URL with "/export" appended.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ActionTask extends ServiceTask<byte[]>
{

	private static final long	serialVersionUID	= 1L;

	@Override
	public byte[] execute()
	{
		return exportMap();
	}

	public ActionTask(BinaryActionInput _input, String serviceURL, UserCredentials _credentials,
			TaskListener<byte[]> listener)
	{
		super(_input, serviceURL, _credentials, listener);
	}

	public ActionTask(BinaryActionInput _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	public byte[] exportMap()
	{
		// The bytes are returned as received, with no parsing here; the input's returnJson flag
		// decides whether the request asks for f=json or f=image.
		byte[] data = ResourceFetcher.requestBytesWithListener(serviceURL + "/export", actionInput
				.generateRequestParams(), getServiceCredentials(), null);
		return data;
	}

}
