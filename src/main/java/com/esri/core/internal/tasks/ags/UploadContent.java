package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A file to upload and the content type its part is sent with.
 */
public class UploadContent extends ActionInput {
	private static final long serialVersionUID = 1L;

	final File file;
	final String mimeType;

	public UploadContent(File file, String mimeType) {
		this.file = file;
		this.mimeType = mimeType;
	}

	@Override
	public boolean validate() {
		// A null file, a missing path or a directory fails. The mimeType is not checked here.
		return file != null && file.isFile();
	}

	/**
	 * No form fields besides the file part; the request handler adds f=json and the token.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		return new HashMap<String, String>();
	}
}
