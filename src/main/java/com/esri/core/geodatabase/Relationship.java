/*
 * Describes one relationship read from JSON: its id, name, key field, cardinality, role, composite
 * flag and related table id. The Cardinality and Role enums map to the string values used in that
 * JSON, and lookups by an unknown string give null. listFromJson walks an outer object and parses
 * each element of its "relationships" array through fromJson, which binds every relationship to
 * the given Geodatabase. That geodatabase is later searched to resolve the related table unless
 * one was set directly.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

public class Relationship
{
	public enum Cardinality
	{
		ONE_TO_ONE("esriRelCardinalityOneToOne"),
		ONE_TO_MANY("esriRelCardinalityOneToMany"),
		MANY_TO_MANY("esriRelCardinalityManyToMany");
		
		String value;
		
		Cardinality(String role)
		{
			this.value = role;
		}
		
		public final String getValue()
		{
			return value;
		}
		
		@Override
		public final String toString()
		{
			// Appends the JSON value to the constant name, for example
			// ONE_TO_MANY(esriRelCardinalityOneToMany).
			return super.toString() + "(" + value + ")";
		}
		
		/**
		 * Linear search by exact, case-sensitive value; an unrecognised or null value returns
		 * null.
		 */
		public static Cardinality get(String value)
		{
			Cardinality result = null;
			for(Cardinality c : Cardinality.values())
			{
				if(c.getValue().equals(value))
				{
					result = c;
					break;
				}
			}
			
			return result;
		}
	};
	
	public enum Role
	{
		ORIGIN("esriRelRoleOrigin"),
		DESTINATION("esriRelRoleDestination");
		
		String value;
		
		Role(String role)
		{
			this.value = role;
		}
		
		public final String getValue()
		{
			return value;
		}
		
		@Override
		public final String toString()
		{
			return super.toString() + "(" + value + ")";
		}
		
		/**
		 * Same exact-match lookup as Cardinality.get; anything else returns null.
		 */
		public static Role get(String value)
		{
			Role result = null;
			for(Role c : Role.values())
			{
				if(c.getValue().equals(value))
				{
					result = c;
					break;
				}
			}
			
			return result;
		}
	};
	
    int id;
    String name;
    String keyField;
    Cardinality cardinality;
    Role role;
    boolean composite;
    
    private int relatedTableId;
    private Geodatabase geodatabase;
    private GeodatabaseFeatureTable relatedTable;

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getKeyField()
	{
		return keyField;
	}

	public Cardinality getCardinality()
	{
		return cardinality;
	}

	public Role getRole()
	{
		return role;
	}

	public boolean isComposite()
	{
		return composite;
	}
	
	/**
	 * A table set through setRelatedTable wins; otherwise the geodatabase's tables are searched on
	 * every call by layer service id, and nothing found gives null.
	 */
	public GeodatabaseFeatureTable getRelatedTable()
	{
		if(relatedTable == null)
		{
			for(GeodatabaseFeatureTable table : geodatabase.getGeodatabaseTables())
			{
				if(table.getLayerServiceInfo().getId() == relatedTableId)
					return table;
			}
			return null;
		}
		else
		{
			return relatedTable;
		}
	}
	
	int getRelatedTableId()
	{
		return relatedTableId;
	}

	void setRelatedTable(GeodatabaseFeatureTable relatedTable) {
		this.relatedTable = relatedTable;
	}

	public static List<Relationship> listFromJson(org.codehaus.jackson.JsonParser jsonParser, Geodatabase geodatabase) throws org.codehaus.jackson.JsonParseException
    {
		if(geodatabase == null)
			throw new RuntimeException("Geodatabase can't be null.");
		
        List<Relationship> relationships = new ArrayList<Relationship>();

        // Returns null, not an empty list, when the parser is not at the start of an object.
        if (!JsonGeneratorUtil.isObjectStart(jsonParser))
            return null;

        while (jsonParser.nextToken() != org.codehaus.jackson.JsonToken.END_OBJECT)
        {
            String parameterName = jsonParser.getCurrentName();
            jsonParser.nextToken();

            if ("relationships".equals(parameterName))
            {
                if (jsonParser.getCurrentToken() == org.codehaus.jackson.JsonToken.START_ARRAY)
                {
                    // Each array element is parsed in place; fromJson consumes tokens up to the
                    // element's END_OBJECT so the loop resumes at the next element.
                    while (jsonParser.nextToken() != org.codehaus.jackson.JsonToken.END_ARRAY)
                    {
                    	Relationship relationship = Relationship.fromJson(jsonParser, geodatabase);
                    	relationships.add(relationship);
                    }
                }
            }
            else
            {
            	// Values under any other key, including nested objects or arrays, are skipped
            	// whole.
            	jsonParser.skipChildren();
            }
        }

        return relationships;
    }
	
    /**
     * Expects the parser positioned at an object start and reads its members until END_OBJECT;
     * members not listed are skipped.
     */
    static public Relationship fromJson(org.codehaus.jackson.JsonParser jsonParser, Geodatabase geodatabase) throws org.codehaus.jackson.JsonParseException
    {
    	if (!JsonGeneratorUtil.isObjectStart(jsonParser))
            throw new RuntimeException("Illegal format for relationships.");

    	Relationship relationship = new Relationship();
    	relationship.geodatabase = geodatabase;
        while (jsonParser.nextToken() != org.codehaus.jackson.JsonToken.END_OBJECT)
        {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();

            if ("id".equals(fieldName)) {
            	relationship.id = jsonParser.getIntValue();
            }
            else if ("name".equals(fieldName)) {
            	relationship.name = jsonParser.getText();
            }
            else if ("relatedTableId".equals(fieldName)) {
            	relationship.relatedTableId = jsonParser.getIntValue();
            }
            else if ("cardinality".equals(fieldName)) {
            	// An unrecognised cardinality or role string leaves the field null rather than
            	// failing.
            	relationship.cardinality = Relationship.Cardinality.get(jsonParser.getText());
            }
            else if ("role".equals(fieldName)) {
            	relationship.role = Relationship.Role.get(jsonParser.getText());
            }
            else if ("keyField".equals(fieldName)) {
            	relationship.keyField = jsonParser.getText();
            }
            else if ("composite".equals(fieldName)) {
            	relationship.composite = jsonParser.getBooleanValue();
            }
            else
            {
            	jsonParser.skipChildren();
            }
        }

        return relationship;
    }

	@Override
	public String toString() {
		return "Relationship [id=" + id + ", name=" + name + "]";
	}
}
