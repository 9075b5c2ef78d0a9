package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.RuntimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and stores information contained in a symbol dictionary.</p>
 */
public class SymbolDictionary  {

	static {
		RuntimeHelper.initialize();
	}

	/**
	 * Defines the different types of dictionaries supported by the class.
	 */
	public enum DictionaryType {
		/**
		 * 2525C Military Symbol Dictionary
		 */
		MIL2525C("Mil2525C"),
		/**
		 * Military App6b Symbol Dictionary
		 */
		APP6B("App6B"); 

		DictionaryType(String str) {
			label = str;
		}

		String label;

		/**
		 * Labels are used to build the dictionary file name ("<label>.dat") and are passed to
		 * native code, so changing them changes which file is loaded.
		 */
		@Override
		public final String toString() {
			return label;
		}
	}

	private static final String DEFAULT_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

	/**
	 * Zero means no native dictionary; it is copied from the impl and not released here.
	 */
	private long handle = 0;
	private DictionaryType dictionaryType;

	private SymbolDictionaryImpl impl;

	// Filter names loaded from the dictionary as keys; the values are left null.
	private LinkedHashMap<String, ArrayList<String>> filterCache = null;
	/**
	 * Never assigned in the code shown.
	 */
	private ArrayList<String> filterList = null;

	/**
	 * Loads a symbol dictionary of the dictionary type specified.  Loading is done from the default directory
	 * 
	 * @param type The type of dictionary to load
	 * @throws FileNotFoundException if the {@link SymbolDictionary} cannot be found
	 */
	public SymbolDictionary(DictionaryType type) throws FileNotFoundException {
		this(type, DEFAULT_FOLDER);
	}

	/**
	 * Loads the symbol dictionary of the type specified from the folder provided.  
	 * 
	 * @param dictionarytype The type of dictionary to load
	 * @param folder The file name to load the dictionary from
	 * 
	 * @throws FileNotFoundException f the {@link SymbolDictionary} cannot be found
	 */
	public SymbolDictionary(DictionaryType type, String folder) throws FileNotFoundException {

		// A blank folder fails early with the same exception type as a missing file.
		if(folder == null || folder.trim().equals(""))
			throw new FileNotFoundException("A complete path to the dictionary file must be provided.");

		dictionaryType = type;
		// The dictionary must exist as "<label>.dat" directly inside the folder, for example
		// "Mil2525C.dat".
		File dicFile = new File(folder, dictionaryType.toString() + ".dat");
		if(dicFile.exists()){
			impl = new SymbolDictionaryImpl(type, folder);
			handle = impl.handle;
		}

		else
			throw new FileNotFoundException("The dictionary could not be found at the location provided: " + folder);
	}

	/**
	 * Fills the Bitmap with an image of the requested symbol.
	 * 
	 * @param symbolName The name of the symbol to draw.
	 * @param image The {@link Bitmap} to fill with the image.
	 * @return true if the Bitmap is filled with an image
	 */
	public boolean getSymbolImage(String symbolName, Bitmap image) {
		boolean ok = false;
		if(impl != null){
			if(symbolName != null){
				// Only a failed lookup is logged; a null impl or a null name returns false
				// silently.
				ok = impl.getSymbolImage(symbolName, image);
				if(!ok)
					Log.w("SymbolDictionary", String.format("The image for the symbol %1$s could not be retrieved.", symbolName));
			}
		}
		return ok;
	}

	/**
	 * Creates a cache of the filters of the symbols currently held by the dictionary.
	 * @return the filters names as a set.
	 * 
	 * @deprecated the use of this function is strongly discouraged.  Use {@link #getFilters()} instead.
	 */
	@Deprecated
	public Set<String> getFilterNames() {

		if (handle == 0)
			return null;

		if (filterCache == null) {
			loadFilterCache();
		}
		// If the native call returned null, the cache is empty and the result is an empty set.
		return filterCache.keySet();
	}

	private void loadFilterCache() {
		if (handle == 0)
			return;

		filterCache = new LinkedHashMap<String, ArrayList<String>>();

		String[] names = nativeGetFilterNames(handle);

		if (names == null)
			return;

		for (String name : names) {
			filterCache.put(name, null);
		}		
	}

	/**
	 * Returns a collection of words used to describe the symbol dictionary as a whole.</p>
	 * These keywords are typically broad descriptors and can be used to divide the dictionary into types.
	 *
	 * @return A collection of keywords describing the symbol dictionary
	 */
	public List<String> getKeywords() {
		// impl is always set once the constructor returns, because the constructor throws
		// otherwise.
		return impl.getKeywords();
	}

	/**
	 * Returns the filters used to describe the symbol dictionary.</p>
	 * Each filter has a key, which is used as the filter name.  The collection stored within each filter represents the filter values available.
	 * Some dictionaries based on the schema may not have viable filters.
	 *
	 * @return The filters that the symbol dictionary has
	 */
	public Map<String, List<String>> getFilters() {
		return impl.getFilters();
	}	

	/**
	 * Returns a collection of {@link SymbolProperties} containing the properties of the all of the symbols in the dictionary. Returns null if no symbols can be found.
	 *
	 * @return The symbols that were found.
	 */
	public List<SymbolProperties> findSymbols() {
		return findSymbols(null, null);
	}

	/**
	 * Returns a collection of {@link SymbolProperties} containing the properties of the symbols that match the keywords. Returns null if no symbols can be found.
	 * 
	 * @param keywords Key words in the raw (uninterpreted) title of the symbol.
	 *
	 * @return The symbols that were found given the keywords.
	 */
	public List<SymbolProperties> findSymbols(List<String> keywords) {
		return findSymbols(keywords, null);
	}

	/**
	 * Returns a collection of {@link SymbolProperties} containing the properties of the symbols that match the filter. Returns null if no symbols can be found.
	 * 
	 * @param filters Filters to match on the symbol
	 *
	 * @return The symbols that were found given the filter.
	 */
	public List<SymbolProperties> findSymbols(Map<String,List<String>> filters) {
		return findSymbols(null, filters);
	}

	/**
	 * Returns a collection of {@link SymbolProperties} containing the properties of the symbols that match the filter and/or keywords. Returns null if no symbols can be found.
	 * 
	 * @param keywords Key words in the raw (uninterpreted) title of the symbol.
	 * @param filters Filters to match on the symbol
	 *
	 * @return The symbols that were found given the criteria
	 */	
	public List<SymbolProperties> findSymbols(List<String> keywords, Map<String,List<String>> filters) {
		return impl.findSymbols(keywords, filters);
	}

	private static native String[] nativeGetSymbolNames(long handle, String[] inKeywords, String[] inFilterNames, String[] inFilterValues);

	private static native String[] nativeGetFilterValues(long handle, String filtername);

	private static native String nativeGetSymbolKeywords(String type, String symbolName);

	private static native String[][] nativeGetSymbolValues(String type, String symbolName); 

	private static native String[] nativeGetFilterNames(long handle);

	private static native String[] nativeGetKeywords(long handle);
}
