package com.esri.core.portal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The PortalQueryParams class represents query parameters used to obtain a
 * set of portal items for a given user or group.
 * <p>
 * The default behavior for a PortalQueryParams object is to return the first 10
 * items of all items for the user or group. Refer to documentation of a
 * convenience method for any further defaults.
 */
public class PortalQueryParams {

	/**
	 * The PortalQuerySortOrder class represents constants that serve as sort
	 * orders for PortalQueryParams.
	 */
	public static enum PortalQuerySortOrder {
		/**
		 * The lowercase text from toString() is what generateRequestParams sends as the sortOrder
		 * value, so the server sees "asc" or "desc" rather than the constant name.
		 */
		ASCENDING() {
			public final String toString() {
				return "asc";
			}
		},
		DESCENDING() {
			public final String toString() {
				return "desc";
			}
		}
	}

	String query;
	String sortField;
	boolean canSearchPublic = true;
	PortalQuerySortOrder sortOrder = PortalQuerySortOrder.ASCENDING;
	/**
	 * Start indexes count from 1, so the default first page begins at the first matching item.
	 */
	int startIndex = 1;
	int limit = 10;

	/**
	 * Constructor. Creates an empty object with all default values, as
	 * specified in the class summary.
	 */
	public PortalQueryParams() {
	}

	/**
	 * Constructor. Creates query parameters with search string set to the
	 * one provided. For other values, see the default values in the class
	 * summary.
	 * 
	 * @param query
	 *            The search string to use in the query for the params.
	 */
	public PortalQueryParams(String query) {
		// The one-argument setQuery routes through the three-argument form, so a null or empty
		// query becomes the default upload-range query rather than staying null.
		this();
		setQuery(query);
	}

	/**
	 * Constructor. Creates query parameters with search string and number of
	 * items to limit to return to the ones provided. For other values, see the
	 * default values in the class summary.
	 * 
	 * @param query
	 *            The search string to use in the query for the params.
	 * @param limit
	 *            The maximum number of items to return with the result set.
	 */
	public PortalQueryParams(String query, int limit) {
		this(query);
		// The limit is assigned after this(query), so the query-building path never sees it; no
		// range check is made, so zero or negative values pass through to the request.
		this.limit = limit;
	}

	/**
	 * The convenience method to be used for a fluent generation of the next set
	 * of params. The new params copy the query, limit, sort field, sort order
	 * and public search flag of this object.
	 * 
	 * @param startIdxForNext
	 *            The index at which to next start searching for results. If a
	 *            negative number is given, null will be returned.
	 * @return Returns the new PortalQueryParams object set with the start index
	 *         for search, or null if the given index value is negative.
	 */
	public PortalQueryParams withNextStart(int startIdxForNext) {
		// Only negative values are rejected; zero and indexes past the total result count still
		// produce params.
		if (startIdxForNext < 0) {
			return null;
		}
		// Copying field by field ensures the next page never shares later setter changes made on
		// this object.
		PortalQueryParams params = new PortalQueryParams();
		params.query = this.query;
		params.limit = this.limit;
		params.sortField = this.sortField;
		params.sortOrder = this.sortOrder;
		params.startIndex = startIdxForNext;
		params.canSearchPublic = this.canSearchPublic;

		return params;
	}

	/**
	 * Convenience method to set the query for this PortalQueryParams object to
	 * the portal items in the given group. Overwrites any previously set query.
	 * 
	 * @param groupId
	 *            The ID of the portal group. A null or empty string value will
	 *            be ignored, in which case the default query is used.
	 * @return Returns 'this' PortalQueryParams instance after setting the
	 *         search parameters on it.
	 */
	public PortalQueryParams setQueryForItemsInGroup(String groupId) {
		// Passing the group as the only argument yields "group:<id>" alone; with a null or empty
		// id every part is empty and the default query replaces any previous one.
		return setQuery(null, groupId, null);
	}

	/**
	 * Convenience method for setting a query for groups on this
	 * PortalQueryParams object.
	 * 
	 * @param userId
	 *            The ID of the portal user owning the groups. A null or empty
	 *            string value will be ignored. If set along with a group title,
	 *            the search string will contain the search criteria for both
	 *            of these fields.
	 * @param groupTitle
	 *            An optional group title string, if null or empty then it will
	 *            be ignored. At least one of parameters userId or groupTitle
	 *            must be set to a non-empty string, otherwise the query of this
	 *            PortalQueryParams object is left unchanged.
	 * @return Returns this PortalQueryParams object.
	 */
	public PortalQueryParams setQueryForGroups(String userId, String groupTitle) {
		// this is not meant as a general query set method, but rather a
		// convenience way to set the fields to search for groups
		StringBuilder sb = new StringBuilder();
		// A null or empty user id contributes nothing; the owner value is quoted so it is matched
		// as a single term.
		if (userId != null && !"".equals(userId)) {
			sb.append("owner:\"").append(userId).append("\"");
		}

		if (groupTitle != null && !"".equals(groupTitle)) {
			// " AND " is added only when an owner term already exists, so a title alone starts the
			// query without a leading operator.
			if (sb.length() > 0) {
				sb.append(" AND ");
			}

			sb.append("title:\"").append(groupTitle).append("\"");
		}

		// When both inputs are empty the old query is kept, unlike setQuery, which substitutes the
		// default.
		if (sb.length() > 0) {
			query = sb.toString();
		}
		return this;
	}

	/**
	 * Convenience method for setting the query of this PortalQueryParams object
	 * to the specified portal item type.
	 * 
	 * @param itemType
	 *            The PortalItemType value to set for the query. A null value
	 *            will be ignored.
	 * @param groupId
	 *            A portal group Id to add for the query. A null or empty value
	 *            will be ignored.
	 * @param additionalQueryString
	 *            An optional query string to be used in addition to the above
	 *            fields. A null or empty value will be ignored.
	 * @return Returns this PortalQueryParams object after setting the query. If
	 *         none of the parameters is set, a default query for uploaded
	 *         items, excluding some item types, is used.
	 */
	public PortalQueryParams setQuery(PortalItemType itemType, String groupId,
			String additionalQueryString) {

		StringBuilder sb = new StringBuilder();
		// Web maps and feature collections are required with "+" and their related template or
		// application type excluded with "-", because a plain type term would also match those
		// related types.
		if (itemType != null) {
			// require the item type and exclude the related type that would
			// otherwise also match it
			if (itemType.equals(PortalItemType.WEBMAP)) {
				sb.append("+type:\"").append(itemType.toString()).append("\"");
				sb.append(" -type:\"")
						.append(PortalItemType.WEB_MAPPING_APPLICATION)
						.append("\"");
			} else if (itemType.equals(PortalItemType.FEATURE_COLLECTION)) {
				sb.append("+type:\"").append(itemType.toString()).append("\"");
				sb.append(" -type:\"")
						.append(PortalItemType.FEATURE_COLLECTION_TEMPLATE)
						.append("\"");
			} else {

				// Other types get a plain type term with no "+" or "-" prefix.
				sb.append("type:\"").append(itemType.toString()).append("\"");

			}
		}
		if (groupId != null && !"".equals(groupId)) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}

			// The group id is appended unquoted, unlike the owner and title terms.
			sb.append("group:").append(groupId);
		}
		if (additionalQueryString != null && !"".equals(additionalQueryString)) {

			boolean queryParantheses = false;
			// Extra query text is wrapped in parentheses only when earlier terms exist, so an OR
			// inside it cannot escape the AND. Example: group "g1" plus "a OR b" gives group:g1
			// AND (a OR b).
			if (sb.length() > 0) {
				sb.append(" AND (");
				queryParantheses = true;
			}
			sb.append(additionalQueryString);

			if (queryParantheses) {
				sb.append(')');
			}
		}

		// With every part empty, the query falls back to all items uploaded up to the current
		// time, minus several helper item types. The current time is read on each call, so two
		// calls can yield different queries.
		if (sb.length() <= 0) {
			sb.append("uploaded: [0000000000000000000 TO 000000"
					+ System.currentTimeMillis()
					+ "000] -type:\"Code Attachment\" -type:\"Service Definition\" -type:\"Featured Items\" -type:\"Symbol Set\" -type:\"Color Set\" -type:\"Feature Collection\"");
		}

		// This check always passes by now; the replace turns escaped quotes \" from the caller's
		// text into plain quotes.
		if (sb.length() > 0) {
			query = sb.toString().replace("\\\"", "\"");
		}
		return this;
	}

	/**
	 * Sets the Id of a Portal Item to search for
	 * 
	 * @param portalItemId
	 *            The id of the item to search for
	 * @return The PortalQueryParams instance
	 */
	public PortalQueryParams setQueryForItemWithId(String portalItemId) {
		// this is not meant as a general query set method, but rather a
		// convenience way to set the single field to search for an item
		StringBuilder sb = new StringBuilder();
		if (portalItemId != null && !"".equals(portalItemId)) {
			// The item id is appended unquoted; a null or empty id leaves the current query
			// untouched.
			sb.append("id:").append(portalItemId);
		}

		if (sb.length() > 0) {
			query = sb.toString();
		}
		return this;
	}

	/**
	 * Gracefully returns a map with optional query parameters for queries.
	 * 
	 * @return An map object with the query parameter key-value pairs and their
	 *         values, as set fluently on this PortalQueryParams object. The
	 *         query string, if any, is the first item in the map.
	 */
	public Map<String, String> generateRequestParams() {
		return generateRequestParams(null, false);
	}

	/**
	 * Gracefully returns a map with optional query parameters for queries.
	 * 
	 * @param orgId
	 *            An org id to add to the query string. Can be a blank string
	 *            or null, in which case it will be ignored.
	 * @param useAcctId
	 *            If true, then the parameter accountid will be used to add in
	 *            the query, otherwise orgid will be used for the same.
	 * @return Returns an map object with the query parameter key-value pairs and
	 *         their values, as set fluently on this PortalQueryParams object.
	 *         The query string, if any, is the first item in the map.
	 */
	public Map<String, String> generateRequestParams(String orgId,
			boolean useAcctId) {
		// The LinkedHashMap keeps insertion order, so "q" comes first when present, as the javadoc
		// promises.
		HashMap<String, String> map = new LinkedHashMap<String, String>();

		if (query != null && !"".equals(query)) {

			// also add orgId or accountId param if being used by application
			if (orgId != null && orgId.trim().length() > 0) {
				StringBuilder qSb = new StringBuilder(query);
				qSb.append(useAcctId ? " AND accountid:" : " AND orgid:")
						.append(orgId);
				map.put("q", qSb.toString());
			} else {
				map.put("q", this.query);
			}
		}

		// sortOrder, num and start are always sent; a null sortOrder set through setSortOrder
		// would throw a NullPointerException here.
		map.put("sortOrder", sortOrder.toString());
		map.put("num", String.valueOf(limit));
		map.put("start", String.valueOf(startIndex));

		// sortField is sent only when non-null; an empty string is still sent.
		if (sortField != null) {
			map.put("sortField", sortField);
		}

		return map;
	}

	/**
	 * Gets the query string to send to server.
	 * 
	 * @return A string representing the query. If the returned value is null or
	 *         empty, then it has no effect on the query.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets the query string. Overwrites any previously set query for this
	 * PortalQueryParams object.
	 * 
	 * @param query
	 *            A string representing the query. For a null or empty string
	 *            the default query is used.
	 * @return Returns this PortalQueryParams object after setting the query.
	 */
	public PortalQueryParams setQuery(String query) {
		// This is why a null or empty query falls back to the default query rather than clearing
		// it.
		return setQuery(null, null, query);
	}

	/**
	 * Gets the field used to sort the items returned from the query. Default is
	 * null, meaning server will decide the field to use as sort field.
	 * 
	 * @return A string giving the field used for sorting for this
	 *         PortalQueryParams instance
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * Sets the field used for sorting the items during the query.
	 * 
	 * @param sortField
	 *            The field used for sorting the items. A null value will result
	 *            in no sort field being set for the query for this
	 *            PortalQueryParams object.
	 * @return Returns this PortalQueryParams object with the sort field set.
	 */
	public PortalQueryParams setSortField(String sortField) {
		this.sortField = sortField;
		return this;
	}

	/**
	 * Gets the sort order of items returned from the query. Default is ascending
	 * order.
	 * 
	 * @return The sort order, a constant value from the PortalQuerySortOrder
	 *         type.
	 */
	public PortalQuerySortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sets the sort order for this PortalQueryParams instance.
	 * 
	 * @param sortOrder
	 *            The sort order desired.
	 * @return Returns this PortalQueryParams object with the sort order set.
	 */
	public PortalQueryParams setSortOrder(PortalQuerySortOrder sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	/**
	 * Gets the index of the results to start pulling from the set of found
	 * items. Default is 1.
	 * 
	 * @return The index value for starting index.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Sets the start index for the query string. Must be used in conjunction
	 * with valid value for limit.
	 * 
	 * @param startIndex
	 *            The value for starting index.
	 * @return Returns this PortalQueryParams object with the start index set.
	 */
	public PortalQueryParams setStartIndex(int startIndex) {
		this.startIndex = startIndex;

		return this;
	}

	/**
	 * Gets the maximum number of items to limit the result set to. Default is
	 * 10.
	 * 
	 * @return The value for the limit.
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the limit to the number of items in the query result set. Must be
	 * used in conjunction with a valid start index.
	 * 
	 * @param limit
	 *            The item limit to use for this PortalQueryParams object.
	 * @return Returns this PortalQueryParams object with the limit set.
	 */
	public PortalQueryParams setLimit(int limit) {
		this.limit = limit;

		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// canSearchPublic is left out of both hashCode and equals, so params differing only in
		// that flag count as equal.
		result = prime * result + limit;
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortOrder == null) ? 0 : sortOrder.hashCode());
		result = prime * result + startIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalQueryParams))
			return false;
		PortalQueryParams other = (PortalQueryParams) obj;
		if (limit != other.limit)
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		if (sortOrder != other.sortOrder)
			return false;
		if (startIndex != other.startIndex)
			return false;
		return true;
	}

	/**
	 * Gets the flag indicating whether a public search for items may be
	 * performed. By default this is set to true.
	 * 
	 * @return Returns the public search flag.
	 */
	public boolean isCanSearchPublic() {
		return canSearchPublic;
	}

	/**
	 * Sets canSearchPublic flag to the given value. By default this flag is
	 * set to true.
	 * 
	 * @param canSearchPublic
	 *            The boolean value to set for this PortalQueryParams object.
	 */
	public void setCanSearchPublic(boolean canSearchPublic) {
		this.canSearchPublic = canSearchPublic;
	}

	@Override
	public String toString() {
		return "PortalQueryParams [query=" + query + ", sortField="
				+ sortField + ", sortOrder=" + sortOrder + ", startIndex="
				+ startIndex + ", limit=" + limit + "]";
	}
}
