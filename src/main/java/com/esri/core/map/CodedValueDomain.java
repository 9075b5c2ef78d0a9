/*
 * Holds a domain as an ordered code-to-description map, parsed from a JSON array of {code, name}
 * objects. The domain name is not read here; Domain.fromJson assigns it after this parser returns.
 */
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a coded value domain object.
 */
public class CodedValueDomain extends Domain {

	private static final long serialVersionUID = 1L;
	private Map<String, String> codedValues; // <K,V> where K: code, V: value

	/**
	 * Keeps the caller's map object itself, so later changes to that map show through
	 * getCodedValues.
	 */
	public CodedValueDomain(String name, Map<String, String> codedValues){
		this.domainName = name;
		this.codedValues = codedValues;
	}	
	
	public CodedValueDomain() {
	}

	public Map<String, String> getCodedValues() {
		return codedValues;
	}
	

	@Override
	public String toString() {
		return "CodedValueDomain: [ domainName:" + domainName + " codedValues:" + codedValues + " ]"; 
	}	
	
	public static CodedValueDomain fromJson(JsonParser parser) {

		CodedValueDomain cvd = null;
		CodedValueDomain tmpCvd = new CodedValueDomain();
		// A LinkedHashMap keeps codes in input order, which Domain.toJson then reproduces when
		// writing the array.
		tmpCvd.codedValues = new LinkedHashMap<String, String>();
		
		JsonToken t = parser.getCurrentToken();
		if (t != JsonToken.START_ARRAY)
			return cvd;

		// Each pass handles one element object; the inner loop's first nextToken steps from
		// START_OBJECT to its first key.
		while ((t = parser.nextToken()) != JsonToken.END_ARRAY) {
			String code = null;
			String codeDesc = null;

			while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {

				String name = parser.getCurrentName();
				t = parser.nextToken();

				// Both values are read as text, so a numeric code 1 is stored as "1".
				if (name.equals("name")) {
					codeDesc = parser.getText();
					continue;
				}

				if (name.equals("code")) {
					code = parser.getText();
					continue;
				}
			}
			
			// A repeated code replaces the earlier description but keeps its first position; an
			// element with no code is stored under a null key.
			tmpCvd.codedValues.put(code, codeDesc);
		}
		cvd = tmpCvd;
		return cvd;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the name-based hash from Domain with the map's hash.
		result = prime * result
				+ ((codedValues == null) ? 0 : codedValues.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CodedValueDomain other = (CodedValueDomain) obj;
		if (codedValues == null) {
			if (other.codedValues != null)
				return false;
		} else if (!codedValues.equals(other.codedValues))
			return false;
		return true;
	}
}
