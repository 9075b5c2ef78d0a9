/*
 * Describes one feature type of a layer: an id, a name, named attribute domains and the feature
 * templates offered for it. fromJson reads a JSON object member by member. It passes the domains
 * object to parseDomains, which builds a name-to-Domain map through Domain.fromJson, and passes
 * each templates array element to FeatureTemplate.fromJson. Unknown members are skipped, and
 * members missing from the JSON stay null.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureType implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    /**
     * Keyed by the member names of the JSON domains object.
     */
    private HashMap<String,Domain> domains;
    private List<FeatureTemplate> templates;

    public FeatureType() { }
    
    /**
     * Sets domains but leaves templates null.
     */
    public FeatureType(String id, String name, HashMap<String,Domain> domains) {
        this.id = id;
        this.name = name;
        this.domains = domains;
    }

    /**
     * Sets templates but leaves domains null.
     */
    public FeatureType(String id, String name, List<FeatureTemplate> templates) {
        this.id = id;
        this.name = name;
        this.templates = templates;
    }
    
    public HashMap<String,Domain> getDomains() {
        return this.domains;
    }
    
    public String getId() {
        return this.id;
    }
    
    public String getName() {
        return this.name;
    }

	/**
	 * Copies into a new array on each call; returns null when no templates were set.
	 */
	public FeatureTemplate[] getTemplates() {
		return templates == null ? null : templates.toArray(new FeatureTemplate[0]);
	}
	
	void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

    @Override
    public String toString() {
        // Templates are left out of this text.
        return "Type: [ id: " + id + ", name: " + name + ", domains: " + domains + "]";
    }
    
    /**
     * Returns null if the parser isn't on an object start; otherwise consumes through the matching
     * end.
     */
    public static FeatureType fromJson(JsonParser jp) throws JsonParseException {
        FeatureType type = null;
        
        if (!JsonGeneratorUtil.isObjectStart(jp)) {
            //There was an error.
            return null;
        }

        type = new FeatureType();
        
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if ("id".equals(name)) {
                type.id = jp.getText();
            } else if ("name".equals(name)) {
                type.name = jp.getText();
            }else if ("domains".equals(name)) {
                type.domains = parseDomains(jp);
            }else if ("templates".equals(name)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    type.templates = new ArrayList<FeatureTemplate>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Whatever FeatureTemplate.fromJson returns is added, including null for
                        // an entry that isn't an object.
                        FeatureTemplate temp = FeatureTemplate.fromJson(jp);
                        type.templates.add(temp);
                    }
                }
            } else {
                jp.skipChildren();
            }
        }

        return type;
    }
    
    
    /**
     * Returns null when the domains value isn't an object. Otherwise each member name becomes a
     * key mapped to Domain.fromJson of its value, and a repeated name keeps the last domain read.
     */
    private static HashMap<String,Domain> parseDomains(JsonParser jp) throws JsonParseException {
        HashMap<String,Domain> domains = new HashMap<String,Domain>();
        
        if (!JsonGeneratorUtil.isObjectStart(jp)) {
            //There was an error.
            return null;
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            
            Domain domain = Domain.fromJson(jp);
           
            domains.put(name, domain);
        }
        
        return domains;
    }
    
}
