/*
 * Wraps a native dictionary handle. The constructor creates the handle from the type label and
 * folder, then parses the native metadata JSON into a keyword list and a filter map, which the
 * getters return directly. findSymbols writes its keywords and filters as a JSON conditions
 * string, passes it to the native search, and wraps each returned name in a SymbolProperties that
 * calls back here for properties and images. finalize releases the handle.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class SymbolDictionaryImpl {

	private DictionaryType dictionaryType;
	
	private List<String> keywords;
	private Map<String,List<String>> filters;
	
	long handle = 0;
	
	public SymbolDictionaryImpl(DictionaryType type, String folder) {
		keywords = new ArrayList<String>();
		filters = new HashMap<String,List<String>>();
		
		dictionaryType = type;
		// Metadata, search and release go through this handle, while property and image lookups
		// pass only the type label.
		handle = nativeCreateDictionary(dictionaryType.toString(), folder);
		
		try{
			String jsonMetadata = nativeGetMetadata(handle);
			JsonParser parser = JsonGeneratorUtil.createParser(jsonMetadata);
			parseMetadata(parser);
		}
		catch(Exception ex){
			Log.w("SymbolDictionary", "Symbol dictionary fails to retrieve meta daya" + ex);
		}
	}
	
	/**
	 * Returns the internal list itself, so any change a caller makes shows in later calls.
	 */
	public List<String> getKeywords() {
		return keywords;
	}

	public Map<String,List<String>> getFilters() {
		return filters;
	}

	String getSymbolProperties(String symbolName) {
		return nativeGetSymbolProperties(dictionaryType.toString(), symbolName);
	}
	
	public List<SymbolProperties> findSymbols(List<String> keywords, Map<String,List<String>> filters) {
		List<SymbolProperties> symbols = null;
		
		StringWriter writer = new StringWriter();
		try{
		JsonGenerator generator = JsonGeneratorUtil.createGenerator(writer);
	
		// For keywords ["a"] and filters {"X": ["1","2"]} this writes
		// {"keywords":["a"],"filters":[{"X":"1"},{"X":"2"}]}; a null argument gives an empty
		// array.
		generator.writeStartObject();
		generator.writeArrayFieldStart("keywords");
		if(keywords != null){
			for(String keyword : keywords)
				generator.writeString(keyword);
		}
		generator.writeEndArray();
		generator.writeArrayFieldStart("filters");
		if(filters != null){
			for(Map.Entry<String,List<String>> entry : filters.entrySet())
			{
				for(String value : entry.getValue()){
					generator.writeStartObject();
					generator.writeStringField(entry.getKey(), value);
					generator.writeEndObject();
				}
			}
		}
		generator.writeEndArray();
		generator.writeEndObject();
		
		generator.close();
	
		symbols = new ArrayList<SymbolProperties>();
		String[] names = nativeFindSymbols(handle, writer.toString());
		// A null or empty result from the native search becomes null, not an empty list.
		if(names == null || names.length == 0)
			symbols = null;
		else{
			for(String name : names)
				symbols.add(new SymbolProperties(name, this));
		}
		}
		catch(IOException ex){
			symbols = null;
		}

		return symbols;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		// A handle of 0 means no native dictionary was created, so there is nothing to release.
		if (handle != 0) {
			nativeReleaseDictionary(handle);
		}
	}

	private void parseMetadata(JsonParser parser) throws IOException {
		if(parser == null || !JsonGeneratorUtil.isObjectStart(parser))
			return;
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			
			if ("filters".equals(fieldName)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {						
					// Each array element is read as an object with one field, {"name":[values]}:
					// the next token is the field name, then its value array, and the token after
					// the array is the object's closing brace.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						parser.nextToken();	
						String currentName = parser.getCurrentName();
						ArrayList<String> values = new ArrayList<String>();
						parser.nextToken();					
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								values.add(parser.getText());
							}
						}
						// A repeated filter name replaces the values stored for it earlier.
						filters.put(currentName,values);
						parser.nextToken();
					}
				}
			} 
			else if ("keywords".equals(fieldName)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {						
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						keywords.add(parser.getText());
					}
				}
			}
			else
				parser.skipChildren();
		}
	}
	
	private static native void nativeReleaseDictionary(long handle);
	private native String nativeGetMetadata(long handle);
	private native String[] nativeFindSymbols(long handle, String conditions);
	private native String nativeGetSymbolProperties(String type, String name);
	boolean getSymbolImage(String symbolName, Bitmap image){			
		return nativeGetSymbolImage(dictionaryType.toString(), symbolName, image);
}	
	private static native boolean nativeGetSymbolImage(String type, String name, Bitmap image);
	
	private static native long nativeCreateDictionary(String dictionaryType, String folder);

}
