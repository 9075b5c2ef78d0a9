package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of the portal tasks: the portal the parsed results are bound to, plus the optional search
 * parameters and the relationship of a related-items request.
 */
public class PortalActionInput extends ActionInput {

	private static final long serialVersionUID = 1L;

	public final Portal portal;
	PortalQueryParams queryParams;
	PortalRelationshipType relationshipType;
	/**
	 * FORWARD unless set. A direction is sent only together with a relationship type.
	 */
	PortalRelationshipDirection relationshipDirection = PortalRelationshipDirection.FORWARD;

	public PortalActionInput(Portal portal) {
		this.portal = portal;
	}

	public void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	public void setRelationshipType(PortalRelationshipType relationshipType) {
		this.relationshipType = relationshipType;
	}

	public void setRelationshipDirection(PortalRelationshipDirection relationshipDirection) {
		this.relationshipDirection = relationshipDirection;
	}

	@Override
	public boolean validate() {
		// Only the portal is required. Query parameters and relationship are optional.
		return portal != null;
	}

	/**
	 * The search parameters when set, and the relationship type and direction when a type is set;
	 * the request handler adds f=json and the token.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		// The relationship entries are put into whatever map the query parameters return.
		Map<String, String> params = queryParams != null ? queryParams.generateRequestParams()
				: new LinkedHashMap<String, String>();
		// A direction set without a type is never sent.
		if (relationshipType != null) {
			params.put("relationshipType", relationshipType.toString());
			params.put("direction", relationshipDirection.toString());
		}
		return params;
	}
}
