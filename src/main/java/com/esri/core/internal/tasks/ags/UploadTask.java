package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.MultipartEntity;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/**
 * Uploads a file to a service's "uploads/upload" endpoint as the multipart part "file"; the
 * returned item id is what later requests name as the upload id.
 */
public class UploadTask extends ServiceTask<UploadResult> {
	private static final long serialVersionUID = 1L;

	public UploadTask(UploadContent content, String serviceUrl, UserCredentials credentials,
			TaskListener<UploadResult> listener) {
		// "/uploads/upload" is appended to serviceUrl as given, so a trailing slash there gives a
		// double slash.
		super(content, serviceUrl + "/uploads/upload", credentials, listener);
	}

	@Override
	public UploadResult execute() throws IOException {
		// The input must be an UploadContent. Its file is read only here, at execute time.
		UploadContent content = (UploadContent) getActionInput();
		MultipartEntity entity = new MultipartEntity(content.file, "file", content.mimeType);
		// A response that is not a JSON object gives a null result, not an exception.
		return UploadResult.fromJson(HttpRequestHandler.postEntity(serviceURL, entity, 1, getServiceCredentials()));
	}
}
