/*
 * Wraps a portal at one base URL. Signing in obtains a time-limited token, and every later request
 * reads it through getUserToken, which signs in again with the stored user name and password once
 * the token has expired. Content, group, user and featured-map queries build query maps and send
 * them with HttpRequestHandler, then either walk the JSON tokens themselves or hand the parser to
 * a ResultCursor. A separate path, signInToMCS followed by getWebMapsFromContentServer, uses
 * ServiceCredentials from createSession instead of a token. The static getItem and getWebMap
 * methods take a content server address directly and report through callbacks on the calling
 * thread.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.WebMap;

import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * Catalog represents a distributed set of resources. 
 * These resources are managed by a portal and are available at a portal url.
 * </p>
 * <p>
 * Catalog class allows user to browse and query portal resources.
 * Users can sign in to a portal account by setting their user name and password.
 * </p>
 * Catalog primarily contains resources of 3 types:<br>
 * <ul>
 * <li>Item - Icon representation of the resources</li>
 * <li>Groups - Users can create groups and share resources with other users via groups.</li>
 * <li>Folders - Users can also group related resource by creating folders</li>
 * </ul>
 */
public class Catalog {
	/**
	 * Static, so a value set through setDefaultTokenExpirationTime applies to every Catalog
	 * instance and is sent as the expiration of each later sign-in.
	 */
	private static long defaultTokenExpiration = 3600;	// Default time to expire in seconds
	/**
	 * 31536000 seconds is 365 days of 86400 seconds each.
	 */
	private static long maxTokenExpiration = 31536000; // More than 1 year is not allowed
	
	private URL url = null;
	private URL authUrl = null;
	private String username = null;
	private String password = null;
	/**
	 * Null means not signed in. Read it through getUserToken rather than directly, so that an
	 * expired token is renewed.
	 */
	private String token = null;
	private ServiceCredentials credentials;
	/**
	 * Built from the response's "expires" value, taken as milliseconds since the epoch.
	 */
	private Date tokenExpiration = null;
	/**
	 * Cached profile, filled by getSignedInUser and cleared by each successful signIn.
	 */
	private User signedInUser;

	/**
	 * Construct a Catalog
	 * @param url portal url
	 */
	public Catalog(URL url) {
		this.url = url;
		this.authUrl = url;
	}

	/**
	 * 
	 * @param expirationTime in seconds
	 * @throws CatalogException
	 */
	public void setDefaultTokenExpirationTime(long expirationTime) throws CatalogException {
		// Only the upper bound is checked; zero or negative values are stored as given.
		if (expirationTime > maxTokenExpiration) 
			throw new CatalogException("Token expiration cannot exceed a maximum of 1 year");
		
		defaultTokenExpiration = expirationTime;
	}
	
	/**
	 * <p>
	 * Creates a session with the Mobile Content Services(MCS) at the Catalog Url, using the specified user name and password. 
	 * This allows users to access their private content and/or protected content.
	 * </p>
	 * @param username
	 * @param password
	 */
	public void signInToMCS(String username, String password) {
		// Lower-cases the whole URL before createSession, which lower-cases it again. The new
		// session replaces any earlier MCS credentials on this instance.
		String cleanUrl = url.toString().toLowerCase();
		credentials = Catalog.createSession(cleanUrl, username, password);
	}

	/**
	 * Sign in to portal using the portal username and password. 
	 * A user session will be created for all subsequent requests to the portal.
	 * @param username
	 * @param password
	 * @throws CatalogException
	 */
	public void signIn(String username, String password) throws CatalogException {
		Map<String, String> queryParams = null;
		
		queryParams = new HashMap<String, String>();
		
		queryParams.put("username", username); 
		queryParams.put("password", password);
		queryParams.put("referer", this.url.toString());
		// Expiration in seconds from the static default, e.g. "3600" when it was never changed.
		queryParams.put("expiration", "" + defaultTokenExpiration);
		try {
			// The request goes to authUrl, which the constructor sets to the portal url.
			JsonParser responseParser = HttpRequestHandler.getJson(this.authUrl + "/sharing/generateToken", queryParams);
			
			// Reads top-level fields in pairs: the name, then one nextToken to reach its value.
			// Only token and expires are kept; other fields are ignored.
			while (responseParser.nextToken() != JsonToken.END_OBJECT) {
				
				String currentName = responseParser.getCurrentName();
				responseParser.nextToken();
				
				if (currentName.equals("token")) {
					this.token = responseParser.getText();
				} else if (currentName.equals("expires")) {
					this.tokenExpiration = new Date(responseParser.getLongValue());
				}
			}
			// The user name and password are stored only after a response was parsed, so
			// getUserToken can re-issue the token later. Clearing signedInUser makes the next
			// getSignedInUser fetch the profile of the new account.
			this.username = username;
			this.password = password;
			this.signedInUser = null;
		} catch(Exception e) {
			// Any failure, including malformed JSON, leaves the earlier token and cached user
			// unchanged.
			throw new CatalogException("Sign in failed", e.getCause());
		}	
	}
	
	/**
	 * Returns the Resources managed by the signed in user.
	 * User has to be signed in to access these resources.
	 * @return
	 * @throws CatalogException
	 */
	public List<Folder> getMyContents() throws CatalogException { 
		// This check sits outside the try, so its RuntimeException reaches the caller unwrapped;
		// failures inside the try become a CatalogException.
		if (getUserToken() == null) {
			throw new RuntimeException(
					"Access denied. User content is accessible only to signed in users");
		}

		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("token", getUserToken());
		
		List<Folder> myFolders = new ArrayList<Folder>();
		// The root folder, flagged true, receives the top-level items directly. Subfolders get
		// only their metadata here and load their items later in Folder.getItems.
		Folder rootFolder = new Folder(this, true);
		try {
			JsonParser responseParser = HttpRequestHandler.getJson(this.url + "/sharing/content/users/" + username, queryParams);
			
			while (responseParser.nextToken() != JsonToken.END_OBJECT) {
				
				String currentName = responseParser.getCurrentName();
				responseParser.nextToken();
				
				if (currentName.equals("currentFolder")) {
					// The value is consumed and discarded; the root folder is always named "root".
					responseParser.getText();
					rootFolder.setFolderName("root");
				} else if (currentName.equals("username")) {
					rootFolder.setUsername(responseParser.getText());
				} else if (currentName.equals("items")) {
					if (responseParser.getCurrentToken() == JsonToken.START_ARRAY) {
						List<Item> items = new ArrayList<Item>();	
						
						while(responseParser.nextToken() != JsonToken.END_ARRAY)  {
							Item anItem = new Item(this.url);
							anItem.fromJson(responseParser, null, this);
							items.add(anItem); 
						}
						rootFolder.setItems(items);
					}
					else
						throw new RuntimeException("Invalid Json response..");
				} else if (currentName.equals("folders")) {
					if (responseParser.getCurrentToken() == JsonToken.START_ARRAY) {
						while(responseParser.nextToken() != JsonToken.END_ARRAY) {
							// Each array element is an object of folder attributes; created is
							// read as milliseconds since the epoch.
							Folder aFolder = new Folder(this, false);
							
							while (responseParser.nextToken() != JsonToken.END_OBJECT) {
								String attributeName = responseParser.getCurrentName();
								responseParser.nextToken();
								
								if (attributeName.equals("username")) {
									aFolder.setUsername(responseParser.getText());
								} else if (attributeName.equals("id")) {
									aFolder.setId(responseParser.getText());
								} else if (attributeName.equals("title")) {
									aFolder.setFolderName(responseParser.getText());
								} else if (attributeName.equals("created")) {
									aFolder.setCreatedDate(new Date(responseParser.getLongValue()));
								}
							}
							myFolders.add(aFolder);
						}
					}
					else
						throw new RuntimeException("Invalid Json response..");
				}
			}
		} catch(Exception e){
			throw new CatalogException("Unable to retrieve user's content", e.getCause());
		}
		// Inserted last, so the root folder is always at index 0, ahead of the subfolders in
		// response order.
		myFolders.add(0, rootFolder);
		
		return myFolders;
	}
	
	/**
	 * Get groups
	 * @return
	 * @throws CatalogException
	 */
	public List<Group> getMyGroups() throws CatalogException {
		if (getUserToken() == null) {
			throw new CatalogException(
					"Access denied. User groups is accessible only to signed in users");
		}
		
		// Goes through getSignedInUser, so the groups come from the cached User when one exists.
		return this.getSignedInUser().getGroups();
	}

	/**
	 * Sign out from the catalog
	 */
	public void signOut() {
		// Only the token is dropped. The user name and password remain, but getUserToken returns
		// null until signIn is called again.
		token = null;
		tokenExpiration = null;
		
		if (credentials != null) {
			try {
				// Unregisters the session created by signInToMCS. Security errors during removal
				// are ignored, so sign-out always finishes clearing the fields.
				ServiceCredentials.removeCredentials(this.credentials.url);
			} catch (EsriSecurityException e) {
				/* Ignored */
			}
			credentials = null;
		}
	}
	
	/**
	 * Returns Information about the signed in user
	 * @return
	 * @throws CatalogException
	 */
	public User getSignedInUser() throws CatalogException {
		if (getUserToken() == null) {
			throw new CatalogException("There is no signed in user at this time");
		}
		
		if (this.signedInUser != null) {
			// The user is cached until the next sign-in clears it.
			return this.signedInUser; // Send cached copy
		}
		
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("token", getUserToken());
		
		try {
			JsonParser responseParser = HttpRequestHandler.getJson(this.url + "/sharing/community/users/" + username, queryParams);
			
			this.signedInUser = new User();
			this.signedInUser.fromJson(responseParser, null, this);
		} catch (Exception e) {
			throw new CatalogException("Unable to get User info for the signed in user", e.getCause());
		}
		return this.signedInUser;
	}
	
	/**
	 * Makes two requests. The first finds the featured-content group and reads its featured item
	 * id. The second lists the web maps related to that item and returns them through a cursor
	 * that applies filter.
	 */
	public ResultCursor<Item> searchFeaturedMaps(Item.ItemType filter)
			throws CatalogException {
		String searchUrl = url + "/sharing/community/groups";
		
		try {
			Map<String, String> queryParams = new HashMap<String, String>();
			// This first request carries no token, so the group is searched publicly even when a
			// user is signed in.
			queryParams.put("q", "\"Esri Featured Content\" AND owner:esri");
			
			JsonParser responseParser = HttpRequestHandler.getJson(searchUrl,	queryParams);
			
			ResultCursor<Group> cursor = new ResultCursor<Group>(this, searchUrl, queryParams, responseParser, Group.class, null);
			
			// Checked only when assertions are enabled; otherwise the first group in the cursor is
			// used.
			assert cursor.getCount() == 1;
			
			Group featuredGroup = cursor.nextElement();
			String featuredItemId = featuredGroup.getFeaturedItemId();
			
			String findRelatedItemsUrl = url + "/sharing/content/items/" + featuredItemId + "/relatedItems";
			queryParams.clear();
			queryParams.put("q", "type:\"Web Map\"");
			queryParams.put("relationshipType", "FeaturedItems2Item");
			queryParams.put("direction", "forward");
			if (getUserToken() != null)
				queryParams.put("token", getUserToken());
			responseParser = HttpRequestHandler.getJson(findRelatedItemsUrl, queryParams);
			
			return new ResultCursor<Item>(this, findRelatedItemsUrl, queryParams, responseParser, Item.class, new Filter(filter));
		} catch (Exception e) {
			throw new CatalogException("Search for Featured Maps failed.", e.getCause());
		}
	}

	/**
	 * Lists web maps from the content server at url using the credentials set by signInToMCS,
	 * producing one Folder per entry of itemFolders.
	 */
	public List<Folder> getWebMapsFromContentServer() throws CatalogException {
		List<Folder> result = new ArrayList<Folder>();
		
    	try {
    		String mcsAddress = url.toString();
    		String findAllContentMCS = mcsAddress;
    		if (!findAllContentMCS.endsWith("/")) 
    			findAllContentMCS += "/";
    		findAllContentMCS += "content/allItems";
    		
    		Map<String, String> queryParams = new HashMap<String, String>();
    		queryParams.put("type", "Web Map");
    		JsonParser responseParser = HttpRequestHandler.getJsonWithCredentials(findAllContentMCS, queryParams, credentials);
    		
			while (responseParser.nextToken() != JsonToken.END_OBJECT) {
				
				String currentName = responseParser.getCurrentName();
				responseParser.nextToken();
				
				if (currentName.equals("itemFolders")) {
					if (responseParser.getCurrentToken() == JsonToken.START_ARRAY) {
						while(responseParser.nextToken() != JsonToken.END_ARRAY) {
							// Entries of itemFolders that are not objects are skipped.
							if (responseParser.getCurrentToken() == JsonToken.START_OBJECT) {
								// These folders are flagged as root, so Folder.getItems returns
								// the parsed items without another request.
								Folder aFolder = new Folder(this, true);
								
								while (responseParser.nextToken() != JsonToken.END_OBJECT) {
									String attributeName = responseParser.getCurrentName();
									responseParser.nextToken();
									
									if (attributeName.equals("currentFolder")) {
										if (responseParser.getCurrentToken() == JsonToken.START_OBJECT) {
											while (responseParser.nextToken() != JsonToken.END_OBJECT) {
												String key = responseParser.getCurrentName();
												responseParser.nextToken();
												
												if (key.equals("username")) {
													aFolder.setUsername(responseParser.getText());
												} else if (key.equals("title")) {
													aFolder.setFolderName(responseParser.getText());
												} else if (key.equals("id")) {
													aFolder.setId(responseParser.getText());
												}
											}
										} 
									} else if (attributeName.equals("items") && responseParser.getCurrentToken() == JsonToken.START_ARRAY) {
										List<Item> items = new ArrayList<Item>();	
										
										while(responseParser.nextToken() != JsonToken.END_ARRAY)  {
											Item anItem = new Item();
											anItem.fromJson(responseParser, null, this);
											items.add(anItem); 
										}
										aFolder.setItems(items);
									}
								}
								result.add(aFolder);
							}
						}
					}
				}
			}
    	} catch(Exception e) {
    		// Wraps the exception itself, so the original failure stays available as the cause.
    		throw new CatalogException("Unable to fetch WebMaps from the content server ", e);
    	}
		return result;
	}

	/**
	 * Builds one "q" string from the free text and the type filter, then returns a cursor over the
	 * search results.
	 */
	public ResultCursor<Item> searchItems(String query, Item.ItemType filter,
			Item.SortField sortField, SortOrder sortOrder)
			throws CatalogException {
		try {
			String searchUrl = url + "/sharing/search";
			
			Map<String, String> onlineSearchParams = new HashMap<String, String>();
			
			String key = "";
			// Worked: query "roads" with WEB_MAP gives q = roads AND type:"Web Map" NOT "Web
			// Mapping Application". A null query with FEATURE_COLLECTION gives q = type:"Feature
			// Collection".
			if (query!= null && !query.equals("")) {
				key += query;
			} 
			if (filter != null) {
				if (!key.equals("")) 
					key = key.concat(" AND ");
				
				if (filter == Item.ItemType.WEB_MAP) {
					key += "type:\"Web Map\" NOT \"Web Mapping Application\"" ;
				} else if (filter == Item.ItemType.FEATURE_COLLECTION) {
					key += "type:\"Feature Collection\"";
				}
			}
			
			// q is sent even when it is empty, unlike in searchGroups and searchUsers.
			onlineSearchParams.put("q", key);
			
			if (sortField != null) {
				onlineSearchParams.put("sortField", sortField.toString());
			}
			if (sortOrder != null) {
				onlineSearchParams.put("sortOrder", sortOrder.toString());
			}
			// Do a search across all users for signed in user
			// Do a public search for non signed in user
			if (getUserToken() != null) 
				onlineSearchParams.put("token", getUserToken());
			
			JsonParser responseParser = HttpRequestHandler.getJson(searchUrl, onlineSearchParams);
			return new ResultCursor<Item>(this, searchUrl, onlineSearchParams, responseParser, Item.class, null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CatalogException("Search for items failed", e.getCause());
		}
	}
	
	/**
	 * Searches groups. q is omitted when key is null or empty, and the token is added only when a
	 * user is signed in.
	 */
	public ResultCursor<Group> searchGroups(String key, Group.SortField sortField,
			SortOrder sortOrder) throws CatalogException {
		try {
			String searchUrl = url + "/sharing/community/groups";
			
			Map<String, String> onlineSearchParams = new HashMap<String, String>();
			
			if (key != null && !key.equals("")) {
				onlineSearchParams.put("q", key);
			}
			if (sortField != null) {
				onlineSearchParams.put("sortField", sortField.toString());
			}
			if (sortOrder != null) {
				onlineSearchParams.put("sortOrder", sortOrder.toString());
			}
			if (getUserToken() != null)
				onlineSearchParams.put("token", getUserToken());
			JsonParser responseParser = HttpRequestHandler.getJson(searchUrl, onlineSearchParams);
			return new ResultCursor<Group>(this, searchUrl, onlineSearchParams, responseParser, Group.class, null);
		} catch (Exception e) {
			throw new CatalogException("Search for groups failed", e.getCause());			
		}
	}
	
	/**
	 * Same pattern as searchGroups, against the users endpoint.
	 */
	public ResultCursor<User> searchUsers(String key, User.SortField sortField,
			SortOrder sortOrder) throws CatalogException {
		try {
			String searchUrl = url + "/sharing/community/users";
			
			Map<String, String> onlineSearchParams = new HashMap<String, String>();
			
			if (key != null && !key.equals("")) {
				onlineSearchParams.put("q", key);
			}
			if (sortField != null) {
				onlineSearchParams.put("sortField", sortField.toString());
			}
			if (sortOrder != null) {
				onlineSearchParams.put("sortOrder", sortOrder.toString());
			}
			if (getUserToken() != null)
				onlineSearchParams.put("token", getUserToken());
			
			JsonParser responseParser = HttpRequestHandler.getJson(searchUrl, onlineSearchParams);
			return new ResultCursor<User>(this, searchUrl, onlineSearchParams, responseParser, User.class, null);
		} catch (Exception e) {
			throw new CatalogException("Search for users failed", e.getCause());
		}
	}

	/**
	 * Returns null when never signed in or after signOut. An expired token triggers signIn with
	 * the stored credentials, which can throw CatalogException, so any caller may re-authenticate
	 * as a side effect.
	 */
	protected String getUserToken() throws CatalogException {
		if (this.token != null) {
			Date curDate = new Date();
			// The expiry is compared against the local clock.
			if (curDate.before(this.tokenExpiration)) {
				return this.token;
			} else {
				signIn(this.username, this.password);	// reissue token
				return this.token;
			}
		}
		return null;
	}
	
	protected URL getUrl() {
		return this.url;
	}
	
	/**
	 * <p>
	 * Gets a portal item using the id of the item.
	 * </p>
	 * <p>
	 * If the item is marked private, the user has to be signed in to access the private item
	 * 
	 * @param mcsUrl
	 * @param itemId
	 * @param username
	 * @param password
	 * @param callback
	 */
	public static void getItem(final String mcsUrl, final String itemId, final String username, final String password, final CallbackListener<Item> callback) {
		// Calling run() directly rather than on a thread runs the request synchronously, so the
		// callback fires before getItem returns.
		new Runnable() {
			
			@Override
			public void run() {
				try {
					// Creates a fresh session on each call. A blank user name or password gives
					// credentials without a user account.
					ServiceCredentials credentials = Catalog.createSession(mcsUrl, username, password);
					JsonParser responseParser = HttpRequestHandler.getJsonWithCredentials(mcsUrl + "/content/items/" + itemId, null, credentials);
					Item theItem = new Item();
					theItem.fromJson(responseParser, null, null);
					// Records the server address on the item so getWebMap(Item, ...) can build the
					// data URL.
					theItem.setMCSAddress(mcsUrl);
					
					callback.onCallback(theItem);
				} catch (Throwable e) {
					// The request does not declare these, but they may still reach here and mean
					// cancellation.
					if (e instanceof ExecutionException || e instanceof InterruptedIOException
							|| e instanceof InterruptedException)
						return;
					callback.onError(e);
				}
			}
		}.run();
	}

	/**
	 * Fetches the item first, then loads its web map data with the same user name and password.
	 * Both steps run synchronously on the caller's thread.
	 */
	public static void getWebMap(final String mcsUrl, final String itemId, final String username, final String password, final CallbackListener<WebMap> callback) {
		new Runnable() {
			
			@Override
			public void run() {
				try {
					Catalog.getItem(mcsUrl, itemId, username, password, new CallbackListener<Item>() {
						@Override
						public void onCallback(Item result) {
							Catalog.getWebMap(result, username, password, callback);
						}

						@Override
						public void onError(Throwable e) {	
							// Errors from the item step are forwarded unchanged, so the caller
							// gets one error callback whichever step fails.
							callback.onError(e);
						}
					});
				} catch (Throwable e) {
					callback.onError(e);
				}
			}
		}.run();
	}
	
	public static void getWebMap(final Item theItem, final String username, final String password, final CallbackListener<WebMap> callback) {
		// A null item is reported through onError instead of being thrown.
		if (theItem == null) {
			callback.onError(new Exception("Item cannot be null."));
		} else {
			new Runnable() {
				
				@Override
				public void run() {
					try {
						ServiceCredentials credentials = Catalog.createSession(theItem.getMCSAddress(), username, password);
						JsonParser responseParser = HttpRequestHandler.getJsonWithCredentials(theItem.getMCSAddress() + "/content/items/" + theItem.getId() + "/data", null, credentials);
						// The item's extent and spatial reference are passed along with the data
						// parser.
						WebMap theWebMap = WebMap.newInstance(responseParser, theItem.getExtent(), theItem.getSpRef());
						callback.onCallback(theWebMap);
					} catch (InterruptedIOException e) {
						return;
					} catch (Throwable e ) {
						// The request does not declare these, but they may still reach here and
						// mean cancellation.
						if (e instanceof ExecutionException || e instanceof InterruptedException)
							return;
						callback.onError(e);
					}
				}
			}.run();
		}
	}

	static ServiceCredentials createSession(String mcsUrl, String username, String password) {
		if (mcsUrl == null) 
			return null;
		else {
			String cleanUrl = mcsUrl.toLowerCase();
			if (cleanUrl.endsWith("/"))
				cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);	// Ex. giving "http://<mcsUrl>/content/" -> "http://<mcsUrl>/content"
			String restInfoUrl;
			if (cleanUrl.contains("/")) 
				restInfoUrl = cleanUrl.substring(0, cleanUrl.lastIndexOf("/"));
			else
				restInfoUrl = cleanUrl;
			restInfoUrl += "/rest/";
			
			UserCredentials tempCredentials = new UserCredentials();
			// The account is set only when both values are non-blank after trimming; otherwise the
			// credentials carry just the HTTP authentication type.
			if (username != null && username.trim().length() != 0 
					&& password != null && password.trim().length() != 0) {
				tempCredentials.setUserAccount(username, password);
			}
			tempCredentials.setAuthenticationType(UserCredentials.AuthenticationType.HTTP);
			return ServiceCredentials.create(restInfoUrl, tempCredentials);
		}
	}

	/**
	 * Used by Folder.getItems to send the content server session. It is null when signInToMCS was
	 * never called, or after signOut.
	 */
	ServiceCredentials getCredentials() {
		return credentials;
	}
}
