/*
 * Represents one folder of a user's content, either the root or a subfolder, created and filled by
 * Catalog. Catalog sets a root folder's items up front. A subfolder starts with metadata only and
 * fetches its items from the portal on the first getItems call, using the owning Catalog's URL,
 * token and content server credentials, then caches them.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Folder {
	private String folderName;
	private String username;
	private Date createdDate;
	private List<Item> items;
	/**
	 * True for the root folder. It decides whether getItems may fetch and whether getCreatedDate
	 * is allowed.
	 */
	private boolean rootFolder;
	private Catalog catalog;
	private String folderId;

	Folder(Catalog catalog, boolean isRootFolder) {
		this.catalog = catalog;
		this.rootFolder = isRootFolder;
		// Starts empty, so a root folder that was never given items returns an empty list, not
		// null.
		items = new ArrayList<Item>();
	}

	public String getFolderName() {
		return folderName;
	}

	public boolean isRootFolder() {
		return rootFolder;
	}

	public Date getCreatedDate() {
		// Catalog never sets a created date on root folders, so asking for one throws instead of
		// returning null.
		if (rootFolder) 
			throw new RuntimeException("Created date is only available for sub folders");
		
		return this.createdDate;
	}

	protected void setUsername(String username) {
		this.username = username;		
	}
	
	protected void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	protected void setItems(List<Item> items) {
		this.items = items;
	}

	protected void setId(String folderId) {
		this.folderId = folderId;
	}

	public List<Item> getItems() throws CatalogException {
		List<Item> result = null;
		
		if (rootFolder)
			result = this.items;
		else {
			// A non-empty list counts as a cache hit. An empty or null list triggers a request, so
			// an empty subfolder is fetched again on every call.
			if (this.items != null && this.items.size() > 0) 
				return this.items;
			else {
				Map<String, String> queryParams = null;
				// The token is sent only when signed in; getUserToken may sign in again here if
				// the token has expired.
				if (catalog.getUserToken() != null) {
					queryParams = new HashMap<String, String>();
					queryParams.put("token", catalog.getUserToken());
				}
				
				try {
					// E.g. owner "owner" and folder id "f1" request
					// <portal>/sharing/content/users/owner/f1.
					JsonParser responseParser = HttpRequestHandler.getJsonWithCredentials(catalog.getUrl() + "/sharing/content/users/" + username + "/" + this.folderId, queryParams, catalog.getCredentials());
					
					while (responseParser.nextToken() != JsonToken.END_OBJECT) {
						
						String attributeName = responseParser.getCurrentName();
						responseParser.nextToken();
						
						if (attributeName.equals("username")) {
							// The username and currentFolder values are read or skipped only to
							// keep the parser in step; only items are stored.
							responseParser.getText();
						} else if (attributeName.equals("currentFolder")) {
							responseParser.skipChildren();
						} else if (attributeName.equals("items")) {
							if (responseParser.getCurrentToken() == JsonToken.START_ARRAY) {
								// The list is replaced only when an items array arrives, and later
								// calls then return it from the cache.
								this.items = new ArrayList<Item>();	
								
								while(responseParser.nextToken() != JsonToken.END_ARRAY)  {
									Item anItem = new Item(this.catalog.getUrl());
									anItem.fromJson(responseParser, null, this.catalog);
									this.items.add(anItem); 
								}
							}
							else
								throw new RuntimeException("Invalid Json response..");
						} 
					}
					result = this.items;
				} catch(Exception e) {
					// Any request or parse failure, including a non-array items value, surfaces as
					// a CatalogException.
					throw new CatalogException("Unable to get the Items stored in this folder", e.getCause());
				}
			}
		}
		
		return result;
	}

	protected void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

}
