package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPTaskInfo class contains information associated with
 * a geoprocessing task in a geoprocessing service.
 */
public class GPTaskInfo {
	
	public enum ExecutionType {
		ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"),
		ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

		String value;
		static ExecutionType fromString( String value ) {
					        				        			
			// Matching ignores case; an unknown string gives null. A null value throws.
			ExecutionType et = null;
			if ( value.equalsIgnoreCase( "esriExecutionTypeSynchronous" ) )
			{
				et = ESRI_EXECUTION_TYPE_SYNCHRONOUS;
			}
			if ( value.equalsIgnoreCase( "esriExecutionTypeAsynchronous" ) )
			{
				et = ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
			}
			
			return et;
		}
		ExecutionType( String value ) {
		    this.value = value;
		}
		
		public final String toString( ) {
			return value;
		}
	}
	
	public enum ParamType {
		ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"), 
		ESRI_GP_PARAMETER_TYPE_OPTIONAL("esriGPParameterTypeOptional"),
		ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");
		
		String value;
		static ParamType fromString( String value ) {
					        				        			
			// Any string other than Optional or Derived, ignoring case, maps to Required.
			ParamType pt = ESRI_GP_PARAMETER_TYPE_REQUIRED;
			if ( value.equalsIgnoreCase( "esriGPParameterTypeOptional" ) )
			{
				pt = ESRI_GP_PARAMETER_TYPE_OPTIONAL;
				
			}
			if ( value.equalsIgnoreCase( "esriGPParameterTypeDerived" ) )
			{
				pt = ESRI_GP_PARAMETER_TYPE_DERIVED;
			}
			
			return pt;
		}
		ParamType( String value ) {
		    this.value = value;
		}
		
		public final String toString( ) {
			return value;
		}

	}

	public enum ParamDirection {
		ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"), 
		ESRI_GP_PARAMETER_DIRECTION_OUTPUT("esriGPParameterDirectionOutput");
		
		String value;
		
		static ParamDirection fromString( String value ) {					        				        			
			// Anything other than the output string maps to Input.
			ParamDirection pd = ESRI_GP_PARAMETER_DIRECTION_INPUT;
			if ( value.equalsIgnoreCase( "esriGPParameterDirectionOutput" ) )
			{
				pd = ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
			}
			
			return pd;
		}
		
		ParamDirection( String value ) {
		    this.value = value;
		}
		
		public final String toString( ) {
			return value;
		}
	}
	
	private String _name;
	private String _displayName;
	private String _category;
	private String _helpUrl;
	private ExecutionType _execType;
	private GPParameterInfo[] _parameterInfo;
	
	/**
	 * GPParameterInfo object associated with a geoprocessing task.
	 */
	public static class GPParameterInfo {
		
		private String _name;
		private String _displayName;
		private String _category;
		private Class<?> _dataType;
		private ParamDirection _direction;
		private ParamType _type;
		private String[] _choiceList;
		private GPParameter _defaultValue;
		
		/**
		 * Creates a GPParameterInfo object based on a JsonParser object
		 * created from the serialized JSON response of a geoprocessing task.
		 * 
		 * @param json JsonParser
		 * @return GPParameterInfo object, must not be <code>null</code>
		 * @throws IOException if an I/O error has occurred or the request is
		 * not authorized
		 */
		public static GPParameterInfo fromJson(JsonParser json) throws IOException {
			
			GPParameterInfo paramInfo = new GPParameterInfo();
			if (!JsonGeneratorUtil.isObjectStart(json))
				throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");
			GPParameter defaultValue = null;
			while (json.nextToken() != JsonToken.END_OBJECT)
			{
				String jsonPropName = json.getCurrentName();
				json.nextToken();
				
				// Name and display name are trimmed; a null text here would throw.
				if ("name".equals(jsonPropName))
					paramInfo.setName(json.getText().trim());
				else if ("dataType".equals(jsonPropName))
			    	paramInfo.setDataType(json.getText());
				else if ("displayName".equals(jsonPropName))
					paramInfo.setDisplayName(json.getText().trim());
				else if ("direction".equals(jsonPropName))
					paramInfo.setDirection(ParamDirection.fromString(json.getText()));
				else if ("defaultValue".equals(jsonPropName))
				{
					// Only an object default is parsed; a scalar or array default is skipped and
					// stays null.
					if (json.getCurrentToken() == JsonToken.START_OBJECT)
					{
						defaultValue = GPParameter.createFromJson(json);
						paramInfo.setDefaultValue(defaultValue);
					}
					else
						json.skipChildren();
				}
				else if ("parameterType".equals(jsonPropName))
					paramInfo.setParameterType(ParamType.fromString(json.getText()));
				else if ("category".equals(jsonPropName))
					paramInfo.setCategory(json.getText());
				else if ("choiceList".equals(jsonPropName))
				{
					if (json.getCurrentToken() == JsonToken.START_ARRAY)
					{
						ArrayList<String> choices = new ArrayList<String>();
						
						while (json.nextToken() != JsonToken.END_ARRAY)
						{
							// Nested objects or arrays in the choice list are skipped; only scalar
							// entries are kept.
							if (json.getCurrentToken() != JsonToken.START_OBJECT
									&& json.getCurrentToken() != JsonToken.START_ARRAY)
								choices.add(json.getText());
							else
								json.skipChildren();
						}
						paramInfo.setChoiceList(choices.toArray(new String[0]));					
					}
				}
				else {
					json.skipChildren();
				}
			}
			
			// Set after the loop because "name" may follow "defaultValue" in the JSON.
			if (defaultValue != null)
				defaultValue.setParamName(paramInfo.getName());
		    		
			return paramInfo;
		}
		
		protected void setName(String name) {
			this._name = name;
		}

		/**
		 * Gets the name of the geoprocessing parameter associated with this
		 * object.
		 * 
		 * @return a String containing the parameter name
		 */
		public String getName() {
			return _name;
		}
		
		protected void setDisplayName(String displayName) {
			this._displayName = displayName;
		}

		/**
		 * Gets the display name of the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return a String containing the display name of the parameter
		 */
		
		public String getDisplayName() {
			return _displayName;
		}
		
		protected void setCategory(String category) {
			this._category = category;
		}

		/**
		 * Gets the category of the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return a String containing the category of the parameter
		 */
		public String getCategory() {
			return _category;
		}

		protected void setDataType(String dataType) {
			
	        // Matched by substring in this order: GPRasterDataLayer is tested before GPRasterData,
	        // which it contains. An unmatched type leaves the class unset.
	        if (dataType.contains("GPBoolean"))
	            _dataType = GPBoolean.class;
	        else if (dataType.contains("GPDataFile"))
	            _dataType = GPDataFile.class;
	        else if (dataType.contains("GPDate"))
	            _dataType = GPDate.class;
	        else if (dataType.contains("GPDouble"))
	            _dataType = GPDouble.class;
	        else if (dataType.contains("GPFeatureRecordSetLayer"))
	            _dataType = GPFeatureRecordSetLayer.class;
	        else if (dataType.contains("GPLinearUnit"))
	            _dataType = GPLinearUnit.class;
	        else if (dataType.contains("GPLong"))
	            _dataType = GPLong.class;
	        else if (dataType.contains("GPMapImage"))
	            _dataType = GPMapImage.class;
	        else if (dataType.contains("GPRasterDataLayer"))
	            _dataType = GPRasterDataLayer.class;
	        else if (dataType.contains("GPRasterData"))
	            _dataType = GPRasterData.class;
	        else if (dataType.contains("GPRecordSet"))
	            _dataType = GPRecordSet.class;
	        else if (dataType.contains("GPString"))
	            _dataType = GPString.class;
		}
		
		/**
		 * Gets a Java Class definition for the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return a Class containing the definition for the parameter
		 */
		public Class<?> getDataType() {
			return _dataType;
		}

		protected void setDirection(ParamDirection direction) {
			this._direction = direction;
		}
		
		/**
		 * Gets the direction of the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return the direction of the parameter
		 */
		public ParamDirection getDirection() {
			return _direction;
		}

		protected void setParameterType(ParamType type) {
			this._type = type;
		}

		/**
		 * Gets the type of the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return the type of the parameter
		 */
		public ParamType getParameterType() {
			return _type;
		}
		
		protected void setChoiceList(String[] choiceList) {
			this._choiceList = choiceList;
		}

		/**
		 * Gets a list of values for a geoprocessing parameter.
		 * 
		 * @return an array of string values pertaining to the parameter.
		 */
		public String[] getChoiceList() {
			return _choiceList;
		}

		protected void setDefaultValue(GPParameter defaultValue) {
			this._defaultValue = defaultValue;
		}

		/**
		 * Gets the default value of the geoprocessing parameter associated with
		 * this object.
		 * 
		 * @return a GPParameter containing the default value of the parameter
		 */
		public GPParameter getDefaultValue() {
			return _defaultValue;
		}
	}
		
	/**
	 * Creates a GPTaskInfo object based on a geoprocessing task URL. 
	 * 
	 * @param urlToGpTask the URL of the GPTask object
	 * @return GPTaskInfo object, must not be <code>null</code>
	 * @throws IOException if an I/O error has occurred or the request is
	 * not authorized
	 */
	public static GPTaskInfo fromUrl(String urlToGpTask) throws IOException
	{
		// Sends the request with no parameters and no credentials.
		JsonParser jsonResponse = HttpRequestHandler.getJson(urlToGpTask, null);
		return fromJson(jsonResponse);
	}
	
    /**
     * Creates a GPTaskInfo object based on a geoprocessing task URL.
     * 
     * @param urlToGpTask the URL of the GPTask object
     * @param credentials  user credentials
     * @return GPTaskInfo object, must not be <code>null</code>
     * @throws IOException if an I/O error has occurred or the request is
     * not authorized
     */
    public static GPTaskInfo fromUrl(String urlToGpTask, UserCredentials credentials) throws IOException
    {
        ServiceCredentials serviceCredentials = ServiceCredentials.create(urlToGpTask, credentials);
        JsonParser jsonResponse = HttpRequestHandler.getJsonWithCredentials(urlToGpTask, null, serviceCredentials);
        
        return fromJson(jsonResponse);
    }
	
	/**
	 * Creates a GPTaskInfo object based on a JsonParser object created
	 * from the serialized JSON response of a geoprocessing task.
	 * 
	 * @param json JsonParser
	 * @return GPTaskInfo object
	 * @throws IOException if an I/O error has occurred or the request is
	 * not authorized
	 */
	public static GPTaskInfo fromJson(JsonParser json) throws IOException {
		
		if (!JsonGeneratorUtil.isObjectStart(json))
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");
		
		GPTaskInfo taskInfo = new GPTaskInfo();
		while (json.nextToken() != JsonToken.END_OBJECT)
		{
			String jsonPropName = json.getCurrentName();
			json.nextToken();
			
			if ("name".equals(jsonPropName))
				taskInfo.setName(json.getText());
			else if ("displayName".equals(jsonPropName))
				taskInfo.setDisplayName(json.getText());
			else if ("category".equals(jsonPropName))
				taskInfo.setCategory(json.getText());
			else if ("helpUrl".equals(jsonPropName))
				taskInfo.setHelpUrl(json.getText());
			else if ("executionType".equals(jsonPropName))
		    	taskInfo.setExecutionType(ExecutionType.fromString(json.getText()));
			else if ("parameters".equals(jsonPropName))
			{
				// A "parameters" value that is not an array is not read; only object elements
				// become parameter infos.
				if (json.getCurrentToken() == JsonToken.START_ARRAY)
				{	
						ArrayList<GPParameterInfo> params = new ArrayList<GPParameterInfo>();
						
						while (json.nextToken() != JsonToken.END_ARRAY)
						{
							if (json.getCurrentToken() == JsonToken.START_OBJECT)
								params.add(GPParameterInfo.fromJson(json));
							else
								json.skipChildren();
						}
						taskInfo.setParameters(params.toArray(new GPParameterInfo[0]));					
				}
	         } else {
				json.skipChildren();
			}
		}
		
		return taskInfo;
	}
	
	protected void setName(String name) {
		this._name = name;
	}
	
	/**
	 * Returns the name of a geoprocessing task.
	 * 
	 * @return a String containing the name of a GPTask object
	 */
	public String getName() {
		return _name;
	}
	
	protected void setDisplayName(String displayName) {
		this._displayName = displayName;
	}
	
	/**
	 * Returns the display name a geoprocessing task.
	 * 
	 * @return a String containing the display name of a GPTask object
	 */
	public String getDisplayName() {
		return _displayName;
	}
	
	protected void setCategory(String category) {
		this._category = category;
	}
	
	/**
	 * Returns the category of a geoprocessing task.
	 * 
	 * @return a String containing the category of a GPTask object
	 */
	public String getCategory() {
		return _category;
	}
	
	protected void setHelpUrl(String helpUrl) {
		this._helpUrl = helpUrl;
	}

	/**
	 * Returns the URL of a geoprocessing task help page.
	 * 
	 * @return a String containing the URL of a GPTask help page
	 */
	public String getHelpUrl() {
		return _helpUrl;
	}	

	protected void setExecutionType(ExecutionType execType) {
		this._execType = execType;
	}


	/**
	 * Gets the execution type of a geoprocessing task.
	 * 
	 * @return the execution type, either asynchronous or synchronous
	 */
	public ExecutionType getExecutionType() {
		return _execType;
	}
	
	protected void setParameters(GPParameterInfo[] parameterInfo) {
		this._parameterInfo = parameterInfo;
	}

	/**
	 * Returns an array of GPParameterInfo objects describing
	 * the parameters of a geoprocessing task.
	 * 
	 * @return an array of GPParameterInfo objects describing the parameters
	 *  of the GPTask object
	 */
	public GPParameterInfo[] getParameters() {
		return _parameterInfo;
	}
}
