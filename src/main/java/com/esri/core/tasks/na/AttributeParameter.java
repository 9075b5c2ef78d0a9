package com.esri.core.tasks.na;

/**
 * Provides the name of an {@linkplain CostAttribute#getParameters() attribute
 * parameter} of a cost {@linkplain CostAttribute attribute} and its default
 * value, if present.
 */
public class AttributeParameter {
	private String mParameterName = null;
	private Object mDefaultParameterValue = null;
	
	/**
	 * Name of the parameter that can be used with this
	 * {@linkplain CostAttribute cost attribute}.
	 * 
	 * @return The name of the parameter.
	 */
	public String getName() {
		return mParameterName;
	}
	
	/**
	 * The default value of this {@linkplain AttributeParameter parameter}.
	 * 
	 * @return The default value of the parameter.
	 */
	public Object getDefaultValue() {
		return mDefaultParameterValue;
	}

	/**
	 * Package-private so only code in this package creates instances; both fields are set once
	 * here and never changed after, since the class has no setters.
	 */
	AttributeParameter(String name, Object defaultVal) {
		mParameterName = name;
		mDefaultParameterValue = defaultVal;
	}
}
