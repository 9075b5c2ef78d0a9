package com.esri.core.map;

import java.util.Iterator;
import java.util.List;

/**
 * The class provides the base class for the feature result, it holds common information related to feature layer.
 * </br></br>
 *
 * This class is abstract. It may be sub-classed and must implement the <code>featureCount()</code> method which is used to get the number of features in feature result.
 */
public abstract class FeatureResult implements Iterable<Object>{
	
	private String displayFieldName;

	private String objectIdFieldName;
	
	private List<Field> fields;

	private boolean exceededTransferLimit;
	
	/**
	 * The iterator to iterate through features in feature result.
	 */
	private Iterator<Object> featureIterator;

	/**
	 * Every iterator() call returns this same instance, so the features can be walked only once. A
	 * second for-each continues from where the first one stopped.
	 */
	public FeatureResult(Iterator<Object> i) {
		featureIterator = i;
	}

	/**
	 * The iterator stays null here, so iterator() returns null and a for-each over this result
	 * throws NullPointerException.
	 */
	public FeatureResult() {
	}

	/**
	 * Fields, names and the limit flag are set only through the protected setters. Until a
	 * subclass sets them they stay null or false.
	 */
	public List<Field> getFields() {
		return fields;
	}

	protected void setFields(List<Field> fields)
	{
		this.fields = fields;
	}

	@Override
	public Iterator<Object> iterator() {
		return featureIterator;
	}
    
	/**
	 * Returns the field name that contains meaningful information.
	 * @return Field name.
	 */
	public String getDisplayFieldName()
	{
		return displayFieldName;
	}
	
	protected void setDisplayFieldName(String displayFieldName)
	{
		this.displayFieldName = displayFieldName;
	}

	/**
	 * Returns the field name that acts as the ObjectID field.
	 * @return ObjectID Field name.
	 */
	public String getObjectIdFieldName()
	{
		return objectIdFieldName;
	}
	
	protected void setObjectIdFieldName(String objectIdFieldName)
	{
		this.objectIdFieldName = objectIdFieldName;
	}
	
	/**
	 * Whether or not the resulting feature set exceeded the transfer limit. If true, there are more features that satisfy the query.
	 * 
	 * @return True, if there are more features that were not returned due to the max results limit, otherwise false.
	 */
	public boolean isExceededTransferLimit()
	{
		return exceededTransferLimit;
	}
	
	protected void setExceededTransferLimit(boolean exceededTransferLimit)
	{
		this.exceededTransferLimit = exceededTransferLimit;
	}

	/**
	 * Returns the total number of features in this feature result.
	 * 
	 * @return The number of features in this feature result.
	 *         
	 */
	public abstract long featureCount();
}
