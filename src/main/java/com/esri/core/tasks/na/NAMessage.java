/*
 * Holds one network analyst message, a numeric type and a description, and reads it from a Jackson
 * token stream. fromJson walks the fields of one JSON object, keeping type and description and
 * skipping every other value together with its nested content; equals and hashCode use both
 * fields.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A network analyst message, holding a type code and a description.
 */
public class NAMessage {
	private int type;
	private String description = null;

	public NAMessage() {
	}

	public NAMessage(int type, String description) {
		super();
		this.type = type;
		this.description = description;
	}

	/**
	 * Returns the code number of the message.
	 * 
	 * @return int code.
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * Returns the describing message.
	 * 
	 * @return String message.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns null when the parser is not at an object start; a missing field leaves type at 0 and
	 * description null, and on return the parser sits on the object's END_OBJECT.
	 */
	public static NAMessage fromJson(JsonParser jsonParser)
			throws JsonParseException {
		if (!JsonGeneratorUtil.isObjectStart(jsonParser))
			return null;

		NAMessage msg = new NAMessage();
		try {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				// Moves from the field name to its value before reading it, so skipChildren can
				// pass over a nested object or array of an unknown field.
				jsonParser.nextToken();
				if ("type".equals(fieldName))
					msg.type = jsonParser.getIntValue();
				else if ("description".equals(fieldName))
					msg.description = jsonParser.getText();
				else
					jsonParser.skipChildren();
			}
		} catch (JsonParseException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O errors are rethrown unchecked, so JsonParseException is the only checked
			// exception callers see.
			throw new RuntimeException(e);
		}
		return msg;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NAMessage other = (NAMessage) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	@Override
    public String toString() {
    	return "NAMessage [type=" + type + ", description=" + description + "]";
    }
}
