/*
 * Sends the query parameters of a RendererGenerationParams to the layer's generateRenderer
 * operation, with the task's credentials, and parses the JSON answer into a Renderer. The second
 * constructor also hands a TaskListener on to ServiceTask.
 */
package com.esri.core.internal.tasks.ags.renderer;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

/**
 * Asks a layer to classify its features (serviceURL/generateRenderer) and returns the renderer
 * it answers with.
 */
public class RendererGenerationTask extends ServiceTask<Renderer> {

	private static final long serialVersionUID = 1L;

	public RendererGenerationTask(RendererGenerationParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public RendererGenerationTask(RendererGenerationParams params, String url, UserCredentials credentials,
			TaskListener<Renderer> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public Renderer execute() throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		// The operation name is appended straight to serviceURL, so that URL must be the layer's
		// own URL; a trailing slash on it would give a double slash.
		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL + "/generateRenderer",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			return JsonGeneratorUtil.readFeatureRenderer(jp);
		} finally {
			jp.close();
		}
	}
}
