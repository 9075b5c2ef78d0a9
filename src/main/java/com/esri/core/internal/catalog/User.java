/*
 * Holds one catalog user's profile, filled from a JSON object by fromJson and read back through
 * getters. fromJson walks the object's fields, sets the known ones, splits clientApps on commas,
 * gathers tags and nested group objects, and skips the rest. It also stores the Catalog, which
 * getThumbnail later uses to build the thumbnail URL and token before fetching the image once
 * through ResourceFetcher. getDefaultGroup matches defaultGroupId against the parsed groups on
 * first use, and compare orders users by creation date.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class User implements PageableResultType{
	/**
	 * For pageable result type queries
	 */
	
	public enum SortField {
		USER_NAME {
			@Override
			public final String toString() { return "username"; }
		},
		CREATED {
			@Override
			public final String toString() { return "created"; }
		}
	};
	/**
	 * Properties for the user
	 */
	
	private String userName;
	private String fullName;
	private String preferredView;
	private List<String> clientApps;
	private Group defaultGroup;
	private String description;
	private String email;
	private String privacy;
	private String organization;
	private Date created;
	private List<Group> groups;
	private Catalog catalog;
	/**
	 * Raw id read from JSON; getDefaultGroup turns it into the defaultGroup object.
	 */
	private String defaultGroupId;
	private long storageUsage;
	private long storageQuota;
	private String thumbnailPath; //thumbnail file name from the json
	private byte[] thumbnailBytes; //thumbnail data, fetched on first request
	private Date modifiedDate;
	private List<String> tags;
	
	protected User() {
	}
	
	public String getUserName(){
		return userName;
	}
			
	public String getFullName(){
		return fullName;
	}
	
	public String getPreferredView(){
		return preferredView;
	}
	
	public List<String> getClientApps(){
		return clientApps;
	}
	
	/**
	 * Looks up the default group among the user's groups by its id.
	 * @return the default group for the the user if there is one, null otherwise
	 */
	public Group getDefaultGroup(){
		// Searches only while nothing is cached, so a user with no matching group is searched
		// again on every call; if several groups match, the last one in the list is kept.
		if(this.defaultGroup == null && groups != null && groups.size() > 0){
			for (Group g : groups){
				if (g.getId().equals(this.defaultGroupId)){
					defaultGroup = g;
				}
			}
		}
		return defaultGroup;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getEmail(){
		return email;
	}
	
	public String getPrivacy(){
		return privacy;
	}
	
	public String getOrganization(){
		return organization;
	}
	
	public Date getCreated(){
		return created;
	}
	
	/**
	 * Get user's groups - only populated when the response contains them
	 */
	public List<Group> getGroups(){
		return groups;
	}
	
	/**
	 * Get user's tags - only populated when the response contains them
	 */
	public List<String> getTags(){
		return tags;
	}
	
	
	public long getStorageUsage(){
		return storageUsage;
	}
	
	public long getStorageQuota(){
		return storageQuota;
	}
	
	public byte[] getThumbnail(){
		try {
			// A successful fetch is cached; a failure is printed and leaves thumbnailBytes null,
			// so the next call tries again. The URL is the catalog URL followed by
			// /sharing/community/users/<userName>/info/<thumbnailPath>.
			if (thumbnailBytes == null){
				String path = catalog.getUrl().toString();
				path += "/sharing/community/users/" + userName + "/info/" + thumbnailPath;
				Map<String, String> params = new HashMap<String, String>();
				// The catalog's token, when present, goes in as the "token" request parameter.
				if (catalog.getUserToken() != null) {
					params = new HashMap<String, String>();
					params.put("token", catalog.getUserToken());
				}
				thumbnailBytes = ResourceFetcher.requestBytes(path, params);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return thumbnailBytes;
	}

	public Date getModifiedDate(){
		return modifiedDate;
	}
	
	@Override
	public boolean fromJson(JsonParser jParser, Filter filter, Catalog catalog) {		
		// Stored before parsing so that nested groups and a later getThumbnail can use it.
		this.catalog = catalog;
		try{	
			// Expects the parser to sit on the user's START_OBJECT, so each nextToken here yields
			// a field name and the nextToken below moves onto its value.
			while (jParser.nextToken() != JsonToken.END_OBJECT) {      //parse the json response
				
				String fieldName = jParser.getCurrentName();
				jParser.nextToken();
				if (fieldName.equals("username")) {
					this.userName = jParser.getText();
				}
				else if (fieldName.equals("fullName")) {
					this.fullName = jParser.getText();
				}
				else if (fieldName.equals("preferredView")) {
					this.preferredView = jParser.getText();
				}
				else if (fieldName.equals("clientApps")) {
					// The value is one comma-separated string, so "a,b" gives ["a","b"];
					// StringTokenizer drops empty pieces, so "a,,b" also gives two entries.
					String tmp = jParser.getText();
					this.clientApps = new ArrayList<String>();
					StringTokenizer st = new StringTokenizer(tmp, ",");
					while (st.hasMoreTokens()){
						clientApps.add(st.nextToken());
					}
				}
				else if (fieldName.equals("defaultGroupId")) {
					this.defaultGroupId = jParser.getText();
				}
				else if (fieldName.equals("description")) {
					this.description = jParser.getText();
				}
				else if (fieldName.equals("email")) {
					this.email = jParser.getText();
				}
				else if (fieldName.equals("privacy")) {
					this.privacy = jParser.getText();
				}
				else if (fieldName.equals("storageUsage")) {
					this.storageUsage = jParser.getLongValue();
				}
				else if (fieldName.equals("storageQuota")) {
					this.storageQuota = jParser.getLongValue();
				}				
				else if (fieldName.equals("organization")) {
					this.organization = jParser.getText();
				}
				else if (fieldName.equals("tags")) {
					this.tags = new ArrayList<String>();
					// The value token is START_ARRAY, so this reads each element's text until the
					// closing END_ARRAY.
					while (jParser.nextToken() != JsonToken.END_ARRAY) {
						this.tags.add(jParser.getText());
					}
				}
				else if (fieldName.equals("thumbnail")) {
					this.thumbnailPath = jParser.getText();
				}
				else if (fieldName.equals("created")) {
					// The number is read as milliseconds since the epoch.
					this.created = new Date(jParser.getLongValue());
				}
				else if (fieldName.equals("modified")) {
					this.modifiedDate = new Date(jParser.getLongValue());
				}
				
				else if (fieldName.equals("groups")) {
					// An existing list is reused, so parsing into the same user twice appends the
					// groups again.
					if (this.groups == null) this.groups = new ArrayList<Group>();
					while (jParser.nextToken() != JsonToken.END_ARRAY) {
						Group group = new Group();
						// Each Group consumes one array element object; testAndSetOwner then
						// receives this user.
						group.fromJson(jParser, null, this.catalog);
						group.testAndSetOwner(this);
						groups.add(group);
					}
				}				
				else {
					// skipChildren jumps past a nested object or array value so the loop resumes
					// at the next field; for a scalar value it does nothing.
					System.err.println("Skipping " + fieldName);
					jParser.skipChildren();
				}
			}
					
		}
		catch(Exception e) {	
			// Errors are printed and swallowed, and true is still returned, leaving whatever
			// fields were read before the failure.
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public <T extends PageableResultType> int compare(T r) {
		// Earlier creation date gives -1, later gives 1, equal gives 0.
		return this.created.before(((User)r).created) ? -1 : this.created.after(((User)r).created) ? 1 : 0;
	}

}
