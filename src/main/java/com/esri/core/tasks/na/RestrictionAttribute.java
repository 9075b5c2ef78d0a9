package com.esri.core.tasks.na;

import java.util.ArrayList;
import java.util.List;

/**
 * Used with access restrictions and contains information about the attribute
 * used for checking the restriction and its attribute parameters.
 */
public class RestrictionAttribute {

	private String mAttributeName = null;
	private String mRestrictionUsageName = null;
	private List<AttributeParameter> mAttributeParameters = new ArrayList<AttributeParameter>();

	/**
	 * The name of the attribute.
	 */
	public String getName() {
		return mAttributeName;
	}

	/**
	 * The restriction usage name of the attribute.
	 */
	public String getRestrictionUsageName() {
		return mRestrictionUsageName;
	}

	/**
	 * The list of the attribute parameters.
	 */
	public List<AttributeParameter> getParameters() {
		return mAttributeParameters;
	}

	RestrictionAttribute(String attributeName, String restrictionUsageName, List<AttributeParameter> attributeParameters) {
		mAttributeName = attributeName;
		mRestrictionUsageName = restrictionUsageName;
		// The caller's list is stored as given, not copied, so getParameters returns that same
		// list and a null argument makes it return null.
		mAttributeParameters = attributeParameters;
	}
}
