package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes the properties of a particular symbol in a dictionary.
 */
public class SymbolProperties {

	private String name;
	private SymbolDictionaryImpl impl;
	
	private HashMap<String,String> values;
	private ArrayList<String> keywords;

	/**
	 * Properties are read lazily from native code the first time keywords or values are requested.
	 */
	SymbolProperties(String name, SymbolDictionaryImpl impl) {
		this.name = name;
		this.impl = impl;
	}

	/**
	 * Returns the name of the symbol.
	 * 
	 * @return name the name of this symbol.
	 */
	public String getName() {
		return name; 
	}

	/**
	 * Returns the keywords associated with this symbol.</p>
	 * Keywords are key words found in the raw (un-interpreted) title of the symbol defined in the dictionary.
	 * 
	 * @return The keywords of this symbol.
	 */
	public List<String> getKeywords() {

		// If parsing fails or has no "keywords" field, this stays null and every call parses
		// again.
		if(keywords == null){
			try {
				parseProperties();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keywords;
	}

	/**
	 * Gets the properties defined by this symbol.</p>
	 * Entries in the dictionary are represented by one or more list of name/value pairs which can be used for matching parameters on this symbol.
	 * The dictionary for this symbol may supply multiples of these entries.
	 * 
	 * @return A map containing the properties defined by this symbol.  If values is returned as null, symbol properties have not
	 * been returned from the dictionary.
	 */
	public Map<String,String> getValues() {
		
		if(values == null){
			try{
				parseProperties();
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return values; 
	}

	public boolean getImage(Bitmap bm){
		return impl.getSymbolImage(name, bm);
	}
	
	public String toString() {
		return getName();
	}
	
	private void parseProperties() throws IOException {
	
		JsonParser parser = JsonGeneratorUtil.createParser(impl.getSymbolProperties(name));
		if(parser == null || !JsonGeneratorUtil.isObjectStart(parser))
			return;
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			
			if ("values".equals(fieldName)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					values = new HashMap<String,String>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Every object in the array is merged into one map, so a later entry
						// overwrites an earlier one with the same name.
						if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String currentName = parser.getCurrentName();
								parser.nextToken();	
								values.put(currentName, parser.getText());
							}
						}
					}
				}
			} 
			else if ("keywords".equals(fieldName)) {
				keywords = new ArrayList<String>();
				// Keywords come as one semicolon-separated string. For example, "a;b" gives [a,
				// b]; trailing empty pieces are dropped by split.
				String texts[] = parser.getText().split(";");
				
				for(String keyword : texts)
					keywords.add(keyword);
				
			}
			else
				parser.skipChildren();
		}
		if(!parser.isClosed())
				parser.close();

	}
}
