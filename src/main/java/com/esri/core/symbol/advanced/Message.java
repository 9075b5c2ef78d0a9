package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents the messages that can be processed by {@link MessageProcessor} instances.</p>
 * 
 * Properties can be set on this class which can be input into a symbol dictionary to generate graphical symbols.</p>
 * 
 * The properties are treated in a case insensitive manor for the keys used.  So the additional of the properties "a", "A" 
 * would result in one property being set with the value of the most recent assignment.  In addition, a property cannot have
 * a key of null.  
 */
public class Message {

	/**
	 * The preset key used to store the message's ID in the properties Map;
	 */
	private static final String ID_KEY = "_id";

	/**
	 * A Map that stores the properties that make up the message.  The keys are stored case insensitively.
	 */
	private Map<String, Object> properties;


	/**
	 * Orders keys by their lower-cased form, so "Color" and "color" compare equal and the TreeMap
	 * keeps one entry holding the latest value. A null key throws NullPointerException from
	 * toLowerCase.
	 */
	private class CaseInsensitiveComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareKeys((String) o1, (String) o2);
		}
		public int compareKeys(String str1, String str2) {
			return (str1.toLowerCase().compareTo(str2.toLowerCase()));
		}
	}

	/**
	 * Default constructor for the message class.
	 * <p>
	 * A Message can hold a set of name/value pair properties that may be relevant to input into a symbol dictionary to 
	 *  generate graphical symbols.
	 */
	public Message () {
		// The comparator makes every lookup case-insensitive, so the "_id" key also matches "_ID"
		// from MessageHelper.
		properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());
	}

	/**
	 * Creates a copy of an already existing message.
	 */
	public Message (Message source) {
		properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());
		// Copies the entries into a new map, so later puts on either message do not affect the
		// other; the values themselves are shared.
		properties.putAll(source.properties);
	}

	/**
	 * Reads one flat JSON object of field/value pairs. A nested object or array value is stored as
	 * its opening token's text, not its contents. Parse errors are printed and leave whatever was
	 * read so far.
	 */
	public Message (JsonParser parser) {
		properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());

		try {
			if (JsonGeneratorUtil.isObjectStart (parser)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldname = parser.getCurrentName();
					parser.nextToken();

					// An "_id" field in any letter case is routed to setID; the case-insensitive
					// map would store it under the same key either way.
					if (ID_KEY.equalsIgnoreCase(fieldname)) {
						setID(parser.getText());
					} else {
						setProperty(fieldname, parser.getText());
					}
				}			
			}
		} catch (JsonParseException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the ID of this Message.
	 * 
	 * @return The ID of this Message or null if it has not been previous set.
	 */
	public String getID() {
		Object id = properties.get(ID_KEY);

		return (id != null)
		? id.toString() : null;
	}

	/**
	 * Sets the ID of this Message
	 * 
	 * @param id The new ID for this Message.  Use null to remove any previously set ID.
	 */
	public void setID(String id) {
		// A null id is stored as a null value, not removed, so getID returns null and the key
		// stays in getProperties.
		properties.put(ID_KEY, id);
	}

	/**
	 * Gets the properties set on this Message.  The properties will be stored in a case-insensitive Map
	 * 
	 * @return A read-only Map containing the set of properties currently set on this Message
	 */
	public Map<String, Object> getProperties() {
		// Callers get a read-only view of the live map, so later changes to the message show
		// through it.
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Sets a collection of properties on this message.  Once set, each assosiated key, value pair can be individually retrieved.
	 * The properties will be stored in a case-insensitive Map
	 * 
	 * @param The properties to set on thie message.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties.clear();

		// Entries copied from a case-sensitive map collapse when two keys differ only in case; the
		// last one iterated wins.
		this.properties.putAll(properties);
	}
	
	/**
	 * Adds a collection of properties to the existing set on this message.  Once added, each assosiated key, value pair can be individually retrieved.
	 * The properties will be stored in a case-insensitive Map
	 * 
	 * @param The collection of properties to add to the currently existing set.
	 */
	public void addProperties(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public String toString() {
		// The ID also appears inside mProperties, because it is stored as an ordinary entry.
		return "Message [mID=" + properties.get(ID_KEY) + ", mProperties=" + properties + "]";
	}

}
