/*
 * Holds the input of a renderer generation request and turns it into query parameters. validate
 * accepts it only when a classification definition is set. generateRequestParams always sends
 * f=json, adds the definition as its JSON text when one is present, and adds the where clause only
 * when it is not empty.
 */
package com.esri.core.internal.tasks.ags.renderer;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.renderer.ClassificationDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of a layer's "generateRenderer" operation: how to classify, and optionally which
 * features to classify.
 */
public class RendererGenerationParams extends ActionInput {

	private static final long serialVersionUID = 1L;

	private ClassificationDefinition classificationDefinition;
	/**
	 * Optional filter; null or an empty string both leave the where key out of the request.
	 */
	private String where;

	public RendererGenerationParams(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	public ClassificationDefinition getClassificationDefinition() {
		return classificationDefinition;
	}

	public void setClassificationDefinition(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
	public boolean validate() {
		return classificationDefinition != null;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		if (classificationDefinition != null)
			params.put("classificationDef", classificationDefinition.toJson());
		// An empty where string counts as unset, so setWhere("") sends no where parameter at all.
		if (where != null && where.length() > 0)
			params.put("where", where);
		return params;
	}
}
