package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Geoprocessing Result information as defined by a GP Server when the Job Completes.
 */
public class GPResultResource
{
	/**
	 * Both arrays stay null when their key is absent from the response.
	 */
	private GPParameter[] outputParameters;
	private GPMessage[] messages;
	
	/**
	 * After the job completes without any error, information about your output parameters is attached to this field. 
	 * Output parameter types will be a {@link GPParameter}.
	 * 
	 * @return The Outputs to the task
	 */
	public GPParameter[] getOutputParameters()
	{
		return outputParameters;
	}
	
	/**
	 * Returns the Messages at the Service Execution
	 * @return The Messages at the Service Execution
	 */
	public GPMessage[] getMessages()
	{
		return messages;
	}
	
	/**
	 * Reads from json parser.
	 * 
	 * @param parser the {@link JsonParser} to read from
	 * @return the parsed {@link GPResultResource}
	 * @throws IOException
	 */
	public static GPResultResource fromJson(JsonParser parser) throws IOException
	{
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPJobResource.");
		
		GPResultResource gpJob = new GPResultResource();
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("results".equals(name)) {
				// A "results" value that is not an array is skipped, and outputParameters stays as
				// it was.
				if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
					parser.skipChildren();
					continue;
				}
				ArrayList<GPParameter> values = new ArrayList<GPParameter>();
				while(parser.nextToken()!=JsonToken.END_ARRAY)
				{
					
					// An entry with a null value or an unknown dataType comes back null and is
					// stored as a null element.
					GPParameter value = GPParameter.createFromJson(parser);
					values.add(value);
				}
				
				gpJob.outputParameters = values.toArray(new GPParameter[0]);
			} else if("messages".equals(name)){
				// Same rule as results: anything other than an array is skipped.
				if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
					parser.skipChildren();
					continue;
				}
				ArrayList<GPMessage> values = new ArrayList<GPMessage>();
				while(parser.nextToken()!=JsonToken.END_ARRAY)
					values.add(GPMessage.fromJson(parser));
				
				gpJob.messages = values.toArray(new GPMessage[0]);
			} else {
				parser.skipChildren();
			}
		}

		return gpJob;
	}
}
