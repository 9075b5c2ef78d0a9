/*
 * Holds one relationship between a layer and a related table, filled only by fromJson from a JSON
 * object. There are no setters, so any field the JSON omits stays at its default (0, null or
 * false). The nested enums map service strings for cardinality and role to constants, and their
 * get methods return null for text that matches no constant.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerRelationship {

	public static enum Cardinality {
		ONE_TO_ONE("esriRelCardinalityOneToOne"), 
		ONE_TO_MANY("esriRelCardinalityOneToMany"), 
		MANY_TO_MANY("esriRelCardinalityManyToMany");
		String value;

		private Cardinality(String value) {
			this.value = value;
		}

		public final String getValue() {
			return value;
		}
		
		/**
		 * Shows both the constant name and its service string, for example
		 * ONE_TO_MANY(esriRelCardinalityOneToMany).
		 */
		@Override
		public final String toString() {
			return super.toString() + "(" + value + ")";
		}

		/**
		 * Searches the constants in order; a null or unknown value matches none and returns null
		 * rather than throwing.
		 */
		public static Cardinality get(String value) {
			for (Cardinality c : values()) {
				if (c.value.equals(value)) {
					return c;
				}
			}
			return null;
		}
	}

	public static enum Role {
		ORIGIN("esriRelRoleOrigin"), DESTINATION("esriRelRoleDestination");
		String value;

		private Role(String value) {
			this.value = value;
		}

		public final String getValue() {
			return value;
		}

		@Override
		public final String toString() {
			return super.toString() + "(" + value + ")";
		}

		public static Role get(String value) {
			for (Role r : values()) {
				if (r.value.equals(value)) {
					return r;
				}
			}
			return null;
		}
	}

	private int id;
	private String name;
	private int relatedTableId;
	private String keyField;
	private Cardinality cardinality;
	private boolean composite;
	private Role role;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRelatedTableId() {
		return relatedTableId;
	}

	public String getKeyField() {
		return keyField;
	}

	public Cardinality getCardinality() {
		return cardinality;
	}

	public Role getRole() {
		return role;
	}

	public boolean isComposite() {
		return composite;
	}

	/**
	 * Instantiates a LayerRelationship object from a JsonParser input stream.
	 * 
	 * @param parser
	 *            JsonParser to generate from.
	 * @return LayerRelationship object
	 * @throws JsonParseException
	 */
	public static LayerRelationship fromJson(JsonParser parser) throws JsonParseException {

		// The parser must already be on the opening brace; on any other token this returns null
		// and reads nothing.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		LayerRelationship relationship = new LayerRelationship();

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String key = parser.getCurrentName();
			// Moves from the field name to its value, so each branch below reads the value token.
			parser.nextToken();

			if ("id".equals(key)) {
				relationship.id = parser.getIntValue();
			} else if ("name".equals(key)) {
				relationship.name = parser.getText();
			} else if ("relatedTableId".equals(key)) {
				relationship.relatedTableId = parser.getIntValue();
			} else if ("cardinality".equals(key)) {
				relationship.cardinality = LayerRelationship.Cardinality.get(parser.getText());
			} else if ("role".equals(key)) {
				relationship.role = LayerRelationship.Role.get(parser.getText());
			} else if ("keyField".equals(key)) {
				relationship.keyField = parser.getText();
			} else if ("composite".equals(key)) {
				relationship.composite = parser.getBooleanValue();
			} else {
				// For an unknown key, skips a whole nested object or array so the loop next lands
				// on a field name; a scalar value needs no skipping.
				parser.skipChildren();
			}
		}
		return relationship;
	}
	
	@Override
	public String toString() {
		return "[Id: " + id + ", Name: " + name + ", RelatedTableId: " + relatedTableId + ", Cardinality: " + cardinality + ", Role: " + role + ", composite: " + composite + "]";
	}

}
