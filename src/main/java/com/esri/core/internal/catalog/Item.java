/*
 * Holds one portal content item read from a JSON object by fromJson, which fills the fields,
 * stores the Catalog, and can reject the item when a Filter names a different type. ResultCursor
 * creates Items through the public no-argument constructor, calls fromJson for each array element
 * and sorts unpaged results with compare, which orders by upload date. The thumbnail is fetched
 * lazily from the catalog with its token and credentials and cached. clear releases the references
 * an Item holds.
 */
package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Item implements PageableResultType {
  /**
   * Only these two types are modeled; every other "type" string becomes null.
   */
  public enum ItemType{
    WEB_MAP,FEATURE_COLLECTION
  }

  /**
   * toString gives the lowercase field key, for example AVG_RATING prints "avgrating".
   */
  public enum SortField{
    TITLE{
      @Override
      public final String toString(){
        return "title";
      }
    },
    UPLOADED{
      @Override
      public final String toString(){
        return "uploaded";
      }
    },
    TYPE{
      @Override
      public final String toString(){
        return "type";
      }
    },
    OWNER{
      @Override
      public final String toString(){
        return "owner";
      }
    },
    AVG_RATING{
      @Override
      public final String toString(){
        return "avgrating";
      }
    },
    NUM_RATINGS{
      @Override
      public final String toString(){
        return "numratings";
      }
    },
    NUM_COMMENTS{
      @Override
      public final String toString(){
        return "numcomments";
      }
    },
    NUM_VIEWS{
      @Override
      public final String toString(){
        return "numviews";
      }
    };
  }

  /**
   * Exact, case-sensitive match: "Web Map" gives WEB_MAP, "web map" gives null; s must not be
   * null.
   */
  private static ItemType parseItemType(String s){
    return s.equals("Web Map")?ItemType.WEB_MAP:s.equals("Feature Collection")?ItemType.FEATURE_COLLECTION:null;
  }

  /**
   * Package-private so code in this package can read or write them directly; fromJson writes them
   * by key.
   */
  String id,item,itemType,ownerName;
  User owner;
  Date uploaded,modified;
  String guid,name;
  String title;
  Catalog catalog;
  List<String> typeKeywords;
  String description;
  List<String> tags;
  String snippet;
  String thumbnailPath;
  byte[] thumbnail;
  String documentation;
  Envelope extent;
  SpatialReference spatialReference;
  String licenseInfo;
  String url;
  String access;
  ItemType type;
  /**
   * Never read from JSON; it is set only through setMCSAddress.
   */
  private String mcsAddress;

  /**
   * Counts stay 0 and avgRating 0.0 when their keys are absent.
   */
  int numComments,numRatings,size,viewCount;
  float avgRating;

  /**
   * The url argument is not used; fields keep their defaults.
   */
  protected Item(URL url){

  }

  /**
   * ResultCursor calls Class.newInstance, which needs this accessible no-argument constructor.
   */
  public Item() {
    super();
  }

  /**
   * Unlike Group, this does not check the start token; it expects the parser on the object's
   * START_OBJECT, so the first nextToken reaches the first field name.
   */
  @Override
  public boolean fromJson(JsonParser parser, Filter filter,Catalog catalog) throws JsonParseException {
    this.catalog = catalog;
    while (parser.nextToken() != JsonToken.END_OBJECT){
      String currentName = parser.getCurrentName();
      parser.nextToken();
      if (currentName.equals("id")){
        id = parser.getText();
      }
      else if (currentName.equals("item")){
        item = parser.getText();
      }
      else if (currentName.equals("itemType")){
        itemType = parser.getText();
      }
      else if (currentName.equals("owner")){
        ownerName = parser.getText();
      }     
      else if (currentName.equals("uploaded")){
        // The date may come as a numeric string such as "1300000000000" or as an integer; a
        // non-numeric string throws NumberFormatException out of fromJson, and any other token
        // leaves the field unset.
        if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
          uploaded = new Date(new Long(parser.getText()).longValue());
        } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
          uploaded = new Date(parser.getLongValue());
      } 
      else if (currentName.equals("modified")){
        if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
          modified = new Date(new Long(parser.getText()).longValue());
        } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
          modified = new Date(parser.getLongValue());
      }
      else if (currentName.equals("guid")){
        guid = parser.getText();
      }
      else if (currentName.equals("name")){
        name = parser.getText();
      }
      else if (currentName.equals("title")){
        title = parser.getText();
      }
      else if (currentName.equals("type")){
        type = parseItemType(parser.getText());
      }
      else if (currentName.equals("typeKeywords")){
        typeKeywords = new ArrayList<String>();
        while (parser.nextToken() != JsonToken.END_ARRAY){
          typeKeywords.add(parser.getText());
        }
      }
      else if (currentName.equals("description")){
        description = parser.getText();
      }
      else if (currentName.equals("tags")){
        tags = new ArrayList<String>();
        while (parser.nextToken() !=JsonToken.END_ARRAY){
          tags.add(parser.getText());
        }
      }
      else if (currentName.equals("snippet")){
        snippet = parser.getText();
      }
      else if (currentName.equals("thumbnail")){
        thumbnailPath = parser.getText();
      }
      else if (currentName.equals("documentation")){
        documentation = parser.getText();
      }
      else if (currentName.equals("extent")){
        // A JSON null reads as the text "null".
        if (parser.getText().equals("null")) {
          extent = null;
        } else {
          // Expects [[xmin,ymin],[xmax,ymax]]: for [[-120.5,30.1],[-100.2,45.7]] the steps pass
          // the inner END_ARRAY and next START_ARRAY, giving Envelope(-120.5,30.1,-100.2,45.7),
          // and end on the outer END_ARRAY so the field loop carries on. An empty outer array
          // fails the START_ARRAY check and leaves extent unset.
          parser.nextToken();          
          try {
            if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
              parser.nextToken();                        
              double xmin = parser.getDoubleValue();
              parser.nextToken();
              double ymin = parser.getDoubleValue();            
              parser.nextToken();
              parser.nextToken();
              parser.nextToken();
              double xmax = parser.getDoubleValue();
              parser.nextToken();
              double ymax = parser.getDoubleValue();
              parser.nextToken();
              parser.nextToken();
              extent = new Envelope(xmin,ymin,xmax,ymax);
            }
          } catch (JsonParseException e) {
            System.err.println("Error occurred while parsing the extent field of this Item : "+id);
          }          
        }
      }
      else if (currentName.equals("spatialReference")){
        // "4326" becomes a WKID; text that does not parse as an integer is tried as WKT, and if
        // that also fails the error is printed and the field is left as it was.
        String spref = parser.getText();
        if (spref == null || spref.equals("null")) {
          spatialReference = null;
        } else {
          try {
            spatialReference = SpatialReference.create(Integer.parseInt(spref));
          } catch (NumberFormatException e) {
            //If the spatial reference is not an WKID, passes the WKT text
            try {
              spatialReference = SpatialReference.create(parser.getText());
            } catch (Exception e1){
              System.err.println("Unable to construct spatial reference from "+parser.getText());              
            }
          }          
        }
      }
      else if (currentName.equals("accessInformation")){
        // Both "accessInformation" and "access" write the access field, so whichever key comes
        // later in the object is kept.
        access = parser.getText();
      }
      else if (currentName.equals("licenseInfo")){
        licenseInfo = parser.getText();
      }
      else if (currentName.equals("url")){
        url = parser.getText();
      }
      else if (currentName.equals("access")){
        access = parser.getText();
      }
      else if (currentName.equals("size")){
        size = parser.getIntValue();
      }
      else if (currentName.equals("numComments")){
        numComments = parser.getIntValue();
      }
      else if (currentName.equals("numRatings")){
        numRatings = parser.getIntValue();
      }
      else if (currentName.equals("avgRating")){
        avgRating = parser.getFloatValue();
      }
      else if (currentName.equals("numViews")){
        viewCount = parser.getIntValue();
      }
      else {
        // Objects and arrays under unknown keys are skipped to their matching end; scalar values
        // need no skipping.
        parser.skipChildren();
      }
    }
    // With a filter, only items whose type equals the filter's type are accepted; an unrecognised
    // type (null) matches only a filter whose type is also null.
    if (filter != null){
      if (this.type != filter.type)
        return false;
    }

    return true;

  }


  public String getId() {
    return id;
  }

  public User getOwner() throws CatalogException{
    // Always throws; only the owner name is available, through getOwnerName.
    throw new CatalogException("Not implemeted yet");
  }

  public String getOwnerName() {
    return ownerName;
  }

  public Date getUploaded() {
    return uploaded;
  }

  public Date getModifiedDate() {
    return modified;
  }

  public String getGuid() {
    return guid;
  }

  public String getName() {
    return name;
  }


  public URL getUrl() {
    try {
      // Returns null both when no url was read and when the text is not a valid URL; the parse
      // error is printed.
      return url != null?new URL(url):null;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return null;
  }

  public String getTitle() {
    return title;
  }

  public List<String> getKeywords() {
    return typeKeywords;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getTags() {
    return tags;
  }


  public String getSnippet() {
    return snippet;
  }

  public byte[] getThumbnail() {
    try {
      if (thumbnail == null){
        // Built from the catalog URL, the item id and the thumbnailPath read by fromJson, so it
        // needs a catalog set by fromJson.
        String url = this.catalog.getUrl()+"/content/items/"+id+"/info/"+thumbnailPath;
        HashMap<String,String> params = new HashMap<String, String>();
        if (this.catalog.getUserToken()!= null){
          params = new HashMap<String, String>();
          params.put("token", this.catalog.getUserToken());
        }        
        // The request also carries the catalog's credentials; on failure thumbnail stays null and
        // the next call tries again.
        thumbnail = ResourceFetcher.requestBytesWithContext(url, params,catalog.getCredentials());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return thumbnail;
  }

  /**
   * Returns the cached bytes without making a request, or null if getThumbnail has not yet
   * succeeded.
   */
  public byte[] getThumbnailIfExists(){
    return thumbnail == null?null:thumbnail;
  }

  /**
   * Releases every object reference, including catalog, so getThumbnail returns null afterwards;
   * the numeric counts and mcsAddress keep their values.
   */
  public void clear(){
    thumbnail = null;
    licenseInfo = null;
    id = null;
    item = null;
    itemType = null;
    ownerName = null;
    owner = null;
    uploaded = null;
    modified = null;
    guid = null;
    name = null;
    title = null;
    typeKeywords = null;
    description = null;
    tags = null;
    snippet = null;
    thumbnailPath = null;
    thumbnail = null;
    documentation = null;
    extent = null;
    spatialReference = null;
    licenseInfo = null;
    url = null;
    access = null;
    type = null;
    catalog = null;
  }

  public String getDocumentation() {
    return documentation;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpRef() {
    return spatialReference;
  }

  public String getLicenseInfoHtml() {
    return licenseInfo;
  }

  public String getAccess() {
    return access;
  }

  public int getNumComments() {
    return numComments;
  }

  public int getNumRatings() {
    return numRatings;
  }

  public int getSize() {
    return size;
  }

  public float getAvgRating() {
    return avgRating;
  }

  public int getNumViews() {
    return viewCount;
  }

  public ItemType getType() {
    return type;
  }

  /**
   * Orders by upload date; other must be an Item and both uploaded dates must be set.
   */
  @Override
  public <T extends PageableResultType> int compare(T other) {
    return this.uploaded.before(((Item)other).uploaded)?-1:this.uploaded.after(((Item)other).uploaded)?1:0;
  }

  public String getMCSAddress() {
    return mcsAddress;
  }

  public void setMCSAddress(String mcsAddress) {
    this.mcsAddress = mcsAddress;
  }
}
