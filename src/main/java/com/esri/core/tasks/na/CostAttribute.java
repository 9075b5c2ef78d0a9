package com.esri.core.tasks.na;

import java.util.ArrayList;
import java.util.List;

/**
 * Information regarding a cost attribute of a routing task. An attribute holds
 * information such as the name, {@linkplain AttributeUnits measurement units},
 * and optional attribute parameters.
 */
public class CostAttribute {
	private String mAttributeName = null;
	private AttributeUnits mAttributeUnits = AttributeUnits.UNKNOWN;
	private List<AttributeParameter> mAttributeParameters = new ArrayList<AttributeParameter>();
	
	
	/**
	 * The name of this {@link CostAttribute}.
	 * 
	 * @return The name of the cost attribute.
	 */
	public String getName() {
		return mAttributeName;
	}
	
	/**
	 * Gets the measurement unit of this {@link CostAttribute}
	 * 
	 * @return The measurement unit for the attribute
	 */
	public AttributeUnits getUnits() {
		return mAttributeUnits;
	}
		
	/**
	 * Parameters associated with this {@link CostAttribute}.
	 * 
	 * @return A list of {@link AttributeParameter} objects.
	 */
	public List<AttributeParameter> getParameters() {
		// Returns the live list, not a copy, so callers can change the parameters stored on this
		// attribute.
		return mAttributeParameters;
	}
	
	/**
	 * The list is stored as given, with no copy; a null paramList replaces the empty default list,
	 * so getParameters would return null.
	 */
	CostAttribute(String attributeName, AttributeUnits units, List<AttributeParameter> paramList) {
		mAttributeName = attributeName;
		mAttributeUnits = units;
		mAttributeParameters = paramList;
	}
}
