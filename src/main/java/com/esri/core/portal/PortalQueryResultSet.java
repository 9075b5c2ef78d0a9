package com.esri.core.portal;

import java.util.List;

/**
 * The PortalQueryResultSet class represents the result of a single query for
 * portal items of type T, holding the query parameters used for the query,
 * the list of results, the total result count and the query params for the
 * next query.
 * 
 * @param <T>
 *            The parameter type for the data type that will be stored in the
 *            list of results, and will be specific to the corresponding query
 *            type.
 */
public class PortalQueryResultSet<T> {

	PortalQueryParams queryParams;
	PortalQueryParams nextQueryParams;

	/**
	 * This is the server's total count of matches, not the size of results, which holds at most
	 * one page.
	 */
	int totalResults;
	/**
	 * The list is stored as given, with no copy, so changes the caller makes to it show through
	 * getResults.
	 */
	List<T> results;

	public PortalQueryResultSet(PortalQueryParams queryParams,
	        PortalQueryParams nextQueryParams, int totalResults, List<T> results) {
		this.queryParams = queryParams;
		this.nextQueryParams = nextQueryParams;
		this.totalResults = totalResults;
		this.results = results;
	}

	/**
	 * Gets the PortalQueryParams object that was used during a query for the
	 * object.
	 * 
	 * @return The query parameters for this PortalQueryResultSet.
	 */
	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	/** Sets the query params for query used to get this result set. */
	void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	/**
	 * Gets the query parameters to use with the same query type that generated
	 * this result set, to generate a next result set.
	 * 
	 * @return The PortalQueryParams to use for a next query for this result set.
	 */
	public PortalQueryParams getNextQueryParams() {
		return nextQueryParams;
	}

	/** Sets the query params to use for the next query for this result set. */
	void setNextQueryParams(PortalQueryParams nextQueryParams) {
		this.nextQueryParams = nextQueryParams;
	}

	/**
	 * Gets the total number of entries that match the query parameters used to
	 * generate this result set.
	 * 
	 * @return The total result count for this query.
	 */
	public int getTotalResults() {
		return totalResults;
	}

	/**
	 * Sets the total number of entries that match the query parameters used for
	 * generating the result set.
	 * 
	 * @param totalResults
	 *            The total count to set for this result-set.
	 */
	void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * Gets the list of items contained in this result set. The results list is
	 * limited by the query parameters used during the query for this object.
	 * 
	 * @return The List of result set of items corresponding to the query
	 *         parameters used.
	 */
	public List<T> getResults() {
		return results;
	}

	/**
	 * Sets the result list to use for this result set.
	 * 
	 * @param results
	 *            The results to set for this result set.
	 */
	void setResults(List<T> results) {
		this.results = results;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
		        + ((nextQueryParams == null) ? 0 : nextQueryParams.hashCode());
		result = prime * result
		        + ((queryParams == null) ? 0 : queryParams.hashCode());
		// Both hashCode and equals go through the results list, so element types need consistent
		// equals and hashCode for two result sets to compare correctly.
		result = prime * result + ((results == null) ? 0 : results.hashCode());
		result = prime * result + totalResults;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalQueryResultSet))
			return false;
		PortalQueryResultSet other = (PortalQueryResultSet) obj;
		if (nextQueryParams == null) {
			if (other.nextQueryParams != null)
				return false;
		} else if (!nextQueryParams.equals(other.nextQueryParams))
			return false;
		if (queryParams == null) {
			if (other.queryParams != null)
				return false;
		} else if (!queryParams.equals(other.queryParams))
			return false;
		if (results == null) {
			if (other.results != null)
				return false;
		} else if (!results.equals(other.results))
			return false;
		if (totalResults != other.totalResults)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PortalQueryResultSet [queryParams=" + queryParams
		        + ", nextQueryParams=" + nextQueryParams + ", totalResults="
		        + totalResults + ", results=" + results + "]";
	}
}
