/*
 * Models a portal group read from a JSON object by fromJson, which also stores the Catalog that
 * every later network call uses for its base URL and token. The owner, admins, members and
 * thumbnail are loaded lazily on first request and cached in fields that stay null until a load
 * succeeds, so a failed load is retried on the next call. Admins and members come from the group's
 * users listing, then one user request per name through fetchUser. getItems runs a search scoped
 * to this group and hands the response to a ResultCursor for paging.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Group implements PageableResultType {

  /**
   * toString gives the lowercase field key instead of the constant name, for example CREATED
   * prints "created".
   */
  public enum SortField{
    TITLE{
      @Override
      public final String toString(){
        return "title";
      }
    },
    OWNER{
      @Override
      public final String toString(){
        return "owner";
      }
    },
    CREATED{
      @Override
      public final String toString(){
        return "created";
      }
    };
  }

  private String id,title;
  private boolean organization;
  private boolean publicAccess;
  private boolean invitationOnly;
  private String description,snippet;
  private List<String> tags;
  private String phone;
  private String featuredItemId;
  private String thumbnailPath;
  /**
   * Raw image bytes, cached after the first successful getThumbnail call.
   */
  private byte[] thumbnail;
  private Date createdDate,modifiedDate;
  /**
   * Only fromJson sets this, so fromJson must run before getOwner, getAdmins, getMembers,
   * getThumbnail or getItems.
   */
  private Catalog catalog;
  /**
   * Filled from the "owner" key by fromJson and overwritten by loadMembership; owner stays null
   * until the name is resolved to a User.
   */
  private String ownerName;
  private User owner;

  /**
   * Both lists stay null until loadMembership gets past parsing; the getters treat null as "not
   * loaded yet".
   */
  private List<User> admins;
  private List<User> members;

  protected Group(){

  }

  /**
   * Accepts a User only when its user name equals ownerName; user and its user name must not be
   * null, and a mismatch leaves owner unchanged.
   */
  protected void testAndSetOwner(User user){
    if (user.getUserName().equals(ownerName))
      this.owner = user;
  }

  /**
   * When fetchUser fails it returns null, owner stays null, and the next call makes the request
   * again.
   */
  public User getOwner(){
    if (owner == null)
      owner = fetchUser(ownerName);
    return owner;
  }

  public List<User> getAdmins(){
    if (admins == null)
      loadMembership();
    return admins;
  }

  public List<User> getMembers(){
    if (members == null)
      loadMembership();
    return members;
  }

  /**
   * Requests the user record with the catalog token when one exists; any failure, network or
   * parse, comes back as null and is not thrown.
   */
  private User fetchUser(String userName){
    User user = null;
    try {
      HashMap<String,String> params = null;
      if (this.catalog.getUserToken()!= null){
        params = new HashMap<String, String>();
        params.put("token", this.catalog.getUserToken());
      }
      JsonParser parser = HttpRequestHandler.getJson(this.catalog.getUrl()+"/sharing/community/users/"+userName, params);
      user = new User();
      user.fromJson(parser,null,catalog);
    } catch (Exception e) {
      // a user that cannot be loaded is reported as null
      user = null;
    }
    return user;
  }

  /**
   * Failures are printed and swallowed, so callers find admins and members still null if parsing
   * failed and the load is retried on the next getter call.
   */
  private void loadMembership(){
    try {
      HashMap<String,String> params = null;
      if (this.catalog.getUserToken()!= null){
        params = new HashMap<String, String>();
        params.put("token", this.catalog.getUserToken());
      } 
      JsonParser parser = HttpRequestHandler.getJson(this.catalog.getUrl()+"/sharing/community/groups/"+id+"/users", params);
      List<String> adminList = new ArrayList<String>();
      List<String> memberList = new ArrayList<String>();

      // Each step lands on a field name, and the nextToken below moves to its value; "admins" and
      // "users" are arrays of user names read until END_ARRAY.
      while (parser.nextToken() != JsonToken.END_OBJECT){
        String currentName = parser.getCurrentName();
        parser.nextToken();
        if (currentName.equals("owner")){
          ownerName = parser.getText();
        }
        else if (currentName.equals("admins")){
          while(parser.nextToken() != JsonToken.END_ARRAY){
            adminList.add(parser.getText());
          }
        }
        else if (currentName.equals("users")){
          while (parser.nextToken() != JsonToken.END_ARRAY){
            memberList.add(parser.getText());
          }
        }
      }

      // The lists are created only after the whole response has parsed, so a parse failure leaves
      // them null instead of half filled.
      admins = new ArrayList<User>();
      members = new ArrayList<User>();

      // One request per name; users whose fetch fails are left out, so a list can be shorter than
      // the names in the response.
      for (String admin : adminList){
        User user = fetchUser(admin);
        if (user != null)
          admins.add(user);
      }

      for (String member : memberList){
        User user = fetchUser(member);
        if (user != null){
          members.add(user);
        }        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public boolean isOrganization() {
    return organization;
  }

  public boolean isPublic() {
    return publicAccess;
  }

  public boolean isInvitationOnly() {
    return invitationOnly;
  }

  public String getDescription() {
    return description;
  }

  public String getSnippet() {
    return snippet;
  }

  public List<String> getTags() {
    return tags;
  }

  public String getPhone() {
    return phone;
  }

  public String getFeaturedItemId() {
    return featuredItemId;
  }

  public byte[] getThumbnail() {
    try {
      if (thumbnail == null){
        // The image is addressed by the group id plus the thumbnailPath read in fromJson.
        String url = this.catalog.getUrl()+"/sharing/community/groups/"+id+"/info/"+thumbnailPath;
        HashMap<String,String> params = new HashMap<String, String>();
        if (this.catalog.getUserToken()!= null){
          params = new HashMap<String, String>();
          params.put("token", this.catalog.getUserToken());
        }
        // On failure thumbnail stays null and is requested again on the next call.
        thumbnail = ResourceFetcher.requestBytes(url, params);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return thumbnail;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  /**
   * The params map passed to the cursor is the one the cursor later adds "start" to when it
   * fetches further pages.
   */
  public ResultCursor<Item> getItems(Item.ItemType type) throws CatalogException{
    String url = this.catalog.getUrl()+"/sharing/search";
    HashMap<String,String> params = new HashMap<String, String>();
    try {
      if (this.catalog.getUserToken()!= null)
        params.put("token", this.catalog.getUserToken());
      // For id "g1" and WEB_MAP the query becomes group:g1 AND itemtype:"text" AND type:(+"web
      // map" -"feature collection" -"web mapping application" ... -"Symbol Set"); with a null type
      // only the first two clauses remain.
      String query = "group:"+id+" AND itemtype:\"text\"";
      if (type != null){
        if (type == Item.ItemType.WEB_MAP) {
          query += " AND type:(+\"web map\" -\"feature collection\"";
        } else if (type == Item.ItemType.FEATURE_COLLECTION) {
          query += " AND type:(+\"feature collection\" -\"web map\"";
        }
        query += " -\"web mapping application\" -\"mobile application\" -\"code attachment\" -\"featured items\" -\"feature collection template\" -\"Symbol Set\")";
      }

      params.put("q", query);
      JsonParser parser = HttpRequestHandler.getJson(url, params);
      // Results are parsed into Item objects with no filter, so every item the server returns is
      // kept.
      return new ResultCursor<Item>(this.catalog,url,params,parser,Item.class,null);
    } catch (Exception e) {
      // Any failure, including a failed request, is rethrown as a CatalogException whose message
      // ends with the cause.
      throw new CatalogException("Error occurred in obtaining items stored in the Group "+e.getCause());
    }

  }

  public Date getModifiedDate() {
    return modifiedDate;
  }

  @Override
  public boolean fromJson(JsonParser parser, Filter filter,Catalog catalog) {
    // The caller must have the parser on the object's START_OBJECT; otherwise nothing is read and
    // false tells ResultCursor to drop this instance.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT){
      return false;
    }
    else {
      this.catalog = catalog;
      try {
        // Each step lands on a field name and the following nextToken moves to its value; keys not
        // listed below are not read.
        while (parser.nextToken() != JsonToken.END_OBJECT){
          String currentName = parser.getCurrentName();
          parser.nextToken();
          if (currentName.equals("id")){
            id = parser.getText();
          }
          else if (currentName.equals("title")){
            title = parser.getText();
          }
          else if (currentName.equals("isOrganization")){
            organization = parser.getBooleanValue();
          }
          else if (currentName.equals("isPublic")){
            publicAccess = parser.getBooleanValue();
          }
          else if (currentName.equals("isInvitationOnly")){
            invitationOnly = parser.getBooleanValue();
          }
          else if (currentName.equals("owner")){
            ownerName = parser.getText();
          }
          else if (currentName.equals("description")){
            description = parser.getText();
          }
          else if (currentName.equals("snippet")){
            snippet = parser.getText();
          }
          else if (currentName.equals("tags")){
            tags = new ArrayList<String>();
            while(parser.nextToken() != JsonToken.END_ARRAY){
              tags.add(parser.getText());
            }
          }
          else if (currentName.equals("phone")){
            phone = parser.getText();
          }
          else if (currentName.equals("featuredItemsId")){
            featuredItemId = parser.getText();
          }
          else if (currentName.equals("thumbnail")){
            thumbnailPath = parser.getText();
          } else if (currentName.equals("created")){
            // "created" and "modified" are epoch milliseconds, read as longs.
            createdDate = new Date(parser.getLongValue());
          } else if (currentName.equals("modified")){
            modifiedDate = new Date(parser.getLongValue());
          }
          else if (currentName.equals("userMembership")){
            // The membership object is skipped whole so its inner fields are not mistaken for
            // group fields.
            parser.skipChildren();
          }
        }
      } catch (Exception e) {
        // A parse error is printed and true is still returned, so the group keeps whatever fields
        // were read before the error.
        e.printStackTrace();
      }
      return true;
    }

  }

  /**
   * Orders by creation date; other must be a Group and both created dates must be set.
   */
  @Override
  public <T extends PageableResultType> int compare(T other) {
    return this.createdDate.before(((Group)other).createdDate)?-1:this.createdDate.after(((Group)other).createdDate)?1:0;  }
}
