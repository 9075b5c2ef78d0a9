package com.esri.core.symbol.advanced;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a query to run against a {@link SymbolDictionary} to filter the data.  The query can be a set of keywords,
 * a set of filters, or both.</p>
 * 
 * The keywords and filters for a dictionary can be examined by calling {@link SymbolDictionary#getKeywords()}
 * and {@link SymbolDictionary#getFilterNames()}.
 */
@Deprecated
public class SymbolDictionaryQuery {
	private ArrayList<String> keywords;
	private ArrayList<SymbolDictionaryFilter> filters;
	
	public SymbolDictionaryQuery() {
		keywords = new ArrayList<String>();
		filters = new ArrayList<SymbolDictionaryFilter>();
	}
	
	/**
	 * Adds a keyword to the query
	 * 
	 * @param keyword The keyword to add to the query
	 */
	public void addKeyword(String keyword) {
		if (keyword != null) {
			keywords.add(keyword);
		}
	}
	
	/**
	 * Adds a filter to the query.  A filter that is null or has a null name is ignored.
	 * 
	 * @param filter to add to the query
	 */
	public void addFilter (SymbolDictionaryFilter filter) {
		// A null value is allowed; only the name is required.
		if (filter != null && filter.getName() != null) {
			filters.add(filter);
		}
	}
	
	/**
	 * Removes all keywords and filters from the query.
	 */
	public void clear() {
		filters.clear();
		keywords.clear();
	}
	
	/** 
	 * Returns the filters associated with this query.
	 * 
	 * @return A collection of filters that corresponds to ones added to this query.
	 */
	public List<SymbolDictionaryFilter> getFilters() {
		return new ArrayList <SymbolDictionaryFilter> (filters);
	}
	
	
	/** 
	 * Returns the keywords associated with this query.
	 * 
	 * @return A collection of keywords that corresponds to ones  added to this query.
	 */
	public List<String> getKeywords() {
		return new ArrayList <String> (keywords);
	}
	
	
	/** 
	 * Removes the filter associated with this query.</p>
	 * <p>
	 * Note that the filter must equal a filter added earlier in order to be removed.
	 * 
	 * @param filter The filter to be removed from the query.
	 */
	public void removeFilter(SymbolDictionaryFilter filter) {
		// Matching uses SymbolDictionaryFilter.equals, so an equal copy with the same name and
		// value is removed. Only the first match is removed.
		filters.remove(filter);
	}
	
	/** 
	 * Removes the keyword associated with this query.
	 * 
	 * @param keyword The keyword to be removed from the query.
	 */
	public void removeKeyword(String keyword) {
		keywords.remove(keyword);
	}
}
