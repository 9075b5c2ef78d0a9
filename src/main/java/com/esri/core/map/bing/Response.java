/*
 * Parses a JSON service response object into typed fields and a flat list of results. The caller
 * constructs it with a result class, optionally calls setOutSR, then calls fromJson once. Each
 * entry found under resourceSets[*].resources is created from that class by reflection and parses
 * itself, receiving the current outSR value.
 */
package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Response<V extends Result> {

	private String authenticationResultCode;
	private URL brandLogoUri;
	private String copyright;
	private int statusCode;
	private String statusDescription;
	private String traceId;
	private List<V> results;
	/**
	 * Must have an accessible no-argument constructor, since fromJson creates each result with
	 * newInstance.
	 */
	private Class<V> resultClass;
	/**
	 * Stays -1 until setOutSR is called; it is only read during fromJson, so set it before
	 * parsing.
	 */
	private int outSR = -1;

	public Response(Class<V> clazz){
		resultClass = clazz;
	}

	public String getAuthenticationResultCode() {
		return authenticationResultCode;
	}

	public URL getBrandLogoUri() {
		return brandLogoUri;
	}

	public String getCopyright() {
		return copyright;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getTraceId() {
		return traceId;
	}

	/**
	 * Null if the parsed object had no resourceSets key.
	 */
	public List<V> getResults(){
		return results;
	}

	public int getOutSR(){
		return outSR;
	}

	public void setOutSR(int outSR){
		this.outSR = outSR;
	}

	public void fromJson(JsonParser parser) throws IllegalAccessException, InstantiationException, MalformedURLException, JsonParseException {

		boolean success = JsonGeneratorUtil.isObjectStart(parser);
		if(!success)
			throw new EsriServiceException("This response cannot be parsed.");

		// Each pass reads a field name, then advances to its value; unknown values are skipped
		// whole so the loop stays on this object's own fields.
		while(parser.nextToken() != JsonToken.END_OBJECT){

			String currentName = parser.getCurrentName();
			parser.nextToken();

			if("authenticationResultCode".equals(currentName)){
				authenticationResultCode = parser.getText();
			}else if("brandLogoUri".equals(currentName)){
				brandLogoUri = new URL(parser.getText());
			}else if("copyright".equals(currentName)){
				copyright = parser.getText();
			}else if("statusCode".equals(currentName)){
				statusCode = parser.getIntValue();
			}else if("statusDescription".equals(currentName)){
				statusDescription = parser.getText();
			}else if("traceId".equals(currentName)){
				traceId = parser.getText();
			}else if("resourceSets".equals(currentName)){
				// Results from every resource set are flattened into this one list, in document
				// order.
				results = new ArrayList<V>();

				while(parser.nextToken() != JsonToken.END_ARRAY){
					while(parser.nextToken() != JsonToken.END_OBJECT){
						currentName = parser.getCurrentName();
						parser.nextToken();

						if("resources".equals(currentName)){
							while(parser.nextToken() != JsonToken.END_ARRAY){

								V result = resultClass.newInstance();
								result.fromJson(parser, outSR);
								results.add(result);
							}
						}else{

							parser.skipChildren();
						}
					}
				}
			}else {

				parser.skipChildren();
			}
		}
	}
}
