package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPServiceInfo class contains information associated with
 * a geoprocessing service.
 */
public class GPServiceInfo {

	private String _currentVersion;
	private String _serviceDescription;
	private int _maximumRecords;
	private String _resultMapServerName;
	private GPTaskInfo.ExecutionType _executionType;
	private String[] _tasks;
		
	/**
	 * Creates a GPServiceInfo object based on a geoprocessing service URL.
	 * @param urlToGpService the URL of the service to which the parameter
	 *  value object pertains
	 * @return GPServiceInfo object, must not be <code>null</code>
	 * @throws JsonParseException if the json parser encounters an error
	 */
	public static GPServiceInfo fromUrl(String urlToGpService) throws JsonParseException {
		        
        // Sends the request with no parameters and no credentials.
        JsonParser jsonResponse = HttpRequestHandler.getJsonWithCredentials(urlToGpService, null, null);
        return fromJson(jsonResponse);
    }

    /**
     * Creates a GPServiceInfo object based on a Geoprocessing service URL.
     * @param urlToGpService the URL of the service to which the parameter
     *  value object pertains
     * @param credentials  user credentials
     * @return GPServiceInfo object, must not be <code>null</code>
     * @throws JsonParseException if the json parser encounters an error
     */
    public static GPServiceInfo fromUrl(String urlToGpService, UserCredentials credentials) throws JsonParseException {
        
        // Builds credentials scoped to this URL before the request is sent.
        ServiceCredentials serviceCredentials = ServiceCredentials.create(urlToGpService, credentials);
        
        JsonParser jsonResponse = HttpRequestHandler.getJsonWithCredentials(urlToGpService, null, serviceCredentials);
        return fromJson(jsonResponse);
    }
	
	/**
	 * Creates a GPServiceInfo object based on a JsonParser object created
	 *  from the serialized JSON response of a geoprocessing service.
	 * @param  json JsonParser
	 * @return GPServiceInfo object
	 * @throws JsonParseException if the json parser encounters an error
	 */
	public static GPServiceInfo fromJson(JsonParser json) throws JsonParseException {
		
		GPServiceInfo gpServiceInfo = new GPServiceInfo();
		if (!JsonGeneratorUtil.isObjectStart(json))
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");
		
		// The parser must sit on the root START_OBJECT here; each pass reads one field name, then
		// steps onto its value.
		while (json.nextToken() != JsonToken.END_OBJECT)
		{
			String jsonPropName = json.getCurrentName();
			// Moves from the field name to its value, so the getters below read the value and
			// skipChildren skips a nested value whole.
			json.nextToken();
			
			if ("currentVersion".equals(jsonPropName))
				gpServiceInfo.setCurrentVersion(json.getText());
			else if ("serviceDescription".equals(jsonPropName))
				gpServiceInfo.setServiceDescription(json.getText());
			else if ("maximumRecords".equals(jsonPropName))
				gpServiceInfo.setMaximumRecords(json.getIntValue());
			else if ("resultMapServerName".equals(jsonPropName))
				gpServiceInfo.setResultMapServerName(json.getText());
			else if ("executionType".equals(jsonPropName))
		    	gpServiceInfo.setExecutionType(GPTaskInfo.ExecutionType.fromString(json.getText()));
			else if ("tasks".equals(jsonPropName))
			{
				// A "tasks" value that is not an array is left unread; its token is simply stepped
				// past.
				if (json.getCurrentToken() == JsonToken.START_ARRAY)
				{	
					if (json.getCurrentToken() == JsonToken.START_ARRAY)
					{
						ArrayList<String> tasks = new ArrayList<String>();
						
						// Each array element is read as text, so nested objects or arrays in the
						// list would break the parse.
						while (json.nextToken() != JsonToken.END_ARRAY)
						{
							tasks.add(json.getText());
						}
						gpServiceInfo.setTasks(tasks.toArray(new String[0]));					
					}
				}
				
			} else {
				// Skips unknown fields; for an object or array value this jumps to its end so the
				// loop stays on field boundaries.
				json.skipChildren();
			}
		}
		
		return gpServiceInfo;
	}

	/**
	 * Gets a list of the tasks in the service.
	 * 
	 * @return an array of names of tasks
	 */
	public String[] getTasks() {
		return _tasks;
	}
	
	private void setTasks(String[] tasks) {
		_tasks = tasks;
	}

	/**
	 * Indicates whether a geoprocessing service is asynchronous or
	 * synchronous.
	 * 
	 * @return an ExecutionType whose value is either
	 *  "esriExecutionTypeAsynchronous" or "esriExecutionTypeSynchronous".
	 */
	public GPTaskInfo.ExecutionType getExecutionType() {
		return _executionType;
	}

	private void setExecutionType(GPTaskInfo.ExecutionType executionType) {
		_executionType = executionType;
	}

	/**
	 * Returns the name of the primary map service associated with a GP service.
	 * 
	 * @return a String containing the name of a primary map service
	 *  associated with this GP service
	 */
	public String getResultMapServerName() {
		return _resultMapServerName;
	}

	private void setResultMapServerName(String resultMapServerName) {
		_resultMapServerName = resultMapServerName;
	}

	/**
	 * Returns the limit of records for this GP service.
	 * 
	 * @return an int specifying the maximum number of records for for this
	 *  GP service
	 */
	public int getMaximumRecords() {
		return _maximumRecords;
	}

	private void setMaximumRecords(int maximumRecords) {
		_maximumRecords = maximumRecords;
	}

	/**
	 * Returns a brief description of the GP service.
	 * 
	 * @return a String containing a brief description of the GP service
	 */
	public String getServiceDescription() {
		return _serviceDescription;
	}

	private void setServiceDescription(String serviceDescription) {
		_serviceDescription = serviceDescription;
	}

	/**
	 * Returns the version of the REST API used in this GP service.
	 * 
	 * @return a String containing the version of the REST API
	 */
	public String getCurrentVersion() {
		return _currentVersion;
	}

	private void setCurrentVersion(String currentVersion) {
		_currentVersion = currentVersion;
	}
	
}
