/*
 * Base for named value domains. fromJson picks the concrete subclass by which keys the JSON object
 * holds, and toJson writes a domain back in that same shape. Equality and hashing here rest on the
 * name alone, and CodedValueDomain extends them with its map.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Abstract class to represent a domain object.
 */
public abstract class Domain implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String domainName = null;

	/**
	 * Gets the name of the domain
	 * @return the domain name
	 */
	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	/**
	 * Reads keys in any order: "codedValues" and "range" hand the parser to the subclass parser,
	 * and "type" only matters for "inherited". The last matching key decides the result. Returns
	 * null when the parser is not at an object start or no key yields a domain.
	 */
	public static Domain fromJson(JsonParser parser) throws JsonParseException {
		Domain domain = null;
		String domainName = null;

		if (JsonGeneratorUtil.isObjectStart(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken();
				
				if (fieldName.equals("name")){
					domainName = parser.getText();
					continue;
				}
				
				// Type strings other than "inherited" create nothing; a range or coded value
				// domain comes only from its own key.
				if (fieldName.equals("type")){
					String domainType = parser.getText();
					if (domainType != null){
						if ("inherited".equals(domainType))
							domain = new InheritedDomain();						
					}
					continue;
				}
				
				// The subclass parser may return null, and that null replaces any domain chosen by
				// an earlier key.
				if (fieldName.equals("codedValues")){
					domain = CodedValueDomain.fromJson(parser);
					continue;
				}

				if (fieldName.equals("range")){
					domain = RangeDomain.fromJson(parser);
					continue;
				}
				
				parser.skipChildren();
			}
            // The name is applied after the loop because "name" may come before or after the key
            // that creates the domain.
            if (domain != null)
            	domain.domainName = domainName;
		}

		return domain;
	}
	
	/**
	 * Writes the name and type. Ranges get a nested min/max object, and coded values are written
	 * as an array of code/name objects. An inherited domain gets its type, and any other subclass
	 * the name alone.
	 */
	public static String toJson(Domain dom) {
		StringWriter w = new StringWriter();
		JsonGenerator generator = JsonGeneratorUtil.createGenerator(w);

		generator.writeStartObject();

		generator.writeStringField("name", dom.domainName);
		
		if (dom instanceof RangeDomain) {
			generator.writeStringField("type", "range");
			generator.writeFieldName("range");
			generator.writeStartObject();
			generator.writeNumberField("minValue",((RangeDomain) dom).getMinValue());
			generator.writeNumberField("maxValue",((RangeDomain) dom).getMaxValue());
			generator.writeEndObject();
		} else if (dom instanceof CodedValueDomain) {
			generator.writeStringField("type", "codedValues");
			generator.writeFieldName("codedValues");
			generator.writeStartArray();
			
			// Entries are written in the map's iteration order; for a map built by
			// CodedValueDomain.fromJson that is the input order, e.g. {"1"="Open"} becomes
			// [{"code":"1","name":"Open"}], which fromJson reads back to the same map.
			Iterator<Entry<String, String>> it = ((CodedValueDomain) dom).getCodedValues().entrySet().iterator();
	    while (it.hasNext()) {
	        Entry<String, String> pairs = it.next();
	        generator.writeStartObject();
	        generator.writeStringField("code", pairs.getKey());
					generator.writeStringField("name", pairs.getValue());
	        generator.writeEndObject();
	    }		
			
			generator.writeEndArray();
		} else if (dom instanceof InheritedDomain) {
			generator.writeStringField("type", "inherited");
		}

		generator.writeEndObject();

		// Closing the generator flushes pending output into the StringWriter before its text is
		// read.
		generator.close();

		return w.toString();
		
	}
	
	@Override
	public String toString() {
		return "Domain [domainName=" + domainName + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((domainName == null) ? 0 : domainName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means domains of different subclasses are never equal, even when their
		// names match.
		if (getClass() != obj.getClass())
			return false;
		Domain other = (Domain) obj;
		if (domainName == null) {
			if (other.domainName != null)
				return false;
		} else if (!domainName.equals(other.domainName))
			return false;
		return true;
	}

}
